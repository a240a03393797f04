/*
 * Wraps an Android WebView so a native layer, known by the handle mNativeView, can place, style
 * and fill it, and receives its page-load, focus and touch events. The native side pushes state
 * through doSync, which applies each flagged change through AnimationSet or through setBounds and
 * setPosition, where the position is the view's center. onDraw records the canvas clip and clips
 * the page to the bounds, rounded when a corner radius is set, then dispatchDraw strokes the
 * border over it. Touches pass through dispatchTouchEvent, onInterceptTouchEvent and onTouchEvent.
 * Once onMove decides the page itself is being scrolled, the native layer gets one cancel and the
 * parent is told not to intercept.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.e1c.mobile.anim.AnimationSet;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

class UIWeb extends WebView implements IView
{
    /**
     * Marks that no pointer is tracked; cancelDragging puts mPointerId back to this value.
     */
    static final int            INVALID_POINTER     = -1;
    /**
     * Sizes the shared sID, sX and sY arrays that onTouchEvent fills with one slot per pointer of
     * an event.
     */
    static final int            MAX_POINTER_COUNT   = 10;

    /**
     * Cleared the first time clipPath throws in onDraw; after that setCornerRadius ignores every
     * radius, for all instances.
     */
    static boolean              sClipPathSupported  = true;
    /**
     * Shared read buffer for loadFile, which reads up to 10000 chars per call into it.
     */
    static char[]               sBuffer             = new char[10000];
    /**
     * Created on first use by setBorderColor and shared by every instance; dispatchDraw sets its
     * width and color before each stroke.
     */
    static Paint                sStrokePaint        = null;
    /**
     * Reused by dispatchDraw for the border rectangle, so no rectangle is allocated per frame.
     */
    static RectF                sTmpRect            = new RectF();


    // to greatly reduce jni calls
    // we store all points like arrays
    // and send them to native layer all at once
    static int[]                sID                 = new int[MAX_POINTER_COUNT];
    /**
     * Screen-relative coordinates per pointer, already shifted by the raw-minus-local offset in
     * onTouchEvent.
     */
    static float[]              sX                  = new float[MAX_POINTER_COUNT];
    static float[]              sY                  = new float[MAX_POINTER_COUNT];

    /**
     * Holds the animation cancelled on detach, so onAttachedToWindow can put it back.
     */
    Animation                   mStoreAnim;

    /**
     * mPosX and mPosY are the view's center in parent coordinates; layout corners are derived by
     * subtracting half the size.
     */
    float                       mPosX;
    float                       mPosY;
    float                       mWidth;
    float                       mHeight;
    /**
     * Last scroll offset requested by the native side; getBounds reports it as left and top.
     */
    float                       mScrollX;
    float                       mScrollY;
    /**
     * Used for the background shape, the rounded clip in onDraw and the rounded border in
     * dispatchDraw.
     */
    float                       mCornerRadius;

    /**
     * When false, dispatchTouchEvent delivers nothing and isEnabledRecursive reports false.
     */
    boolean                     mInteractive;
    boolean                     mClipsToBounds      = true;
    /**
     * Native handle; detachNative sets it to 0, which stops touch and focus forwarding.
     */
    long                        mNativeView;
    /**
     * Clip bounds recorded by onDraw in the current frame; dispatchDraw restores this clip before
     * stroking the border.
     */
    Rect                        mClip               = new Rect();

    // border & background stuff
    int                         mBackColor;
    /**
     * mBorderColor and mBorderWidth are both needed, a non-zero width and non-transparent color,
     * for dispatchDraw to stroke a border.
     */
    int                         mBorderColor;
    int                         mBorderWidth;

    /**
     * Set when the view moved on screen during a gesture; onTouchEvent then stops passing events
     * to the WebView until the next ACTION_DOWN clears it.
     */
    boolean                     mIgnoreTouches;
    /**
     * Set by onTouchEvent so dispatchTouchEvent can tell whether the superclass routed the event
     * there.
     */
    boolean                     mOnTouchCalled;

    //      dragging stuff
    boolean                     mSendCancelToNative;

    /**
     * True once onMove sees movement beyond the touch slop along an axis the page can still
     * scroll.
     */
    boolean                     mIsDragged;
    /**
     * Id of the pointer whose movement onMove measures.
     */
    int                         mPointerId          = INVALID_POINTER;
    /**
     * mLastMotionX and mLastMotionY are the reference point for slop; onMove moves them along
     * while the page sits at an edge, so movement there never adds up to a drag.
     */
    float                       mLastMotionX;
    float                       mLastMotionY;
    long                        mStartMotionTime;
    /**
     * While true, onMove may start a drag; while false, onMove does nothing and touches go on to
     * the native side.
     */
    boolean                     mScrollEnabled      = true;

    /**
     * Screen location captured at ACTION_DOWN; onTouchEvent compares it with the current one to
     * see if the view moved mid-gesture.
     */
    int[]                       mLocation           = new int[2];
    int                         mScaledTouchSlop;

    /**
     * Enables JavaScript and pinch zoom, installs the clients that report loads to the native
     * side, and sets a transparent GradientDrawable background, which setBackgroundColor and
     * setCornerRadius later cast and change.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public UIWeb(long aNativeView)
    {
        super(App.sActivity);

        mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mNativeView = aNativeView;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        // Hides the on-screen zoom buttons but keeps pinch zoom; the setter is looked up by
        // reflection, and any failure just leaves the buttons as they are.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method m = WebSettings.class.getMethod("setDisplayZoomControls", boolean.class);
                m.invoke(getSettings(), false);
            }
            catch (Throwable e) {}
        }

        setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView from loading the URL itself; the native side is
            // told the URL and decides what to do.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                NativeOnLoadStarting(mNativeView, url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            // Reports each finished page to the native side with its URL.
            @Override
            public void onPageFinished(WebView view, String url) {
                NativeOnLoadComplete(mNativeView, url);
            }
        });

        setWebChromeClient(new WebChromeClient());

        setPadding(0, 0, 0, 0);

        // The background must stay a GradientDrawable, because setBackgroundColor and
        // setCornerRadius cast getBackground() to it.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(gd);

        setEnabled(true);
        setClipChildren(false);
        setClipToPadding(false);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setVisibility(View.VISIBLE);
    }

    /**
     * Leaves mNativeView at 0 and installs no clients or settings, so touch and focus events are
     * not forwarded.
     */
    public UIWeb(Context context)
    {
        super(context);
    }

    public static IView create(long aNativeView)
    {
        return new UIWeb(aNativeView);
    }

    @Override
    public long getNativeView() {
        return mNativeView;
    }

    public String getUserAgent() {
        return getSettings().getUserAgentString();
    }

    /**
     * Loads markup with no base URL or encoding; the scrollbars are off during the call and turned
     * on afterward, so they end up enabled even though the constructor disabled them.
     */
    public void loadHTMLString(String aData)
    {
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        super.loadDataWithBaseURL(null, aData, "text/html", null, null);
        super.setVerticalScrollBarEnabled(true);
        super.setHorizontalScrollBarEnabled(true);
    }

    /**
     * An extension MimeTypeMap has no type for yields text/html, so content of unknown kind is
     * shown as HTML.
     */
    static String getMimeTypeFromExtension(String aExt)
    {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String type = mimeTypeMap.getMimeTypeFromExtension(aExt);
        if(type == null || type.length() == 0){
            type = "text/html";
        }
        return type;
    }

    /**
     * Same scrollbar handling as loadHTMLString, but the content is labelled UTF-8 and typed from
     * the extension.
     */
    public void loadData(String aData, String aExt)
    {
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        super.loadDataWithBaseURL(null, aData, getMimeTypeFromExtension(aExt), "utf-8", null);
        super.setVerticalScrollBarEnabled(true);
        super.setHorizontalScrollBarEnabled(true);
    }

    /**
     * Reads the whole file in chunks of up to sBuffer's length, then loads the text as UTF-8 with
     * a type from the extension; any exception gives false, with the reader closed.
     */
    public boolean loadFile(String aPath, String aExt)
    {
        FileReader reader = null;
        try {
            reader = new FileReader(aPath);
            StringBuilder data = new StringBuilder();
            int count;
            while((count = reader.read(sBuffer)) != -1)
            {
                data.append(sBuffer, 0, count);
            }
            reader.close();
            // Cleared after closing so the catch block does not close the reader a second time.
            reader = null;
            super.setVerticalScrollBarEnabled(false);
            super.setHorizontalScrollBarEnabled(false);
            super.loadDataWithBaseURL(null, data.toString(), getMimeTypeFromExtension(aExt), "utf-8", null);
            super.setVerticalScrollBarEnabled(true);
            super.setHorizontalScrollBarEnabled(true);
            return true;
        }
        catch(Exception e) {
            if(reader != null) {
                try {
                    reader.close();
                }
                catch(IOException ignore) {
                    // ignore it
                }
            }
        }
        return false;
    }

    @Override
    public void setVisible(boolean aVisible)
    {
        // INVISIBLE rather than GONE, so the view keeps its laid-out frame while hidden.
        setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void traceViews(int aDepth)
    {
        // One '|' per depth level; depth 2 prints "||2: " and then the view.
        String indent = "";
        for (int i = 0; i < aDepth; i++)
            indent += "|";
        Utils.trace(indent + aDepth + ": " + this);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Puts back the animation detach cancelled, so it runs again after reattaching.
        if(mStoreAnim != null)
        {
            setAnimation(mStoreAnim);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stored even when null, so a later reattach never restores an older animation.
        mStoreAnim = getAnimation();
        if(mStoreAnim != null)
        {
            mStoreAnim.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void removeFromParent()
    {
        // Assumes any parent is a ViewGroup, as the cast below requires.
        final ViewParent parent = getParent();

        if (parent != null)
        {
            ((ViewGroup) parent).removeView(this);
        }
    }

    @Override
    public void detachNative()
    {
        // The handle is cleared before removal, so callbacks during removal no longer reach the
        // native object.
        mNativeView = 0;
        removeFromParent();
    }

    @Override
    public boolean isEnabledRecursive()
    {
        // Enabled only if interactive, visible, not disabled by its animation, and the parent
        // chain agrees; a missing parent or one that is not an IView gives false.
        if(mInteractive && getVisibility() == View.VISIBLE && AnimationSet.isViewEnabledByAnimation(getAnimation()))
        {
            final ViewParent parent = getParent();
            if(parent != null)
            {
                if(parent instanceof IView)
                {
                    return ((IView)parent).isEnabledRecursive();
                }
            }
        }
        return false;
    }

    void setCornerRadius(float aRadius)
    {
        // Skipped when the radius is unchanged or path clipping failed earlier; the value shapes
        // the background here and the clip and border at draw time.
        if(sClipPathSupported && mCornerRadius != aRadius)
        {
            mCornerRadius = aRadius;
            ((GradientDrawable)getBackground()).setCornerRadius(aRadius);
        }
    }

    @Override
    public void setBackgroundColor(int aColor)
    {
        // Keeps the color on the GradientDrawable so its corner radius survives, which replacing
        // the background would lose.
        final GradientDrawable gd = ((GradientDrawable)getBackground());
        mBackColor = aColor;
        gd.setColor(aColor);
    }

    @Override
    public int getBackgroundColor()
    {
        return mBackColor;
    }

    @Override
    public void setBorderColor(int aColor)
    {
        if(mBorderColor != aColor)
        {
            // The stroke paint is shared by all instances and built on first use; dispatchDraw
            // uses it only for a visible color, which is always set here.
            if(sStrokePaint == null)
            {
                sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                sStrokePaint.setStyle(Paint.Style.STROKE);
            }
            mBorderColor = aColor;

            // Redraws so dispatchDraw strokes the border in the new color.
            invalidate();
        }
    }

    @Override
    public int getBorderColor()
    {
        return mBorderColor;
    }

    @Override
    public void setBounds(float aScrollX, float aScrollY, float aWidth, float aHeight)
    {
        // Relayouts only when the size changes, centering on mPosX and mPosY. For example, center
        // (100, 50) and size 40.6×20 give l=(int)79.7=79, t=40, w=41, h=20, so layout(79, 40, 120,
        // 60). The scroll is applied on every call.
        if(mWidth != aWidth || mHeight != aHeight)
        {
            mWidth = aWidth;
            mHeight = aHeight;
            int l = (int)(mPosX - aWidth / 2.f);
            int t = (int)(mPosY - aHeight / 2.f);
            int w = Math.round(aWidth);
            int h = Math.round(aHeight);
            layout(l, t, l + w, t + h);
        }
        mScrollX = aScrollX;
        int sx = Math.round(aScrollX);
        mScrollY = aScrollY;
        int sy = Math.round(aScrollY);
        scrollTo(sx, sy);
    }

    @Override
    public void setPosition(float aX, float aY)
    {
        // Same centered layout as setBounds, using the stored size; unchanged coordinates skip the
        // layout.
        if(mPosX != aX || mPosY != aY)
        {
            mPosX = aX;
            mPosY = aY;
            int l = (int)(aX - mWidth / 2.f);
            int t = (int)(aY - mHeight / 2.f);
            int w = Math.round(mWidth);
            int h = Math.round(mHeight);
            layout(l, t, l + w, t + h);
        }
    }

    @Override
    public void getBounds(RectF aBounds)
    {
        // Left and top carry the scroll offset, and right and bottom carry width and height, not
        // edge coordinates.
        aBounds.left        = mScrollX;
        aBounds.top         = mScrollY;
        aBounds.right       = mWidth;
        aBounds.bottom      = mHeight;
    }

    @Override
    public void getPosition(PointF aPosition)
    {
        aPosition.x = mPosX;
        aPosition.y = mPosY;
    }

    @Override
    public void getPivot(PointF aPivot)
    {
        // Pivot is the center in the view's own coordinates.
        aPivot.x = mWidth / 2.f;
        aPivot.y = mHeight / 2.f;
    }

    @Override
    protected void dispatchDraw(Canvas aCanvas)
    {
        super.dispatchDraw(aCanvas);
        // The border is drawn only if a border width and a visible color are set and onDraw
        // recorded a non-empty clip in this frame.
        if(mBorderWidth > 0 && Color.alpha(mBorderColor) != 0 && !mClip.isEmpty())
        {
            sStrokePaint.setStrokeWidth(mBorderWidth);
            sStrokePaint.setColor(mBorderColor);
            final int sx = getScrollX();
            final int sy = getScrollY();
            // The stroke is centered on its path, so insetting by half the width keeps it inside
            // the view. For example, a width of 200 and border 4 stroke from 2 to 198, shifted by
            // the scroll because the canvas is in content coordinates.
            final float halfWidth = mBorderWidth / 2.f;
            sTmpRect.set(sx + halfWidth, sy + halfWidth, getWidth() + sx - halfWidth, getHeight() + sy - halfWidth);
            // Replaces the clip with the one recorded in onDraw, so the outer half of the stroke
            // is not cut by the inset clip onDraw applied.
            aCanvas.clipRect(mClip, Region.Op.REPLACE);
            if(mCornerRadius > 0)
            {
                aCanvas.drawRoundRect(sTmpRect, mCornerRadius, mCornerRadius, sStrokePaint);
            }
            else
            {
                aCanvas.drawRect(sTmpRect, sStrokePaint);
            }
        }
    }

    @Override
    public void onDraw(Canvas aCanvas)
    {
        // With an empty clip, nothing is drawn and dispatchDraw also skips the border.
        aCanvas.getClipBounds(mClip);
        if(!mClip.isEmpty())
        {
            if(mClipsToBounds)
            {
                final int sx = getScrollX();
                final int sy = getScrollY();
                if(mCornerRadius > 0)
                {
                    // The page is clipped inside the border's inner half, matching the rectangle
                    // dispatchDraw strokes.
                    final float halfWidth = mBorderWidth / 2.f;
                    final float left = sx + halfWidth;
                    final float top = sy + halfWidth;
                    try {
                        aCanvas.clipPath(Utils.getRoundRect(left, top, getWidth() - halfWidth + sx, getHeight() - halfWidth + sy, mCornerRadius));
                    }
                    catch (UnsupportedOperationException aError) {
                        // The radius is reset before sClipPathSupported is cleared, because
                        // setCornerRadius ignores calls once the flag is false; this frame then
                        // falls back to a rectangular clip.
                        setCornerRadius(0);
                        sClipPathSupported = false;
                        aCanvas.clipRect(sx + halfWidth, sy + halfWidth, getWidth() - halfWidth + sx, getHeight() - halfWidth + sy);
                    }
                }
                else
                {
                    final float halfWidth = mBorderWidth / 2.f;
                    aCanvas.clipRect(sx + halfWidth, sy + halfWidth, getWidth() - halfWidth + sx, getHeight() - halfWidth + sy);
                }

            }
            super.onDraw(aCanvas);
        }
    }

    /**
     * Ends drag tracking; the next ACTION_DOWN sets a new pointer.
     */
    public void cancelDragging()
    {
        mIsDragged = false;
        mPointerId = INVALID_POINTER;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean result = false;
        if(mInteractive)
        {
            // The copy keeps the event as received, so it can be replayed to onTouchEvent when the
            // superclass dispatch never reached it during a drag.
            MotionEvent copy = MotionEvent.obtain(ev);
            final int action = ev.getActionMasked();
            mOnTouchCalled = false;
            result = super.dispatchTouchEvent(ev);

            // With a drag in progress, MOVE and UP still reach onTouchEvent, which keeps drag
            // state and native forwarding consistent.
            if (!mOnTouchCalled && mIsDragged &&
                    mScrollEnabled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE))
            {
                result = onTouchEvent(copy);
            }

            copy.recycle();
        }
        return result;
    }

    protected void onSecondaryPointerUp(MotionEvent ev)
    {
        // Only indices 0 and 1 are considered: if the tracked pointer at index 0 lifts, index 1
        // becomes tracked, and otherwise index 0 does.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mPointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = ev.getX(newPointerIndex);
            mLastMotionY = ev.getY(newPointerIndex);
            mPointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Checks each axis whose scroll range exceeds its extent. Movement toward an edge the page
     * already sits at only moves the reference point, leaving the gesture to the parent. For
     * example, with slop 16, last y 100, new y 80 and offset 0 of a 500 range, moveY is -20, which
     * is past the slop, so a drag starts and a cancel is queued for the native side.
     */
    void onMove(MotionEvent ev)
    {
        if(mScrollEnabled)
        {
            if (mPointerId != INVALID_POINTER && !mIsDragged)
            {
                final int pointerIndex = ev.findPointerIndex(mPointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                final int hscrollDiff = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
                final int vscrollDiff = computeVerticalScrollRange() - computeVerticalScrollExtent();

                if (vscrollDiff > 0)
                {
                    final int vscrollOffset = computeVerticalScrollOffset();
                    // Truncation makes movements under one pixel count as none.
                    final int moveY = (int)(y - mLastMotionY);
                    if(moveY != 0) // process only if there is any movement
                    {
                        if((moveY > 0 && vscrollOffset <= 0) || (moveY < 0 && vscrollOffset >= vscrollDiff - 1))
                        {
                            // if we cannot scroll anymore then allow our parent to scroll
                            mLastMotionY = y;
                        }
                        else if(Math.abs(moveY) > mScaledTouchSlop)
                        {
                            mSendCancelToNative = true;
                            mIsDragged          = true;
                        }
                    }
                }

                if (hscrollDiff > 0)
                {
                    final int hscrollOffset = computeHorizontalScrollOffset();
                    final int moveX = (int)(x - mLastMotionX);
                    if(moveX != 0) // process only if there is any movement
                    {
                        if((moveX > 0 && hscrollOffset <= 0) || (moveX < 0 && hscrollOffset >= hscrollDiff - 1))
                        {
                            // if we cannot scroll anymore then allow our parent to scroll
                            mLastMotionX = x;
                        }
                        else if(Math.abs(moveX) > mScaledTouchSlop)
                        {
                            mSendCancelToNative = true;
                            mIsDragged          = true;
                        }
                    }
                }
            }

            if (mIsDragged)
            {
                final ViewParent parent = getParent();
                if (parent != null)
                {
                    // Once dragging, the parent may no longer take the gesture away from the page.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean result      = false;
        final boolean wasDragged  = mIsDragged;
        final int action          = ev.getActionMasked();

        // During a drag, MOVE is left to the superclass decision without updating tracking.
        if(action == MotionEvent.ACTION_MOVE && wasDragged)
        {
            result = super.onInterceptTouchEvent(ev);
        }
        else
        {
            switch (action)
            {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    onMove(ev);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    cancelDragging();
                    break;
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX        = ev.getX();
                    mLastMotionY        = ev.getY();
                    mPointerId          = ev.getPointerId(0);
                    mStartMotionTime    = ev.getEventTime();
                    mIsDragged          = false;
                    mIgnoreTouches      = false;
                    getLocationOnScreen(mLocation);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    onSecondaryPointerUp(ev);
                    break;
            }

            // wasDragged is read before onMove, so an UP that ends an earlier drag is intercepted
            // even if the superclass declines.
            if(super.onInterceptTouchEvent(ev) || (wasDragged && action == MotionEvent.ACTION_UP))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Forwards each event to the native side in screen-relative coordinates, then to the WebView.
     * For example, rawY 500, local y 120 and a container shift of 60 give offsetY 320, so a
     * pointer at local y 130 is sent as 450.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        final int pointerCount  = event.getPointerCount();
        int action              = event.getActionMasked();
        final int actionIndex   = event.getActionIndex();
        final float offsetX     = event.getRawX() - event.getX();
        final float offsetY     = event.getRawY() - event.getY() - UIView.sContainerShift;

        mOnTouchCalled = true;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX        = event.getX();
                mLastMotionY        = event.getY();
                mPointerId          = event.getPointerId(0);
                mStartMotionTime    = event.getEventTime();
                mIgnoreTouches      = false;
                getLocationOnScreen(mLocation);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(mIsDragged)
                {
                    cancelDragging();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                onMove(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;
        }

        // Forwarded unless the page is being scrolled; the first event after a drag begins is
        // still sent, turned into ACTION_CANCEL so the native gesture ends once.
        if(mNativeView != 0 && (!mIsDragged || !mScrollEnabled || mSendCancelToNative))
        {
            for(int i = 0; i < pointerCount; i++)
            {
                sID[i] = event.getPointerId(i);
                sX[i] = event.getX(i) + offsetX;
                sY[i] = event.getY(i) + offsetY;
            }
            if(mSendCancelToNative)
            {
                action = MotionEvent.ACTION_CANCEL;
                mSendCancelToNative = false;
            }
            // sID[actionIndex] is the id of the pointer that changed in this event.
            UIView.NativeOnTouchEvent(mNativeView, action, sID[actionIndex], pointerCount, sID, sX, sY, true);
        }

        if(!mIgnoreTouches)
        {
            int[] location = new int[2];
            getLocationOnScreen(location);

            try {
                // A view that moved on screen since ACTION_DOWN would feed the WebView shifted
                // coordinates, so that gesture is cancelled and ignored instead.
                if(mLocation[0] == location[0] && mLocation[1] == location[1]) // if location the same
                {
                    // On GINGERBREAD_MR1 and older, an unfocused view takes focus before handling
                    // the touch.
                    if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && !hasFocus())
                    {
                        requestFocus();
                    }

                    return super.onTouchEvent(event);
                }
                else
                {
                    cancelDragging();

                    mIgnoreTouches = true;

                    // A synthetic cancel at (0, 0) with zero times ends the gesture inside the
                    // WebView.
                    MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.f, 0.f, 0);
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
            }
            catch (Throwable t) {

            }
        }

        return false;
    }

    /**
     * Does nothing: native children are not added to this view.
     */
    @Override
    public void doSyncChildren(IView[] aChildren) {

    }

    /**
     * Applies only the values whose modify flag is set; visual properties go through AnimationSet.
     * The content, mask, tint, inset, content-mode and shadow arguments are not used here.
     */
    @Override
    @SuppressLint("NewApi")
    public void doSync(boolean modifyInteractive, boolean interactive, boolean modifyEnabled, boolean enabled,
            boolean modifyBorder, int borderColor, int borderWidth, boolean modifyCorner, float cornerRadius,
            boolean modifyBackColor, int backColor, boolean modifyBounds, float scrollX, float scrollY, float width,
            float height, boolean modifyPosition, float posX, float posY, boolean modifyRotation, float rotation,
            boolean modifyScale, float scaleX, float scaleY, boolean modifyAlpha, float alpha, boolean modifyContent,
            Object content, int[] duration, boolean isMask, int tintColor, boolean haveInsets, int insetLeft,
            int insetTop, int insetRight, int insetBottom, boolean modifyContentMode, int contentMode,
            boolean modifyClipsToBounds, boolean clipsToBounds, boolean modifyShadow, float shadowRadius, int shadowColor) {
        if(modifyInteractive)
        {
            mInteractive = interactive;
        }

        if(modifyEnabled)
        {
          setEnabled(enabled);
        }

        if(modifyClipsToBounds)
        {
            mClipsToBounds = clipsToBounds;
            invalidate();
        }

        if(modifyBorder)
        {
            mBorderWidth = borderWidth;
            AnimationSet.setBorderColor(this, borderColor);
        }

        if(modifyCorner)
        {
            setCornerRadius(cornerRadius);
        }

        if(modifyBackColor)
        {
            AnimationSet.setBackgroundColor(this, backColor);
        }

        if(modifyBounds)
        {
            AnimationSet.setBounds(this, scrollX, scrollY, width, height);
        }

        if(modifyPosition)
        {
            AnimationSet.setPosition(this, posX, posY);
        }

        if(modifyRotation)
        {
            AnimationSet.setRotation(this, rotation);
        }

        if(modifyScale)
        {
            AnimationSet.setScale(this, scaleX, scaleY);
        }

        if(modifyAlpha)
        {
            AnimationSet.setAlpha(this, alpha);
        }

        // An animation that has not started yet is started, and one that has started but whose
        // AnimationSet is now empty is cleared; the cast requires any animation on this view to be
        // an AnimationSet.
        final Animation anim = getAnimation();
        if(anim != null)
        {
            if(!anim.hasStarted())
            {
                startAnimation(anim);
            }
            else if(((AnimationSet)anim).isEmpty())
            {
                clearAnimation();
            }
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        // On GINGERBREAD_MR1 and older, the request is declined without scrolling.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            return super.requestChildRectangleOnScreen(child, rect, immediate);
        }
        else
        {
            return false;
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Focus changes reach the native side only while a handle is attached.
        if(mNativeView != 0)
            NativeOnFocusChanged(mNativeView, focused);
    }

    /**
     * Implemented natively; each receives the handle the view was created with.
     */
    static native void NativeOnLoadStarting(long aNativeView, String aUrl);

    static native void NativeOnLoadComplete(long aNativeView, String aUrl);

    static native void NativeOnFocusChanged(long aNativeView, boolean aFocused);
}
