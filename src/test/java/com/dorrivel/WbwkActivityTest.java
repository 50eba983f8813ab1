/*
 * Checks which page WbwkActivity loads into its web view for a plain launch, for a launch from a
 * pushed notification, and with a device id added, by reading the last URL loaded.
 */
package com.dorrivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WbwkActivityTest {

	private static String loadedUrl(Intent intent) {
		WbwkActivity activity = Robolectric.buildActivity(WbwkActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// The web view is found by id 100 and read after the main looper runs, so loads posted
		// during startup count.
		return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
	}

	@Test
	public void launchLoadsStartPage() {
		assertEquals("file:///android_asset/www/index.html", loadedUrl(new Intent()));
	}

	@Test
	public void belowSdk14OpensPushedNewsOrAddsDeviceId() {
		// Sets the string field Build.VERSION.SDK, not SDK_INT, for the three launches below.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "10");
		Intent pushed = new Intent()
				.putExtra("NOTIFICATION_ID", "7")
				.putExtra("NOTIFICATION_TITLE", "新品发布")
				.putExtra("NOTIFICATION_URI", "42");
		// The uri extra becomes newsId, and the title goes into proTitle percent-encoded as UTF-8.
		// The id extra does not appear in the URL.
		assertEquals("file:///android_asset/www/news_push.html?newsId=42&proTitle=%E6%96%B0%E5%93%81%E5%8F%91%E5%B8%83", loadedUrl(pushed));

		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		assertEquals("file:///android_asset/www/index.html?telephonemanage=860000000000001&sdk=true", loadedUrl(new Intent()));

		// A null device id is expected to give fifteen zeros.
		shadowOf(tm).setDeviceId(null);
		assertEquals("file:///android_asset/www/index.html?telephonemanage=000000000000000&sdk=true", loadedUrl(new Intent()));
	}
}
