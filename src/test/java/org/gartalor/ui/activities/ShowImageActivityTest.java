/*
 * Tests ShowImageActivity against a local HTTP server that makes PNGs of any requested size. Each
 * test starts the activity with an imageUrl extra and runs the main looper until the loading
 * dialog closes. It then checks the image, the requested orientation and whether the activity
 * finished. Native graphics mode makes the decoded bitmap keep the served width.
 */
package org.gartalor.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dorrivel.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowImageActivityTest {

	private static HttpServer server;
	/**
	 * A count of zero lets requests through at once. A test sets it to one to hold image responses
	 * until it counts down or five seconds pass. Volatile because server threads read what the
	 * test thread assigns.
	 */
	private static volatile CountDownLatch release = new CountDownLatch(0);

	/** Serves /W/H.png, a PNG of W by H pixels, once release is open, and /page.html, no image. */
	@BeforeClass
	public static void serveImages() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/page.html",
				exchange -> UpdateServer.reply(exchange, 200, "<html></html>".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/", exchange -> {
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// /800/600.png loses .png and splits into an empty first part, 800 and 600, so width
			// and height are parts 1 and 2.
			String[] size = exchange.getRequestURI().getPath().replace(".png", "").split("/");
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(Integer.parseInt(size[1]), Integer.parseInt(size[2]),
					BufferedImage.TYPE_INT_RGB), "png", png);
			UpdateServer.reply(exchange, 200, png.toByteArray());
		});
		server.start();
	}

	@AfterClass
	public static void stopServing() {
		server.stop(0);
	}

	private static ShowImageActivity start(String url) {
		Intent intent = new Intent().putExtra("imageUrl", url);
		return Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the download's dialog closes, for at most five seconds. */
	private static void awaitDialogClosed() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// At least one idle always runs. getLatestDialog must already return the download dialog
		// when this starts.
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end);
	}

	private static ShowImageActivity show(String url) throws InterruptedException {
		ShowImageActivity activity = start(url);
		awaitDialogClosed();
		return activity;
	}

	private static String image(int width, int height) {
		return "http://localhost:" + server.getAddress().getPort() + "/" + width + "/" + height + ".png";
	}

	@Test
	public void wideImageIsShownInLandscape() throws Exception {
		ShowImageActivity activity = show(image(800, 600));
		ImageView view = activity.findViewById(R.id.image_view12);
		assertEquals(800, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void squareImageIsShownInPortraitAndCloseImageFinishes() throws Exception {
		ShowImageActivity activity = show(image(600, 600));
		// A square image is expected to request portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		activity.findViewById(R.id.close_image12).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenIsFreeWhileImageDownloads() throws Exception {
		release = new CountDownLatch(1);
		start(image(800, 600));
		shadowOf(Looper.getMainLooper()).idle();
		// Read while the response is held: the dialog showing means start returned with the
		// download still running.
		boolean waiting = ShadowDialog.getLatestDialog().isShowing();
		// Counted down before the assertion, so the held request is let go even if the assertion
		// fails.
		release.countDown();
		assertTrue(waiting);
		// Waiting for the dialog to close keeps this download from running into the next test.
		awaitDialogClosed();
	}

	@Test
	public void addressWithoutImageClosesDialog() throws Exception {
		// A page with no image is expected to close the dialog yet leave the activity open.
		ShowImageActivity activity = show("http://localhost:" + server.getAddress().getPort() + "/page.html");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}
}
