package com.e1c.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM message and hands it to PushNotificationService, keeping the device awake
 * until the service calls completeWakefulIntent.
 */
public class PushNotificationReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit component sends the intent only to this app's service.
        ComponentName service = new ComponentName(context.getPackageName(), PushNotificationService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        // Sets the result of the ordered broadcast to OK.
        setResultCode(Activity.RESULT_OK);
    }
}
