/*
 * Delivers push messages and local notifications through PushNotificationService and checks two
 * things: the NativeProcessNotification call the engine receives and the notification posted to
 * the notification manager. Local notifications due later wait on an alarm, and
 * cancelLocalNotifications removes those alarms. getDeviceID builds an id from a given value and
 * keeps it in shared preferences.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

/** Push messages and local notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	@Test
	public void pushMessageIsShownAndReachesEngine() {
		App app = Engine.start();
		Engine.sController.pause(); // not in front, so the message is also shown
		Engine.clear();
		// The broadcast's base extra becomes the database id and its badge string the notification
		// number; the receiver starts the service rather than handling the message itself.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.e1c.mobile")
				.putExtra("text", "Hello").putExtra("title", "News").putExtra("base", "db1").putExtra("badge", "3"));
		shadowOf(Looper.getMainLooper()).idle();
		// The service is run here from the intent the receiver started, so its handling completes
		// before the assertions.
		Intent service = shadowOf(app.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(PushNotificationService.class, service).create().handleIntent();

		// Missing data arrives empty, and this is the only engine call since the clear.
		assertEquals(Arrays.asList("NativeProcessNotification(db1, Hello, , false, false)"), Engine.calls());
		Notification shown = shownNotification(app);
		assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(3, shown.number);
		// The wake lock taken for the message is released once it has been handled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The id contains the value passed in and is saved under deviceid in the notifications
		// preferences.
		String id = PushNotificationService.getDeviceID(app, "42");
		assertTrue(id.contains("42"));
		assertEquals(id, app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("deviceid", null));
	}

	@Test
	public void localNotificationDueNowReachesEngineAndLaterOneIsShownWhenAlarmFires() {
		App app = Engine.start();
		Engine.clear();
		// A time of 0 is due now, so with the app running the engine gets it at once, with data d.
		PushNotificationService.addLocalNotification(app, "Now", "T", "d", "db1", 0, 0, null, 0);
		assertEquals(Arrays.asList("NativeProcessNotification(db1, Now, d, true, false)"), Engine.calls());

		Engine.sController.pause();
		Engine.clear();
		// Due a minute ahead, it waits on an alarm. Firing that alarm and idling sends it to the
		// engine and, with the app paused, shows it titled Meeting with the last argument, 2, as
		// its number.
		PushNotificationService.addLocalNotification(app, "Later", "Meeting", null, "db1", System.currentTimeMillis() + 60000, 0, null, 2);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("NativeProcessNotification(db1, Later, , true, false)"), Engine.calls());
		Notification shown = shownNotification(app);
		assertEquals("Meeting", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(2, shown.number);
	}

	@Test
	public void localNotificationDueNowWithNoActivityIsShown() {
		App app = Engine.start();
		// With no activity, a notification due now is posted with its text.
		App.sActivity = null;
		PushNotificationService.addLocalNotification(app, "Now", "T", null, "db1", 0, 0, null, 0);
		assertEquals("Now", shownNotification(app).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void cancelRemovesScheduledAlarms() {
		App app = Engine.start();
		long later = System.currentTimeMillis() + 60000;
		// Alarms are scheduled with 60 and with 0 in the argument after the time; cancelling
		// removes every alarm.
		PushNotificationService.addLocalNotification(app, "A", null, null, "db1", later, 60, null, 0);
		PushNotificationService.addLocalNotification(app, "B", null, null, "db1", later, 0, null, 0);
		PushNotificationService.cancelLocalNotifications(app);
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	private static Notification shownNotification(Context context) {
		// The first notification posted is the one checked.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
	}
}
