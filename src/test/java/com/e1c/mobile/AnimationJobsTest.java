/*
 * Starts each kind of animation through AnimationSet.addAnimation as the engine does, then idles
 * the main looper. It checks the NativeOnAnimationEnd calls, the view's final geometry and
 * colours, and which animations stay in the set. sync sends the end values the engine would pass
 * to doSync. move animates the position with a given notify id.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each kind of animation started as the engine does it and run to its end. */
@RunWith(RobolectricTestRunner.class)
public class AnimationJobsTest {
	/** The engine's doSync of the values the animations lead to. */
	static void sync(UIView v, int border, int back, float x, float w, float rotation, float scale, float alpha) {
		v.doSync(false, false, false, false, true, border, 2, false, 0, true, back, true, 0, 0, w, w, true, x, x,
				true, rotation, true, scale, scale, true, alpha, false, null, null, false, 0, false, 0, 0, 0, 0,
				false, 0, false, false, false, 0, 0);
	}

	static UIView shown() {
		Engine.start();
		UIView v = ViewsTest.view(11, 30, 30, 20, 20, true, Color.RED, 0, false, null);
		ViewsTest.show(0, v);
		return v;
	}

	static void move(UIView v, float to, long notify) {
		// Animates the position from 0 to the given value over 100 ms, then syncs the view to that
		// value, as the engine would.
		AnimationSet.addAnimation(v, AnimationSet.createPositionAnimation(true, 0, to, 0, to, v), 100, 0, 0, false, 0, notify);
		sync(v, Color.RED, Color.RED, to, 20, 0, 1, 1);
	}

	@Test
	public void eachKindRunsToItsValueAndEndsWithTheEngineCalled() {
		UIView v = shown();
		AnimationSet.addAnimation(v, AnimationSet.createAlphaAnimation(true, 1, 0.5f, v), 100, 0, 0, false, 0, 101);
		AnimationSet.addAnimation(v, AnimationSet.createPositionAnimation(true, 0, 60, 0, 60, v), 100, 0, 0, false, 0, 102);
		AnimationSet.addAnimation(v, AnimationSet.createBoundsAnimation(true, 0, 0, 0, 0, 0, 0, 40, 40, v), 100, 0, 0, false, 2, 103);
		AnimationSet.addAnimation(v, AnimationSet.createScaleAnimation(true, 1, 2, 1, 2, v), 100, 0, 0, false, 3, 104);
		AnimationSet.addAnimation(v, AnimationSet.createRotateAnimation(true, 0, 90, v), 100, 0, 0, false, 4, 105);
		AnimationSet.addAnimation(v, AnimationSet.createBackgroundColorAnimation(true, 0, Color.GREEN, v), 100, 0, 0, false, 0, 106);
		AnimationSet.addAnimation(v, AnimationSet.createBorderColorAnimation(true, 0, Color.YELLOW, v), 100, 0, 0, false, 0, 107);
		// The engine has meanwhile moved the view on to 70, which it takes once its move ends.
		sync(v, Color.YELLOW, Color.GREEN, 70, 40, 90, 2, 0.5f);
		Engine.clear();

		// Robolectric steps a view's animation on the main looper's frames until it ends.
		shadowOf(Looper.getMainLooper()).idle();

		// Each notify id from 101 to 107 must be reported as ended with true.
		for (int id = 101; id <= 107; id++)
			assertTrue(id + "", Engine.calls().contains("NativeOnAnimationEnd(" + id + ", true)"));
		// The synced position 70 is the centre: with width 40, left = 70 - 40 / 2 = 50.
		assertEquals(50, v.getLeft());
		assertEquals(40, v.getWidth());
		assertEquals(Color.GREEN, v.getBackgroundColor());
		assertEquals(Color.YELLOW, v.getBorderColor());
		// Three of the seven animations stay in the set after running to their end.
		assertEquals(3, ((AnimationSet) v.getAnimation()).getAnimations().size());
		// Green at alpha 0.5 over the white root gives red near 128 and full green, so the alpha's
		// end value still applies after idling.
		int half = App.createSnapshot().getPixel(60, 60);
		assertEquals(128, Color.red(half), 1);
		assertEquals(255, Color.green(half));
	}

	@Test
	public void nextAnimationOfOneKindEndsTheRunningOneUnfinished() {
		UIView v = shown();
		move(v, 60, 201);
		// Read while the first move runs, the view reports itself disabled.
		boolean enabled = v.isEnabledRecursive();

		// A second move before the first ends replaces it and reports 201 as unfinished at once,
		// before any idling.
		move(v, 70, 202);
		String replaced = Engine.calls("NativeOnAnimationEnd").toString();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(enabled);
		assertEquals("[NativeOnAnimationEnd(201, false)]", replaced);
		assertEquals("[NativeOnAnimationEnd(201, false), NativeOnAnimationEnd(202, true)]", Engine.calls("NativeOnAnimationEnd").toString());
		// With width 20, the centre 70 gives left = 70 - 10 = 60.
		assertEquals(60, v.getLeft());
		// Once the last move has ended, the view is enabled again.
		assertTrue(v.isEnabledRecursive());
	}

	@Test
	public void slideshowShowsEachFrameInTurnAndStartsOver() {
		UIView v = shown();
		Bitmap red = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), blue = red.copy(red.getConfig(), false);
		// Two frames of 100 ms each; blue is a separate copy of red, so the two frames are
		// distinct objects.
		v.doSync(false, false, false, false, false, 0, 0, false, 0, false, 0, false, 0, 0, 0, 0, false, 0, 0, false, 0,
				false, 1, 1, false, 1, true, new Bitmap[] {red, blue}, new int[] {100, 100}, false, 0, false, 0, 0, 0, 0,
				false, 0, false, false, false, 0, 0);
		AnimationSet set = (AnimationSet) v.getAnimation();
		Transformation t = new Transformation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		long[] at = {0, 150, 250, 300};
		Object[] shown = new Object[at.length];

		// Each time goes straight to the set's getTransformation, and v.mImage shows which frame
		// it chose.
		for (int i = 0; i < at.length; i++) {
			set.getTransformation(now + at[i], t);
			shown[i] = v.mImage;
		}

		// The frame at 250 ms closes the first round; the next one starts the round over.
		assertArrayEquals(new Object[] {red, blue, blue, red}, shown);
	}
}
