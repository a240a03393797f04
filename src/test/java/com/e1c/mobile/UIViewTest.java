/*
 * Builds UIView trees through the engine's create, doSync and doSyncChildren. It checks drawing by
 * snapshot, reuse of a detached view, and removal of children.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's views, drawn, cached and given children. */
@RunWith(RobolectricTestRunner.class)
public class UIViewTest {
	/** The engine's doSync: a w x h frame centred at (x, y), a background and a 2-pixel border. */
	static void sync(UIView v, float x, float y, float w, float h, int back, int border) {
		// A zero back or border color turns that part off; the border width passed here is always
		// 2.
		v.doSync(false, false, false, false, border != 0, border, 2, false, 0, back != 0, back,
				true, 0, 0, w, h, true, x, y, false, 0, false, 1, 1, false, 1,
				false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, false, false, false, 0, 0);
	}

	@Test
	public void shownViewDrawsChildBackgroundAndBorderThroughItsOwnWalk() {
		Engine.start();
		UIView root = (UIView) UIView.create(10);
		UIView child = (UIView) UIView.create(11);
		// The root covers 0..40 on each axis and the child covers 0..20.
		sync(root, 20, 20, 40, 40, 0, 0);
		sync(child, 10, 10, 20, 20, Color.RED, Color.BLUE);
		root.doSyncChildren(new IView[] {child});
		App.show(root);
		Engine.clear();

		Bitmap shot = App.createSnapshot();

		assertEquals(Color.RED, shot.getPixel(10, 10));
		// (0, 10) lies within the child's 2-pixel left border.
		assertEquals(Color.BLUE, shot.getPixel(0, 10));
		// This point is outside the child, on a root with no background, so it is transparent.
		assertEquals(0, shot.getPixel(30, 30));
		assertFalse(Engine.calls("setDrawn").isEmpty());
	}

	@Test
	public void detachedViewIsReusedByNextCreate() {
		Engine.start();
		UIView view = (UIView) UIView.create(20);
		sync(view, 5, 5, 10, 10, Color.RED, 0);
		view.detachNative();

		// create hands back the detached view, now with id 21 and without its earlier background
		// and size.
		UIView again = (UIView) UIView.create(21);

		assertSame(view, again);
		assertEquals(21, again.getNativeView());
		assertEquals(0, again.getBackgroundColor());
		assertEquals(0, again.getWidth());
	}

	@Test
	public void syncWithShorterListRemovesEveryExtraChild() {
		Engine.start();
		UIView parent = (UIView) UIView.create(30);
		IView[] children = new IView[4];
		for (int i = 0; i < children.length; i++)
			children[i] = UIView.create(31 + i);
		parent.doSyncChildren(children);

		// The list now holds only the last child, so the three others must be removed.
		parent.doSyncChildren(new IView[] {children[3]});

		assertEquals(1, parent.getChildCount());
		assertSame(children[3], parent.getChildAt(0));
	}
}
