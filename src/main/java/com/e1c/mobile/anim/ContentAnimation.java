/*
 * Plays a looping slide show as an infinitely restarting, linear animation whose length is the sum
 * of the per-image durations. It picks the bitmap from the elapsed time and gives it to
 * setContentImage only when the index changes. It has no completion handle, and end does nothing.
 */
package com.e1c.mobile.anim;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

/** Animation class for content images property ("slide show" animation) */
class ContentAnimation extends Animation implements IAnimationProp {

	Bitmap[] mImages;
	int[] mDuration;
	UIView mView;
	int mCurrentImage;
	

	@Override
	public void setAnimationCompleteNotify(long animationCompleteNotify) {
	}

	@Override
	public long getAnimationCompleteNotify() {
		return 0;
	}
	

	ContentAnimation(UIView aView, Bitmap[] aImages, int[] aDuration)
	{
		mView = aView;
		mImages = aImages;
		mDuration = aDuration;
		setFillAfter(false);
		setStartOffset(0);
		setRepeatCount(INFINITE);	
		setRepeatMode(RESTART);	
		setInterpolator(AnimationSet.sLinearInterpolator);
		
		// durations are turned into cumulative end times
		int duration = 0;
		int len = aDuration.length;
		
		for(int i=0;i<len;i++)
		{
			duration += aDuration[i];
			// aDuration is rewritten in place: {100, 200, 300} becomes {100, 300, 600}, with a
			// total of 600.
			aDuration[i] = duration;
		}
		
		setDuration(duration);
		
		start();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime,Transformation transformation) {
		
		int[] duration = mDuration;
		int len = duration.length;
		
		// Elapsed milliseconds within the cycle; at 600 and 0.4 this is 240, and the loop stops at
		// the first end time not below it, index 1.
		int currentTime = (int)(getDuration() * interpolatedTime);
		
		int i;
		for(i=0;i<len;i++)
		{
			if(duration[i] >= currentTime)
			{
				break;
			}
		}
		
		// mCurrentImage starts at 0, so the view is updated only once the index moves off its
		// current value.
		if(i != mCurrentImage)
		{
			mView.setContentImage(mImages[mCurrentImage = i]);
		}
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
	}

	@Override
	public boolean isViewDisabledByAnimation() {
		return false;
	}

	@Override
	public int getAnimationFlag() {
		return AnimationSet.FLAG_CONTENT_ANIMATION;
	}

}
