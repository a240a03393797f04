package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

public interface IView {

	// Detach the view from its native counterpart.
	void detachNative();
	
	// Sync members from Engine object to Java object.
	void doSync(
		boolean visible,
		boolean enabled,
		boolean clipChildren,
		boolean clipToBounds,
		boolean clickable,
		int parentID,
		int id,
		boolean hasBackground,
		float alpha,
		boolean useInside,
		int insideColor,
		boolean hasAnimation,
		float pivotX, float pivotY,
		float scaleX, float scaleY,
		boolean hasRotation,
		float rotation,
		float translationX,
		boolean hasTranslationY,
		float translationY,
		boolean hasElevation,
		float elevation,
		float cornerRadius,
		boolean hasShadow,
		float shadowRadius,
		boolean hasTouch,
		Object nativeData,
		int [] childIDs,
		boolean hasProperties,
		int padding,
		boolean hasBorder,
		int borderColor,
		int minWidth, int minHeight,
		int maxWidth,
		boolean hasPadding,
		int insideMargin,
		boolean needRelayout,
		boolean useLayoutBounds,
		boolean borderGradient,
		float borderTranslationY,
		int density_dpi);

	// Sync children from Engine object to Java object.
	public void doSyncChildren(
		IView [] childViews);

	// Remove view from visual parent.
	public void removeFromParent();

	// Get native representation of Java view.
	public long getNativeView();

	// Get animation. View can return null, if no animation set.
	public Animation getAnimation();

	/**
	 * Setters and getters that the engine uses to read and update view state.
	 */
	public void setVisible(boolean val);
	
	public boolean isEnabledRecursive();

	public int getBackgroundColor();
	public void setBackgroundColor(int color);
	public int getBorderColor();
	public void setBorderColor(int color);

	public void setPosition(float x, float y);
	public void getPosition(PointF p);
	public void setBounds(float left, float top, float width, float height);
	public void getBounds(RectF r);
	public void getPivot(PointF p);

	public void traceViews(int level);

	void setAnimation(Animation animation);
}
