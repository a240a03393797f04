package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

public interface IView {

	// Detach the view from its native counterpart.
	void detachNative();
	
	// Sync members from Engine object to Java object.
	void doSync(
		boolean modifyInteractive,
		boolean interactive,
		boolean modifyEnabled,
		boolean enabled,
		boolean modifyBorder,
		int borderColor,
		int borderWidth,
		boolean modifyCorner,
		float cornerRadius,
		boolean modifyBackColor,
		int backColor,
		boolean modifyBounds,
		float scrollX, float scrollY,
		float width, float height,
		boolean modifyPosition,
		float posX,
		float posY,
		boolean modifyRotation,
		float rotation,
		boolean modifyScale,
		float scaleX,
		float scaleY,
		boolean modifyAlpha,
		float alpha,
		boolean modifyContent,
		Object content,
		int [] duration,
		boolean isMask,
		int tintColor,
		boolean haveInsets,
		int insetLeft,
		int insetTop, int insetRight,
		int insetBottom,
		boolean modifyContentMode,
		int contentMode,
		boolean modifyClipsToBounds,
		boolean clipsToBounds,
		boolean modifyShadow,
		float shadowRadius,
		int shadowColor);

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
