/*
 * Implements a view node whose layout, look and children are pushed from a native peer through
 * doSync and doSyncChildren, and whose touches and menu choices go back to that peer through
 * native calls. draw is replaced by linearDraw, which walks nested UIView children without
 * recursion by following mPrev links. In that walk, enterDrawing clips and paints each node,
 * getNextChild draws plain child views in place and hands back the next UIView, and the border is
 * painted once a node's children are done. Positions are centre anchors: setBounds and setPosition
 * turn mPosX, mPosY, mWidth and mHeight into layout() calls. Detached views are reset and kept in
 * a static cache that create reuses before building new ones, and static paints, scratch
 * rectangles and pointer buffers are shared by every instance.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Each instance stands for one native view, known by mNativeView; per-view fields are set by the
 * sync calls, while the static fields are shared by all instances.
 */
public class UIView extends ViewGroup implements IView, MenuItem.OnMenuItemClickListener {
    /**
     * Handle of the native peer, passed to every native callback; detachNative sets it to zero,
     * after which onTouchEvent ignores input.
     */
    long mNativeView;
    /**
     * Action mode started by showContextMenu for this view, held as Object and cast to ActionMode
     * at each use; cleared by the callback's onDestroyActionMode.
     */
    Object mActionMode;
    // package
    int mBackColor;
    int mBorderColor;
    /**
     * Border width in pixels: the clip and the border stroke are inset by half of it, and the
     * image area loses its full value on each side.
     */
    int mBorderWidth;
    // package
    float mPosX;
    /**
     * mPosX and mPosY hold the view's centre in parent coordinates; setBounds and setPosition get
     * the layout left and top by subtracting half the frame size from them.
     */
    float mPosY;
    //  package
    float mWidth;
    //  package
    float mHeight;
    /**
     * Scroll origin as last passed to setBounds; scrollTo receives it rounded, and getBounds
     * reports it unrounded.
     */
    float mViewScrollX;
    float mViewScrollY;
    
    public UIView(Context context) {
        super(context);
    }
    // package
    UIView mPrev;
    // package
    Rect mClip = new Rect();
    // package
    int mSave;
    // package
    int mSaveChild;
    // package
    int mCurChild;
    
