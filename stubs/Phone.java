/*
 * Stand-in for the phone: under Robolectric it plays the part of Android that starts the app's
 * activities, services and receivers, and prints what a user would see. It is not a test of the
 * app; it runs only when named, with the steps to take:
 *
 *   mvn -q test -Dtest=Phone -Dsteps="start; wait 3"
 *
 * Steps, separated by ';':
 *   start [component] [key=value ...]  starts an activity (default: the launcher) with string extras
 *   broadcast ACTION                   sends a broadcast to the app's receivers
 *   tap TEXT                           taps a button with that text in the dialog or screen on top,
 *                                      or the notification with that title
 *   wait SECONDS                       keeps the main looper running
 *   shot FILE                          saves a PNG of the screen on top
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
	private final Map<Object, String> seen = new IdentityHashMap<>();
	private int toastsSeen;
	private int startId;

	@Test
	public void run() throws Exception {
		String[] requested = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (requested != null) {
			// Every permission the app requests is granted before the first step, where Android
			// would ask the user at run time for dangerous ones.
			shadowOf(app).grantPermissions(requested);
		}
		for (String step : System.getProperty("steps", "start; wait 3").split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			String[] words = step.split("\\s+", 2);
			String rest = words.length > 1 ? words[1] : "";
			switch (words[0]) {
				case "start": start(rest); break;
				case "broadcast": app.sendBroadcast(new Intent(rest)); break;
				case "tap": tap(rest); break;
				case "wait": waitFor(Double.parseDouble(rest)); break;
				case "shot": shot(rest); break;
				default: throw new IllegalArgumentException("unknown step: " + step);
			}
			settle();
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	private void start(String rest) {
		Intent intent;
		String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		int first = 0;
		if (words.length > 0 && !words[0].contains("=")) {
			intent = new Intent().setClassName(app, words[0]);
			first = 1;
		} else {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		}
		for (int i = first; i < words.length; i++) {
			String[] pair = words[i].split("=", 2);
			intent.putExtra(pair[0], pair[1]);
		}
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private void tap(String text) throws Exception {
		Dialog dialog = topDialog();
		View screen = dialog != null ? dialog.getWindow().getDecorView() : activities.isEmpty() ? null : topView();
		View target = screen == null ? null : find(screen, view -> view instanceof TextView
				&& view.isShown() && text.equals(((TextView) view).getText().toString()));
		if (target != null) {
			target.performClick();
			return;
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				// The notification stays listed after the tap, even one built with
				// setAutoCancel(true), which Android would remove.
				notification.contentIntent.send();
				return;
			}
		}
		System.out.println("  nothing to tap with the text " + text);
	}

	private void waitFor(double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle();
			Thread.sleep(100);
		}
	}

	private void shot(String file) throws Exception {
		View root = topView();
		Dialog dialog = topDialog();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			View view = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	/** Runs what is due on the main looper, starts what the app asked for, and prints what changed. */
	private void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("  activity started: " + describe(intent));
			ComponentName component = intent.getComponent();
			// Only activities of this app are built and run. An intent for any other app is
			// printed and dropped, where Android would open the matching app.
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				if (!activities.isEmpty()) {
					activities.get(activities.size() - 1).pause().stop();
				}
				Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
				activities.add(Robolectric.buildActivity(type, intent).setup());
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				System.out.println("  service started: " + name);
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = intent.getComponent();
				running.add(info);
				// Services stay in this running list until the run ends, even after they stop
				// themselves, where Android would drop a stopped service.
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
			}
			// Start flags are always 0, so a start is never marked as a redelivery or retry, as
			// Android can mark it.
			service.withIntent(intent).startCommand(0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	private void report() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			Activity activity = controller.get();
			String name = activity.getClass().getName();
			if (activity.isFinishing()) {
				System.out.println("  finished: " + name);
				controller.pause().stop().destroy();
				activities.remove(i);
				if (i == activities.size() && i > 0) {
					activities.get(i - 1).start().resume();
				}
				continue;
			}
			WebView webView = (WebView) find(activity.getWindow().getDecorView(), view -> view instanceof WebView);
			if (webView != null) {
				show(webView, "  web view (" + name + ") loaded: " + shadowOf(webView).getLastLoadedUrl());
			}
			int orientation = activity.getRequestedOrientation();
			if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				show(activity, "  orientation requested (" + name + "): "
						+ (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape"
								: orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : orientation));
			}
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				show(dialog, "  dialog: " + describe(dialog));
			} else if (seen.containsKey(dialog) && !seen.get(dialog).equals("closed")) {
				System.out.println("  dialog closed: " + describe(dialog));
				seen.put(dialog, "closed");
			}
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
			System.out.println("  toast: " + text);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			show(notification, "  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " | icon " + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
		}
	}

	/** Prints a line for a thing the first time, and again whenever the line changes. */
	private void show(Object thing, String line) {
		if (!line.equals(seen.get(thing))) {
			seen.put(thing, line);
			System.out.println(line);
		}
	}

	private static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder();
		sb.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
		if (intent.getData() != null) {
			sb.append(" data ").append(intent.getData());
		}
		if (intent.getType() != null) {
			sb.append(" type ").append(intent.getType());
		}
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
			}
		}
		return sb.toString();
	}

	private static String describe(Dialog dialog) {
		StringBuilder sb = new StringBuilder();
		if (dialog instanceof AlertDialog) {
			sb.append(shadowOf((AlertDialog) dialog).getTitle()).append(" | ")
					.append(shadowOf((AlertDialog) dialog).getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				TextView button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					sb.append(" | [").append(button.getText()).append(']');
				}
			}
		} else {
			sb.append(dialog.getClass().getName());
		}
		return sb.toString();
	}

	private Dialog topDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	private View topView() {
		return activities.get(activities.size() - 1).get().getWindow().getDecorView();
	}

	private static View find(View view, Predicate<View> wanted) {
		if (wanted.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
