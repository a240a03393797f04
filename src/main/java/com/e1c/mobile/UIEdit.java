/*
 * Turns an EditText into a text field driven by a native peer, identified by the long handle in
 * mNativeView. The peer pushes geometry and appearance through doSync, and text and keyboard
 * settings through doEditSync. The view reports keys, focus, filtering decisions, selection
 * geometry and touches back through the static native methods. Text and selection changes collapse
 * into one posted run() on the main-looper handler; run() first applies any pending validated text
 * and then posts the scroll and selection state. stopListner/startListner keep a nesting count so
 * that text set by the code itself bypasses the filters and watcher. Touches are tracked in
 * screen-based coordinates for drag and fling scrolling, and are forwarded to native unless a
 * scroll has taken over the gesture.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Scroller;

import com.e1c.mobile.anim.AnimationSet;

import java.lang.reflect.Method;

/**
 * The instance is its own Runnable; each trigger calls removeCallbacks(this) before post(this), so
 * at most one run() is queued per view and bursts of edits produce one report.
 */
public class UIEdit extends EditText implements IView, InputFilter, Runnable,
        MenuItem.OnMenuItemClickListener, TextWatcher {

    /**
     * The boolean result is ORed into onKeyPreIme's return value; onEditorAction also uses it to
     * report IME actions as an Enter key-up.
     */
    public static native boolean NativeOnKeyPressed(long NView, int action,
            int keyCode, int metaState);

    /**
     * True keeps the inserted text unchanged (filter returns null); false drops it (filter returns
     * an empty string).
     */
    public static native boolean NativeOnFilter(long NView, String text,
            int dstart, int dend);

    /**
     * Called only from run(), with the view's scroll offset, an ordered selection, the layout's
     * size, the selection's bounding box and the heights of the first and last selected lines.
     */
    public static native void NativePostChanges(long NView, int visibleLeft,
                                                int visibleTop, int selectionStart, int selectionEnd, int textWidth, int textHeight,
            float l, float t, float r, float b, int textLineHeightStart,
            int textLineHeightEnd);

    public static native void NativeOnFocusChanged(long NView, boolean focused);

    public static native void NativeOnRequestFocus(long NView);

    /**
     * Read together with NativeGetContextMenuItemsID as parallel arrays: ids[i] is the menu id for
     * items[i], and the loops index ids by the length of items.
     */
    public static native String[] NativeGetContextMenuItemsText(long NView);

    public static native int[] NativeGetContextMenuItemsID(long NView);

    /**
     * Receives the id of the clicked menu item from onMenuItemClick.
     */
    public static native void NativeActionItemClicked(long NView, int itemId);

    /**
     * Value of mPointerId while no pointer is being tracked for scrolling.
     */
    static final int INVALID_POINTER = -1;
    /**
     * Copy of UIView.sContainerShift taken at ACTION_DOWN and shared by all instances; a different
     * value at ACTION_UP means the container moved during the gesture, and native is sent a
     * cancel.
     */
    static float sContainerShift;

    static final int MAX_POINTER_COUNT = 10;

    /**
     * Scratch buffers filled on every forwarded touch event and shared by all instances; index i
     * holds pointer i's id and its screen-based x and y.
     */
    static int[] sID = new int[MAX_POINTER_COUNT];
    static float[] sX = new float[MAX_POINTER_COUNT];
    static float[] sY = new float[MAX_POINTER_COUNT];

    /**
     * Created on the first call to create and reused afterwards.
     */
    static LayoutInflater sInflater;

    /**
     * Installed while listening is suspended, so neither LengthFilter nor the native filter sees
     * programmatic changes.
     */
    static final InputFilter[] NO_FILTERS = new InputFilter[0];
    /**
     * Only dispatchDraw uses this paint, and only when mBorderColor has non-zero alpha;
     * mBorderColor changes only in setBorderColor, which creates the paint first.
     */
    static Paint sStrokePaint;

    /**
     * Inner class so it can read mMultiLine and set mHasReturnCharAtEnd on the owning view; it
     * caps the text length in chars and, in single-line mode, strips a trailing line feed from a
     * pasted block.
     */
    public class LengthFilter implements InputFilter {
        int mMaxLength;

        public LengthFilter(int max) {
            mMaxLength = max;
        }

        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // Zero means no limit: the insertion is accepted unchanged and mHasReturnCharAtEnd is
            // left as it was.
            if (mMaxLength == 0) {
                return null;
            }

            // Room left once the replaced range is removed; with max 10, dest length 8 and a
            // replaced range from 3 to 5, keep = 10 - (8 - 2) = 4.
            int keep = mMaxLength
                    - (dest.length() - (dend - dstart));
            mHasReturnCharAtEnd = false;

            // Only single-line fields, and only insertions longer than two chars ending in char
            // 10, are flagged; the flag matters only when the whole insertion fits.
            if (mMultiLine == false && end - start > 2
                    && source.charAt(end - 1) == (char) 10) {
                mHasReturnCharAtEnd = true;
            }

            // No room at all rejects the insertion entirely.
            if (keep <= 0)
                return "";
            else if (keep >= end - start)
                // keep original
                return mHasReturnCharAtEnd ? source.subSequence(start, end - 1)
                        : null;
            else {
                // Converts the count to an end index in source; with start 0, end 7 and keep 4,
                // the first four chars are kept.
                keep += start;
                // Cutting after a high surrogate would split a pair, so the cut moves back one
                // char; if that leaves nothing, the insertion is rejected.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }
    }

    /**
     * Starts at 0, meaning unlimited; setMaxLength changes the limit in place, so the filter
     * instance in mFilters stays the same.
     */
    LengthFilter mLengthFilter = new LengthFilter(0);

    static RectF sTmpRect = new RectF();

    /**
     * Cleared for all instances the first time clipPath throws in onDraw; after that
     * setCornerRadius ignores every request.
     */
    static boolean sClipPathSupported = true;

    /**
     * Main-looper handler on which run() is posted; shared by all instances.
     */
    static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only through doSync; while false, dispatchTouchEvent rejects every touch and
     * isEnabledRecursive returns false.
     */
    boolean mInteractive;
    boolean mClipsToBounds;
    float mCornerRadius;

    /**
     * Clip bounds recorded at the start of onDraw and reused by dispatchDraw for the border.
     */
    Rect mClip = new Rect();

    /**
     * Only takes effect for multi-line fields; when false there, scrollTo and computeScroll do
     * nothing and native gets every touch.
     */
    boolean mScrollEnabled = true;
    boolean mMultiLine;

    /**
     * mPosX and mPosY are the centre of the view, and mWidth and mHeight its size; relayout
     * derives the frame from all four.
     */
    float mWidth;
    float mHeight;
    float mPosX;
    float mPosY;

    /**
     * Scroll offset last given through setBounds, returned as left and top by getBounds.
     */
    float mEditScrollX;
    float mEditScrollY;

    /**
     * Animation saved and cancelled on detach, then reapplied on the next attach.
     */
    Animation mStoreAnim;

    /**
     * Set when a drag scroll starts or the container shift changes; the next forwarded touch goes
     * to native as ACTION_CANCEL, after which forwarding stops until the next ACTION_DOWN.
     */
    boolean mSendCancelToNative;

    /**
     * Filters installed by startListner: LengthFilter first, then the native filter, so native
     * sees the trimmed text.
     */
    InputFilter[] mFilters = new InputFilter[] { mLengthFilter, this };

    /**
     * While true, computeInputType asks for no suggestions on text keyboards.
     */
    boolean mHasValidator;

    /**
     * Pending text and selection stored by setText(String, int, int); applyValidatedText applies
     * them and sets mValidatedText back to null.
     */
    int mValidatedSelectionStart;
    int mValidatedSelectionEnd;
    String mValidatedText;

    /**
     * Direction and rect of a focus request made while unfocused; getFocus uses them and then
     * resets them to FOCUS_DOWN and null.
     */
    int mDir = View.FOCUS_DOWN;
    Rect mPrevRect = null;

    boolean mHasReturnCharAtEnd;

    /**
     * True while a drag is treated as a scroll; it stops touch forwarding to native unless
     * scrolling is disabled or a cancel is pending.
     */
    boolean mScrolling;

    /**
     * Set at ACTION_DOWN and cleared once the cancel has been sent to native.
     */
    boolean mSendNativeTouches;

    int mPointerId = INVALID_POINTER;

    /**
     * Last position of the tracked pointer in screen coordinates minus the container shift, used
     * for drag deltas and velocity.
     */
    float mLastMotionDesktopX;
    float mLastMotionDesktopY;

    Velocity mVelocity;
    Scroller mAutoScroller;

    /**
     * Zero after detachNative; onFocusChanged and touch forwarding then skip their native calls.
     */
    long mNativeView;

    /**
     * Screen location captured at ACTION_DOWN; if the view is somewhere else later in the gesture,
     * the rest of the gesture is cancelled and ignored.
     */
    int[] mLocation = new int[2];

    /**
     * Held as Object and cast to ActionMode where used; onDestroyActionMode clears it, and detach,
     * removal and a menu-item click finish it.
     */
    Object mActionMode;

    /**
     * Set when the view has moved on screen during a gesture; the rest of that gesture skips
     * EditText's own touch handling until the next ACTION_DOWN.
     */
    boolean mIgnoreTouches;

    int mBackColor;
    int mBorderWidth;
    int mBorderColor;
    /**
     * These input settings are cached so that computeInputType can rebuild the full input type
     * whenever any one of them changes.
     */
    int mKeyboardType = eKeyboardTypeDefault;
    int mAutoCapType = eAutocapitalizationTypeNone;
    boolean mPasswordMode = false;
    int mAutoCorrectionType = eAutocorrectionTypeYes;

    /**
     * Codes passed in from native; doEditSync treats -1 as "unchanged", and the Default value sets
     * neither the no-suggestions flag nor the auto-correct flag.
     */
    final static int eAutocorrectionTypeDefault = 0;
    final static int eAutocorrectionTypeNo = 1;
    final static int eAutocorrectionTypeYes = 2;

    /**
     * Mapped to Android input classes in computeInputType; any value not listed falls back to a
     * plain text keyboard.
     */
    final static int eKeyboardTypeDefault = 0;
    final static int eKeyboardTypeDigitsAndPunctuation = 1;
    final static int eKeyboardTypeURL = 2;
    final static int eKeyboardTypeEmailAddress = 3;
    final static int eKeyboardTypePhonePad = 4;
    final static int eKeyboardTypeDecimalPad = 5;

    final static int eAutocapitalizationTypeNone = 0;
    /*
     * Capitalize the first letter of each word.
     */
    final static int eAutocapitalizationTypeWords = 1;
    /*
     * Capitalize the first letter of each sentence.
     */
    final static int eAutocapitalizationTypeSentences = 2;
    /*
     * Capitalize all characters.
     */
    final static int eAutocapitalizationTypeAllCharacters = 3;

    /**
     * Mapped to IME actions in setReturnKeyAction; Join has no case of its own and, like Default,
     * becomes IME_ACTION_UNSPECIFIED.
     */
    final static int eReturnKeyTypeDefault = 0;
    final static int eReturnKeyTypeGo = 1;
    final static int eReturnKeyTypeJoin = 2;
    final static int eReturnKeyTypeNext = 3;
    final static int eReturnKeyTypeSearch = 4;
    final static int eReturnKeyTypeSend = 5;
    final static int eReturnKeyTypeDone = 6;
    final static int eReturnKeyTypeContinue = 7;

    public UIEdit(Context context) {
        super(context);
    }

    public UIEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Factory called with a native handle: it inflates the field from its layout and runs init,
     * which must happen before any other call because the rest of the class relies on what init
     * sets up.
     */
    @SuppressLint("InflateParams")
    public static IView create(long NView) {
        UIEdit instance;
        if (sInflater == null) {
            sInflater = (LayoutInflater) App.sActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        instance = (UIEdit) sInflater.inflate(R.layout.uiedit, null);
        instance.init(NView);
        return instance;
    }

    void init(long NView) {
        // The background must be a GradientDrawable, because setCornerRadius and
        // setBackgroundColor cast getBackground() to that type.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(background);
        setPadding(0, 0, 0, 0);
        setLineSpacing(0, 1);
        // Scroller and velocity tracker used by fling and computeScroll; onTouchEvent reads both
        // from its first event.
        mAutoScroller = new Scroller(getContext());
        mVelocity = new Velocity(ViewConfiguration.get(getContext()));
        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setHorizontalFadingEdgeEnabled(true);
        }
        mNativeView = NView;
        // Takes the listener count from 0 to 1, installing mFilters and the text watcher.
        startListner();
    }

    @Override
    public long getNativeView() {
        return mNativeView;
    }

    /**
     * Does nothing once clip paths are unsupported, or when the radius is unchanged.
     */
    void setCornerRadius(float radius) {
        if (sClipPathSupported) {
            if (mCornerRadius != radius) {
                GradientDrawable background = (GradientDrawable) getBackground();
                mCornerRadius = radius;
                background.setCornerRadius(radius);
            }
        }
    }

    @Override
    public void setVisible(boolean aVisibility) {
        // Hiding uses INVISIBLE rather than GONE, so the view keeps its frame.
        setVisibility(aVisibility ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mStoreAnim != null) {
            setAnimation(mStoreAnim);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDetachedFromWindow() {
        // The animation is kept so onAttachedToWindow can reapply it; cancelling it stops it
        // running while detached.
        mStoreAnim = getAnimation();
        if (mStoreAnim != null) {
            mStoreAnim.cancel();
        }
        if (mActionMode != null) {
            ((ActionMode) mActionMode).finish();
        }
        super.onDetachedFromWindow();
    }

    @SuppressLint("NewApi")
    @Override
    public void removeFromParent() {
        // Drops any queued run() so no selection report reaches native after removal, and hides
        // the keyboard and releases focus before the view leaves its parent.
        sHandler.removeCallbacks(this);
        resetFocus();
        ViewParent parent = getParent();
        if (parent != null) {
            if (mActionMode != null) {
                ((ActionMode) mActionMode).finish();
            }
            ((ViewGroup) parent).removeView(this);
        }
    }

    @Override
    public void detachNative() {
        // The handle is zeroed before removal, so onFocusChanged skips its native call if focus
        // changes while the view is being removed.
        mNativeView = 0;
        removeFromParent();
    }

    @Override
    public boolean isEnabledRecursive() {
        // True only when the field is interactive, visible and not disabled by its animation, and
        // its parent is an IView that is itself enabled; any other parent gives false.
        if (mInteractive) {
            if (getVisibility() == View.VISIBLE) {
                if (AnimationSet.isViewEnabledByAnimation(getAnimation())) {
                    ViewParent parent = getParent();
                    if (parent != null && parent instanceof IView) {
                        return ((IView) parent).isEnabledRecursive();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour is stored for getBackgroundColor, and the fill is set on the shared
        // background drawable.
        GradientDrawable background = (GradientDrawable) getBackground();
        mBackColor = color;
        background.setColor(color);
    }

    @Override
    public void setBorderColor(int color) {
        // Nothing is redrawn when the colour is unchanged.
        if (mBorderColor != color) {
            if (sStrokePaint == null) {
                sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                sStrokePaint.setStyle(Paint.Style.STROKE);
            }
            mBorderColor = color;
            invalidate();
        }
    }

    @Override
    public int getBackgroundColor() {
        return mBackColor;
    }

    @Override
    public int getBorderColor() {
        return mBorderColor;
    }

    void relayout() {
        // Converts centre and size into a frame; with mPosX 100 and mWidth 50, left is 75 and
        // right is 125 (left is truncated, width rounded).
        int l = (int) (mPosX - mWidth / 2);
        int t = (int) (mPosY - mHeight / 2);
        layout(l, t, l + Math.round(mWidth), t + Math.round(mHeight));
    }

    @Override
    public void setBounds(float left, float top, float width, float height) {
        // left and top are scroll offsets, not a position; only a size change relays out.
        // super.scrollTo bypasses this class's override, so the offset applies even when
        // multi-line scrolling is disabled.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            relayout();
        }
        mEditScrollX = left;
        int x = Math.round(left);
        mEditScrollY = top;
        int y = Math.round(top);
        super.scrollTo(x, y);
    }

    @Override
    public void setPosition(float x, float y) {
        if (mPosX != x || mPosY != y) {
            mPosX = x;
            mPosY = y;
            relayout();
        }
    }

    @Override
    public void getBounds(RectF rect) {
        // Returns the scroll offset in left and top and the size in right and bottom, not the
        // frame's edges.
        rect.left = mEditScrollX;
        rect.top = mEditScrollY;
        rect.right = mWidth;
        rect.bottom = mHeight;
    }

    @Override
    public void getPosition(PointF position) {
        position.x = mPosX;
        position.y = mPosY;
    }

    @Override
    public void getPivot(PointF pivot) {
        pivot.x = mWidth / 2;
        pivot.y = mHeight / 2;
    }

    /**
     * The field has no child views to sync.
     */
    @Override
    public void doSyncChildren(IView[] childViews) {
    }

    @SuppressLint("NewApi")
    @Override
    public void doSync(boolean modifyInteractive, boolean interactive,
            boolean modifyEnabled, boolean enabled, boolean modifyBorder,
            int borderColor, int borderWidth, boolean modifyCorner,
            float cornerRadius, boolean modifyBackColor, int backColor,
            boolean modifyBounds, float scrollX, float scrollY, float width,
            float height, boolean modifyPosition, float posX, float posY,
            boolean modifyRotation, float rotation, boolean modifyScale,
            float scaleX, float scaleY, boolean modifyAlpha, float alpha,
            boolean modifyContent, Object content, int[] duration,
            boolean isMask, int tintColor, boolean haveInsets, int insetLeft,
            int insetTop, int insetRight, int insetBottom,
            boolean modifyContentMode, int contentMode,
            boolean modifyClipsToBounds, boolean clipsToBounds,
            boolean modifyShadow, float shadowRadius, int shadowColor) {
        // Each group is applied only when its modify flag is set; border colour, back colour,
        // bounds, position, rotation, scale and alpha go through AnimationSet rather than being
        // set directly.
        if (modifyInteractive) {
            mInteractive = interactive;
        }
        if (modifyEnabled) {
            setEnabled(enabled);
        }
        if (modifyClipsToBounds) {
            mClipsToBounds = clipsToBounds;
            invalidate();
        }
        if (modifyBorder) {
            // The border width is stored directly; only the colour goes through AnimationSet.
            mBorderWidth = borderWidth;
            AnimationSet.setBorderColor(this, borderColor);
        }
        if (modifyCorner) {
            setCornerRadius(cornerRadius);
        }
        if (modifyBackColor) {
            AnimationSet.setBackgroundColor(this, backColor);
        }
        if (modifyBounds) {
            AnimationSet.setBounds(this, scrollX, scrollY, width, height);
        }
        if (modifyPosition) {
            AnimationSet.setPosition(this, posX, posY);
        }
        if (modifyRotation) {
            AnimationSet.setRotation(this, rotation);
        }
        if (modifyScale) {
            AnimationSet.setScale(this, scaleX, scaleY);
        }
        if (modifyAlpha) {
            AnimationSet.setAlpha(this, alpha);
        }
        // Starts any animation assembled by the calls above; an animation that has started and is
        // empty is cleared. Any animation on this view is expected to be an AnimationSet.
        Animation a = this.getAnimation();
        if (a != null) {
            if (!a.hasStarted()) {
                this.startAnimation(a);
            } else {
                if (((AnimationSet) a).isEmpty()) {
                    this.clearAnimation();
                }
            }
        }
    }

    /*
     * Edit fields
     */

    public void setGravityInternal(int gravity) {
        // Re-measures at the current size and relays out so the text layout reflects the new
        // gravity at once.
        if (this.getGravity() != gravity) {
            setGravity(gravity);
            measure(MeasureSpec.makeMeasureSpec(getWidth(),
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                    getHeight(), MeasureSpec.EXACTLY));
            relayout();
        }
    }

    public void setMaxLength(int len) {
        // Zero or negative values become 0, which LengthFilter treats as no limit.
        mLengthFilter.mMaxLength = (len <= 0) ? 0 : len;
    }

    /**
     * On API 14 and up it first calls InputMethodManager.viewClicked through reflection, ignoring
     * any failure, then asks for the soft keyboard; the result of showSoftInput is not acted on.
     */
    private void showKeyboard(boolean show) {
        if (show) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        Method viewClicked = InputMethodManager.class
                                .getMethod("viewClicked",
                                        new Class[] { View.class });
                        viewClicked.invoke(imm, this);
                    } catch (Throwable e) {
                    }
                }
                if (!imm.showSoftInput(this, 0)) {
                }
            }
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        boolean res = false;
        if (isFocused()) {
            res = super.requestFocus(direction, previouslyFocusedRect);
            showKeyboard(res);
        } else {
            mDir = direction;
            mPrevRect = previouslyFocusedRect;
        }
        return res;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        // The cursor is shown only while focused, and native is told of every focus change while a
        // handle is set.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mNativeView != 0) {
            setCursorVisible(focused);
            NativeOnFocusChanged(mNativeView, focused);
        }
    }

    public boolean getFocus() {
        // On API 10 and below, if the focused view sits inside a WebView, its keyboard is hidden
        // and App removes that view before this field takes focus.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            View old = getRootView().findFocus();
            if (old != null) {
                if (old.getParent() instanceof WebView) {
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive(old)) {
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    }
                    App.removeViewWithFocus(old);
                }
            }
        }
        // Uses the stored direction and rect, then resets them so the next call starts from the
        // defaults.
        boolean res = super.requestFocus(mDir, mPrevRect);
        mDir = FOCUS_DOWN;
        mPrevRect = null;
        showKeyboard(res);
        return res;
    }

    /**
     * Builds the result as class | flags | variation; for example, default keyboard, sentence
     * capitals, multi-line, no password and auto-correction Yes give TYPE_CLASS_TEXT with
     * CAP_SENTENCES, MULTI_LINE, AUTO_CORRECT and the LONG_MESSAGE variation.
     */
    int computeInputType(boolean multiLine, int keyboardType,
            boolean hasValidator, int autoCapType, boolean passwordMode,
            int autoCorrectionType) {
        int typeClass;
        int typeFlags = 0;
        int typeVariation = 0;

        switch (keyboardType) {
        // Digits-and-punctuation and decimal pad give the same numeric input type.
        case eKeyboardTypeDigitsAndPunctuation:
            typeClass = InputType.TYPE_CLASS_NUMBER;
            typeFlags = InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            typeVariation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
            break;
        case eKeyboardTypeURL:
            typeClass = InputType.TYPE_CLASS_TEXT;
            typeVariation = InputType.TYPE_TEXT_VARIATION_URI;
            break;
        case eKeyboardTypeEmailAddress:
            typeClass = InputType.TYPE_CLASS_TEXT;
            typeVariation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        case eKeyboardTypePhonePad:
            typeClass = InputType.TYPE_CLASS_PHONE;
            break;
        case eKeyboardTypeDecimalPad:
            typeClass = InputType.TYPE_CLASS_NUMBER;
            typeFlags = InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            typeVariation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
            break;
        default:
            typeClass = InputType.TYPE_CLASS_TEXT;
            typeVariation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
            break;
        }

        // Capitalization flags apply only to the text class; number and phone keyboards ignore
        // autoCapType.
        if (typeClass == InputType.TYPE_CLASS_TEXT) {
            switch (autoCapType) {
            case eAutocapitalizationTypeAllCharacters:
                typeFlags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            case eAutocapitalizationTypeWords:
                typeFlags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case eAutocapitalizationTypeSentences:
                typeFlags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            }
        }

        // The multi-line flag is added whatever the keyboard class.
        if (multiLine) {
            typeFlags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        // On API 11 and up the password variation matches the class (text or number) and phone is
        // left unchanged; below that the text password variation is always used.
        if (passwordMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (typeClass == InputType.TYPE_CLASS_TEXT) {
                    typeVariation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else if (typeClass == InputType.TYPE_CLASS_NUMBER) {
                    typeVariation = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                }
            } else {
                typeVariation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        } else {
            // Suggestions are only adjusted for the text class; a validator or auto-correction No
            // turns them off, and Yes asks for auto-correct.
            if (typeClass == InputType.TYPE_CLASS_TEXT) {
                if (mHasValidator || autoCorrectionType == eAutocorrectionTypeNo) {
                    typeFlags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    // Below API 21 the visible password variation replaces the long message one, so
                    // keyboards that ignore the no-suggestions flag also stop suggesting.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (typeVariation == InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE) {
                            typeVariation = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                        }
                    }
                } else if (autoCorrectionType == eAutocorrectionTypeYes) {
                    typeFlags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                }
            }
        }

        return typeClass | typeFlags | typeVariation;
    }

    /**
     * Only the action bits of the IME options are replaced, so the other IME flags already set are
     * kept.
     */
    void setReturnKeyAction(int returnKeyType) {
        int imeOptions = getImeOptions();
        int imeAction = imeOptions & EditorInfo.IME_MASK_ACTION;

        switch (returnKeyType) {
            case eReturnKeyTypeGo:
                imeAction = EditorInfo.IME_ACTION_GO;
                break;
            case eReturnKeyTypeNext:
            case eReturnKeyTypeContinue:
                imeAction = EditorInfo.IME_ACTION_NEXT;
                break;
            case eReturnKeyTypeSearch:
                imeAction = EditorInfo.IME_ACTION_SEARCH;
                break;
            case eReturnKeyTypeSend:
                imeAction = EditorInfo.IME_ACTION_SEND;
                break;
            case eReturnKeyTypeDone:
                imeAction = EditorInfo.IME_ACTION_DONE;
                break;
            default:
                imeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
                break;
        }

        setImeOptions((imeOptions & ~EditorInfo.IME_MASK_ACTION) | imeAction);
    }

    /**
     * -1 and false "change" flags mean "leave as is". The body runs with listening suspended, so
     * setText and the other changes made here reach neither NativeOnFilter nor the watcher; the
     * input type is rebuilt after all cached fields are updated, text is set after the length
     * limit, selection after text, and focus last.
     */
    public void doEditSync(boolean changeCol, int textColor, String text,
            Typeface jfont, float textSize, boolean changeAlign, int align,
            boolean changeSel, int selStart, int selEnd, boolean changeMaxLength,
            int maxLength, boolean bChangeFocus, boolean bFocus,
            boolean bChangeML, boolean bML, boolean changePassword,
            boolean bPassword, String prompt, boolean changeScroll,
            boolean bScroll, boolean changeValidate, boolean bValidate,
            int autoCapType, int autoCorrectionType,
            int spellCheckingType, int keyboardType, int returnKeyType) {
        stopListner();
        if (changeCol) {
            setTextColor(textColor);
        }
        // Font and size change together, only when a font is given, and the size is in pixels.
        if (jfont != null) {
            setTypeface(jfont);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (changeAlign) {
            setGravityInternal(align);
        }

        if (returnKeyType != -1){
            setReturnKeyAction(returnKeyType);
        }

        boolean changeInputTypeFlag = false;

        if (changeValidate) {
            mHasValidator = bValidate;
            changeInputTypeFlag = true;
        }
        if (keyboardType != -1) {
            mKeyboardType = keyboardType;
            changeInputTypeFlag = true;
        }
        if (autoCapType != -1) {
            mAutoCapType = autoCapType;
            changeInputTypeFlag = true;
        }
        if (changePassword) {
            mPasswordMode = bPassword;
            changeInputTypeFlag = true;
        }
        if (autoCorrectionType != -1) {
            mAutoCorrectionType = autoCorrectionType;
            changeInputTypeFlag = true;
        }
        if (bChangeML) {
            mMultiLine = bML;
            changeInputTypeFlag = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setHorizontalFadingEdgeEnabled(!bML);
            }
            // Single-line fields select all their text on focus; multi-line fields do not.
            setSelectAllOnFocus(!bML);
        }
        if (changeInputTypeFlag) {
            int currentInputType = getInputType();
            int inputType = computeInputType(mMultiLine, mKeyboardType,
                    mHasValidator, mAutoCapType, mPasswordMode, mAutoCorrectionType);
            if (inputType != currentInputType) {
                setInputType(inputType);
            }
        }

        if (changeScroll) {
            // The scroll flag is stored only for multi-line fields; single-line fields keep their
            // previous value.
            if (mMultiLine) {
                mScrollEnabled = bScroll;
            }
        }
        // Scroll bar and vertical fading edge appear only for multi-line fields with scrolling
        // enabled.
        if (bChangeML || changeScroll) {
            setVerticalScrollBarEnabled(mScrollEnabled && mMultiLine);
            setVerticalFadingEdgeEnabled(mScrollEnabled && mMultiLine);
        }
        if (changeMaxLength) {
            // Zero or negative clears the limit.
            setMaxLength(maxLength);
        }
        if (text != null) {
            setText(text);
        }
        if (prompt != null) {
            if (prompt.length() > 0) {
                setHint(prompt);
                // The hint uses a fixed opaque light grey; an empty prompt clears the hint, and
                // null leaves it unchanged.
                setHintTextColor(0xFFC8C8C8);
            } else {
                setHint(null);
            }
        }
        if (changeSel) {
            try {
                // Out-of-range offsets make setSelection throw; the exception is caught and logged
                // so the rest of the sync still runs.
                setSelection(selStart, selEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bChangeFocus) {
            if (bFocus) {
                getFocus();
            } else {
                resetFocus();
            }
        }
        startListner();
    }

    /*
     * Test
     */

    void traceInfo() {
        // Measures and lays out at the current size if no text layout exists yet, so the traced
        // layout is not null.
        if (getLayout() == null) {
            measure(MeasureSpec.makeMeasureSpec(getWidth(),
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                    getHeight(), MeasureSpec.EXACTLY));
            relayout();
        }
        Layout layout = getLayout();
        Utils.trace("layout.getHeight() = " + layout.getHeight());

        Paint.FontMetrics metrics = new Paint.FontMetrics();
        getPaint().getFontMetrics(metrics);
        Paint.FontMetricsInt metricsInt = new Paint.FontMetricsInt();
        getPaint().getFontMetricsInt(metricsInt);
        Utils.trace("FontMetrics: top=" + metrics.top + " ascent="
                + metrics.ascent + " descent=" + metrics.descent + " bottom="
                + metrics.bottom + " leading=" + metrics.leading);
        Utils.trace("FontMetricsInt: top=" + metricsInt.top + " ascent="
                + metricsInt.ascent + " descent=" + metricsInt.descent
                + " bottom=" + metricsInt.bottom + " leading="
                + metricsInt.leading);
    }

    @Override
    public void traceViews(int depth) {
        String indent = "";
        // One '|' per depth level, so nested views are indented in the trace.
        for (int i = 0; i < depth; ++i) {
            indent += "|";
        }
        Utils.trace(indent + depth + ": " + this + ", NView=0x"
                + Long.toHexString(mNativeView) + " vis=" + this.getVisibility()
                + ", rect=" + getLeft() + "," + getTop() + "," + getRight()
                + "," + getBottom());
    }

    /*
     * Draw
     */

    @Override
    protected void dispatchDraw(Canvas aCanvas) {
        super.dispatchDraw(aCanvas);
        // The border is drawn after children with the clip recorded in onDraw; an empty clip means
        // nothing was drawn, so the border is skipped too, as is one without a visible color.
        if (mBorderWidth > 0 && Color.alpha(mBorderColor) != 0 && !mClip.isEmpty()) {
            // The stroke is centred on the rectangle inset by half its width; with width 2 the
            // rect is inset by 1 on every side, so the whole stroke lies inside the view.
            sStrokePaint.setStrokeWidth(mBorderWidth);
            sStrokePaint.setColor(mBorderColor);
            final int scrollX = this.getScrollX();
            final int scrollY = this.getScrollY();
            float delta = mBorderWidth / 2f;
            sTmpRect.set(scrollX + delta, scrollY + delta, getWidth()
                    + scrollX - delta, getHeight() + scrollY - delta);
            // The clip recorded in onDraw replaces the current one, so a rounded clip path set
            // there does not cut the border.
            aCanvas.clipRect(mClip, Region.Op.REPLACE);
            if (mCornerRadius > 0f) {
                aCanvas.drawRoundRect(sTmpRect, mCornerRadius, mCornerRadius,
                        sStrokePaint);
            } else {
                aCanvas.drawRect(sTmpRect, sStrokePaint);
            }
        }
    }

    @Override
    public void onDraw(Canvas aCanvas) {
        // An empty clip skips all drawing, and dispatchDraw then skips the border as well.
        aCanvas.getClipBounds(mClip);
        if (!mClip.isEmpty()) {
            if (mClipsToBounds) {
                final int scrollX = this.getScrollX();
                final int scrollY = this.getScrollY();
                if (mCornerRadius > 0f) {
                    // The clip is inset by half the border width, so the content stays inside the
                    // border's centre line.
                    float delta = mBorderWidth / 2f;
                    float x = scrollX + delta;
                    float y = scrollY + delta;
                    try {
                        aCanvas.clipPath(Utils.getRoundRect(x, y,
                                getWidth() - delta + scrollX, getHeight() - delta
                                        + scrollY, mCornerRadius));
                    } catch (UnsupportedOperationException uoe) {
                        // The radius is set to 0 while the flag is still true, since
                        // setCornerRadius ignores calls once it is false; the background loses its
                        // rounded corners and a rectangular clip is used from then on.
                        setCornerRadius(0);
                        sClipPathSupported = false;
                        aCanvas.clipRect(scrollX + delta, scrollY + delta,
                                getWidth() - delta + scrollX, getHeight() - delta
                                        + scrollY);
                    }
                } else {
                    float delta = mBorderWidth / 2f;
                    aCanvas.clipRect(scrollX + delta, scrollY + delta, getWidth()
                            - delta + scrollX, getHeight() - delta + scrollY);
                }
            }
            super.onDraw(aCanvas);
        }
    }

    /*
     * Callbacks
     */

    boolean resetFocus() {
        // Hides the keyboard if it is attached to this field; focus is handed to App.resetFocus
        // only when the field has focus, otherwise the result is false.
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return hasFocus() ? App.resetFocus(this) : false;
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Done, Next, Go, Search and Send are all reported to native as an Enter key-up; other
        // actions get the default handling.
        switch (actionCode) {
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
                NativeOnKeyPressed(mNativeView, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0);
                break;
            default:
                super.onEditorAction(actionCode);
                break;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back always releases focus; for enabled single-line fields every other key event is
        // offered to native before the IME, while multi-line fields never forward keys here.
        boolean res = super.onKeyPreIme(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            res |= resetFocus();
        } else if (isEnabled()) {
            if (!mMultiLine) {
                res |= NativeOnKeyPressed(mNativeView, event.getAction(),
                        keyCode, event.getMetaState());
            }
        }
        return res;
    }

    /**
     * Nesting count for listener suspension, left at 1 by init; filters and watcher are removed
     * when it drops to 0 and reinstalled when it rises back from 0, so calls must stay paired.
     */
    int mListnerCount;

    void stopListner() {
        if (--mListnerCount == 0) {
            // The installed filters are saved first, so startListner restores whatever set was in
            // place, not the initial one.
            mFilters = getFilters();
            setFilters(NO_FILTERS);
            removeTextChangedListener(this);
        }
    }

    void startListner() {
        if (mListnerCount++ == 0) {
            setFilters(mFilters);
            addTextChangedListener(this);
        }
    }

    /**
     * Replaces the whole text with the pending validated text, with the Editable's own filters
     * removed during the swap, then restores the stored selection and reports it to the IME. If an
     * exception occurs before mValidatedText is set to null, the pending text stays and the next
     * call tries again.
     */
    void applyValidatedText(Editable s) {
        if (mValidatedText != null) {
            stopListner();
            try {
                InputFilter[] inputFilters = s.getFilters();
                s.setFilters(NO_FILTERS);
                s.clear();
                s.append(mValidatedText);
                s.setFilters(inputFilters);
                mValidatedText = null;
                Selection.setSelection(s, mValidatedSelectionStart,
                        mValidatedSelectionEnd);
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.displayCompletions(this, null);
                    imm.updateSelection(this, mValidatedSelectionStart,
                            mValidatedSelectionEnd, -1, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            startListner();
        }
    }

    /**
     * Scratch objects shared by every instance's run().
     */
    static Rect sSelectionBounds = new Rect();
    static RectF sSelectionBoundsF = new RectF();
    static Path sSelectionPath = new Path();

    @Override
    public void run() {
        applyValidatedText(getEditableText());
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        if (selectionStart > selectionEnd) {
            int tmp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = tmp;
        }
        Layout layout = getLayout();
        if (layout != null) {
            int lineStart = layout.getLineForOffset(selectionStart);
            // Line height is the difference between consecutive line tops; getLineTop accepts the
            // index one past the last line, so the last line works as well.
            int startLineHeight = layout.getLineTop(lineStart + 1)
                    - layout.getLineTop(lineStart);
            int lineEnd = layout.getLineForOffset(selectionEnd);
            int endLineHeight = layout.getLineTop(lineEnd + 1)
                    - layout.getLineTop(lineEnd);
            int textWidth = layout.getWidth();
            int textHeight = layout.getHeight();

            // For a caret the whole line's bounds are sent; for a range, the bounding box of the
            // selection path.
            if (selectionStart == selectionEnd) {
                layout.getLineBounds(lineStart, sSelectionBounds);
                NativePostChanges(mNativeView, scrollX, scrollY, selectionStart,
                        selectionEnd, textWidth, textHeight,
                        sSelectionBounds.left, sSelectionBounds.top,
                        sSelectionBounds.right, sSelectionBounds.bottom,
                        startLineHeight, endLineHeight);
            } else {
                sSelectionPath.reset();
                layout.getSelectionPath(selectionStart, selectionEnd,
                        sSelectionPath);
                sSelectionPath.computeBounds(sSelectionBoundsF, true);
                NativePostChanges(mNativeView, scrollX, scrollY, selectionStart,
                        selectionEnd, textWidth, textHeight,
                        sSelectionBoundsF.left, sSelectionBoundsF.top,
                        sSelectionBoundsF.right, sSelectionBoundsF.bottom,
                        startLineHeight, endLineHeight);
            }
        }
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // Selection changes are collapsed into one posted run().
        super.onSelectionChanged(selStart, selEnd);
        sHandler.removeCallbacks(this);
        sHandler.post(this);
    }

    /*
     * TextWatcher
     */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text changes use the same posting as selection changes, so a single report covers both.
        sHandler.removeCallbacks(this);
        sHandler.post(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Pending validated text is applied right after an edit, without waiting for the posted
        // run().
        applyValidatedText(s);
    }

    /*
     * InputFilter
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
        // Runs after LengthFilter and receives its trimmed text; native is given the inserted text
        // and the replaced destination range.
        return NativeOnFilter(mNativeView, TextUtils.substring(source, start,
                end), dstart, dend) ? null : "";
    }

    /**
     * Stores the text and selection as pending and queues run(), so the change is made on the main
     * thread, skipping the filters.
     */
    public void setText(String text, int selectionStart, int selectionEnd) {
        mValidatedText = text;
        mValidatedSelectionStart = selectionStart;
        mValidatedSelectionEnd = selectionEnd;
        sHandler.removeCallbacks(this);
        sHandler.post(this);
    }

    @Override
    public boolean onPreDraw() {
        // A pending layout request is met by re-applying the frame computed from mPosX, mPosY,
        // mWidth and mHeight before drawing.
        if (isLayoutRequested()) {
            relayout();
        }
        return super.onPreDraw();
    }

    /*
     * ContextMenu
     */

    @SuppressLint("NewApi")
    public class UIEditActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Every existing item is shown in the bar if room allows, with its text, before the
            // native items are added.
            for (int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }

            String items[] = NativeGetContextMenuItemsText(mNativeView);
            if (items != null) {
                int ids[] = NativeGetContextMenuItemsID(mNativeView);
                for (int i = 0; i < items.length; ++i) {
                    // Ampersands are stripped from native labels, so "&Copy" shows as "Copy";
                    // clicks go to UIEdit.onMenuItemClick.
                    MenuItem item = menu.add(0, ids[i], 0,
                            items[i].replaceAll("&", ""))
                            .setOnMenuItemClickListener(UIEdit.this);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returns false; the items added here are handled by their click listener, not by this
            // callback.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
        }

    }

    @Override
    public boolean showContextMenu() {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method startActionMode = EditText.class.getMethod(
                        "startActionMode", new Class[] { Class.forName("android.view.ActionMode$Callback") });
                mActionMode = startActionMode.invoke(this,
                        new Object[] { Class.forName("com.e1c.mobile.UIEdit$UIEditActionModeCallback")
                                        .getDeclaredConstructors()[0]
                                        .newInstance(this) });
            } catch (Throwable e) {
            }
        } else {
            res = super.showContextMenu();
        }
        return res;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // While no action mode is active, the custom callback is installed for text-selection
        // action modes through reflection, ignoring failures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mActionMode == null) {
                try {
                    Method setCustomSelectionActionModeCallback = EditText.class
                            .getMethod("setCustomSelectionActionModeCallback",
                                    new Class[] { Class
                                            .forName("android.view.ActionMode$Callback") });
                    setCustomSelectionActionModeCallback
                            .invoke(this,
                                    new Object[] {
                                            Class
                                                    .forName("com.e1c.mobile.UIEdit$UIEditActionModeCallback")
                                                    .getDeclaredConstructors()[0]
                                                    .newInstance(this)
                            });
                } catch (Throwable e) {
                }
            }
        }

        super.onCreateContextMenu(menu);

        // Below API 11 the native items are added straight to the classic context menu, with
        // ampersands stripped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            String items[] = NativeGetContextMenuItemsText(mNativeView);
            if (items != null) {
                int ids[] = NativeGetContextMenuItemsID(mNativeView);
                for (int i = 0; i < items.length; ++i) {
                    menu.add(0, ids[i], 0, items[i].replaceAll("&", ""))
                            .setOnMenuItemClickListener(this);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Native is told the item's id first, then any open action mode is closed; the click
        // always counts as handled.
        NativeActionItemClicked(mNativeView, item.getItemId());
        if (mActionMode != null) {
            ((ActionMode) mActionMode).finish();
        }
        return true;
    }

    @Override
    public boolean performLongClick() {
        // The cursor is turned off and on again before the default long-click handling runs.
        setCursorVisible(false);
        setCursorVisible(true);
        return super.performLongClick();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While not interactive, every touch is rejected, so no touch reaches onTouchEvent.
        return mInteractive ? super.dispatchTouchEvent(ev) : false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        long eventTime = event.getEventTime();
        // Shifts that turn view coordinates into screen coordinates minus the container shift;
        // with rawY 500, y 20 and a shift of 100, yShift is 380 and the point is stored as 400.
        float xShift = event.getRawX() - event.getX();
        float yShift = event.getRawY() - event.getY() - UIView.sContainerShift;

        switch (action) {
        // A new gesture resets tracking, stops any fling and enables native forwarding, and
        // records the container shift and screen location to compare against later.
        case MotionEvent.ACTION_DOWN:
            mLastMotionDesktopX = event.getX() + xShift;
            mLastMotionDesktopY = event.getY() + yShift;
            mPointerId = event.getPointerId(0);
            mVelocity.start(eventTime);

            if (!mAutoScroller.isFinished()) {
                mAutoScroller.abortAnimation();
            }

            mScrolling = false;

            mIgnoreTouches = false;
            mSendNativeTouches = true;

            sContainerShift = UIView.sContainerShift;
            getLocationOnScreen(mLocation);

            break;

        case MotionEvent.ACTION_UP:

            // If the container moved since ACTION_DOWN, the native side is sent a cancel instead
            // of this up.
            if (sContainerShift != UIView.sContainerShift) {
                mSendCancelToNative = true;
                sContainerShift = UIView.sContainerShift;
            }

            if ((mPointerId != INVALID_POINTER)) {
                int pointerIndex = event.findPointerIndex(mPointerId);
                float y = event.getY(pointerIndex) + yShift;
                float x = event.getX(pointerIndex) + xShift;

                float dx = x - mLastMotionDesktopX;
                float dy = y - mLastMotionDesktopY;
                mVelocity.shift(eventTime, dx, dy);
                // Velocities are negated because the scroll offset moves opposite to the finger:
                // dragging right means a smaller scrollX.
                fling(-(int) mVelocity.getVelocityX(),
                        -(int) mVelocity.getVelocityY());
                mLastMotionDesktopX = x;
                mLastMotionDesktopY = y;
            }

        // ACTION_UP falls through here, so both ending actions clear pointer tracking and the
        // scrolling state.
        case MotionEvent.ACTION_CANCEL:

            mPointerId = INVALID_POINTER;
            mVelocity.stop();
            mScrolling = false;

            break;

        case MotionEvent.ACTION_MOVE:

            if ((mPointerId != INVALID_POINTER)) {
                int pointerIndex = event.findPointerIndex(mPointerId);
                float y = event.getY(pointerIndex) + yShift;
                float x = event.getX(pointerIndex) + xShift;

                // Decides from the drag delta whether the gesture is a scroll; that decision sets
                // mScrolling and may queue a cancel for native.
                startScrolling(x - mLastMotionDesktopX, y - mLastMotionDesktopY);

                mVelocity.shift(eventTime, x - mLastMotionDesktopX, y
                        - mLastMotionDesktopY);
                mLastMotionDesktopX = x;
                mLastMotionDesktopY = y;
            }

            break;

        case MotionEvent.ACTION_POINTER_UP:

            onSecondaryPointerUp(event);

            break;
        }

        // Forwarding needs a handle and an active gesture, and either no scroll in progress,
        // scrolling disabled, or a pending cancel; a pending cancel replaces the action once and
        // ends forwarding until the next ACTION_DOWN.
        if (mNativeView != 0
                && (mSendNativeTouches && (!mScrolling || !mScrollEnabled || mSendCancelToNative))) {
            for (int i = 0; i < pointerCount; ++i) {
                sID[i] = event.getPointerId(i);
                sX[i] = event.getX(i) + xShift;
                sY[i] = event.getY(i) + yShift;
            }
            if (mSendCancelToNative) {
                action = MotionEvent.ACTION_CANCEL;
                mSendCancelToNative = false;
                mSendNativeTouches = false;
            }

            UIView.NativeOnTouchEvent(mNativeView, action,
                    sID[actionIndex],
                    pointerCount, sID, sX, sY, false);
        }

        // If the view is still where it was at ACTION_DOWN, EditText handles the event; if it has
        // moved, tracking stops, EditText gets a synthetic cancel and the rest of the gesture is
        // ignored. After native forwarding has ended, events go to EditText unchecked.
        if (!mIgnoreTouches) {
            int[] location = new int[2];
            getLocationOnScreen(location);

            try {
                if (mSendNativeTouches) {
                    if (mLocation[0] == location[0] && mLocation[1] == location[1]) {
                        return super.onTouchEvent(event);
                    }

                    mPointerId = INVALID_POINTER;
                    mVelocity.stop();
                    mScrolling = false;

                    mIgnoreTouches = true;

                    MotionEvent me = MotionEvent.obtain(0 /* downTime */,
                            0 /* eventTime */, MotionEvent.ACTION_CANCEL, 0f /* x */, 0f /* y */,
                            0 /* metaState */);
                    super.onTouchEvent(me);
                    me.recycle();

                } else {
                    return super.onTouchEvent(event);
                }
            } catch (Throwable e) {
                // Exceptions from EditText's own handling are swallowed and the event reported as
                // unhandled.
                return false;
            }
        }

        return false;
    }

    protected void onSecondaryPointerUp(MotionEvent ev) {
        // The index of the lifted pointer comes from the action's pointer-index bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mPointerId) {
            // When the tracked pointer lifts, tracking moves to another pointer so the gesture
            // continues. Its position is stored with the same screen shift as in onTouchEvent.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionDesktopX = ev.getX(newPointerIndex) + ev.getRawX() - ev.getX();
            mLastMotionDesktopY = ev.getY(newPointerIndex) + ev.getRawY() - ev.getY() - UIView.sContainerShift;
            mPointerId = ev.getPointerId(newPointerIndex);
            mVelocity.start(ev.getEventTime());
        }
    }

    /**
     * The scroll sizes are content extent minus visible extent. Multi-line fields check only
     * vertical movement and single-line fields only horizontal; for example, with scrollHeight 120
     * and scrollY 120, a drag with dy -5 cannot scroll.
     */
    boolean startScrolling(float dx, float dy, int scrollWidth,
            int scrollHeight) {

        boolean canScroll = false;
        if (mMultiLine && scrollHeight > 0 && dy != 0) {
            if (dy > 0) {
                canScroll = getScrollY() > 0;
            } else {
                canScroll = scrollHeight - getScrollY() > 0;
            }
        } else if (!mMultiLine && scrollWidth > 0 && dx != 0) {
            if (dx > 0) {
                canScroll = getScrollX() > 0;
            } else {
                canScroll = scrollWidth - getScrollX() > 0;
            }
        }

        // A possible scroll stops the parent from intercepting the gesture, and only its first
        // detection queues a cancel for native.
        if (canScroll && mScrollEnabled) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }

            if (!mScrolling) {
                mSendCancelToNative = true;
                mScrolling = true;
            }

            return true;
        } else {
            // When no scroll is possible, mScrolling is cleared, so touch forwarding to native
            // resumes.
            mScrolling = false;
            return false;
        }

    }

    void startScrolling(float dx, float dy) {

        Layout layout = getLayout();
        if (layout != null) {

            // Single-line fields measure the first line's width and multi-line fields the layout
            // width; with a 300 px line, a 200 px view and no padding, the scroll width is 100.
            startScrolling(
                    dx,
                    dy,
                    (mMultiLine ? layout.getWidth() : (int) layout
                            .getLineWidth(0))
                            - (getWidth() - getPaddingRight() - getPaddingLeft()),
                    layout.getHeight()
                            - (getHeight() - getPaddingBottom() - getPaddingTop()));
        }
    }

    /**
     * Zero velocity on both axes does nothing; otherwise the fling starts only if startScrolling
     * allows it, and the Scroller clamps the offset to 0..max(0, scroll size) on each axis.
     */
    void fling(int velocityX, int velocityY) {
        if (velocityX != 0 || velocityY != 0) {
            Layout layout = getLayout();
            if (layout != null) {

                int scrollWidth = (mMultiLine ? layout.getWidth()
                        : (int) layout.getLineWidth(0))
                        - (getWidth() - getPaddingRight() - getPaddingLeft());
                int scrollHeight = layout.getHeight()
                        - (getHeight() - getPaddingBottom() - getPaddingTop());

                if (startScrolling(velocityX, velocityY, scrollWidth,
                        scrollHeight)) {
                    mAutoScroller
                            .fling(getScrollX(), getScrollY(), velocityX,
                                    velocityY, 0, Math.max(0, scrollWidth), 0,
                                    Math.max(0, scrollHeight));
                    invalidate();
                }
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Blocked for multi-line fields with scrolling disabled; setBounds and computeScroll call
        // super.scrollTo directly instead.
        if (!mScrollEnabled && mMultiLine)
            return;
        super.scrollTo(x, y);
    }

    @Override
    public void computeScroll() {
        if (!mScrollEnabled && mMultiLine)
            return;
        super.computeScroll();
        // Each frame moves to the Scroller's next position and asks for another frame until the
        // fling ends.
        if (mAutoScroller.computeScrollOffset()) {
            super.scrollTo(mAutoScroller.getCurrX(), mAutoScroller.getCurrY());
            postInvalidate();
        }
    }
}
