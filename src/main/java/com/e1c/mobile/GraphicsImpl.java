/*
 * Wraps an Android Canvas with three paints (pen for outlines, brush for fills, font for text and
 * images) to serve as a pooled drawing context. Callers obtain an instance through a create
 * overload, issue drawing calls, then call free() to return it to the static pool for reuse by
 * get(). A context either draws on a canvas supplied by the caller or on its own canvas bound to a
 * bitmap. Static temporaries (rects, path, matrix, paint) are shared by all instances and
 * overwritten by each call that uses them.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelXorXfermode;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;

import java.util.Vector;

public class GraphicsImpl {

	/**
	 * Source rectangle for drawImage and drawMaskedImage; sTmpRect2 holds the destination.
	 */
	static Rect sTmpRect  = new Rect();
	static Rect sTmpRect2 = new Rect();

	/**
	 * Bounds reused by the rounded-rect, ellipse, arc, pie and path-arc methods.
	 */
	static RectF sTmpRectF = new RectF();
	
	// Used as a temporary for XOR drawing in drawFocusRect() and invertRegion(), and for font metrics.
	static Paint sTmpPaint = new Paint();

	// Used as a temporary to build polygon paths.
	static Path sTmpPath = new Path();

	// Used to read the current canvas transformation.
	static Matrix sMatrix = new Matrix();
	
	// Used to get translate values from sMatrix.
	static float [] sMatrixValues = new float [9];

	/**
	 * Pool of every instance ever created; get() hands out entries whose mUsed is false, and only
	 * cleanUpStatic() empties it.
	 */
	static Vector<GraphicsImpl> sCache = new Vector<GraphicsImpl>(3);
	
	Canvas mCanvas;
	/**
	 * Set only by the bitmap-based create overloads; null when drawing on a caller's canvas.
	 */
	Bitmap mBitmap;
	
	Paint mPenPaint = new Paint();
	Paint mBrushPaint = new Paint();
	Paint mFontPaint = new Paint();
	
	/**
	 * True while handed out; free() clears it so get() can pick this instance again.
	 */
	boolean mUsed;
	/**
	 * Canvas save count to restore in free(); 0 means there is no own saved state to unwind.
	 */
	int mSaveCount;

	
	/**
	 * Starts with mUsed set because a new instance is handed out at once by get().
	 */
	public GraphicsImpl() {
		
		mPenPaint.setStyle(Paint.Style.STROKE);
		mPenPaint.setAntiAlias(true);
		
		mBrushPaint.setStyle(Paint.Style.FILL);
		
		mFontPaint.setAntiAlias(true);
		
		mUsed = true;
	}

	
	/**
	 * Scans the pool from the end and reuses the first free instance; if none is free, a new one
	 * is created and added, so the pool grows to the largest number of contexts in use at once.
	 */
	public static GraphicsImpl get(Canvas canvas) {
		
		for (int i = sCache.size() - 1; i >= 0; i--) {
			
			GraphicsImpl g = sCache.elementAt(i);
			
			if (!g.mUsed) {
				
				g.mUsed = true;
				g.initCanvas(canvas);

				return g;
			}
		}
		
		GraphicsImpl g = new GraphicsImpl();
		
		g.initCanvas(canvas);
		sCache.add(g);
		
		return g;
	}

	
	/**
	 * Restores the state saved by initCanvas and unbinds the bitmap, keeping the canvas for reuse;
	 * with no saved state the canvas reference is dropped, so a caller-supplied canvas is never
	 * altered here. Paints are reset to the constructor defaults.
	 */
	public void free() {
		
		if (mSaveCount > 0)
		{
			mCanvas.restoreToCount(mSaveCount);
			mCanvas.setBitmap(null);
		}
		else
		{
			mCanvas = null;
		}
		
		mBitmap = null;
		
		mPenPaint.reset();
		mBrushPaint.reset();
		mFontPaint.reset();
		
		mPenPaint.setStyle(Paint.Style.STROKE);
		mPenPaint.setAntiAlias(true);

		mBrushPaint.setStyle(Paint.Style.FILL);
		
		mFontPaint.setAntiAlias(true);

		mUsed = false;
	}

	
	public static void cleanUpStatic() {
		
		sCache.clear();
	}

	
	/**
	 * A supplied canvas is adopted with mSaveCount 0 so free() leaves it alone. With null, a
	 * canvas kept from an earlier free() is reused; otherwise a new one is made and, on KitKat and
	 * later, its initial state saved so free() can unwind it.
	 */
	void initCanvas(Canvas canvas) {
		
		if (canvas != null)
		{
			mCanvas = canvas;
			mSaveCount = 0;
		}
		else if (mCanvas == null)
		{
			mCanvas = new Canvas();
			mSaveCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? mCanvas.save() : 0;
		}
	}
	
	
	/**
	 * Allocates an ARGB_8888 bitmap of aW by aH and binds it to the context's own canvas.
	 */
	public static GraphicsImpl create(int aW, int aH) {
		
		GraphicsImpl g = get(null);
		
		g.mCanvas.setBitmap(g.mBitmap = Bitmap.createBitmap(aW, aH, Bitmap.Config.ARGB_8888));
		
		return g;
	}

	
	public static GraphicsImpl create(Bitmap bitmap, boolean clear) {

		GraphicsImpl g = get(null);
		
		g.mCanvas.setBitmap(g.mBitmap = bitmap);
		
		// CLEAR mode sets every pixel to fully transparent.
		if (clear)
			g.mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		return g;
	}
	
	
	public static GraphicsImpl create(Canvas canvas) {
		
		return get(canvas);
	}

	
	void setAntiAliasing(boolean aPenAntiAliasing, boolean aBrushAntiAliasing, boolean aFontAntiAliasing) {
		
		mPenPaint.setAntiAlias(aPenAntiAliasing);
		mFontPaint.setAntiAlias(aFontAntiAliasing);
	}

	
	public Bitmap getBitmap() {
		
		return mBitmap;
	}
	
	
	public void translate(float dx, float dy) {
		
		mCanvas.translate(dx, dy);
	}

	
	public void scale(float kx, float ky) {
		
		mCanvas.scale(kx, ky);
	}

	
	/**
	 * Reads the translation from the current canvas matrix and rounds it; a translation of 12.6
	 * gives 13.
	 */
	public int getTransX() {
		
		mCanvas.getMatrix(sMatrix);
		sMatrix.getValues(sMatrixValues);
		
		return Math.round(sMatrixValues[Matrix.MTRANS_X]);
	}
	
	
	public int getTransY() {
		
		mCanvas.getMatrix(sMatrix);
		sMatrix.getValues(sMatrixValues);
		
		return Math.round(sMatrixValues[Matrix.MTRANS_Y]);
	}

	
	/**
	 * Returns the save count, which can be passed back to restore to that level.
	 */
	public int save() {

		return mCanvas.save();
	}


	public void restore() {

		mCanvas.restore();
	}

	
	public boolean setClip(int left, int top, int right, int bottom) {
		
		return mCanvas.clipRect(left, top, right, bottom, Region.Op.REPLACE);
	}


	public boolean intersectClip(int left, int top, int right, int bottom) {
		
		return mCanvas.clipRect(left, top, right, bottom, Region.Op.INTERSECT);
	}

	
	public void setPen(
			int aColor,
			float aWidth,
			int aJoin,
			int aCap,
			float[] aIntervals) {
		
		mPenPaint.setColor(aColor);
		mPenPaint.setStrokeWidth(aWidth);
		// Join code 2 gives round, 1 bevel, any other value miter; caps map 2 to square, 1 to
		// round, others to butt.
		mPenPaint.setStrokeJoin(aJoin == 2 ? Paint.Join.ROUND : aJoin == 1 ? Paint.Join.BEVEL : Paint.Join.MITER);
		mPenPaint.setStrokeCap(aCap == 2 ? Paint.Cap.SQUARE : aCap == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT);
		
		// Null intervals remove any earlier dash pattern.
		mPenPaint.setPathEffect(aIntervals != null ? new DashPathEffect(aIntervals, 0) : null);
	}

	
	public void drawRect(int left, int top, int right, int bottom) {
		
		mCanvas.drawRect((float)left, (float)top, (float)right, (float)bottom, mPenPaint);
	}

	
	/**
	 * Fill and outline are each skipped when their paint is fully transparent.
	 */
	public void winRect(int left, int top, int right, int bottom) {
		
		if (mBrushPaint.getAlpha() > 0)
			mCanvas.drawRect((float)left, (float)top, (float)right, (float)bottom, mBrushPaint);
		
		// With a 1-pixel pen at left 0, the stroke is centered at 0.5 and covers exactly pixel
		// column 0.
		if (mPenPaint.getAlpha() > 0)
		{
			// The outline is inset by half a pixel.
			mCanvas.drawRect(
					(float)left + 0.5f,
					(float)top + 0.5f,
					(float)right - 0.5f,
					(float)bottom - 0.5f,
					mPenPaint);
		}
	}
	
	public void drawRoundRect(int left, int top, int right, int bottom, int rx, int ry) {
		
		sTmpRectF .set((float)left, (float)top, (float)right, (float)bottom);
		
		if (mBrushPaint.getAlpha() > 0)
			mCanvas.drawRoundRect(sTmpRectF, (float)rx, (float)ry, mBrushPaint);
		
		if (mPenPaint.getAlpha() > 0)
		{
			// The outline is inset by half a pixel.
			sTmpRectF .set(
					(float)left + 0.5f,
					(float)top + 0.5f,
					(float)right - 0.5f,
					(float)bottom - 0.5f);
			
			mCanvas.drawRoundRect(sTmpRectF, (float)rx, (float)ry, mPenPaint);
		}
	}

	
	/**
	 * XOR with white inverts the pixels under the outline, so drawing the same rectangle twice
	 * restores them.
	 */
	public void drawFocusRect(int left, int top, int right, int bottom) {
		
		sTmpPaint.reset();
		sTmpPaint.setColor(0xffffffff);
		sTmpPaint.setStyle(Paint.Style.STROKE);
		sTmpPaint.setXfermode(new PixelXorXfermode(0));
		
		mCanvas.drawRect((float)left, (float)top, (float)right, (float)bottom, sTmpPaint);
	}

	
	public void setBrush(int aColor) {
		
		// A plain color replaces an earlier pattern.
		mBrushPaint.setShader(null);
		mBrushPaint.setColor(aColor);
	}

	
	/**
	 * The pattern tiles in both directions and stays in effect until setBrush(int) clears it.
	 */
	public void setBrush(Bitmap aPattern) {
		
		mBrushPaint.setShader(new BitmapShader(aPattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
	}


	public void fillRect(int left, int top, int right, int bottom) {
		
		mCanvas.drawRect((float)left, (float)top, (float)right, (float)bottom, mBrushPaint);
	}

	
	public void drawLine(float x1, float y1, float x2, float y2) {
		
		mCanvas.drawLine(x1, y1, x2, y2, mPenPaint);
	}


	/**
	 * Drawn with the font paint, so the underline takes the text color.
	 */
	public void drawUnderline(float x1, float y1, float width) {
		
		mCanvas.drawLine(x1, y1, x1 + width, y1, mFontPaint);
	}

	
	public void drawLines(float [] aPoints) {
		
		mCanvas.drawLines(aPoints, mPenPaint);
	}

	
	public void drawEllipse(int left, int top, int right, int bottom) {
		
		sTmpRectF .set((float)left, (float)top, (float)right, (float)bottom);
		mCanvas.drawOval(sTmpRectF, mPenPaint);
	}

	
	public void fillEllipse(int left, int top, int right, int bottom) {
		
		sTmpRectF .set((float)left, (float)top, (float)right, (float)bottom);
		mCanvas.drawOval(sTmpRectF, mBrushPaint);
	}


	/**
	 * mFontPaint also draws text, so this alpha affects later text as well.
	 */
	public void setAlpha(int alpha) {

		// The alpha applies to images drawn with mFontPaint.
		mFontPaint.setAlpha(alpha);
	}
	
	
	public void drawImage(
			int aDstX,
			int aDstY,
			int aDstW,
			int aDstH,
			Bitmap aBitmap,
			int aSrcX,
			int aSrcY,
			int aSrcW,
			int aSrcH) {
		
		sTmpRect .set(aSrcX, aSrcY, aSrcX + aSrcW, aSrcY + aSrcH);
		sTmpRect2.set(aDstX, aDstY, aDstX + aDstW, aDstY + aDstH);
		
		// Filtering smooths scaling when source and destination sizes differ; it is switched off
		// again afterward so later text drawn with the same paint is unaffected.
		mFontPaint.setFilterBitmap(true);
		
		mCanvas.drawBitmap(aBitmap, sTmpRect, sTmpRect2, mFontPaint);
		
		mFontPaint.setFilterBitmap(false);
	}

	
	public void drawMaskedImage(
			int aDstX,
			int aDstY,
			int aDstW,
			int aDstH,
			Bitmap aBitmap,
			int aSrcX,
			int aSrcY,
			int aSrcW,
			int aSrcH,
			int aColor) {
		
		sTmpRect .set(aSrcX, aSrcY, aSrcX + aSrcW, aSrcY + aSrcH);
		sTmpRect2.set(aDstX, aDstY, aDstX + aDstW, aDstY + aDstH);
		
		mFontPaint.setFilterBitmap(true);
		
		// Multiplies each image pixel by aColor to tint it, then removes the filter so later
		// drawing with the font paint is untinted.
		mFontPaint.setColorFilter(new PorterDuffColorFilter(aColor, PorterDuff.Mode.MULTIPLY));
		mCanvas.drawBitmap(aBitmap, sTmpRect, sTmpRect2, mFontPaint);
		mFontPaint.setColorFilter(null);
		
		mFontPaint.setFilterBitmap(false);
	}

	
	public void drawArc(
			int left, int top, int right, int bottom,
			float startAngle, float sweepAngle) {
		
		sTmpRectF.set((float) left, (float) top, (float) right, (float) bottom);
		mCanvas.drawArc(sTmpRectF, startAngle, sweepAngle, false, mPenPaint);
	}
	
	
	public void drawPie(
			int left, int top, int right, int bottom,
			float startAngle, float sweepAngle) {
		
		sTmpRectF.set((float) left, (float) top, (float) right, (float) bottom);
		mCanvas.drawArc(sTmpRectF, startAngle, sweepAngle, true, mPenPaint);
	}


	public void fillPie(
			int left, int top, int right, int bottom,
			float startAngle, float sweepAngle) {
		
		sTmpRectF.set((float) left, (float) top, (float) right, (float) bottom);
		mCanvas.drawArc(sTmpRectF, startAngle, sweepAngle, true, mBrushPaint);
	}


	/**
	 * aPoints holds x,y pairs and needs at least one pair; {0,0,10,0,10,10} draws a closed
	 * triangle. An odd length throws at aPoints[i + 1].
	 */
	public void drawPolygon(float [] aPoints) {
		
		int len = aPoints.length;
		
		sTmpPath.reset();
		sTmpPath.moveTo(aPoints[0], aPoints[1]);
		for (int i = 2; i < len; i += 2)
		{
			sTmpPath.lineTo(aPoints[i], aPoints[i + 1]);
		}
		sTmpPath.close();
		
		mCanvas.drawPath(sTmpPath, mPenPaint);
	}

	
	public void fillPolygon(float [] aPoints) {
		
		int len = aPoints.length;
		
		sTmpPath.reset();
		sTmpPath.moveTo(aPoints[0], aPoints[1]);
		for (int i = 2; i < len; i += 2)
		{
			sTmpPath.lineTo(aPoints[i], aPoints[i + 1]);
		}
		sTmpPath.close();
		
		mCanvas.drawPath(sTmpPath, mBrushPaint);
	}

	
	public void drawPath(Path path) {
		
		mCanvas.drawPath(path, mPenPaint);
	}

	
	public void fillPath(Path path) {
		
		// The brush normally has anti-aliasing off, so it is enabled just for this path and then
		// turned off again.
		mBrushPaint.setAntiAlias(true);
		mCanvas.drawPath(path, mBrushPaint);
		mBrushPaint.setAntiAlias(false);
	}


	public static Typeface createFont(String familyName, boolean aBold, boolean aItalic) {
		
		return aItalic
				? Typeface.create("serif", aBold ? Typeface.BOLD_ITALIC : Typeface.ITALIC)
				: Typeface.create(familyName, aBold ? Typeface.BOLD : Typeface.NORMAL);
	}

	
	/**
	 * A null font leaves size and color unchanged as well.
	 */
	public void setFont(Typeface aFont, float aFontSize, int aColor) {

		if (aFont != null)
		{
			mFontPaint.setTypeface(aFont);
			mFontPaint.setTextSize(aFontSize);
			mFontPaint.setColor(aColor);
		}
	}


	public void setFontColor(int aColor) {

		mFontPaint.setColor(aColor);
	}
	
	
	public void drawText(char [] aText, int aLen, float aX, float aY) {
		
		// aY is the top of the text; ascent is negative, so with aY 10 and ascent -8 the baseline
		// lands at 18.
		mCanvas.drawText(aText, 0, aLen, aX, aY - mFontPaint.ascent(), mFontPaint);
	}

	
	public void drawText(char [] aText, int aLen, float aX, float aY, double aAngle, float aDX, float aDY) {

		mCanvas.save();
		
		// aAngle is in radians counterclockwise and is negated because canvas rotation is
		// clockwise; aDX and aDY offset the text in the rotated frame, and save/restore keeps the
		// rotation from leaking.
		mCanvas.rotate((float)Math.toDegrees(-aAngle), aX, aY);
		mCanvas.drawText(aText, 0, aLen, aX + aDX, aY + aDY, mFontPaint);
		
		mCanvas.restore();
	}
	
	
	public void getTextWidths(char [] aArray, int aLen, float [] rWidths) {
		
		mFontPaint.getTextWidths(aArray, 0, aLen, rWidths);
	}

	
	/**
	 * Measures with the shared temporary paint, so it needs no instance.
	 */
	public static void getFontMetricsInt(
		Typeface aTypeface,
		float aSize,
		char [] aArray,
		float [] rWidths,
		Paint.FontMetricsInt rMetrix) {
	
		// Uses the shared temporary paint, leaving mFontPaint untouched.
		
		sTmpPaint.reset();
		sTmpPaint.setAntiAlias(true);
		
		sTmpPaint.setTypeface(aTypeface);
		sTmpPaint.setTextSize(aSize);
		
		if (aArray != null && rWidths != null)
		{
			// Measures rWidths.length characters, so aArray must hold at least that many.
			sTmpPaint.getTextWidths(aArray, 0, rWidths.length, rWidths);
		}
		
		sTmpPaint.getFontMetricsInt(rMetrix);
	}

	
	public static Path createPath() {
		
		Path ret = new Path();
		ret.setFillType(Path.FillType.WINDING);
		
		return ret;
	}


	public static void setFillType(Path path, boolean aWinding) {
		
		path.setFillType(aWinding ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
	}
	
	
	public static void addArcToPath(
			Path path,
			float left, float top, float right, float bottom,
			float startAngle, float sweepAngle) {
		
		// Note, Android angles are measured clockwise.
		
		sTmpRectF.set(left, top, right, bottom);
		// Without forcing a move, the arc is joined to the path's current point by a straight
		// line.
		path.arcTo(sTmpRectF, startAngle, sweepAngle);
	}


	public void fillTriangles(float [] verts, int [] colors, short [] indices) {
		
		// verts holds x,y floats and its full length is passed as the vertex count; colors needs
		// one entry per vertex.
		mCanvas.drawVertices(
				Canvas.VertexMode.TRIANGLES,
				verts .length, verts, 0,
				null /* texs */, 0,
				colors, 0,
				indices, 0, indices.length,
				mBrushPaint);
	}
	
	
	public void fillRectGradient(
		int left,
		int top,
		int right,
		int bottom,
		int color0,
		int color1,
		boolean isVertGradient) {
			
		// The gradient runs from (left, top) to (left, bottom) when vertical, otherwise to (right,
		// top); the shader is removed after the fill.
		mBrushPaint.setShader(
			new LinearGradient(
					left,
					top,
					isVertGradient ? left : right,
					isVertGradient ? bottom : top,
					color0,
					color1,
					Shader.TileMode.CLAMP));
		
		mCanvas.drawRect(left, top, right, bottom, mBrushPaint);
		
		mBrushPaint.setShader(null);
	}


	public static Region createRegion() {
		
		return new Region();
	}
	
	
	public static void addRectToRegion(Region region, int left, int top, int right, int bottom) {

		region.op(left, top, right, bottom, Region.Op.UNION);
	}
	
	
	public void fillRegion(Region region) {
	
		// The region is filled through its outline path.
		mCanvas.drawPath(region.getBoundaryPath(), mBrushPaint);
	}

	
	public void invertRegion(Region region) {

		// Same white XOR setup as drawFocusRect, but filled, so the region's pixels are inverted.
		sTmpPaint.reset();
		sTmpPaint.setColor(0xffffffff);
		sTmpPaint.setStyle(Paint.Style.FILL);
		sTmpPaint.setXfermode(new PixelXorXfermode(0));
		
		mCanvas.drawPath(region.getBoundaryPath(), sTmpPaint);
	}


	public void rotate(float degrees) {
		
		mCanvas.rotate(degrees);
	}
}
