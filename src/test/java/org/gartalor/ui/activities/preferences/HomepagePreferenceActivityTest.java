/*
 * Tests the home page screen built on BaseSpinnerCustomPreferenceActivity through its spinner,
 * text field and buttons. It reads the stored value from the default shared preferences under
 * GeneralHomePage.
 */
package org.gartalor.ui.activities.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorrivel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomepagePreferenceActivityTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static HomepagePreferenceActivity open() {
		HomepagePreferenceActivity activity = Robolectric.buildActivity(HomepagePreferenceActivity.class).setup().get();
		// Idling runs what the activity posted to the main looper while starting, before the test
		// reads the views.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Spinner spinner(HomepagePreferenceActivity activity) {
		return activity.findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
	}

	private static EditText field(HomepagePreferenceActivity activity) {
		return activity.findViewById(R.id.BaseSpinnerCustomPreferenceEditText);
	}

	@Test
	public void customUrlIsStoredOnOkAndShownOnReopen() {
		HomepagePreferenceActivity activity = open();
		// Three choices: position 0 shows about:start in a disabled field, 1 shows about:blank,
		// and 2 shows an empty, enabled field for a custom address.
		assertEquals(3, spinner(activity).getCount());
		assertEquals(0, spinner(activity).getSelectedItemPosition());
		assertEquals("about:start", field(activity).getText().toString());
		assertFalse(field(activity).isEnabled());

		spinner(activity).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(field(activity).isEnabled());
		assertEquals("", field(activity).getText().toString());

		field(activity).setText("http://example.org/");
		activity.findViewById(R.id.BaseSpinnerCustomPreferenceOk).performClick();
		// OK is expected to store the field's text as typed, then finish.
		assertEquals("http://example.org/", prefs.getString("GeneralHomePage", null));
		assertTrue(activity.isFinishing());

		// A second activity over the same preferences must reselect position 2 and refill the
		// field from the stored address.
		HomepagePreferenceActivity reopened = open();
		assertEquals(2, spinner(reopened).getSelectedItemPosition());
		assertEquals("http://example.org/", field(reopened).getText().toString());
		assertTrue(field(reopened).isEnabled());
	}

	@Test
	public void cancelStoresNothing() {
		HomepagePreferenceActivity activity = open();
		spinner(activity).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("about:blank", field(activity).getText().toString());
		activity.findViewById(R.id.BaseSpinnerCustomPreferenceCancel).performClick();
		assertTrue(activity.isFinishing());
		// Cancel only finishes, so the key is expected to stay absent.
		assertFalse(prefs.contains("GeneralHomePage"));
	}
}
