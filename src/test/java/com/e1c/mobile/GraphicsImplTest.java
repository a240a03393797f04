/*
 * Drives GraphicsImpl the way the engine does and checks the outcome by reading single pixels of
 * its bitmap back through px; the assertions expect 0 wherever nothing was drawn. Each test
 * creates its own canvas, sets brush, pen, font, alpha, clip or transform state, and then draws. A
 * setting applies to every later draw until it is replaced or a restore undoes it. Fonts, paths
 * and regions come from static helpers that need no canvas and are then passed in. Engine.start
 * runs before every test, so all drawing happens in a started program.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GraphicsImpl drawing on a bitmap as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsImplTest {
	@Before
	public void startProgram() {
		Engine.start(); // the engine calls this from the running program
	}

	/**
	 * Returns one ARGB pixel, which the tests compare with whole colour constants, so each probe
	 * sits well inside or outside a shape rather than on an antialiased edge.
	 */
	static int px(GraphicsImpl g, int x, int y) {
		return g.getBitmap().getPixel(x, y);
	}

	@Test
	public void shapesUseBrushForFillAndPenForOutline() {
		GraphicsImpl g = GraphicsImpl.create(40, 40);
		g.setBrush(Color.RED);
		g.setPen(Color.BLUE, 1, 0, 0, null);
		// The brush fills the 20-by-20 square and the one-pixel pen outlines it, so column 0 is
		// blue while the centre (10,10) stays red.
		g.winRect(0, 0, 20, 20);
		assertEquals(Color.RED, px(g, 10, 10));
		assertEquals(Color.BLUE, px(g, 0, 10));
		// The pie in the box 20..40 by 0..20 is centred at (30,10) and sweeps 90 degrees from the
		// right-hand direction downward on screen. So (34,14), right of and below the centre, is
		// red, while (26,6), up and to the left, stays empty.
		g.fillPie(20, 0, 40, 20, 0, 90);
		assertEquals(Color.RED, px(g, 34, 14));
		assertEquals(0, px(g, 26, 6));
		// A bitmap brush followed by a colour brush must leave only the colour in effect, as the
		// solid green at (10,30) shows; (1,21) is a corner of the bounding box outside the
		// ellipse.
		g.setBrush(Bitmap.createBitmap(new int[] {Color.YELLOW}, 1, 1, Bitmap.Config.ARGB_8888));
		g.setBrush(Color.GREEN);
		g.fillEllipse(0, 20, 20, 40);
		assertEquals(Color.GREEN, px(g, 10, 30));
		assertEquals(0, px(g, 1, 21));
		// With a 5-on, 5-off dash, the line starting at x 20 is drawn over 20..25 and skipped over
		// 25..30, so x 22 is blue and x 27 empty.
		g.setPen(Color.BLUE, 2, 0, 0, new float[] {5, 5});
		g.drawLine(20, 30, 40, 30);
		assertEquals(Color.BLUE, px(g, 22, 30));
		assertEquals(0, px(g, 27, 30));
	}

	@Test
	public void textIsDrawnBelowItsTopAndRotatedCounterclockwise() {
		Typeface font = GraphicsImpl.createFont("sans-serif", true, false);
		char[] text = "WWW".toCharArray();
		float[] widths = new float[3];
		Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
		// Fills one advance per character and the metrics; the ascent is negative because it lies
		// above the baseline.
		GraphicsImpl.getFontMetricsInt(font, 20, text, widths, metrics);
		assertTrue(metrics.ascent < 0 && widths[0] > 0);

		GraphicsImpl g = GraphicsImpl.create(80, 80);
		g.setFont(font, 20, Color.BLACK);
		// A call with a null typeface leaves the bold font, size 20 and black in place: the widths
		// still match those measured at 20, and ink finds only black.
		g.setFont(null, 40, Color.RED);
		float[] own = new float[3];
		g.getTextWidths(text, 3, own);
		assertArrayEquals(widths, own, 0);
		// The y given is the top of the text, not its baseline, so ink starts at row 0 or below
		// and ends above row 20, and three W glyphs span more than two advances.
		g.drawText(text, 3, 0, 0);
		int[] box = ink(g.getBitmap());
		assertTrue(box[1] >= 0 && box[3] < 20 && box[2] - box[0] > 2 * widths[0]);

		g = GraphicsImpl.create(80, 80);
		g.setFont(font, 20, Color.BLACK);
		// Turned a quarter turn counterclockwise about (40,78), the ink stays at or left of x 40
		// and at or above y 78, and runs up the canvas for more than two advances.
		g.drawText(text, 3, 40, 78, Math.PI / 2, 0, 0);
		box = ink(g.getBitmap());
		assertTrue(box[2] <= 40 && box[3] <= 78 && box[3] - box[1] > 2 * widths[0]);
	}

	/** Left, top, right and bottom of the drawn pixels, which are all black. */
	static int[] ink(Bitmap b) {
		// The box starts inverted, with left and top at the far edges and right and bottom at -1,
		// so the first inked pixel sets all four sides. With no ink it stays inverted, and the
		// callers' assertions fail.
		int[] box = {b.getWidth(), b.getHeight(), -1, -1};
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.alpha(b.getPixel(x, y)) > 128) {
					assertEquals(0, b.getPixel(x, y) & 0xffffff);
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x);
					box[3] = Math.max(box[3], y);
				}
		return box;
	}

	@Test
	public void imagesAreScaledFromTheirSourceTintedAndFaded() {
		Bitmap image = Bitmap.createBitmap(new int[] {Color.RED, Color.WHITE}, 2, 1, Bitmap.Config.ARGB_8888);
		GraphicsImpl g = GraphicsImpl.create(40, 10);
		// The 2-by-1 source stretched to 20 by 10 gives each source pixel ten columns: x 2 falls
		// on the red one, x 18 on the white one.
		g.drawImage(0, 0, 20, 10, image, 0, 0, 2, 1);
		assertEquals(Color.RED, px(g, 2, 5));
		assertEquals(Color.WHITE, px(g, 18, 5));
		// Only source pixel (1,0), the white one, is drawn into 20..30, and the mask colour
		// replaces it with blue.
		g.drawMaskedImage(20, 0, 10, 10, image, 1, 0, 1, 1, Color.BLUE);
		assertEquals(Color.BLUE, px(g, 25, 5));
		// The alpha applies to later images, so the red pixel drawn into 30..40 comes out with
		// alpha 128, give or take 1.
		g.setAlpha(128);
		g.drawImage(30, 0, 10, 10, image, 0, 0, 1, 1);
		assertEquals(128, Color.alpha(px(g, 35, 5)), 1);
	}

	@Test
	public void pathsFillByTheirRuleAndRegionsFillTheirUnion() {
		GraphicsImpl g = GraphicsImpl.create(60, 40);
		g.setBrush(Color.RED);
		Path path = GraphicsImpl.createPath();
		// As created, the path fills the nested clockwise square too, so (10,10) turns red along
		// with the outer square.
		path.addRect(0, 0, 20, 20, Path.Direction.CW);
		path.addRect(5, 5, 15, 15, Path.Direction.CW);
		g.fillPath(path);
		assertEquals(Color.RED, px(g, 10, 10));
		g.setBrush(Color.BLUE);
		// With false the nested square counts as a hole, as under the even-odd rule, so blue
		// covers (2,2) while (10,10) keeps its red.
		GraphicsImpl.setFillType(path, false);
		g.fillPath(path);
		assertEquals(Color.BLUE, px(g, 2, 2));
		assertEquals(Color.RED, px(g, 10, 10));

		path = GraphicsImpl.createPath();
		// The arc over the box 20..40 by 0..20 sweeps 180 degrees from the right through the
		// bottom, and close joins its ends with a chord. That gives the lower half-disc: (30,15)
		// is inside, (30,5) lies above the chord.
		GraphicsImpl.addArcToPath(path, 20, 0, 40, 20, 0, 180);
		path.close();
		g.fillPath(path);
		assertEquals(Color.BLUE, px(g, 30, 15));
		assertEquals(0, px(g, 30, 5));
		// The floats are x,y pairs of the triangle (40,0), (60,0), (40,20); (43,3) is inside,
		// while (57,17) has x plus y of 74, past the edge where it is 60.
		g.fillPolygon(new float[] {40, 0, 60, 0, 40, 20});
		assertEquals(Color.BLUE, px(g, 43, 3));
		assertEquals(0, px(g, 57, 17));

		Region region = GraphicsImpl.createRegion();
		// The two rectangles do not touch, so the fill paints both and leaves the gap at x 15
		// empty.
		GraphicsImpl.addRectToRegion(region, 0, 25, 10, 35);
		GraphicsImpl.addRectToRegion(region, 20, 25, 30, 35);
		g.setBrush(Color.GREEN);
		g.fillRegion(region);
		assertEquals(Color.GREEN, px(g, 5, 30));
		assertEquals(Color.GREEN, px(g, 25, 30));
		assertEquals(0, px(g, 15, 30));
	}

	@Test
	public void gradientRunsAcrossOrDownAndLeavesThePlainBrush() {
		GraphicsImpl g = GraphicsImpl.create(100, 100);
		// The last argument picks the direction: false runs red to blue across the top strip, true
		// runs it down the left column. The ends come out nearly pure and the middle (50,5)
		// carries both colours.
		g.fillRectGradient(0, 0, 100, 10, Color.RED, Color.BLUE, false);
		g.fillRectGradient(0, 10, 10, 100, Color.RED, Color.BLUE, true);
		assertTrue(Color.red(px(g, 1, 5)) > 240 && Color.blue(px(g, 98, 5)) > 240);
		assertTrue(Color.red(px(g, 50, 5)) > 100 && Color.blue(px(g, 50, 5)) > 100);
		assertTrue(Color.red(px(g, 5, 12)) > 240 && Color.blue(px(g, 5, 98)) > 240);
		// A plain brush set after a gradient must fill solid, which shows the gradient does not
		// stay on the brush.
		g.setBrush(Color.GREEN);
		g.fillRect(50, 50, 60, 60);
		assertEquals(Color.GREEN, px(g, 55, 55));
	}

	@Test
	public void clipAndTransformsPlaceTheDrawing() {
		GraphicsImpl g = GraphicsImpl.create(40, 40);
		g.setBrush(Color.RED);
		g.save();
		// setClip replaces the clip instead of intersecting with it, so the fill lands only in
		// 20..30 and (5,5) stays empty.
		g.intersectClip(0, 0, 10, 10);
		g.setClip(20, 20, 30, 30);
		g.fillRect(0, 0, 40, 40);
		g.restore();
		assertEquals(0, px(g, 5, 5));
		assertEquals(Color.RED, px(g, 25, 25));
		assertEquals(0, px(g, 35, 35));

		g.save();
		g.translate(10, 5);
		assertEquals(10, g.getTransX());
		assertEquals(5, g.getTransY());
		g.scale(2, 2);
		g.setBrush(Color.BLUE);
		// Translated by (10,5) and scaled by 2, the rectangle 0..5 covers x 10..20 and y 5..15, so
		// (15,10) is blue.
		g.fillRect(0, 0, 5, 5);
		// Rotating by 90 maps (x,y) to (-y,x) before the scale and translation, so the same
		// rectangle lands on x 0..10, y 5..15: (5,10) is green and (25,10) stays empty.
		g.rotate(90);
		g.setBrush(Color.GREEN);
		g.fillRect(0, 0, 5, 5);
		g.restore();
		assertEquals(0, g.getTransX());
		assertEquals(Color.BLUE, px(g, 15, 10));
		assertEquals(Color.GREEN, px(g, 5, 10));
		assertEquals(0, px(g, 25, 10));
	}
}
