package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Test helper: starts the program as Android does and reads what reached the engine's stand-in. */
final class Engine {
	static ActivityController<App> sController;

	/** Starts App from its launcher intent and idles the main looper until the engine shows its first screen. */
	static App start() {
		// Static state left by a previous test is reset: the activity, the view cache and the
		// engine's log.
		App.sActivity = null;
		UIView.sUIViewCache.clear();
		ShadowLog.clear();
		sController = Robolectric.buildActivity(App.class).setup();
		App app = sController.get();
		// setup only runs the lifecycle; the first screen arrives through the looper.
		idleUntil(() -> app.mContent != null);
		return app;
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void idleUntil(java.util.function.BooleanSupplier condition) {
		// A wall-clock limit; the short sleep lets other threads, such as one waiting on the
		// engine, progress between idles.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting on the main looper");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** The engine's log lines so far, oldest first. */
	static List<String> calls() {
		List<String> lines = new ArrayList<>();
		// The engine writes each call as a line under the tag Engine.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			lines.add(item.msg);
		return lines;
	}

	/** The calls whose line starts with the given method name followed by '('. */
	static List<String> calls(String method) {
		List<String> lines = new ArrayList<>();
		for (String line : calls())
			if (line.startsWith(method + "("))
				lines.add(line);
		return lines;
	}

	static void clear() {
		ShadowLog.clear();
	}
}
