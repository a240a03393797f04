/*
 * Interpolates alpha between two values, writing it into each frame's Transformation and keeping
 * it in mAlpha. The one-value form is a held, linear, started fill-after animation that init can
 * reset. The two-value form is a transition whose end restores alpha through the set and then
 * reports completion with its stored handle.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

/** Animation class for alpha property */
class AlphaAnimation extends Animation implements IAnimationProp
{

	float mAlpha;
	private float mToAlpha;
	private float mFromAlpha;
	long mAnimationCompleteNotify;

	@Override
	public void setAnimationCompleteNotify(long animationCompleteNotify) {
		mAnimationCompleteNotify = animationCompleteNotify;		
	}

	@Override
	public long getAnimationCompleteNotify() {
		return mAnimationCompleteNotify;
	}

	void init(float alpha)
	{
		// Equal endpoints make every frame yield this alpha.
		mFromAlpha = mToAlpha = mAlpha = alpha;
		start();
	}
	
	AlphaAnimation(float fromAlpha,float toAlpha)
	{
		mAlpha = mFromAlpha = fromAlpha;
		mToAlpha = toAlpha;
		setFillBefore(false);
	}

	AlphaAnimation(float alpha)
	{
		setFillAfter(true);
		setInterpolator(AnimationSet.sLinearInterpolator);
		init(alpha);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// From 1 to 0 at interpolatedTime 0.25 this gives 0.75.
		transformation.setAlpha(mAlpha = mFromAlpha + ((mToAlpha - mFromAlpha) * interpolatedTime));
	}

	@Override
	public void end(AnimationSet set, boolean abort) {
		if(mAnimationCompleteNotify != 0)
		{
			set.restoreAlpha();
			UIView.NativeOnAnimationEnd(mAnimationCompleteNotify,abort);
			mAnimationCompleteNotify = 0;
		}			
	}

	@Override
	public boolean isViewDisabledByAnimation() {
		// True only while a completion handle is pending and alpha is below 0.1.
		return (mAnimationCompleteNotify != 0 && mAlpha < 0.1f);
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
	public int getAnimationFlag() {
		return AnimationSet.FLAG_ALPHA_ANIMATION;
	}
}
