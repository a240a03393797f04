/*
 * Receives local notification broadcasts and hands the context and intent to
 * PushNotificationService.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		PushNotificationService.handleLocalNotification(context, intent);
	}
}
