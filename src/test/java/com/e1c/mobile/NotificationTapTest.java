/*
 * Builds the tap intents of a push and a local notification and sends them to App, either as the
 * intent of a new activity or through newIntent on the running one. It then checks whether the
 * engine is asked to store the notification or to process it. A tap at start is stored after
 * NativeAppInit. A tap on the running app is processed. Intents whose text is empty or absent
 * reach the engine in neither way.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** A tap on a notification, at start and as a new intent to the running App. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
	/** The tap intent of a push notification shown while no activity runs (handlePushNotification). */
	static Intent pushTap(String text) {
		// Push extras: text, database id db1, data "order 7", local false, and a run id.
		return new Intent(RuntimeEnvironment.getApplication(), App.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(PushNotificationService.PAYLOAD_TEXT, text).putExtra(PushNotificationService.PAYLOAD_DATABASEID, "db1")
				.putExtra(PushNotificationService.PAYLOAD_DATA, "order 7").putExtra(PushNotificationService.PAYLOAD_LOCAL, false)
				.putExtra("runid", 5);
	}

	/** The tap intent of a due local notification with no data (addLocalNotification). */
	static Intent localTap(String text) {
		// A local tap carries no data extra, and setFlags replaces any flags instead of adding to
		// them.
		return new Intent(RuntimeEnvironment.getApplication(), App.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(PushNotificationService.PAYLOAD_LOCAL, true).putExtra(PushNotificationService.PAYLOAD_TEXT, text)
				.putExtra(PushNotificationService.PAYLOAD_DATABASEID, "db2").putExtra(PushNotificationService.PAYLOAD_SOUND, "default")
				.putExtra(PushNotificationService.PAYLOAD_BADGE, 1);
	}

	@Test
	public void tapAtStartStoresNotificationAfterInit() {
		// With no App registered, the tap starts a fresh activity instead of reaching a running
		// one.
		App.sActivity = null;
		ShadowLog.clear();
		App app = Robolectric.buildActivity(App.class, pushTap("Hello")).setup().get();
		// Engine initialisation completes later, so idling until mContent exists makes both calls
		// visible.
		Engine.idleUntil(() -> app.mContent != null);

		assertEquals(Arrays.asList("NativeStoreNotification(db1, Hello, order 7, false)"), Engine.calls("NativeStoreNotification"));
		// NativeAppInit must come before NativeStoreNotification among the recorded calls.
		assertTrue(Engine.calls().indexOf(Engine.calls("NativeAppInit").get(0)) < Engine.calls().indexOf(Engine.calls("NativeStoreNotification").get(0)));
	}

	@Test
	public void tapOnRunningAppProcessesNotificationWithMissingDataEmpty() {
		Engine.start();
		Engine.sController.newIntent(localTap("Hi"));
		// The missing data shows up as the empty field between commas.
		assertEquals(Arrays.asList("NativeProcessNotification(db2, Hi, , true, true)"), Engine.calls("NativeProcessNotification"));
	}

	@Test
	public void newInstanceTakesOverViewsAndStoresNotification() {
		App old = Engine.start();
		// A second App built while one runs takes over its content, hosts the container in its own
		// window, finishes the old one and stores the tap.
		App app = Robolectric.buildActivity(App.class, localTap("Hey")).setup().get();
		assertSame(app, App.sActivity);
		assertSame(old.mContent, app.mContent);
		assertSame(app.getWindow().getDecorView(), app.mContainer.getRootView());
		assertTrue(old.isFinishing());
		assertEquals(Arrays.asList("NativeStoreNotification(db2, Hey, , true)"), Engine.calls("NativeStoreNotification"));
	}

	@Test
	public void intentsWithoutTextReachNoEngine() {
		App app = Engine.start();
		// Empty text, an intent with no extras and a null text each produce no engine call.
		Engine.sController.newIntent(pushTap(""));
		Engine.sController.newIntent(new Intent(app, App.class));
		Robolectric.buildActivity(App.class, localTap(null)).setup();
		assertTrue(Engine.calls("NativeProcessNotification").isEmpty());
		assertTrue(Engine.calls("NativeStoreNotification").isEmpty());
	}
}
