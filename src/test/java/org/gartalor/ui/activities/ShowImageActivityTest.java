package org.gartalor.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dorrivel.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

	private static HttpServer server;

	/** Serves /W/H.png, a PNG of W by H pixels. */
	@BeforeClass
	public static void serveImages() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String[] size = exchange.getRequestURI().getPath().replace(".png", "").split("/");
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(Integer.parseInt(size[1]), Integer.parseInt(size[2]),
					BufferedImage.TYPE_INT_RGB), "png", png);
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream out = exchange.getResponseBody()) {
				png.writeTo(out);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServing() {
		server.stop(0);
	}

	private static ShowImageActivity show(String url) {
		Intent intent = new Intent().putExtra("imageUrl", url);
		ShowImageActivity activity = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String image(int width, int height) {
		return "http://localhost:" + server.getAddress().getPort() + "/" + width + "/" + height + ".png";
	}

	@Test
	public void wideImageIsShownInLandscape() {
		ShowImageActivity activity = show(image(800, 600));
		ImageView view = (ImageView) activity.findViewById(R.id.image_view12);
		assertEquals(800, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void squareImageIsShownInPortraitAndCloseImageFinishes() {
		ShowImageActivity activity = show(image(600, 600));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		activity.findViewById(R.id.close_image12).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreadableAddressLeavesDialogShowing() {
		ShowImageActivity activity = show("http://localhost:1/none.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}
