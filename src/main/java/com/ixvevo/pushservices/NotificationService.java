/*
 * Keeps one background thread connected to the push server named in the raw resource androidpn,
 * and turns each line it receives into a notification that opens WbwkActivity. Only the first
 * start command creates that thread; later ones only change the icon. onDestroy closes the shared
 * socket to break a blocked read, then interrupts the thread to end its two-second retry pause.
 */
package com.ixvevo.pushservices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorrivel.R;
import com.dorrivel.WbwkActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接推送服务器（地址见 res/raw/androidpn），把收到的每条消息显示在通知栏。
 * 服务器每行发送一个 JSON 对象：{"id":"…","title":"…","message":"…","uri":"…"}
 */
public class NotificationService extends Service {

	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	private static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	private static final String NOTIFICATION_URI = "NOTIFICATION_URI";

	private static final String TAG = "NotificationService";
	private static final long RETRY_PAUSE = 2000;

	/**
	 * Volatile because onStartCommand writes it on the main thread while the receiver thread reads
	 * it for each notification.
	 */
	private volatile int notificationIcon = R.drawable.notification;
	private volatile Socket socket;
	private Thread receiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			notificationIcon = intent.getIntExtra(NOTIFICATION_ICON, notificationIcon);
		}
		if (receiver == null) {
			receiver = new Thread(new Runnable() {
				public void run() {
					receive();
				}
			}, TAG);
			receiver.start();
		}
		// After killing the service, Android may restart it with a null intent, which the check
		// above allows for.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		closeSocket();
		if (receiver != null) {
			receiver.interrupt();
		}
		super.onDestroy();
	}

	private void receive() {
		Properties server = new Properties();
		try {
			InputStream in = getResources().openRawResource(R.raw.androidpn);
			server.load(in);
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "推送服务器配置读取失败", e);
			return;
		}
		String host = server.getProperty("host");
		int port = Integer.parseInt(server.getProperty("port"));
		// Each pass opens a new connection. The interrupt flag is checked only here and in the
		// sleep below.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				socket = new Socket(host, port);
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					showNotification(line);
				}
			} catch (IOException e) {
				Log.d(TAG, "推送服务器连接断开: " + e.getMessage());
			} finally {
				closeSocket();
			}
			try {
				Thread.sleep(RETRY_PAUSE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void closeSocket() {
		// A local copy, so the null check and the close act on the same socket even if the
		// receiver thread replaces the field in between.
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}

	private void showNotification(String line) {
		JSONObject message;
		try {
			message = new JSONObject(line);
		} catch (JSONException e) {
			Log.e(TAG, "无法解析推送消息: " + line);
			return;
		}
		// optString gives an empty string for a missing key. Messages with equal ids share one
		// request code and one notification id, so a second message with id n1 replaces the first,
		// and FLAG_UPDATE_CURRENT gives its PendingIntent the new extras.
		String id = message.optString("id");
		String title = message.optString("title");
		String text = message.optString("message");

		Intent intent = new Intent(this, WbwkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(NOTIFICATION_ID, id);
		intent.putExtra(NOTIFICATION_TITLE, title);
		intent.putExtra(NOTIFICATION_URI, message.optString("uri"));
		PendingIntent contentIntent = PendingIntent.getActivity(this, id.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(notificationIcon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(id.hashCode(), notification);
	}

}
