/*
 * Robolectric tests of the update check that WbwkActivity runs at launch, against a local update
 * server shared by the whole class. Each test stores the date of the last check under upDataTime
 * in the SP preferences and launches the activity. It then watches the server's request and
 * download counters, dialogs, toasts and started activities, running the main looper between
 * checks with await. The version line and counters are reset after each test because the one
 * server outlives them.
 */
package com.dorrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Time;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpDataTest {

	private static UpdateServer server;

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		Path apk = Files.createTempFile("update", ".apk");
		// A four-byte file that the server hands out as the download.
		Files.write(apk, new byte[] {'P', 'K', 3, 4});
		server = new UpdateServer("2-1.1", apk);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void resetServer() {
		server.versionLine = "2-1.1";
		server.versionRequests.set(0);
		server.downloads.set(0);
	}

	private static String today() {
		// Time counts months from 0, hence the +1. Neither month nor day is zero-padded, so month
		// three and day nine are written 3 and 9, not 03 and 09.
		Time now = new Time("GMT+8");
		now.setToNow();
		return now.year + "-" + (now.month + 1) + "-" + now.monthDay;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("SP", 0);
	}

	private void launchWithStoredDate(String date) {
		prefs().edit().putString("upDataTime", date).commit();
		Robolectric.buildActivity(WbwkActivity.class).setup();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Idling the main looper lets results that background work posted to the main thread run.
		// The final check tells the caller whether the condition held, so an assertFalse on await
		// always costs the full five seconds.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	private AlertDialog awaitUpdateDialog() throws InterruptedException {
		assertTrue("no update dialog", await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstLaunchStoresDateAndAsksNothing() throws Exception {
		Robolectric.buildActivity(WbwkActivity.class).setup();
		assertEquals(today(), prefs().getString("upDataTime", null));
		// No stored date means a first launch: today is stored and no version request reaches the
		// server.
		assertFalse(await(() -> server.versionRequests.get() > 0));
	}

	@Test
	public void launchOnStoredDayOffersNewerVersionOnly() throws Exception {
		launchWithStoredDate(today());
		AlertDialog dialog = awaitUpdateDialog();
		assertEquals("软件更新", shadowOf(dialog).getTitle().toString());
		// With the server offering 1.1, the dialog names the installed 1.0 and the offered 1.1.
		assertEquals("当前版本：发明与创新1.0,发现新版本：1.1版。是否更新？", shadowOf(dialog).getMessage().toString());
		assertEquals("更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("暂不更新", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining must start neither a download nor any activity.
		assertFalse(await(() -> server.downloads.get() > 0 || shadowOf(app).peekNextStartedActivity() != null));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		server.versionLine = "1-1.0";
		launchWithStoredDate(today());
		assertTrue(await(() -> server.versionRequests.get() == 1));
		// The extra pause and idle give a late dialog the chance to appear before the check.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Taps "更新" with the downloaded archive signed as given, and waits for the download to be handled. */
	private File updateWithArchiveSignedBy(String signature) throws Exception {
		// The installed package gets signature 3082, and the archive at the download path gets the
		// one passed in, so each caller chooses whether the two match.
		Signature installed = new Signature("3082");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {installed};
		File apk = new File(Environment.getExternalStorageDirectory(), "dorrivel_Android.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] {new Signature(signature)};
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

		launchWithStoredDate(today());
		awaitUpdateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> server.downloads.get() == 1));
		return apk;
	}

	@Test
	public void downloadSignedLikeAppIsHandedToInstaller() throws Exception {
		File apk = updateWithArchiveSignedBy("3082");
		assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(apk.exists());
	}

	@Test
	public void downloadSignedOtherwiseIsDeleted() throws Exception {
		File apk = updateWithArchiveSignedBy("4096");
		// A download signed differently is expected to be deleted, with no installer started.
		assertTrue(await(() -> !apk.exists()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedDownloadClosesProgressAndToasts() throws Exception {
		// A folder where the download is to be saved: writing it fails.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dorrivel_Android.apk").mkdirs());
		launchWithStoredDate(today());
		awaitUpdateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Right after the tap, the latest dialog is the download progress dialog, captured here
		// before it closes.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(await(() -> !progress.isShowing()));
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noNetworkToasts() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the test expects a toast and no request to the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		launchWithStoredDate(today());
		assertTrue(await(() -> "网络连接不可用，请您检查网络！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, server.versionRequests.get());
	}

	@Test
	public void launchInNewMonthChecksAndStoresToday() throws Exception {
		Time now = new Time("GMT+8");
		now.setToNow();
		// Any day but today, so the stored day differs too.
		int otherDay = now.monthDay == 1 ? 2 : 1;
		server.versionLine = "1-1.0";
		// now.month is not incremented, so the stored month is one less than today's. A value from
		// another month is expected to trigger a check and be replaced with today.
		launchWithStoredDate(now.year + "-" + now.month + "-" + otherDay);
		assertTrue(await(() -> server.versionRequests.get() == 1));
		assertEquals(today(), prefs().getString("upDataTime", null));
	}
}
