/*
 * Turns incoming cloud messages and scheduled local alerts into status-bar notifications and
 * passes their text, database id and data string to native code. Received messages reach
 * onHandleIntent, which hands them to handlePushNotification and then releases the wake lock held
 * for the intent. addLocalNotification schedules alarms that broadcast to
 * LocalNotificationReceiver, and handleLocalNotification builds the notification from such an
 * intent. When the app activity exists, native code is told at once; otherwise the payload is
 * packed into the tap intent so processStartingIntent or processNewIntent can forward it after
 * launch. A private preferences file keeps the cached registration id and a counter of alarm
 * request codes, which cancelLocalNotifications walks.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

public class PushNotificationService extends IntentService {

    /**
     * Extra keys shared by every intent built or read here; processStartingIntent and
     * processNewIntent read back the same names, so renaming one breaks the round trip.
     */
    public static final String PAYLOAD_LOCAL            = "local";
    public static final String PAYLOAD_TEXT             = "text";
    public static final String PAYLOAD_DATA             = "data";
    public static final String PAYLOAD_DATABASEID       = "base";
    public static final String PAYLOAD_TITLE            = "title";
    public static final String PAYLOAD_SOUND            = "sound";
    public static final String PAYLOAD_BADGE            = "badge";
    public static final String PAYLOAD_NOTIFICATION_ID  = "notification_id";

    /**
     * Private preferences file holding the cached registration id and the counter used as alarm
     * request codes.
     */
    private static final String PREFERENCES_FILE       = "notifications";
    private static final String PREFERENCES_DEVICEID   = "deviceid";
    private static final String PREFERENCES_LASTID     = "lastid";

    private static final String LOGTAG = PushNotificationService.class.getSimpleName();

    /**
     * A sound value equal to this selects all system defaults instead of a packaged sound file.
     */
    private static final String SOUND_DEFAULT = "default";

    /**
     * Returns a positive id used both as the notification id and as the request code of its tap
     * intent; calls in the same millisecond get the same seed, and so the same id.
     */
    public static int getNotificationId() {
        Random r = new Random(System.currentTimeMillis());
        return 1 + (int) (r.nextFloat() * (Integer.MAX_VALUE - 1));
    }

    /**
     * Builds and posts one notification under the given id, replacing any already shown with that
     * id; the message fills the collapsed line, the expanded big-text view and the ticker, and a
     * null title leaves the default title.
     */
    @SuppressLint("InlinedApi")
	public static void showNotification(Context context, String message, String title, String sound, int badge, 
                                    PendingIntent resultPendingIntent, PendingIntent deletePendingIntent, int id) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder            = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle style         = new NotificationCompat.BigTextStyle();

        builder.setSmallIcon(R.drawable.icon);

        if (title != null) {
            style.setBigContentTitle(title);
            builder.setContentTitle(title);
        }

        style.bigText(message);
        builder.setContentText(message);

        if (resultPendingIntent != null) {
            builder.setContentIntent(resultPendingIntent);
        }

        if (deletePendingIntent != null) {
            builder.setDeleteIntent(deletePendingIntent);
        }

        builder.setDefaults( NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS );
        if (sound != null && !sound.isEmpty()) {
            if (sound.compareTo(SOUND_DEFAULT) == 0) {
                builder.setDefaults( NotificationCompat.DEFAULT_ALL );
            }
            else {
                Uri uri = Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + sound);
                builder.setSound(uri);
            }
        }

        // A zero or negative badge shows no number.
        if (badge > 0) {
            builder.setNumber(badge);
        }

        builder.setStyle(style);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setTicker(message);
        // Priority is applied only on API level 16 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        notificationManager.notify(id, builder.build());
    }

    public PushNotificationService() {
        super("PushNotificationService");
    }

    /**
     * Runs on the IntentService worker thread; completeWakefulIntent comes after handling so the
     * wake lock covers the whole job.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PushNotificationService.handlePushNotification(this, intent);
        PushNotificationReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Reads a payload that a tap intent left in the launch intent and passes it to native code for
     * storage; an empty bundle or missing text drops it, and a missing database id or data becomes
     * an empty string.
     */
    public static void processStartingIntent(Intent intent) {
        if (intent != null) {
			
        	Bundle bundle = intent.getExtras();
	        if (bundle == null || bundle.isEmpty()) return;
	
	        String message = bundle.getString(PushNotificationService.PAYLOAD_TEXT);
	        if (message == null || message.isEmpty()) return;
	
	        String databaseID = bundle.getString(PushNotificationService.PAYLOAD_DATABASEID);
	        if (databaseID == null) {
	            databaseID = "";
	        }
	
	        String data = bundle.getString(PushNotificationService.PAYLOAD_DATA);
	        if (data == null) {
	            data = "";
	        }
	
	        // getBoolean yields false when the key is absent, so such a payload counts as a remote
	        // one.
	        Boolean local = bundle.getBoolean(PushNotificationService.PAYLOAD_LOCAL);
	        if (local != null) {
	        	PushNotificationService.NativeStoreNotification(databaseID, message, data, local); 
	        }
		}
    }
    
    /**
     * Same extraction as processStartingIntent for an intent delivered to the running single-top
     * activity, but the payload goes to native processing with active set to true instead of being
     * stored.
     */
    public static void processNewIntent(Intent intent) {
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

            String message = bundle.getString(PushNotificationService.PAYLOAD_TEXT);
            if (message == null || message.isEmpty()) return;

            String databaseID = bundle.getString(PushNotificationService.PAYLOAD_DATABASEID);
            if (databaseID == null) {
                databaseID = "";
            }

            String data = bundle.getString(PushNotificationService.PAYLOAD_DATA);
            if (data == null) {
                data = "";
            }

            Boolean local = bundle.getBoolean(PushNotificationService.PAYLOAD_LOCAL);
            if (local != null) {
                PushNotificationService.NativeProcessNotification(databaseID, message, data, local, true);
            }
        }
    }

    /**
     * Only ordinary data messages are handled; any other message type is ignored.
     */
    public static void handlePushNotification(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

            Bundle bundle = intent.getExtras();
            // Messages without text are dropped; the title falls back to the app name, and a
            // missing database id or data becomes an empty string.
            if (bundle.isEmpty()) return;

            String message = bundle.getString(PushNotificationService.PAYLOAD_TEXT);
            if (message == null || message.isEmpty()) return;

            String databaseID = bundle.getString(PushNotificationService.PAYLOAD_DATABASEID);
            if (databaseID == null) {
                databaseID = "";
            }

            String title = bundle.getString(PushNotificationService.PAYLOAD_TITLE);
            if (title == null) {
                title = context.getResources().getString(R.string.app_name);
            }

            String data = bundle.getString(PushNotificationService.PAYLOAD_DATA);
            if (data == null) {
                data = "";
            }

            String sound = bundle.getString(PushNotificationService.PAYLOAD_SOUND);

            // The badge arrives as a string, so a missing or non-numeric value leaves 0: "3" gives
            // 3, while null or "x" throws NumberFormatException and gives 0.
            String badgeString = bundle.getString(PushNotificationService.PAYLOAD_BADGE);
            int badge = 0;
            try {
                badge = Integer.parseInt(badgeString);
            }
            catch (NumberFormatException e) {
            }

            // With the activity alive, native code gets the message at once and a notification
            // appears only when the activity is not active; its tap only brings the activity
            // forward, because the payload was already delivered.
            int id = PushNotificationService.getNotificationId();
            if (App.sActivity != null) {
                PushNotificationService.NativeProcessNotification(databaseID, message, data, false, false);
                if (!App.sActivity.mIsActive) {
                    Intent appIntent = new Intent(context, App.class);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent appPendingIntent = PendingIntent.getActivity(context, id, appIntent, 0);
                    PushNotificationService.showNotification(context, message, title, sound, badge, appPendingIntent, null, id);
                }
            } else {
                // With no activity, the payload travels in the tap intent for
                // processStartingIntent or processNewIntent; the random id doubles as request code
                // so each notification keeps its own PendingIntent with its own extras.
                Intent appIntent = new Intent(context, App.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appIntent.putExtra(PushNotificationService.PAYLOAD_TEXT, message);
                appIntent.putExtra(PushNotificationService.PAYLOAD_DATABASEID, databaseID);
                appIntent.putExtra(PushNotificationService.PAYLOAD_DATA, data);
                appIntent.putExtra(PushNotificationService.PAYLOAD_LOCAL, false);
                appIntent.putExtra("runid", id);
                PendingIntent appPendingIntent = PendingIntent.getActivity(context, id, appIntent, 0);
                PushNotificationService.showNotification(context, message, title, sound, badge, appPendingIntent, null, id);
            }
        }
    }

    /**
     * Same flow as handlePushNotification for an alarm broadcast, except the badge is read as an
     * int extra and the payload is flagged local.
     */
    public static void handleLocalNotification(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle.isEmpty()) return;

        String message = bundle.getString(PushNotificationService.PAYLOAD_TEXT);
        if (message == null || message.isEmpty()) return;

        String databaseID = bundle.getString(PushNotificationService.PAYLOAD_DATABASEID);
        if (databaseID == null) {
            databaseID = "";
        }

        String title = bundle.getString(PushNotificationService.PAYLOAD_TITLE);
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }

        String data = bundle.getString(PushNotificationService.PAYLOAD_DATA);
        if (data == null) {
            data = "";
        }

        String sound = bundle.getString(PushNotificationService.PAYLOAD_SOUND);

        int badge = bundle.getInt(PushNotificationService.PAYLOAD_BADGE, 0);

        int id = PushNotificationService.getNotificationId();
        if (App.sActivity != null) {
            PushNotificationService.NativeProcessNotification(databaseID, message, data, true, false);
            if (!App.sActivity.mIsActive) {
                Intent appIntent = new Intent(context, App.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent appPendingIntent = PendingIntent.getActivity(context, id, appIntent, 0);
                PushNotificationService.showNotification(context, message, title, sound, badge, appPendingIntent, null, id);
            }
        } else {
            Intent appIntent = new Intent(context, App.class);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appIntent.putExtra(PushNotificationService.PAYLOAD_TEXT, message);
            appIntent.putExtra(PushNotificationService.PAYLOAD_DATABASEID, databaseID);
            appIntent.putExtra(PushNotificationService.PAYLOAD_DATA, data);
            appIntent.putExtra(PushNotificationService.PAYLOAD_LOCAL, true);
            PendingIntent appPendingIntent = PendingIntent.getActivity(context, id, appIntent, 0);
            PushNotificationService.showNotification(context, message, title, sound, badge, appPendingIntent, null, id);
        }
    }

    /**
     * Registers with the cloud messaging service for the sender id and caches the result; register
     * makes a blocking network call. On IOException the last cached id is returned, and with a
     * null context, an empty sender id or no Play services the result is an empty string.
     */
    public static String getDeviceID(Context context, String senderID) {
        String deviceID = "";
        if (context != null && !senderID.isEmpty() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            try {
                deviceID = gcm.register(senderID);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(PREFERENCES_DEVICEID, deviceID);
                editor.commit();
            }
            catch (IOException ex) {
                deviceID = preferences.getString(PREFERENCES_DEVICEID, "");
            }
        }
        return deviceID;
    }

    /**
     * Schedules a notification for a future wall-clock time in milliseconds, or delivers it at
     * once when that time has passed; a null context, empty text or empty database id does
     * nothing.
     */
    public static void addLocalNotification(Context context, String text, String title, String data, String databaseID,
                                            long time, long repeatInterval, String sound, int badge) {
        if (context == null) return;
        if (text == null || text.isEmpty()) return;
        if (databaseID == null || databaseID.isEmpty()) return;

        int id = PushNotificationService.getNotificationId();
        Calendar c = Calendar.getInstance();
        long current = c.getTimeInMillis();

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Every call bumps the stored counter, even on the immediate paths, so request codes start
        // at 1 and rise: a stored 4 becomes 5, and the alarm uses request code 5.
        int lastID = preferences.getInt(PREFERENCES_LASTID, 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCES_LASTID, ++lastID);
        editor.commit();

        // A future time sets an RTC_WAKEUP alarm that broadcasts the payload; repeatInterval is in
        // seconds, so 60 repeats every 60000 ms.
        if (time > current) {
            Intent intent = new Intent(context, LocalNotificationReceiver.class);
            intent.putExtra(PAYLOAD_TEXT, text);
            intent.putExtra(PAYLOAD_DATABASEID, databaseID);
            if (data != null && !data.isEmpty()) {
                intent.putExtra(PAYLOAD_DATA, data);
            }
            if (title != null && !title.isEmpty()) {
                intent.putExtra(PAYLOAD_TITLE, title);
            }
            intent.putExtra(PAYLOAD_SOUND, sound);
            intent.putExtra(PAYLOAD_BADGE, badge);
            // The counter, not the random id, is the request code, so cancelLocalNotifications can
            // rebuild a matching PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, lastID, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (repeatInterval > 0) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, repeatInterval*1000, pendingIntent);
            }
            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }
        else if (App.sActivity != null && App.sActivity.mIsActive) {
            PushNotificationService.NativeProcessNotification(databaseID, text, data, true, false);
        }
        else {
            Intent appIntent = new Intent(context, App.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appIntent.putExtra(PAYLOAD_LOCAL, true);
            appIntent.putExtra(PAYLOAD_TEXT, text);
            appIntent.putExtra(PAYLOAD_DATABASEID, databaseID);
            if (data != null && !data.isEmpty()) {
                appIntent.putExtra(PAYLOAD_DATA, data);
            }
            if (title != null && !title.isEmpty()) {
                appIntent.putExtra(PAYLOAD_TITLE, title);
            }
            appIntent.putExtra(PAYLOAD_SOUND, sound);
            appIntent.putExtra(PAYLOAD_BADGE, badge);
            PendingIntent appPendingIntent = PendingIntent.getActivity(context, lastID, appIntent, 0);
            PushNotificationService.showNotification(context, text, title, sound, badge, appPendingIntent, null, id);
        }
    }

    /**
     * Clears the counter first, so later alarms number from 1 again, then cancels the alarm for
     * each request code from 0 to the old counter; extras take no part in PendingIntent matching,
     * so a bare intent to the receiver matches each scheduled one.
     */
    public static void cancelLocalNotifications(Context context) {
        if (context == null) return;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        int lastID = preferences.getInt(PREFERENCES_LASTID, 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREFERENCES_LASTID);
        editor.commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // With flags 0, getBroadcast creates a PendingIntent when none exists, so each index
        // yields one to cancel, whether or not an alarm was set with it.
        for (int i=0; i<=lastID; ++i) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, 0);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Implemented in native code; a call before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public native static void NativeStoreNotification(String databaseID, String text, String data, boolean local);
    public native static void NativeProcessNotification(String databaseID, String text, String data, boolean local, boolean active);
    public native static void NativeFake();
}
