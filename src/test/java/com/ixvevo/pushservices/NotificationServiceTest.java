/*
 * Tests NotificationService end to end. A launch or a boot broadcast asks for the service, and
 * since Robolectric only records started services, the test builds and starts it from that
 * recorded intent. A local push server on port 5222 then sends one JSON line that must become a
 * notification. The receiver thread is real, so the test polls the notification manager against a
 * deadline instead of only idling a looper.
 */
package com.ixvevo.pushservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrivel.R;
import com.dorrivel.WbwkActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import stubs.PushServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private static final String LINE = "{\"id\":\"n1\",\"title\":\"新品发布\",\"message\":\"第三期已上线\",\"uri\":\"42\"}";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NotificationService> service;
	private PushServer server;

	@After
	public void tearDown() throws Exception {
		// Destroying the service closes its socket and interrupts the receiver, so no thread
		// outlives the test.
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the service the way Android would from the intent that the app sent. */
	private void startRequestedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
		// startCommand(0, 1) runs onStartCommand, which starts the receiver thread.
		service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
	}

	private Notification pushAndAwaitNotification() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 10000;
		// The service may not have connected yet, so the line is resent every 100 ms until send
		// returns a positive count. Both loops share one ten-second deadline.
		while (System.currentTimeMillis() < end) {
			if (server.send(LINE) > 0) {
				break;
			}
			Thread.sleep(100);
		}
		while (System.currentTimeMillis() < end) {
			List<Notification> shown = shadowOf(manager).getAllNotifications();
			if (!shown.isEmpty()) {
				return shown.get(0);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no notification within 10 s");
	}

	@Test
	public void launchStartsServiceAndPushedLineBecomesNotificationThatOpensApp() throws Exception {
		server = new PushServer(5222);
		Robolectric.buildActivity(WbwkActivity.class).setup();
		startRequestedService();

		Notification notification = pushAndAwaitNotification();
		assertEquals("新品发布", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("第三期已上线", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());

		// Sending the content intent and idling play the tap. The opened intent must carry the
		// message's id, title and uri.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WbwkActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("n1", opened.getStringExtra("NOTIFICATION_ID"));
		assertEquals("新品发布", opened.getStringExtra("NOTIFICATION_TITLE"));
		assertEquals("42", opened.getStringExtra("NOTIFICATION_URI"));
	}

	@Test
	public void launchLeavesRunningServiceAlone() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, NotificationService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		Robolectric.buildActivity(WbwkActivity.class).setup();
		// With the service reported as running, the launch must request no start.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootStartsServiceAndToasts() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		startRequestedService();
		assertEquals("服务已启动", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceStartedBeforeServerReceivesOnceServerIsUp() throws Exception {
		new ServiceManager(app).startService();
		startRequestedService();
		// The service starts with no server. Its connection fails and it retries every two
		// seconds, so the server started here is reached on a later attempt.
		Thread.sleep(500);
		server = new PushServer(5222);
		assertNotNull(pushAndAwaitNotification());
	}
}
