/*
 * Scales a view by writing a scale matrix into each frame's Transformation, interpolating the x
 * and y factors separately around the view's pivot multiplied by the factor given to
 * getTransformation. A single-pair instance holds those factors as a started, fill-after, linear
 * animation that init can reset; the two-pair form is a transition. end restores scale through the
 * set, then reports completion with the stored handle once.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

/** Scale Animation class. Interpolate scaleX and scaleY each property separately */
class ScaleAnimation extends Animation implements IAnimationProp {
	
	IView mView;
	float mScaleX;
	float mScaleY;
	private float mToX;
	private float mFromX;
	private float mToY;
	private float mFromY;
	
	private float mScaleFactor = 1.0f;
	
	long mAnimationCompleteNotify;

	@Override
	public void setAnimationCompleteNotify(long animationCompleteNotify) {
		mAnimationCompleteNotify = animationCompleteNotify;		
	}

	public long getAnimationCompleteNotify()
	{
		return mAnimationCompleteNotify;
	}

	
	ScaleAnimation(IView aView,float x, float y)
	{
		this.mView = aView;
		
		setFillAfter(true);		
		setInterpolator(AnimationSet.sLinearInterpolator);
		
		init(x,y);
	}
	
	ScaleAnimation(IView aView, float fromX,float toX, float fromY, float toY)
	{
		mScaleX = mFromX = fromX;
		mScaleY = mFromY = fromY;
		
		mToX = toX;
		mToY = toY;
		
		
		this.mView = aView;
		setFillBefore(false);		
	}

	void init(float x,float y)
	{
		// Equal from and to factors make every frame produce these factors.
		mScaleX = mFromX = mToX = x;
		mScaleY = mToY = mFromY = y;
		start();
	}	

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		mScaleFactor  = scale;
		return getTransformation(currentTime, outTransformation);
	}
	
	/**
	 * Scratch point shared by all instances, refilled by getPivot on every frame before use.
	 */
	static PointF sPoint = new PointF();
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		
		float sx = 1.0f;
		float sy = 1.0f;	
		
		mView.getPivot(sPoint);
		
		// An axis whose endpoints are both 1 stays at 1; otherwise 1 to 2 at 0.5 gives 1.5.
		if(mFromX != 1.0f || mToX != 1.0f)
		{
			sx = mFromX + ((mToX - mFromX) * interpolatedTime);
		}
		
		if(mFromY != 1.0f || mToY != 1.0f)
		{
			sy = mFromY + ((mToY - mFromY) * interpolatedTime);
		}
		
		
		// With a pivot at (0, 0) the scale is about the origin; otherwise the pivot is multiplied
		// by mScaleFactor, which is 1 unless the three-argument getTransformation set it.
		if(sPoint.x == 0.0f && sPoint.y == 0.0f)
		{
			transformation.getMatrix().setScale(sx,sy);
		} else
		transformation.getMatrix().setScale(sx,sy,mScaleFactor * sPoint.x,mScaleFactor * sPoint.y);
		
		mScaleX = sx;
		mScaleY = sy;
	}

	@Override
	public boolean hasAlpha() {
		return false;
	}

	@Override
	public void end(AnimationSet set, boolean abort) {
		if(mAnimationCompleteNotify != 0)
		{
			set.restoreScale();		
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
		return AnimationSet.FLAG_SCALE_ANIMATION;
	}
}
