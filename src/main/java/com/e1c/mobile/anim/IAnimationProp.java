/*
 * Contract through which the animation set ends, identifies and queries each per-property
 * animation and its completion handle.
 */
package com.e1c.mobile.anim;

/**
 * interface for animation params
 */
interface IAnimationProp {
	
	void end(AnimationSet set, boolean abort);
	void setAnimationCompleteNotify(long animationCompleteNotify);
	boolean hasAlpha();
	boolean isViewDisabledByAnimation();
	long getAnimationCompleteNotify();
	int getAnimationFlag();
}
