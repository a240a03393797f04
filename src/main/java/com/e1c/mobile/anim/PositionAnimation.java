/*
 * Moves a view linearly from one point to another, sending each frame's x and y to setPosition and
 * keeping them in mPosX and mPosY. end restores the position through the set and reports
 * completion with the stored handle once. isViewDisabledByAnimation returns true while that handle
 * is pending.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

/** Animation class for position property */
class PositionAnimation extends Animation implements IAnimationProp 
{
	//used for set animation handle
	float mPosX;
	float mPosY;
	
	IView mView;
	
	private float mToX;
	private float mFromX;

	private float mToY;
	private float mFromY;
	
	long mAnimationCompleteNotify;
	
	public PositionAnimation(float fromX,float toX, float fromY,float toY, IView view)
	{
		mPosX = mFromX = fromX;
		mFromY = mPosY = fromY;
		
		mToX = toX;
		mToY = toY;
		
		mView = view;
		setFillBefore(false);	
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
		
		// Both axes share one interpolated time; from (0, 0) to (100, 50) at 0.3 this gives (30,
		// 15).
		mView.setPosition(mPosX = mFromX + ((mToX - mFromX) * interpolatedTime), mPosY = mFromY + ((mToY - mFromY) * interpolatedTime));
		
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
		// Clearing the handle after reporting keeps later calls from reporting again.
		if(mAnimationCompleteNotify != 0)
		{	
			set.restorePosition();
			UIView.NativeOnAnimationEnd(mAnimationCompleteNotify,abort);
			mAnimationCompleteNotify = 0;
		}		
	}

	@Override
	public boolean isViewDisabledByAnimation() {
		return (mAnimationCompleteNotify != 0);
	}
	
	@Override
	public int getAnimationFlag() {
		return AnimationSet.FLAG_POSITION_ANIMATION;
	}
}
