/*
 * Drives the engine's UIView through the calls the engine makes: create and doSync,
 * doSyncChildren, App.show, then touches through the activity, context menus, snapshots and the
 * hourglass fade. The helpers view, show and touch are shared; UIWebTest builds on show and touch
 * too. show clears the engine's call log after showing, so each assertion sees only the calls the
 * test's own actions caused. Tests read the result from Engine.calls or from pixels of
 * App.createSnapshot.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's views made, synced, drawn, touched and given a context menu. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/** The engine's doSync: a w x h frame centred at (x, y), touches, background, corners, clip and an image. */
	static UIView view(long id, float x, float y, float w, float h, boolean touch, int back, float corner, boolean clips, Bitmap image) {
		UIView v = (UIView) UIView.create(id);
		// doSync takes a long positional list: a non-zero corner or background turns its flag on,
		// size and centre are set with their flags, and an image also turns on the aspect-fit
		// content mode.
		v.doSync(true, touch, false, false, false, 0, 0, corner != 0, corner, back != 0, back,
				true, 0, 0, w, h, true, x, y, false, 0, false, 1, 1, false, 1,
				image != null, image, null, false, 0, false, 0, 0, 0, 0, image != null, UIView.eContentModeAspectFit,
				true, clips, false, 0, 0);
		return v;
	}

	/** Shows a 100 x 100 white root (id 10) with the given corners holding the given children. */
	static UIView show(float corner, IView... children) {
		// A root centred at (50, 50) with size 100 spans 0..100, so root coordinates equal the
		// coordinates that touch takes.
		UIView root = view(10, 50, 50, 100, 100, true, Color.WHITE, corner, false, null);
		root.doSyncChildren(children);
		App.show(root);
		// Clearing after App.show keeps the calls made while showing out of the tests' assertions.
		Engine.clear();
		return root;
	}

	/** Sends a touch through the activity at (x, y) of the engine's root. */
	static void touch(App app, int action, float x, float y) {
		int[] at = new int[2];
		// dispatchTouchEvent takes window positions, so the content view's offset in the window is
		// added to the root point.
		app.mContent.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + at[0], y + at[1], 0));
	}

	@Test
	public void touchAndContextMenuPickReachTheEngine() {
		App app = Engine.start();
		UIView child = view(11, 30, 30, 20, 20, true, Color.RED, 0, false, null);
		show(0, child);

		// The child spans 20..40 on both axes, so (30, 35) hits it; the engine gets id 11 with the
		// point still in root coordinates, 30 and 35.
		touch(app, MotionEvent.ACTION_DOWN, 30, 35);
		child.showContextMenu(new String[] {"Copy", "Paste"}, new int[] {1, 2});
		((ActionMode) child.mActionMode).getMenu().performIdentifierAction(2, 0);

		assertEquals("[NativeOnTouchEvent(11, 0, 0, 1, int[10]{0, 0, 0...}, float[10]{30, 0, 0...}, float[10]{35, 0, 0...}, false), "
				+ "NativeActionItemClicked(11, 2)]", Engine.calls().toString());
		assertNull(UIView.sActionMode);
	}

	@Test
	public void touchPassesThroughViewWithoutTouchesAndLiftElsewhereClosesMenu() {
		App app = Engine.start();
		UIView child = view(11, 30, 30, 20, 20, false, Color.RED, 0, false, null);
		show(0, child);
		child.showContextMenu(new String[] {"Copy"}, new int[] {1});

		// The child has touches off, so both events reach the root, id 10; the lift away from a
		// menu item also closes the child's menu, clearing both the static and the child's action
		// mode.
		touch(app, MotionEvent.ACTION_DOWN, 30, 30);
		touch(app, MotionEvent.ACTION_UP, 30, 30);

		assertEquals(2, Engine.calls("NativeOnTouchEvent").stream().filter(c -> c.startsWith("NativeOnTouchEvent(10, ")).count());
		assertNull(UIView.sActionMode);
		assertNull(child.mActionMode);
	}

	@Test
	public void imageIsFittedAndClippedCornersRoundedAndShadowCast() {
		Engine.start();
		// The 2 x 1 image fitted into its 40 x 40 view becomes 40 x 20: in root terms x 30..70, y
		// 40..60, while the clipper cuts x at 10..50.
		Bitmap red = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		UIView clipper = view(21, 30, 50, 40, 40, false, 0, 0, true, null);
		clipper.doSyncChildren(new IView[] {view(22, 40, 20, 40, 40, false, 0, 0, false, red)});
		UIView shadowed = view(23, 85, 85, 10, 10, false, Color.RED, 0, false, null);
		// The trailing arguments give the shadowed view (x and y 80..90) a black shadow with the
		// value 4.
		shadowed.doSync(false, false, false, false, false, 0, 0, false, 0, false, 0, false, 0, 0, 0, 0, false, 0, 0, false, 0,
				false, 1, 1, false, 1, false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, false, false, true, 4, Color.BLACK);
		show(10, clipper, shadowed);

		Bitmap shot = App.createSnapshot();

		// (40, 50) is inside both the image and the clip; (40, 35) is above the image band, and
		// (60, 50) is beyond the clipper's right edge.
		assertEquals(Color.RED, shot.getPixel(40, 50));
		assertEquals(Color.WHITE, shot.getPixel(40, 35));
		assertEquals(Color.WHITE, shot.getPixel(60, 50));
		// The root's corner of 10 leaves pixel (0, 0) transparent, while (50, 1) on the straight
		// top edge stays white.
		assertEquals(0, shot.getPixel(0, 0));
		assertEquals(Color.WHITE, shot.getPixel(50, 1));
		int shade = shot.getPixel(78, 85);
		// Red equal to blue marks grey shadow over white, not the red view; x 78 is two pixels
		// left of the view's edge at 80, and x 70 is clear.
		assertTrue(Integer.toHexString(shade), Color.red(shade) < 0xF0 && Color.red(shade) == Color.blue(shade));
		assertEquals(Color.WHITE, shot.getPixel(70, 85));
	}

	@Test
	public void hourglassFadesViewUntilAlphaIsOneAgain() {
		Engine.start();
		UIView child = view(11, 30, 30, 20, 20, false, Color.RED, 0, false, null);
		show(0, child);

		child.syncHourglass(true, 0.5f);
		int faded = App.createSnapshot().getPixel(30, 30);
		child.syncHourglass(true, 1);

		// Alpha 0.5 of red over white: red stays 255 and green is 255 x 0.5 = 127.5, so 128 within
		// 1.
		assertEquals(255, Color.red(faded));
		assertEquals(128, Color.green(faded), 1);
		// Alpha 1 ends the fade: the view draws fully red again and no animation is left on it.
		assertEquals(Color.RED, App.createSnapshot().getPixel(30, 30));
		assertNull(child.getAnimation());
	}
}
