/*
 * Rotates a view by writing a rotation matrix into each frame's Transformation, around the view's
 * pivot multiplied by the factor passed to getTransformation. A one-angle instance holds that
 * angle as a started, fill-after, linear animation; the two-angle form is a transition. mAngle
 * keeps the last angle, and end restores rotation through the set before reporting completion with
 * the stored handle.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

/** Rotate Animation class */
class RotateAnimation extends Animation implements IAnimationProp {

	IView mView;
	float mAngle;
	private float mToDegrees;
	private float mFromDegrees;
	private float mScaleFactor = 1.0f;
	
	long mAnimationCompleteNotify;
	
	/**
	 * Scratch point shared by every instance; getPivot fills it at the start of each frame before
	 * it is read.
	 */
	static PointF sPoint = new PointF();
	
	@Override
	public void setAnimationCompleteNotify(long animationCompleteNotify) {
		mAnimationCompleteNotify = animationCompleteNotify;		
	}

	@Override
	public long getAnimationCompleteNotify() {
		return mAnimationCompleteNotify;
	}
	
	RotateAnimation(IView aView,float toDegrees)
	{
		mView = aView;
		setFillAfter(true);	
		setInterpolator(AnimationSet.sLinearInterpolator);		
		init(toDegrees);
	}
	
	RotateAnimation(IView aView,float fromDegrees,float aToDegrees)
	{
		mView = aView;
		mAngle = mFromDegrees = fromDegrees;
		mToDegrees = aToDegrees;
		setFillBefore(false);		
	}

	void init(float degrees)
	{
		mFromDegrees = mAngle = mToDegrees = degrees;
		start();
	}
	
	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		// Keeps the scale for applyTransformation, which multiplies the pivot by it; it stays 1 if
		// only the two-argument getTransformation is called.
		mScaleFactor  = scale;
		return getTransformation(currentTime, outTransformation);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);		
		
		mView.getPivot(sPoint);
		
		// A (0, 0) pivot rotates about the origin; otherwise a pivot of (50, 20) at scale 2 turns
		// about (100, 40).
		if(sPoint.x == 0.0f && sPoint.y == 0.0f)
		{
			transformation.getMatrix().setRotate(degrees);
		} else
				transformation.getMatrix().setRotate(degrees,sPoint.x * mScaleFactor, sPoint.y* mScaleFactor);	
		
		mAngle = degrees;
	}

	@Override
	public boolean hasAlpha() {
		return false;
	}

	@Override
	public void end(AnimationSet set, boolean abort) {
		if(mAnimationCompleteNotify != 0)
		{
			set.restoreRotation();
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
		return AnimationSet.FLAG_ROTATE_ANIMATION;
	}
}
