/*
 * Starts the push notification service with the notification icon and shows a short toast for any
 * broadcast received, without checking the intent's action.
 */
package com.ixvevo.pushservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorrivel.R;

public class PushServiceAutoStart extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		ServiceManager serviceManager = new ServiceManager(context);
		serviceManager.setNotificationIcon(R.drawable.notification);
		serviceManager.startService();
		Toast.makeText(context, "服务已启动", Toast.LENGTH_SHORT).show();
	}

}
