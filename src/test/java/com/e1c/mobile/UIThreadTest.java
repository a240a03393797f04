package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Work items, timers and Java-thread calls run on the pool, ucalls and hourglass syncs on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class UIThreadTest {
	@Test
	public void workItemTimerJavaThreadCallAndUcallReachTheEngine() {
		Engine.start();
		UIThread.dispatchWorkItem(11);
		UIThread.dispatchTimer(12, 50);
		UIThread.runOnJavaThread(13);
		UIThread.ucall(14);
		// These calls run on different threads and may arrive in any order, hence containsAll
		// below.
		UIThread.syncHourglassOnUIThread();

		// Times out unless each call reaches the engine with its own data.
		Engine.idleUntil(() -> Engine.calls().containsAll(Arrays.asList("workItemCallback(11)", "timerCallback(12)",
				"NativeCallback(13)", "PerformOnSystemThread(14)", "NativeHourglassSync()")));
	}

	@Test
	public void twoUcallsFromAnEngineThreadEachDeliverTheirOwnData() throws InterruptedException {
		Engine.start();
		// Two ucalls back to back from a non-UI thread; the second must not overwrite the first
		// one's data before it runs.
		Thread engine = new Thread(() -> { UIThread.ucall(501); UIThread.ucall(502); });
		engine.start();
		// Joining first ensures both ucalls are queued before the wait.
		engine.join();
		Engine.idleUntil(() -> Engine.calls("PerformOnSystemThread").size() == 2);
		assertEquals(Arrays.asList("PerformOnSystemThread(501)", "PerformOnSystemThread(502)"), Engine.calls("PerformOnSystemThread"));
	}
}
