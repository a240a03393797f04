/*
 * Blends a view's background color from one ARGB value to another, channel by channel, and pushes
 * each frame's color to the view through setBackgroundColor. mColor keeps the last color. end
 * restores the background color through the set, then reports completion with the stored handle
 * once.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

/** Animation class for background color property  */
class BackgroundColorAnimation extends Animation implements IAnimationProp {
	
	int mColor;
	IView mView;
	private int mToColor;
	private int mFromColor;
	long mAnimationCompleteNotify;
	
	public BackgroundColorAnimation(int fromColor, int toColor, IView view)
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

	@Override
	public long getAnimationCompleteNotify() {
		return mAnimationCompleteNotify;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		
		int toColor = mToColor;
		int fromColor = mFromColor;
		
		// Alpha uses an unsigned shift, so a top byte above 0x7F comes out as 0..255 instead of a
		// negative number; the other channels are masked to 8 bits.
		int toColorA = toColor >>> 24;
		int toColorR = (toColor >> 16 )& 0xff;
		int toColorG = (toColor >> 8) & 0xff;
		int toColorB = toColor & 0xff;
		
		int fromColorA = fromColor >>> 24;
		int fromColorR = (fromColor >> 16 )& 0xff;
		int fromColorG = (fromColor >> 8) & 0xff;
		int fromColorB = fromColor & 0xff;
		
		// Each channel is blended linearly and truncated by the int cast; from 0xFF000000 to
		// 0x00FFFFFF at 0.5 gives alpha 127 and red, green and blue 127.
		toColorA = (int) (fromColorA + ((toColorA - fromColorA) * interpolatedTime));
		toColorR = (int) (fromColorR + ((toColorR - fromColorR) * interpolatedTime));
		toColorG = (int) (fromColorG + ((toColorG - fromColorG) * interpolatedTime));
		toColorB = (int) (fromColorB + ((toColorB - fromColorB) * interpolatedTime));

		mColor = Color.argb(toColorA, toColorR, toColorG, toColorB);
		
		mView.setBackgroundColor(mColor);					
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
		// Runs only while a handle is set and then clears it, so repeated calls report once.
		if(mAnimationCompleteNotify != 0)
		{
			set.restoreBackgroundColor();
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
		return AnimationSet.FLAG_BACKGROUND_COLOR_ANIMATION;
	}
}
