/*
 * Animates a view's border color between two ARGB values by splitting both into channels, blending
 * each by the interpolated time and handing the packed result to setBorderColor every frame. The
 * last color is kept in mColor. end restores the border color via the set and then reports
 * completion with the stored handle, once.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

/** Animation class for border color property */
class BorderColorAnimation extends Animation implements IAnimationProp {
	int mColor;
	IView mView;
	private int mToColor;
	private int mFromColor;
	long mAnimationCompleteNotify;
		
	public BorderColorAnimation(int fromColor, int toColor, IView view)
	{
		mColor = mFromColor = fromColor;
		mToColor = toColor;
		
		mView = view;
		setFillBefore(false);			
	}
	
	@Override
	public void setAnimationCompleteNotify(long animationCompleteNotify) {
		mAnimationCompleteNotify = animationCompleteNotify;
	}
	
	public long getAnimationCompleteNotify()
	{
		return mAnimationCompleteNotify;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		
		int toColor = mToColor;
		int fromColor = mFromColor;
		
		// >>> keeps alpha in 0..255 even when the top bit is set; >> with the 0xff mask isolates
		// red, green and blue.
		int toColorA = toColor >>> 24;
		int toColorR = (toColor >> 16 )& 0xff;
		int toColorG = (toColor >> 8) & 0xff;
		int toColorB = toColor & 0xff;
		
		int fromColorA = fromColor >>> 24;
		int fromColorR = (fromColor >> 16 )& 0xff;
		int fromColorG = (fromColor >> 8) & 0xff;
		int fromColorB = fromColor & 0xff;
		
		// From alpha 0 to 200 at interpolatedTime 0.3 this gives 60; fractional results are
		// truncated by the cast.
		toColorA = (int) (fromColorA + ((toColorA - fromColorA) * interpolatedTime));
		toColorR = (int) (fromColorR + ((toColorR - fromColorR) * interpolatedTime));
		toColorG = (int) (fromColorG + ((toColorG - fromColorG) * interpolatedTime));
		toColorB = (int) (fromColorB + ((toColorB - fromColorB) * interpolatedTime));

		mColor = Color.argb(toColorA, toColorR, toColorG, toColorB);
		
		mView.setBorderColor(mColor);
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

	@Override
	public boolean hasAlpha() {		
		return true;
	}

	@Override
	public void end(AnimationSet set, boolean abort) {
		// The handle is cleared after reporting, so end acts at most once per handle.
		if(mAnimationCompleteNotify != 0)
		{
			set.restoreBorderColor();
			UIView.NativeOnAnimationEnd(mAnimationCompleteNotify,abort);
			mAnimationCompleteNotify = 0;
		}		
	}

	@Override
	public boolean isViewDisabledByAnimation() {
		return false;
	}

	@Override
	public int getAnimationFlag() {
		return AnimationSet.FLAG_BORDER_COLOR_ANIMATION;
	}
}
