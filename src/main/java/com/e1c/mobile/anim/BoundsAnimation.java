/*
 * Animates a view's scroll offset and size together, interpolating each of the four components on
 * its own and passing all four to setBounds every frame. The current values sit in package-visible
 * fields. end restores bounds through the set and reports completion with the stored handle once.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

/** Animation class for bounds property. In this case each property is handle separately */
class BoundsAnimation extends Animation implements IAnimationProp {
	
	IView mView;
	//used to direct access from animation set
	float mScrollY;
	float mScrollX;
	float mHeight;
	float mWidth;
	
	private float mToWidth;
	private float mFromWidth;
	private float mToHeight;
	private float mFromHeight;
	private float mToScrollX;
	private float mToScrollY;
	private float mFromScrollX;
	private float mFromScrollY;
	
	long mAnimationCompleteNotify;
	
	/**
	 * The current values start at the from values, so a component whose from and to are equal
	 * keeps that value for the whole animation.
	 */
	public BoundsAnimation(float fromScrollX, float fromScrollY, float fromWidth, float fromHeight, float toScrollX, float toScrollY, float toWidth, float toHeight, IView view)
	{
		mFromScrollX = mScrollX = fromScrollX;
		mFromScrollY = mScrollY = fromScrollY;
		mFromWidth = mWidth = fromWidth;
		mFromHeight = mHeight = fromHeight;
		
		mToScrollX = toScrollX;
		mToScrollY = toScrollY;
		
		mToWidth = toWidth;
		mToHeight = toHeight;
		
		mView = view;
		setFillBefore(false);		
	}
	
	/**
	 * The empty body replaces the base setter, so setFillAfter calls on this animation change
	 * nothing.
	 */
	public void setFillAfter(boolean fillAfter)
	{
		
	}
	
	@Override
	public void setAnimationCompleteNotify(long animationCompleteNotify) {
		mAnimationCompleteNotify = animationCompleteNotify;		
	}

	@Override
	public long getAnimationCompleteNotify() {
		return mAnimationCompleteNotify;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,Transformation transformation) {
		// Only components with differing endpoints are recomputed; width 100 to 200 at 0.5 becomes
		// 150, while an unchanged height keeps its constructor value.
		if(mFromScrollX != mToScrollX)
		{
			mScrollX = mFromScrollX + ((mToScrollX - mFromScrollX) * interpolatedTime);
		
		}
		if(mFromScrollY != mToScrollY)
		{
			mScrollY = mFromScrollY + ((mToScrollY - mFromScrollY) * interpolatedTime);
		}
		
		if(mFromWidth != mToWidth)
		{
			mWidth = mFromWidth + ((mToWidth - mFromWidth) * interpolatedTime);
		}
		
		if(mFromHeight != mToHeight)
		{
			mHeight = mFromHeight + ((mToHeight - mFromHeight) * interpolatedTime);
		}
		
		mView.setBounds(mScrollX,mScrollY,mWidth,mHeight);
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public boolean hasAlpha() {
		return false;
	}

	@Override
	public void end(AnimationSet set, boolean abort) {
		if(mAnimationCompleteNotify != 0)
		{	
			set.restoreBounds();
			UIView.NativeOnAnimationEnd(mAnimationCompleteNotify,abort);
			mAnimationCompleteNotify = 0;
		}		
	}

	@Override
	public boolean isViewDisabledByAnimation() {
		// Returns true for as long as a completion handle is pending.
		return (mAnimationCompleteNotify != 0);
	}

	@Override
	public int getAnimationFlag() {
		return AnimationSet.FLAG_BOUNDS_ANIMATION;
	}
}
