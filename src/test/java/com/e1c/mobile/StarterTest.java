/*
 * Sends the configurator's start broadcast to Starter in three situations: with the engine's
 * content shown, with no activity, and with an activity whose content is not shown yet. The
 * outcome is read from the shared statics App.sActivity, Starter.sTemplatePath and
 * Starter.sDebugUrl, which are reset after each test.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The configurator's START_TEMPLATE broadcast reaching Starter. */
@RunWith(RobolectricTestRunner.class)
public class StarterTest {
	static Intent template() {
		// The action and both extras are the ones Starter reads; the other-action test reuses only
		// the path extra.
		return new Intent(Starter.START_FROM_CONFIGURATOR)
				.putExtra(Starter.TEMPLATE_PATH, "/sdcard/tpl").putExtra(Starter.DEBUGURL, "http://localhost:1560");
	}

	@After
	public void forgetTemplate() {
		// These statics outlive a test, so they are reset for the next one.
		App.sActivity = null;
		Starter.sTemplatePath = null;
		Starter.sDebugUrl = null;
	}

	@Test
	public void broadcastWithContentShownStartsTemplateAndEndsOrderedBroadcast() {
		App app = Engine.start();
		boolean[] reachedNext = {false};
		IntentFilter after = new IntentFilter(Starter.START_FROM_CONFIGURATOR);
		// A priority below the default places this receiver later in the ordered broadcast;
		// reachedNext staying false shows the broadcast ended before reaching it.
		after.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reachedNext[0] = true;
			}
		}, after);
		app.sendOrderedBroadcast(template(), null);
		// Robolectric delivers the broadcast only when the main looper runs its queued work.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("startTemplate(/sdcard/tpl, http://localhost:1560)"), Engine.calls("startTemplate"));
		assertFalse(reachedNext[0]);
		// With the content shown, the path and URL are used at once and not kept.
		assertNull(Starter.sTemplatePath);
		assertNull(Starter.sDebugUrl);
	}

	@Test
	public void broadcastWithNoActivityLaunchesAppAndKeepsPathForInit() {
		App.sActivity = null;
		Application context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(template());
		shadowOf(Looper.getMainLooper()).idle();

		Intent launch = shadowOf(context).getNextStartedActivity();
		assertEquals(App.class.getName(), launch.getComponent().getClassName());
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// No engine content takes the template here, so the path and URL stay in the statics.
		assertEquals("/sdcard/tpl", Starter.sTemplatePath);
		assertEquals("http://localhost:1560", Starter.sDebugUrl);
		assertTrue(Engine.calls("startTemplate").isEmpty());
	}

	@Test
	public void otherActionIsIgnoredAndActivityWithoutContentKeepsPath() {
		App.sActivity = null;
		Engine.clear();
		Application context = RuntimeEnvironment.getApplication();
		// Starter is called directly, without a broadcast, so the action check alone decides the
		// outcome.
		new Starter().onReceive(context, new Intent("com.e1c.mobile.OTHER").putExtra(Starter.TEMPLATE_PATH, "/sdcard/tpl"));
		assertNull(Starter.sTemplatePath);
		assertNull(shadowOf(context).getNextStartedActivity());

		App.sActivity = new App(); // made, engine's content not shown yet
		new Starter().onReceive(context, template());
		assertEquals("/sdcard/tpl", Starter.sTemplatePath);
		assertNull(shadowOf(context).getNextStartedActivity());
		assertTrue(Engine.calls("startTemplate").isEmpty());
	}
}
