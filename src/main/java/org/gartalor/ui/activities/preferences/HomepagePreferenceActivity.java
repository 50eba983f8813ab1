/*
 * Lets the user pick the homepage as the start page, a blank page or a custom URL, using the
 * spinner and text field supplied by the base class. The choice is stored under "GeneralHomePage"
 * in the default shared preferences. setSpinnerValueFromPreferences maps the stored string to a
 * spinner position and field text, onSpinnerItemSelected keeps the field in step with later
 * selections, and onOk saves the field text.
 */
package org.gartalor.ui.activities.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorrivel.R;

/**
 * The preference activity for the homepage settings.
 */
public class HomepagePreferenceActivity extends BaseSpinnerCustomPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getSpinnerPromptId() {
		return R.string.HomepagePreferenceActivity_Prompt;
	}
	
	@Override
	protected int getSpinnerValuesArrayId() {
		return R.array.HomepageValues;
	}
	
	@Override
	protected void onOk() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// The field text is saved whatever the position. This works because positions 0 and 1 fill
		// it with about:start or about:blank, the two values mapped back to those positions on
		// reload.
		editor.putString("GeneralHomePage", mCustomEditText.getText().toString());
		editor.commit();
	}
	
	protected void onSpinnerItemSelected(int position) {
        switch (position) {
            case 0: // Start page
                mCustomEditText.setEnabled(false);
                mCustomEditText.setText("about:start");
                break;
            case 1: // Blank page
                mCustomEditText.setEnabled(false);
                mCustomEditText.setText("about:blank");
                break;                

            case 2: // Custom URL
            	mCustomEditText.setEnabled(true);
            	// Switching to custom clears only the two fixed values, so a URL typed earlier
            	// stays in the field.
            	if ((mCustomEditText.getText().toString().equals("about:start")) || (mCustomEditText.getText().toString().equals("about:blank"))) {
            		mCustomEditText.setText(null);
            	}
                break;
                
            default:
                mCustomEditText.setEnabled(false);
                mCustomEditText.setText("about:start");
                break;
        }
    }

	
	protected void setSpinnerValueFromPreferences() {
		// With no stored value the default about:start selects position 0.
		String currentHomepage = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralHomePage", "about:start");

		if (currentHomepage.equals("about:start")) {
			mSpinner.setSelection(0);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText("about:start");
		} else if (currentHomepage.equals("about:blank")) {
			mSpinner.setSelection(1);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText("about:blank");
		} else {
			mSpinner.setSelection(2);
			mCustomEditText.setEnabled(true);
			mCustomEditText.setText(currentHomepage);
		}

	}
}
