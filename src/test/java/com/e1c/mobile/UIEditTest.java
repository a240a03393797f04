/*
 * Checks that a fling keeps scrolling a text field whose text is taller than the field. The fling
 * is made from touch events built by touch, on a view tree shown through App.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The engine's text field. */
@RunWith(RobolectricTestRunner.class)
public class UIEditTest {
	/**
	 * Every event is at x 50; recycle returns the event to the pool after dispatch.
	 */
	static void touch(UIEdit edit, long down, long time, int action, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, 50, y, 0);
		edit.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void flingInLongTextFieldScrollsIt() {
		Engine.start();
		UIView root = (UIView) UIView.create(40);
		UIEdit edit = (UIEdit) UIEdit.create(41);
		// A 300 x 300 root centred at (150, 150) covers 0..300, and the 200 x 100 field centred at
		// (100, 50) sits at its top left.
		UIViewTest.sync(root, 150, 150, 300, 300, 0, 0);
		edit.doSync(true, true, false, false, false, 0, 0, false, 0, false, 0,
				true, 0, 0, 200, 100, true, 100, 50, false, 0, false, 1, 1, false, 1,
				false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, false, false, false, 0, 0);
		// Sixty lines are far taller than the 100-pixel field, so the field can scroll.
		edit.doEditSync(false, 0, "line\n".repeat(60), null, 0, false, 0, false, 0, 0, false, 0, false, false,
				true, true, false, false, null, false, false, false, false, -1, -1, -1, -1, -1);
		root.doSyncChildren(new IView[] {edit});
		App.show(root);
		shadowOf(Looper.getMainLooper()).idle();

		// The finger drags up 60 pixels in 30 ms and lifts.
		long down = SystemClock.uptimeMillis();
		touch(edit, down, down, MotionEvent.ACTION_DOWN, 90);
		for (int i = 1; i <= 3; i++)
			touch(edit, down, down + 10 * i, MotionEvent.ACTION_MOVE, 90 - 20 * i);
		touch(edit, down, down + 30, MotionEvent.ACTION_UP, 30);
		int dragged = edit.getScrollY();

		// After 500 ms of queued work, computeScroll applies the fling, which must have gone more
		// than 100 pixels past the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		edit.computeScroll();
		assertTrue(edit.getScrollY() + " after a drag to " + dragged, edit.getScrollY() > dragged + 100);
	}
}