    /**
     * Moves mCurChild, the index of the last child examined, to the next visible child.
     * enterDrawing resets mCurChild to -1, so the scan resumes after each returned UIView. For
     * each child the method applies the animation step, saves the canvas into mSaveChild and
     * translates into the child's coordinates. Plain views are drawn and restored here; a UIView
     * child is returned still saved, so linearDraw can draw it and later restore mSaveChild.
     * Returns null when no children remain.
     */
    UIView getNextChild(Canvas canvas) {
        int count = getChildCount();
        while (++mCurChild < count) {
            View child = getChildAt(mCurChild);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            int cl = child.getLeft();
            int ct = child.getTop();
            int cr = child.getRight();
            int cb = child.getBottom();
            Transformation transformToApply = null;
            Animation a = child.getAnimation();
            boolean concatMatrix = false;
            if (a != null) {
                // Region and transformation objects are allocated once per parent, on its first
                // animated child, and reused for every later frame.
                if (mInvalidateRegion == null) {
                    mInvalidateRegion = new RectF();
                    mChildTransformation = new Transformation();
                }
                RectF region = mInvalidateRegion;
                // The animation is initialised with the child size and this view's size the first
                // time it is met, before its first transformation is read.
                if (!a.isInitialized()) {
                    a.initialize(cr - cl, cb - ct, getWidth(), getHeight());
                    initAnimation(a, child, cr - cl, cb - ct);
                }
                boolean more = a.getTransformation(super.getDrawingTime(), mChildTransformation);
                transformToApply = mChildTransformation;
                concatMatrix = a.willChangeTransformationMatrix();
                // Bounds are read again after getTransformation, so invalidation and translation
                // use the child's layout as it stands after this animation step.
                cl = child.getLeft();
                ct = child.getTop();
                cr = child.getRight();
                cb = child.getBottom();
                // While the animation runs, the area it touches is invalidated so the next frame
                // is drawn. That area is the native-computed region when bounds change; otherwise
                // it is the child's rectangle, if optimizedInvalidate allows.
                if (more) {
                    if (a.willChangeBounds()) {
                        invalidateRegion(this, a, cr - cl, cb - ct, region, transformToApply);
                        // The region is relative to the child: child left 10 and region left 3.7
                        // give left 13, and a width of 20.6 rounds to 21, giving right 34.
                        int left = cl + (int)region.left;
                        int top = ct + (int)region.top;
                        invalidate(left, top, (int)(region.width() + 0.5f) + left, (int)(region.height() + 0.5f) + top);
                    } else if (optimizedInvalidate(this)) {
                        invalidate(cl, ct, cr, cb);
                    }
                } else {
                    // A finished animation without fill-after is removed, so the child returns to
                    // its untransformed state.
                    if (!a.getFillAfter()) {
                        child.clearAnimation();
                    }
                }
            }
            setDrawn(child);
            child.computeScroll();
            int sx = child.getScrollX();
            int sy = child.getScrollY();
            if (transformToApply != null) {
                float alpha = transformToApply.getAlpha();
                // A fully transparent child is skipped before canvas.save, so no save count is
                // left behind to restore.
                if (alpha == 0.f) {
                    continue;
                }
                mSaveChild = canvas.save();
                canvas.translate(cl - sx, ct - sy);
                // The matrix is applied around the child's scroll origin: shift by the scroll,
                // concatenate, then undo the shift.
                if (concatMatrix) {
                    canvas.translate(sx, sy);
                    canvas.concat(transformToApply.getMatrix());
                    canvas.translate(-sx, -sy);
                    mChildTransformation.clear();
                }
                // Partial alpha draws the child into an offscreen layer over its scrolled area;
                // for example, alpha 0.5 gives layer alpha 127. Restoring to mSaveChild removes
                // the layer together with the translation.
                if (alpha < 1.0f) {
                    mChildTransformation.clear();
                    canvas.saveLayerAlpha(sx, sy, sx + cr - cl, sy + cb - ct, (int)(alpha * 255), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
                }
            } else {
                mSaveChild = canvas.save();
                canvas.translate(cl - sx, ct - sy);
            }
            // The UIView child is returned already translated; its drawing continues in
            // linearDraw, not through child.draw.
            if (child instanceof UIView) {
                return (UIView)child;
            }
            child.draw(canvas);
            canvas.restoreToCount(mSaveChild);
        }
        return null;
    }
    
    /**
     * Starts drawing this view: records the save count in mSave, resets the child cursor and
     * clears the native invalidate flag. Only when setDrawn reports a redraw does it capture the
     * clip into mClip, clip to bounds if requested, and draw background and content.
     */
    @SuppressLint("WrongCall")
    void enterDrawing(Canvas canvas) {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        boolean redraw = setDrawn(this);
        mSave = canvas.getSaveCount();
        mCurChild = -1;
        clearInvalidateRequiredFlag(this);
        if (redraw) {
            canvas.getClipBounds(mClip);
            if (mClipsToBounds) {
                if (mCornerRadius > 0) {
                    // The clip is inset by half the border width, so its edge runs through the
                    // middle of the border stroke; a width of 4 gives a 2-pixel inset.
                    float inset = mBorderWidth * 0.5f;
                    float l = scrollX + inset;
                    float t = scrollY + inset;
                    try {
                        canvas.clipPath(Utils.getRoundRect(l, t, getWidth() - inset + scrollX, getHeight() - inset + scrollY, mCornerRadius));
                    } catch(UnsupportedOperationException e) {
                        setCornerRadius(0);
                        sClipPathSupported = false;
                        canvas.clipRect(scrollX + inset, scrollY + inset, getWidth() - inset + scrollX, getHeight() - inset + scrollY);
                    }
                } else {
                    float inset = mBorderWidth * 0.5f;
                    canvas.clipRect(scrollX + inset, scrollY + inset, getWidth() - inset + scrollX, getHeight() - inset + scrollY);
                }
            }
            // Background and content are drawn only if the clip captured before this view's own
            // clipping overlaps the view's scrolled area.
            if (!mClip.isEmpty() && mClip.intersects(scrollX, scrollY, getWidth() + scrollX, getHeight() + scrollY)) {
                if (mBackColor != 0) {
                    // True only when both scroll offsets are zero. Otherwise the canvas is shifted
                    // by the scroll, so the background drawn at 0,0 stays fixed while the content
                    // scrolls.
                    if ((scrollX | scrollY) == 0) {
                        drawBackground(canvas);
                    } else {
                        canvas.translate(scrollX, scrollY);
                        drawBackground(canvas);
                        canvas.translate(-scrollX, -scrollY);
                    }
                }
                onDraw(canvas);
            }
        }
    }

    /**
     * Each step asks the current view for its next UIView child; if one comes back, it is linked
     * to its parent through mPrev and entered. When none remains, the view's mSave is restored,
     * its border is drawn over its children, and control climbs to mPrev. Climbing restores the
     * parent's mSaveChild, which undoes the child's translation. The loop ends once the root has
     * no children left.
     */
    public void linearDraw(Canvas canvas) {
        UIView currentView = this;
        currentView.mPrev = null;
        currentView.enterDrawing(canvas);
        while (true) {
            UIView parentView = currentView;
            currentView = parentView.getNextChild(canvas);
            if (currentView != null) {
                currentView.mPrev = parentView;
                parentView = currentView;
                parentView.enterDrawing(canvas);
            } else {
                canvas.restoreToCount(parentView.mSave);
                if (parentView.mBorderWidth > 0) {
                    parentView.drawBorder(canvas);
                }
                currentView = parentView.mPrev;
                if (currentView != null) {
                    canvas.restoreToCount(currentView.mSaveChild);
                    // After a child subtree is drawn, the parent is invalidated again if the
                    // native side flagged that another pass is needed.
                    if (isInvalidateRequired(currentView)) {
                        currentView.invalidate();
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * The framework's draw is bypassed entirely, so its own background and child drawing never run
     * for these views.
     */
    @Override
    public void draw(Canvas canvas) {
        linearDraw(canvas);
    }
    
    @Override
    public long getNativeView() {
        return mNativeView;
    }

    /**
     * Logs this view, then each child one level deeper; every child must implement IView or the
     * cast fails. Depth 2 prefixes the line with "||".
     */
    public void traceViews(int aDepth) {
        String indent = "";
        for (int i = 0; i < aDepth; i ++) {
            indent += "|";
        }
        Utils.trace(indent + aDepth + ": " + this + ", NView=0x" + Long.toHexString(mNativeView) + " vis=" + getVisibility() + ", rect=" + this.getLeft() + "," + this.getTop() + "," + this.getRight() + "," + this.getBottom());
        int count = this.getChildCount();
        for (int i = 0; i < count; i ++) {
            IView child = (IView)this.getChildAt(i);
            child.traceViews(aDepth + 1);
        }
    }
    
    /**
     * Runs after the view's clip is removed and restores the clip captured in enterDrawing; it
     * draws nothing if the border colour is fully transparent. The stroke is centred on a
     * rectangle inset by half the width: width 4 in a 100-wide view strokes from 0 to 4 and from
     * 96 to 100. The shared stroke paint comes from setBorderColor.
     */
    protected void drawBorder(Canvas aCanvas) {
        if (Color.alpha(mBorderColor) != 0) {
            if (!mClip.isEmpty() && mClip.intersects(0, 0, getWidth(), getHeight())) {
                sStrokePaint.setStrokeWidth(mBorderWidth);
                sStrokePaint.setColor(mBorderColor);
                float inset = mBorderWidth * 0.5f;
                sTmpRect.set(inset, inset, mWidth - inset, mHeight - inset);
                aCanvas.clipRect(mClip, Region.Op.REPLACE);
                if (mCornerRadius > 0) {
                    aCanvas.drawRoundRect(sTmpRect, mCornerRadius, mCornerRadius, sStrokePaint);
                } else {
                    aCanvas.drawRect(sTmpRect, sStrokePaint);
                }
            }
        }
    }
    
    /**
     * Fills the frame, rounded if a corner radius is set, using the shared paint from
     * setBackgroundColor. A shadow is added only when its radius and alpha are both non-zero, and
     * its blur is widened by half the border width in integer division; for example, border 5 adds
     * 2.
     */
    protected void drawBackground(Canvas aCanvas) {
        if (Color.alpha(mBackColor) != 0) {
            sFillPaint.setColor(mBackColor);
            sTmpRect.set(0, 0, mWidth, mHeight);
            boolean drawShadow = (mShadowRadius > 0) && (Color.alpha(mShadowColor) != 0);
            if (drawShadow) {
                sFillPaint.setShadowLayer(mShadowRadius + mBorderWidth / 2, 0, 0, mShadowColor);
            }
            if (mCornerRadius > 0) {
                aCanvas.drawRoundRect(sTmpRect, mCornerRadius, mCornerRadius, sFillPaint);
            } else {
                aCanvas.drawRect(sTmpRect, sFillPaint);
            }
            // The shadow layer is removed again because sFillPaint is shared by every view.
            if (drawShadow) {
                sFillPaint.setShadowLayer(0, 0, 0, 0);
            }
        }
    }
    

    /**
     * Restores defaults (visible, enabled, no image or filter, zero size, scroll, colours, border
     * and shadow), then pushes the view onto sUIViewCache for create to reuse.
     */
    protected void resetAndDropToCache() {
        setVisibility(View.VISIBLE);
        setEnabled(true);
        this.mClipsToBounds = false;
        this.mInteractive = false;
        mChunkBuffer = null;
        mImage = null;
        this.mContentMode = eContentModeScale;
        mPosY = mPosX = mHeight = mWidth = 0;
        mViewScrollY = mViewScrollX = 0;
        layout(0, 0, 0, 0);
        scrollTo(0, 0);
        mFilter = null;
        // Only a view that had a background colour tells the native side it is no longer opaque.
        if (mBackColor != 0) {
            mBackColor = 0;
            updateOpaqueFlags(false);
        }
        mShadowColor = mBorderColor = mBorderWidth = 0;
        mCornerRadius = mShadowRadius = 0;
        sUIViewCache.add(this);
    }
    
    /**
     * Order: cancel the animation, zero the native handle, remove children, leave the parent, then
     * reset and cache the view.
     */
    public void detachNative() {
        Animation anim = getAnimation();
        if (anim != null) {
            anim.cancel();
            setAnimation(null);
        }
        mNativeView = 0;
        removeAllViewsInLayout();
        removeFromParent();
        resetAndDropToCache();
    }

    /**
     * Finishes any action mode this view started before the view leaves its parent; does nothing
     * without a parent.
     */
    @SuppressLint("NewApi")
    public void removeFromParent() {
        ViewParent parent = getParent();
        if (parent != null) {
            if (mActionMode != null) {
                ((ActionMode)mActionMode).finish();
            }
            ((ViewGroup)parent).removeView(this);
        }
    }
    
    public native void updateOpaqueFlags(boolean aOpaque);
    
    /**
     * Animation held while the view is off the window, so it can be set back on reattach.
     */
    Animation mStoreAnim;
    
    //package
    boolean mClipsToBounds;
    
    @SuppressLint("NewApi")
    @Override
    protected void onDetachedFromWindow() {
        // The running animation is cancelled on detach but kept, so onAttachedToWindow can restore
        // it.
        mStoreAnim = getAnimation();
        if (mStoreAnim != null) {
            mStoreAnim.cancel();
        }
        if (mActionMode != null) {
            ((ActionMode)mActionMode).finish();
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mStoreAnim != null) {
            setAnimation(mStoreAnim);
            mStoreAnim = null;
        }
    }
    
    /**
     * Enabled only if the view is interactive, visible and not disabled by its animation, and
     * every IView ancestor is enabled too. At the first ancestor that is not an IView, only a
     * container view counts as enabled; a view with no parent never does.
     */
    @Override
    public boolean isEnabledRecursive() {
        if (!mInteractive || getVisibility() != View.VISIBLE || !AnimationSet.isViewEnabledByAnimation(getAnimation()))
            return false;
        ViewParent parent = getParent();
        if (parent == null) {
            return false;
        }
        if (parent instanceof IView) {
            return ((IView)parent).isEnabledRecursive();
        }
        if (mContentMode == eContentModeContainer) {
            return true;  
        }
        return false;
    }
    
    /**
     * Size of the shared pointer buffers; onTouchEvent fills one slot per pointer in the event.
     */
    static final int MAX_POINTER_COUNT = 10;
    
    /**
     * Pointer ids and coordinates for the current touch event, reused by every view.
     */
    static int[] sID = new int[MAX_POINTER_COUNT];
    
    static float[] sX = new float[MAX_POINTER_COUNT];
    
    static float[] sY = new float[MAX_POINTER_COUNT];
    
    static Paint sFillPaint = null;
    
    static Paint sStrokePaint = null;
    
    static Paint sTintPaint = null;
    
    static ViewGroup.LayoutParams sLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    
    /**
     * Vertical screen offset of the container view, recorded in its dispatchTouchEvent and
     * subtracted from every touch, so Y sent to native is relative to the container's top.
     */
    static float sContainerShift = 0;
    
    /**
     * Content modes decide how onDraw places the image; the container mode also marks the view
     * that reports the visible area and the touch offset.
     */
    static final int eContentModeScale = 0;
    static final int eContentModeAspectFit = 1;
    static final int eContentModeAspectFill = 2;
    static final int eContentModeCenter = 3;
    static final int eContentModeTop = 4;
    static final int eContentModeBottom = 5;
    static final int eContentModeLeft = 6;
    static final int eContentModeRight = 7;
    static final int eContentModeTopLeft = 8;
    static final int eContentModeTopRight = 9;
    static final int eContentModeBottomLeft = 10;
    static final int eContentModeBottomRight = 11;
    static final int eContentModeTile = 12;
    static final int eContentModeAspectFillBottom = 13;
    static final int eContentModeContainer = 0x1000;

    
    /**
     * Menu items kept between showContextMenu and onCreateContextMenu below Honeycomb, and cleared
     * once the menu is built.
     */
    static int[] sContextMenuItemsID;
    
    static String[] sContextMenuItemsText;
    
    /**
     * Either a Bitmap or a NinePatch built from one; onDraw checks which.
     */
    Object mImage;
    
    //package
    int mContentMode = eContentModeScale;  

    /**
     * Chunk written by updateInsets; when present, setContentImage wraps the bitmap in a
     * NinePatch.
     */
    ByteBuffer mChunkBuffer;

    /**
     * Decides whether touches reach this view at all and whether isEnabledRecursive can be true.
     */
    boolean mInteractive;
    
    /**
     * Multiply filter from setTintColor, applied to the image in onDraw; null draws the image
     * untinted.
     */
    PorterDuffColorFilter mFilter;

    /**
     * True while onDraw still has to check hardware acceleration and choose sLayerType.
     */
    static boolean sDetectLayerType;

    /**
     * Layer type that create gives new views: none until onDraw finds a hardware canvas, software
     * after that.
     */
    static int sLayerType;

    /**
     * Cleared after a failed clipPath in enterDrawing; from then on setCornerRadius ignores every
     * change.
     */
    static boolean sClipPathSupported = true;

    //package
    float mCornerRadius;
        
    /**
     * Action mode most recently started by any view, so hideActionMode or a touch-up on another
     * view can finish it.
     */
    static Object sActionMode;

    //package
    float mShadowRadius;

    /**
     * Shadow colour; drawBackground uses it only when mShadowRadius is positive and this colour's
     * alpha is non-zero.
     */
    int mShadowColor;
    
    /**
     * Gates every reflective call for layer types, hardware acceleration and action modes.
     */
    static boolean sIsHardwareVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    
    /**
     * Resolved in the static block; they stay null if lookup fails, and every invoke that uses
     * them catches the error.
     */
    static Method isHardwareAcceleratedMethod;

    static Method setLayerTypeMethod;

    /**
     * Paint passed with the layer type in create; null where setLayerType is never called.
     */
    static Paint sLayerPaint = sIsHardwareVersion ? new Paint() : null;
    
    /**
     * Pops the most recently cached view if there is one; otherwise builds a new view and gives it
     * the current layer type. Either way the view is then bound to the native handle, and cached
     * views keep the layer type they were built with.
     */
    public static IView create(long aNativeView) {
        UIView view;
        if (sUIViewCache.isEmpty()) {
            view = new UIView();
            if (sIsHardwareVersion) {
                try {
                    setLayerTypeMethod.invoke(view, sLayerType, sLayerPaint);
                } catch (Throwable e) {
                }
            }
        } else {
            view = sUIViewCache.get(sUIViewCache.size() - 1);
            sUIViewCache.remove(sUIViewCache.size() - 1);
        }
        view.mNativeView = aNativeView;
        return view;
    }

    /**
     * Re-arms layer-type detection for the next onDraw; only views created after that draw receive
     * a changed type.
     */
    public static void initStatic() {
        sDetectLayerType = sIsHardwareVersion;
        sLayerType = View.LAYER_TYPE_NONE;
    }
    
    /**
     * Uses the app's activity as context; willNotDraw false lets onDraw run, and clipChildren
     * false stops the framework clipping children to this view.
     */
    public UIView() {
        super(App.sActivity);
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        setAnimationCacheEnabled(false);
        setClipChildren(false);
        setVisibility(View.VISIBLE);
    }

    /**
     * Last-in-first-out pool of detached views, filled by resetAndDropToCache and drained by
     * create.
     */
    static ArrayList<UIView> sUIViewCache = new ArrayList<UIView>(25);

	//package
    static RectF sTmpRect = new RectF();
	
    // package
    void setCornerRadius(float aRadius) {
    	// Changes are ignored once clip paths have proven unsupported, keeping corners square from
    	// then on.
    	if (sClipPathSupported && mCornerRadius != aRadius) {
    		mCornerRadius = aRadius;
    	}
    }

    @Override
    public void setVisible(boolean visible) {
        // Hidden views use INVISIBLE, keeping their layout space, never GONE.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }
    
    /**
     * Measurement keeps the current laid-out size as adjusted by getDefaultSize; actual sizing
     * happens through layout() in setBounds.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getWidth(), widthMeasureSpec), getDefaultSize(getHeight(), heightMeasureSpec));
    }
    
    /**
     * AT_MOST returns the larger of the current size and the spec size. Size 100 gives 100 with
     * AT_MOST 80, 80 with EXACTLY 80, and 100 with UNSPECIFIED.
     */
    public static int getDefaultSize(int size, int measureSpec) {
        int result = size;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        switch(specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case View.MeasureSpec.AT_MOST:
                result = Math.max(size, specSize);
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }
    
    /**
     * Children are not positioned here; each child places itself through layout() in setBounds and
     * setPosition. The container reports its new size to the native side whenever the layout
     * changed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && this.mContentMode == eContentModeContainer) {
            App.NativeOnDesktopVisibleAreaChanged(r - l, b - t);
        }
    }
 
    
    //package
    static final int CHUNK_COLORS_COUNT = 9;
    
    // Builds a nine-patch chunk with a single stretchable region described by the insets
    void updateInsets(int aLeft, int aTop, int aRight, int aBottom) {
        if (this.mChunkBuffer == null) {
            // Size: 4 header bytes, seven ints, four inset ints and nine trailing ints, 4 + 28 +
            // 16 + 36 = 84 bytes, in native byte order.
            ByteBuffer buffer = ByteBuffer.allocate(4 + 7 * 4 + 4 * 4 + CHUNK_COLORS_COUNT * 4).order(ByteOrder.nativeOrder());
            this.mChunkBuffer = buffer;
            buffer.put((byte) 1);
            buffer.put((byte) 2);
            buffer.put((byte) 2);
            buffer.put((byte) CHUNK_COLORS_COUNT);

            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            
            // Insets are stored in the order left, right, top, bottom.
            buffer.putInt(aLeft);
            buffer.putInt(aRight);
            buffer.putInt(aTop);
            buffer.putInt(aBottom);
            for (int i = 0; i < CHUNK_COLORS_COUNT; i ++) {
                buffer.putInt(1);
            }
        } else {
            // Later calls rewrite only the insets in place: after 4 header bytes and seven ints
            // they start at byte 32 (0x20), each following int 4 bytes later.
            this.mChunkBuffer.putInt(0x20, aLeft);
            this.mChunkBuffer.putInt(0x24, aRight);
            this.mChunkBuffer.putInt(0x28, aTop);
            this.mChunkBuffer.putInt(0x2C, aBottom);
        }
    }
    
    /**
     * With a chunk, the bitmap is wrapped in a NinePatch using the chunk's backing array; with no
     * chunk or a null image, the value is stored as is.
     */
    public void setContentImage(Bitmap image) {
        if (this.mChunkBuffer != null && image != null) {
            this.mImage = new NinePatch(image, this.mChunkBuffer.array(), null);
        }  else {
            this.mImage = image;
        }
        invalidate();
    }
    
    /**
     * Applies one batch of changes from the native side, each only if its have-flag is set.
     * Animated properties go through AnimationSet, and the animation set is started or cleared at
     * the end.
     */
    @Override
    public void doSync(
            boolean haveInteractive,
            boolean interactive,
            boolean haveEnabled,
            boolean enabled,
            boolean haveBorder,
            int borderColor,
            int borderWidth,
            boolean haveCorner,
            float cornerRadius,
            boolean haveBackColor,
            int backColor,
            boolean haveRect,
            float viewX,
            float viewY,
            float frameW,
            float frameH,
            boolean havePosition,
            float anchorX,
            float anchorY,
            boolean haveRotation,
            float rotation,
            boolean haveScale,
            float scaleX,
            float scaleY,
            boolean haveAlpha,
            float alpha,
            boolean haveImage,
            Object image,
            int[] durations,
            boolean isMask,
            int tintColor, // ARGB
            boolean haveInsets,
            int insetLeft, // px
            int insetTop,  // px
            int insetRight,// px
            int insetBottom, // px
            boolean haveContentMode, 
            int contentMode,
            boolean haveClipsToBounds, 
            boolean clipsToBounds,
            boolean haveShadow,
            float shadowRadius,
            int shadowColor
    ) {
        if (haveInteractive) {
            this.mInteractive = interactive;
        }
        if (haveEnabled) {
            setEnabled(enabled);
        }
        if (haveClipsToBounds) {
            this.mClipsToBounds = clipsToBounds;
            invalidate();
        }
        if (haveBorder) {
            this.mBorderWidth = borderWidth;
            AnimationSet.setBorderColor(this, borderColor);
        }
        if (haveCorner) {
            setCornerRadius(cornerRadius);
        }
        if (haveBackColor) {
            AnimationSet.setBackgroundColor(this, backColor);
        }
        if (haveRect) {
            AnimationSet.setBounds(this, viewX, viewY, frameW, frameH);
        }
        if (havePosition) {
            AnimationSet.setPosition(this, anchorX, anchorY);
        }
        if (haveRotation) {
            AnimationSet.setRotation(this, rotation);
        }
        if (haveScale) {
            AnimationSet.setScale(this, scaleX, scaleY);
        }
        if (haveAlpha) {
            AnimationSet.setAlpha(this, alpha);
        }
        if (haveShadow) {
            mShadowRadius = shadowRadius;
            mShadowColor = shadowColor;
            invalidate();
        }
        if (haveImage) {
            // Insets are set or cleared before setContentImage, which reads mChunkBuffer to decide
            // whether to build a NinePatch.
            if (haveInsets) {
                updateInsets(insetLeft, insetTop, insetRight, insetBottom);
            } else {
                mChunkBuffer = null;
            }
            if (isMask) {
                setTintColor(tintColor);
            } else {
                mFilter = null;
            }
            // With durations, image must be a Bitmap array played as frames, and the first frame
            // is shown at once.
            if (durations != null) {
                Bitmap[] images = (Bitmap[])image;
                AnimationSet.setContentAnimation(this, images, durations);
                setContentImage(images[0]);
            } else {
                setContentImage((Bitmap)image);
            }
        } else if (mFilter != null && isMask) {
            setTintColor(tintColor);
            invalidate();
        }
        if (haveContentMode) {
            mContentMode = contentMode;
            invalidate();
        }
        // The current animation must be an AnimationSet: one not yet started is started, and a
        // started one that has become empty is removed.
        Animation set = getAnimation();
        if (set != null) {
            if (!set.hasStarted()) {
                startAnimation(set);
            } else if (((AnimationSet)set).isEmpty()) {
                this.clearAnimation();
            }
        }
    }

    /**
     * Alpha-only form of doSync, ending with the same animation start-or-clear step.
     */
    public void syncHourglass(boolean haveAlpha, float alpha) {
        if (haveAlpha) {
            AnimationSet.setAlpha(this, alpha);
        }
        Animation set = getAnimation();
        if (set != null) {
            if (!set.hasStarted()) {
                startAnimation(set);
            } else if (((AnimationSet)set).isEmpty()) {
                this.clearAnimation();
            }
        }
    }
    
    /**
     * Tint multiplies the image colours; the paint that carries the filter is shared and created
     * on first use.
     */
    void setTintColor(int tintColor) {
        mFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        if (sTintPaint == null) {
            sTintPaint = new Paint();
            sTintPaint.setDither(false);
            sTintPaint.setAntiAlias(false);
            sTintPaint.setStyle(Paint.Style.FILL);
        }
    }
    
    /**
     * Makes the children match newChildren in order. A view already a child at a different index
     * is moved with detach and attach, bypassing removeView and addView; any other view is added
     * at that index. Children beyond the array length are then removed from the end. For example,
     * children A,B,C with new B,A: B moves to 0 giving B,A,C, A is already at 1, and C is removed.
     * A null array changes nothing.
     */
    @Override
    public void doSyncChildren(IView[] newChildren) {
        if (newChildren != null) {
            int count = newChildren.length;
            int i;
            for (i = 0; i < count; i ++) {
                View newchild = (View)newChildren[i];
                if (newchild.getParent() == this) {
                    View child = getChildAt(i);
                    if (child != newchild) {
                        detachViewFromParent(newchild);
                        attachViewToParent(newchild, i, sLayoutParams);
                    }
                } else {
                    addView(newchild, i, sLayoutParams);
                }
            }
            for (i = getChildCount() - 1; i >= count; i --) {
                View child = getChildAt(i);
                // IView children leave through removeFromParent, so their action modes end too.
                if (child instanceof IView) {
                    ((IView)child).removeFromParent();
                } else  {
                    removeView(child);
                }
            }
        }
    }
    

    /**
     * Sends every pointer to the native view, with X in screen coordinates and Y relative to the
     * container, and consumes the event; without a native handle the event is not handled.
     */
    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mNativeView != 0) {
            
            int count = event.getPointerCount();
            int actionCode = event.getActionMasked();
            int actionIndex = event.getActionIndex();
            
            // The raw-to-local offset comes from the first pointer and is applied to all of them.
            // For a view at screen Y 200 in a container at screen Y 50, a touch at local Y 10
            // gives dy 150 and sends Y 160.
            float dx = event.getRawX() - event.getX();
            float dy = event.getRawY() - event.getY() - sContainerShift;
            
            for (int i = 0; i < count; i ++) {
                sID[i] = event.getPointerId(i);
                sX[i] = event.getX(i) + dx;
                sY[i] = event.getY(i) + dy;
            }
            NativeOnTouchEvent(mNativeView, actionCode, sID[actionIndex], count, sID, sX, sY, false);
            // A touch ending on a view with no action mode of its own closes any action mode
            // another view left open.
            if (actionCode == MotionEvent.ACTION_UP && sActionMode != null && mActionMode == null) {
                ((ActionMode)sActionMode).finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A non-interactive view refuses the whole gesture, so touches go to whatever lies beneath
        // it.
        if (!mInteractive) {
            return false;
        }
        // The container records its screen offset before its children get the event, since a
        // parent dispatches first.
        if (mContentMode == eContentModeContainer) {
            sContainerShift = event.getRawY() - event.getY();
        }
        return super.dispatchTouchEvent(event);
    }
    
    public static final native void NativeOnTouchEvent(long aView, int actionCode, int index, int count, int[] id, float[] x, float[] y, boolean touch);

    public static final native void NativeOnAnimationEnd(long aView, boolean aFillAfter);

    public static native void initAnimation(Animation aAnimation, View aView, int aWidth, int aHeight);
    
    /**
     * Relayout happens only when the size changed, centred on mPosX and mPosY; centre 100 with
     * width 50 gives left 75 and right 125. The scroll origin is always stored and applied,
     * rounded.
     */
    @Override
    public void setBounds(float viewX, float viewY, float frameW, float frameH) {
        
        if (mWidth != frameW || mHeight != frameH) {
            mWidth = frameW;
            mHeight = frameH;
            int l = Math.round(mPosX - mWidth * 0.5f);
            int t = Math.round(mPosY - mHeight * 0.5f);
            this.layout(l, t, l + Math.round(frameW), t + Math.round(frameH));
        }
        this.scrollTo(Math.round(this.mViewScrollX = viewX), Math.round(this.mViewScrollY = viewY));
    }

    /**
     * Layout is recomputed from the stored size only when the centre actually moves.
     */
    public void setPosition(float anchorX, float anchorY) {
        if (mPosX != anchorX || mPosY != anchorY) {
            mPosX = anchorX;
            mPosY = anchorY;
            int l = Math.round(anchorX - mWidth * 0.5f);
            int t = Math.round(anchorY - mHeight * 0.5f);
            this.layout(l, t, l + Math.round(mWidth), t + Math.round(mHeight));
        }
    }

    /**
     * Reports the scroll origin as left and top, and the size, not an edge, as right and bottom.
     */
    @Override
    public void getBounds(RectF aBounds) {
        aBounds.left = mViewScrollX;
        aBounds.top = mViewScrollY;
        aBounds.right = mWidth;
        aBounds.bottom = mHeight;
    }

    public void getPosition(PointF aPosition) {
        aPosition.x = mPosX;
        aPosition.y = mPosY;
    }

    /**
     * Pivot is the frame centre in the view's own coordinates.
     */
    public void getPivot(PointF aPivot) {
        aPivot.x = mWidth * 0.5f;
        aPivot.y = mHeight * 0.5f;
    }

    public int getBackgroundColor() {
        return mBackColor;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    /**
     * The shared stroke paint is created on the first colour change; setting the same colour again
     * does nothing.
     */
    public void setBorderColor(int aColor) {
        if (mBorderColor != aColor) {
            if (sStrokePaint == null) {
                sStrokePaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
                sStrokePaint.setStyle(Paint.Style.STROKE);
            }
            mBorderColor = aColor;
            invalidate();
        }
    }


    @Override
    public void setBackgroundColor(int aColor) {
        if (mBackColor != aColor) {
            if (sFillPaint == null) {
                sFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                sFillPaint.setStyle(Paint.Style.FILL);
            }
            mBackColor = aColor;
            updateOpaqueFlags(Color.alpha(aColor) == 0xFF);
            invalidate();
        }
    }
    
    /**
     * From Honeycomb on, starts an action mode by reflection with UIViewActionModeCallback and
     * records it per view and globally; any failure is swallowed and no menu appears. Below
     * Honeycomb, the items are stored statically for onCreateContextMenu and a classic context
     * menu opens.
     */
    public void showContextMenu(String[] aText, int[] aID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB/*Honeycomb*/) {
            try {
                Method startActionMode = View.class.getMethod(
                    "startActionMode",
                    new Class[] { Class.forName("android.view.ActionMode$Callback") }
                );
                // The callback is an inner class, so its one public constructor takes this view
                // first, then the texts and ids.
                mActionMode = startActionMode.invoke(this, Class.forName("com.e1c.mobile.UIView$UIViewActionModeCallback").getConstructors()[0].newInstance(this, aText, aID));
                sActionMode = mActionMode;
            } catch (Throwable e) {
            }
        } else {
            sContextMenuItemsText = aText;
            sContextMenuItemsID = aID;
            super.showContextMenu();
        }    
    }
    
    /**
     * Fills the action mode from mText and mID, which must be the same length, reports the chosen
     * id to the native view, and clears the recorded modes when the mode ends.
     */
    @SuppressLint("NewApi")
    private class UIViewActionModeCallback implements ActionMode.Callback {
        String[] mText;
        int[] mID;

        public UIViewActionModeCallback(String[] aText, int[] aID) {
            mText = aText;
            mID = aID;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            for (int i = 0; i < mText.length; i ++)  {
                menu.add(0, mID[i], 0, mText[i])
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Choosing an item reports its id and closes the mode, which then runs
            // onDestroyActionMode.
            NativeActionItemClicked(mNativeView, item.getItemId());
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The global reference is cleared only if it still points to this view's mode, so a
            // newer mode from another view survives.
            if (sActionMode == mActionMode) {
                sActionMode = null;
            }
            mActionMode = null;
        }
    }
        
    /**
     * Finishing the mode runs onDestroyActionMode, which clears sActionMode.
     */
    @SuppressLint("NewApi")
    public static void hideActionMode() {
        if (sActionMode != null) {
            ((ActionMode)sActionMode).finish();
        }
    }
    
    public static native void NativeActionItemClicked(long aNativeView, int aItemID);
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // Used only below Honeycomb, matching showContextMenu; each label loses its ampersands,
        // and the items are cleared after one use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (sContextMenuItemsText != null) {
                for (int i = 0; i < sContextMenuItemsText.length; i ++)
                    menu.add(0, sContextMenuItemsID[i], 0, sContextMenuItemsText[i].replaceAll("&", ""))
                            .setOnMenuItemClickListener(this);
                sContextMenuItemsText = null;
                sContextMenuItemsID = null;
            }
        }
    }
    
    /**
     * Items in the classic menu report their id to the native view, just as action-mode items do.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        NativeActionItemClicked(mNativeView, item.getItemId());
        return true;
    }

    
	/**
	 * Native helpers the drawing pass uses to track which views have been drawn and which need
	 * invalidation.
	 */
	public static native void clearInvalidateRequiredFlag(ViewGroup aView);
	public static native void invalidateRegion(ViewGroup aView, Animation aAnimation, int aWidth, int aHeight, RectF aInvalidateRegion, Transformation aChildTransformation);
	public static native boolean isInvalidateRequired(ViewGroup aView);
	public static native boolean optimizedInvalidate(ViewGroup aView);
	public static native boolean setDrawn(View aView);

    /**
     * Created lazily by getNextChild for animated children and reused across frames.
     */
    RectF mInvalidateRegion;

    Transformation mChildTransformation;
    
    static {
        // Platform methods absent on older versions are resolved by reflection once, at class
        // load.
        if (sIsHardwareVersion) {
            try {
                isHardwareAcceleratedMethod = Canvas.class.getMethod("isHardwareAccelerated");
                setLayerTypeMethod = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Draws the content image inside the border. Its rectangle is computed from the content mode
     * within the area left after removing the border width on each side, then shifted by the
     * border width. On the first draw after initStatic, it also picks the layer type.
     */
    @Override
    public void onDraw(Canvas aCanvas) {
        if (sDetectLayerType) {
            boolean hardwareAccelerated = false;
            try {
                hardwareAccelerated = (Boolean)isHardwareAcceleratedMethod.invoke(aCanvas);
            } catch (Throwable e) {
            }
            // A hardware-accelerated canvas switches views created later to software layers.
            sLayerType = hardwareAccelerated ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE;
            sDetectLayerType = false;
        }
        if (mImage != null) {
            boolean ninePatch = mImage instanceof NinePatch;
            
            // A view 104 pixels wide with border 2 leaves 100 pixels for the image.
            float avalableW = getWidth() - mBorderWidth * 2;
            float avalableH = getHeight() - mBorderWidth * 2;
            
            int imageW = ninePatch ? ((NinePatch)mImage).getWidth() : ((Bitmap)mImage).getWidth();
            int imageH = ninePatch ? ((NinePatch)mImage).getHeight() : ((Bitmap)mImage).getHeight();
            
            switch (mContentMode) {
                case eContentModeScale:
                    sTmpRect.set(0, 0, avalableW, avalableH);
                    break;
                case eContentModeAspectFit:
                    // Aspect fit uses the smaller scale so the whole image fits: area 200x100 with
                    // a 50x50 image gives scale 2, a 100x100 rect at left 50, top 0.
                    float minScale = Math.min(avalableW / imageW, avalableH / imageH);
                    float w = minScale * imageW;
                    float h = minScale * imageH;
                    sTmpRect.left = Math.round((avalableW - w) * 0.5f);
                    sTmpRect.top = Math.round((avalableH - h) * 0.5f);
                    sTmpRect.right = sTmpRect.left + w;
                    sTmpRect.bottom = sTmpRect.top + h;
                    break;
                case eContentModeAspectFill:
                    // Aspect fill uses the larger scale so the area is covered, with overflow
                    // split evenly: area 200x100 with a 50x50 image gives scale 4, a 200x200 rect
                    // with top -50.
                    float maxScale = Math.max(avalableW / imageW, avalableH / imageH);
                    w = maxScale * imageW;
                    h = maxScale * imageH;
                    sTmpRect.left = Math.round((avalableW - w) * 0.5f);
                    sTmpRect.top = Math.round((avalableH - h) * 0.5f);
                    sTmpRect.right = sTmpRect.left + w;
                    sTmpRect.bottom = sTmpRect.top + h;
                    break;
                case eContentModeCenter:
                    sTmpRect.left = Math.round((avalableW - imageW) * 0.5f);
                    sTmpRect.top = Math.round((avalableH - imageH) * 0.5f);
                    sTmpRect.right = sTmpRect.left + imageW;
                    sTmpRect.bottom = sTmpRect.top + imageH;
                    break;
                case eContentModeTop:
                    sTmpRect.left = Math.round((avalableW - imageW) * 0.5f);
                    sTmpRect.top = 0;
                    sTmpRect.right = sTmpRect.left + imageW;
                    sTmpRect.bottom = imageH;
                    break;
                case eContentModeBottom:
                    sTmpRect.left = Math.round((avalableW - imageW) * 0.5f);
                    sTmpRect.top = avalableH - imageH;
                    sTmpRect.right = sTmpRect.left + imageW;
                    sTmpRect.bottom = avalableH;
                    break;
                case eContentModeLeft:
                    sTmpRect.left = 0;
                    sTmpRect.top = Math.round((avalableH - imageH) * 0.5f);
                    sTmpRect.right = imageW;
                    sTmpRect.bottom = sTmpRect.top + imageH;
                    break;
                case eContentModeRight:
                    sTmpRect.left = avalableW - imageW;
                    sTmpRect.top = Math.round((avalableH - imageH) * 0.5f);
                    sTmpRect.right = avalableW;
                    sTmpRect.bottom = sTmpRect.top + imageH;
                    break;
                case eContentModeTopLeft:
                    sTmpRect.set(0, 0, imageW, imageH);
                    break;
                case eContentModeTopRight:
                    sTmpRect.set(avalableW - imageW, 0, avalableW, imageH);
                    break;
                case eContentModeBottomLeft:
                    sTmpRect.set(0, avalableH - imageH, imageW, avalableH);
                    break;
                case eContentModeBottomRight:
                    sTmpRect.set(avalableW - imageW, avalableH - imageH, avalableW, avalableH);
                    break;
                // Tile rectangles are set inside the drawing loop below.
                case eContentModeTile:
                    break;
                case eContentModeAspectFillBottom:
                    // Same scale as aspect fill, but the bottom edge is pinned to the area's
                    // bottom, so all overflow lies above the top.
                    float scale = Math.max(avalableW / imageW, avalableH / imageH);
                    w = scale * imageW;
                    h = scale * imageH;
                    sTmpRect.left = Math.round((avalableW - w) * 0.5f);
                    sTmpRect.right = sTmpRect.left + w;
                    sTmpRect.bottom = avalableH;
                    sTmpRect.top = avalableH - h;
                    break;
                case eContentModeContainer:
                    break;
            }
            Paint paint = null;
            // The tint paint is used only when a filter exists; otherwise bitmaps draw with a null
            // paint. Nine-patches carry the paint themselves, with bitmap filtering off.
            if (mFilter != null) {
                paint = sTintPaint;
                paint.setColorFilter(mFilter);
                if (ninePatch) {
                    paint.setFilterBitmap(false);
                    ((NinePatch)mImage).setPaint(paint);
                } else {
                    paint.setFilterBitmap(true);
                }
            }
            if (mContentMode == eContentModeTile) {
                // Tiles start at the border and step by the image size until the area is covered,
                // so the last row and column may extend past it; 100 pixels with 30-wide tiles and
                // border 0 gives x = 0, 30, 60 and 90.
                for (int y = mBorderWidth; y < mBorderWidth + avalableH; y += imageH) {
                    for (int x = mBorderWidth; x < mBorderWidth + avalableW; x += imageW) {
                        sTmpRect.set(x, y, x + imageW, y + imageH);
                        if (ninePatch) {
                            ((NinePatch)mImage).draw(aCanvas, sTmpRect);
                        } else {
                            aCanvas.drawBitmap((Bitmap)this.mImage, null, sTmpRect, paint);
                        }
                    }
                }
            } else {
                // The rectangle was computed within the available area and is shifted here past
                // the border.
                sTmpRect.offset(mBorderWidth, mBorderWidth);
                if (ninePatch) {
                    ((NinePatch)mImage).draw(aCanvas, sTmpRect);
                } else {
                    aCanvas.drawBitmap((Bitmap)this.mImage, null, sTmpRect, paint);
                }
            }
        }
    }

};
