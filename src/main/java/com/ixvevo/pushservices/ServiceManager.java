/*
 * Builds an intent for NotificationService that carries the chosen icon id, and starts the service
 * with it.
 */
package com.ixvevo.pushservices;

import android.content.Context;
import android.content.Intent;

/**
 * 启动推送服务，并告诉它通知栏使用的图标
 */
public class ServiceManager {

	private Context context;
	private int notificationIcon;

	public ServiceManager(Context context) {
		this.context = context;
	}

	public void setNotificationIcon(int iconId) {
		notificationIcon = iconId;
	}

	public void startService() {
		Intent intent = new Intent(context, NotificationService.class);
		// The extra is always sent, so the service takes this value over its own, even 0 when
		// setNotificationIcon was never called.
		intent.putExtra(NotificationService.NOTIFICATION_ICON, notificationIcon);
		context.startService(intent);
	}

}
