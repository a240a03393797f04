/*
 * Checks two AnimationSet cases on UIView. A slideshow that has been drawn stays the view's only
 * animation when a new slideshow replaces it and when an empty one follows. For a rotation set
 * with setRotation and then animated twice, the transform at the start time turns by 30 degrees.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The views' animations. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
	/** The engine's doSync with only an image slideshow of 100 ms frames; no frames changes nothing. */
	static void slideshow(UIView v, Bitmap... frames) {
		// The frame count decides both the slideshow flag and whether durations are passed; with
		// no frames, null is passed.
		boolean have = frames.length > 0;
		v.doSync(false, false, false, false, false, 0, 0, false, 0, false, 0,
				false, 0, 0, 0, 0, false, 0, 0, false, 0, false, 1, 1, false, 1,
				have, frames, have ? new int[] {100, 100} : null, false, 0, false, 0, 0, 0, 0,
				false, 0, false, false, false, 0, 0);
	}

	static Bitmap frame(int color) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void drawnSlideshowKeepsRunningAndNextOneReplacesIt() {
		Engine.start();
		UIView root = (UIView) UIView.create(40);
		UIView view = (UIView) UIView.create(41);
		UIViewTest.sync(root, 10, 10, 20, 20, 0, 0);
		UIViewTest.sync(view, 10, 10, 20, 20, 0, 0);
		root.doSyncChildren(new IView[] {view});
		App.show(root);
		Bitmap red = frame(Color.RED), blue = frame(Color.BLUE);

		slideshow(view, red, blue);
		// The snapshot draws the view, so the first slideshow has run before the next one replaces
		// it.
		App.createSnapshot();
		slideshow(view, blue, red);
		App.createSnapshot();
		// With no frames the slideshow flag is false, so the running slideshow is left alone.
		slideshow(view);

		AnimationSet set = (AnimationSet) view.getAnimation();
		assertNotNull(set);
		// A single animation shows that the second slideshow took the first one's place rather
		// than joining it.
		assertEquals(1, set.getAnimations().size());
	}

	@Test
	public void replacingRunningRotationDropsThePermanentOne() {
		Engine.start();
		UIView view = (UIView) UIView.create(50);
		UIViewTest.sync(view, 10, 10, 20, 20, 0, 0);
		AnimationSet.setRotation(view, 30);
		AnimationSet.addAnimation(view, AnimationSet.createRotateAnimation(true, 0, 90, view), 1000, 0, 0, false, 0, 51);
		AnimationSet.addAnimation(view, AnimationSet.createRotateAnimation(true, 0, 90, view), 1000, 0, 0, false, 0, 52);

		Transformation t = new Transformation();
		view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);

		// A turn by angle a puts cos a in the scale-x entry and sin a in the skew-y entry, so
		// atan2 of the two gives the angle, which must be 30 degrees.
		assertEquals(30, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);
	}
}
