package com.dorrivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WbwkActivityTest {

	@Test
	public void launchLoadsStartPage() {
		WbwkActivity activity = Robolectric.buildActivity(WbwkActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		WebView webView = (WebView) activity.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
	}
}
