/*
 * Keeps all property animations of one view in a single composite Android animation that stays
 * attached to the view, and lets callers set static values without losing a running animation of
 * the same kind. Static setters such as setAlpha or setPosition either apply the value at once or
 * store it for later. The create methods build a child that can start from the currently shown
 * value, and the static addAnimation sets its timing and curve and hands it to the view's set. The
 * remove methods detach a child and put the stored value back. Alpha, rotation and scale are kept
 * as long-lived children in the set, while position, colours and bounds are kept in plain fields.
 * One int of flags, shared by all these paths, records which kinds are present and caches the
 * combined answers the framework asks for.
 */
package com.e1c.mobile.anim;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

import java.util.List;

/**
 * The set is both the container and the listener of its children, so a finished child removes
 * itself through onAnimationEnd. Children are cast to IAnimationProp throughout, so anything added
 * must implement it.
 */
public class AnimationSet extends android.view.animation.AnimationSet implements Animation.AnimationListener{
	/**
	 * Curve codes read by the static addAnimation; any value not matched there, including
	 * eCurveDefault, selects DefaultInterpolator.
	 */
	static final int eCurveLinear = 0;
	static final int eCurveEaseIn = 1;
	static final int eCurveEaseOut = 2;
	static final int eCurveEaseInOut = 3;
	static final int eCurveDefault = 4;

	/**
	 * Each interpolator instance is shared by every animation that uses that curve.
	 */
	static LinearInterpolator sLinearInterpolator = new LinearInterpolator();
	static AccelerateDecelerateInterpolator sAccelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	static AccelerateInterpolator sAccelerateInterpolator = new AccelerateInterpolator();
	static DecelerateInterpolator sDecelerateInterpolator = new DecelerateInterpolator();

	/**
	 * Piecewise-linear ease curve: the input is scaled to the 0..20 sample range and blended
	 * between the two neighbouring samples.
	 */
	public static class DefaultInterpolator implements Interpolator {
		// Ease curve sampled at 21 evenly spaced points from 0 to 1
		static float[] s_curveData = {0.0f, 0.0329f, 0.0947f, 0.1854f, 0.2952f, 0.4084f, 0.5132f, 0.6047f, 0.6824f,
				0.7478f, 0.8023f, 0.8477f, 0.8852f, 0.9159f, 0.9407f, 0.9604f, 0.9756f, 0.9867f, 0.9943f, 0.9986f, 1.0f};

		@Override
		public float getInterpolation(float input) {
			float v;
			// Clamping at 1 keeps iref + 1 within the 21 entries; an input of exactly 1 would
			// otherwise read index 21.
			if (input >= 1) {
				v = s_curveData[20];
			} else if (input < 0) {
				v = s_curveData[0];
			} else {
				// Example: input 0.525 gives val 10.5, iref 10 and fcurv 0.5, so v = 0.5 * 0.8023
				// + 0.5 * 0.8477 = 0.825.
				float val = 20.0f * input;
				float fref = (float)Math.floor(val);
				int iref = (int)fref;
				float fcurv = val - iref;
				v = (1.0f - fcurv) * s_curveData[iref] + s_curveData[iref + 1] * fcurv;
			}
			return v;
		}
	};

	static DefaultInterpolator sDefaultInterpolator = new DefaultInterpolator();

	/**
	 * Shared scratch objects that the create methods fill from view getters and read right away;
	 * their contents do not outlast one call.
	 */
	static RectF sRectF = new RectF();
	static PointF sPoint = new PointF();

	//Flags: bit field - animation properties that can be changed
	final static int FLAG_HAS_ANIMATIONS = 0xFF;
	/**
	 * The low eight bits, one per kind, are set by addAnimation from the child's getAnimationFlag
	 * and cleared by removeAnimation; getPrevAnimation and the static setters test them to see
	 * whether a kind is running.
	 */
	final static int FLAG_ALPHA_ANIMATION = 1;
	final static int FLAG_BACKGROUND_COLOR_ANIMATION = 2;
	final static int FLAG_BORDER_COLOR_ANIMATION = 4;
	final static int FLAG_BOUNDS_ANIMATION = 8;
	final static int FLAG_POSITION_ANIMATION = 0x10;
	final static int FLAG_ROTATE_ANIMATION = 0x20;
	final static int FLAG_SCALE_ANIMATION = 0x40;
	final static int FLAG_CONTENT_ANIMATION = 0x80;

	/**
	 * Dirty bits mean that the matching cached answer (CHANGE_TRANSFORMATION_MATRIX,
	 * WILL_CHANGE_BOUNDS, CHANGE_ALPHA) must be rebuilt from the children on the next query.
	 */
	final static int FLAG_DIRTY_ALPHA = 0x100;
	final static int FLAG_DIRTY_CHANGE_BOUNDS = 0x200;
	final static int FLAG_DIRTY_TRANSFORMATION_MATRIX = 0x2000;

	final static int FLAG_CHANGE_TRANSFORMATION_MATRIX = 0x400;
	final static int FLAG_CHANGE_ALPHA = 0x800;
	final static int FLAG_WILL_CHANGE_BOUNDS = 0x1000;

	int mFlags;

	/**
	 * Long-lived children that hold the static alpha, rotation and scale; null means the identity
	 * value. Such a child is in the list whenever no other animation of its kind is.
	 */
	AlphaAnimation mAlphaAnimation;
	RotateAnimation mRotateAnimation;
	ScaleAnimation mScaleAnimation;
	/**
	 * Kept so that the content animation can be removed when images are cleared.
	 */
	ContentAnimation mContentAnimation;

	/**
	 * Target values stored while an animation of the same kind is running; the restore methods
	 * write them to the view once that animation is removed.
	 */
	int mBorderColor;
	int mBackColor;
	float mPosX;
	float mPosY;
	float mScrollX;
	float mScrollY;
	float mWidth;
	float mHeight;

	IView mView;

	/**
	 * Returns the set attached to the view. A new set is created, attached and started when the
	 * view has no animation or a different one, and an ended set is restarted so the framework
	 * keeps applying it. The view must implement IView.
	 */
	public static AnimationSet insureCreated(final View view) {
		android.view.animation.Animation curanim = view.getAnimation();
		if (!(curanim instanceof AnimationSet)) {
			AnimationSet anims = new AnimationSet((IView) view);
			view.setAnimation(anims);
			anims.start();
			return anims;
		}
		AnimationSet anims = (AnimationSet)curanim;
		if (anims.hasEnded())
			anims.start();
		return anims;
	}

	public AnimationSet(IView aView) {
		// false: children keep their own interpolators instead of sharing the set's.
		super(false);
		mView = aView;
	}

	@Override
	public boolean getFillAfter() {
		return (mFlags & FLAG_HAS_ANIMATIONS) != 0;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		removeAnimation(animation);
		((IAnimationProp)animation).end(this, true);
	}

	/**
	 * A view counts as disabled when its static alpha is below 0.1, for example after
	 * setAlpha(view, 0.05f), or when any child reports that it disables the view; views without
	 * this set are always enabled.
	 */
	public static boolean isViewEnabledByAnimation(final Animation animation) {
		if (animation instanceof AnimationSet) {
			if (((AnimationSet)animation).mAlphaAnimation != null) {
				final AlphaAnimation alphaAnim = ((AnimationSet)animation).mAlphaAnimation;
				if (alphaAnim.mAlpha < 0.1f)
					return false;
			}
			for (Animation anim : ((AnimationSet)animation).getAnimations()) {
				if (((IAnimationProp)anim).isViewDisabledByAnimation())
					return false;
			}
			return true;
		}
		return true;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		if ((mFlags & FLAG_DIRTY_TRANSFORMATION_MATRIX) != 0) {
			mFlags &= ~FLAG_DIRTY_TRANSFORMATION_MATRIX;
			mFlags &= ~FLAG_CHANGE_TRANSFORMATION_MATRIX;
			List<Animation> anims = getAnimations();
			int count = anims.size();
			for (int i = 0; i < count; ++i) {
				Animation anim = anims.get(i);
				if (anim.willChangeTransformationMatrix()) {
					mFlags |= FLAG_CHANGE_TRANSFORMATION_MATRIX;
					break;
				}
			}
		}
		return (mFlags & FLAG_CHANGE_TRANSFORMATION_MATRIX) == FLAG_CHANGE_TRANSFORMATION_MATRIX;
	}

	@Override
	public boolean willChangeBounds() {
		if ((mFlags & FLAG_DIRTY_CHANGE_BOUNDS) != 0) {
			mFlags &= ~FLAG_DIRTY_CHANGE_BOUNDS;
			mFlags &= ~FLAG_WILL_CHANGE_BOUNDS;
			List<Animation> anims = getAnimations();
			int count = anims.size();
			for (int i = 0; i < count; ++i) {
				Animation anim = anims.get(i);
				if (anim.willChangeBounds()) {
					mFlags |= FLAG_WILL_CHANGE_BOUNDS;
					break;
				}
			}
		}
		return (mFlags & FLAG_WILL_CHANGE_BOUNDS) == FLAG_WILL_CHANGE_BOUNDS;
	}

	@Override
	public boolean hasAlpha() {
		if ((mFlags & FLAG_DIRTY_ALPHA) != 0) {
			mFlags &= ~FLAG_DIRTY_ALPHA;
			mFlags &= ~FLAG_CHANGE_ALPHA;
			List<Animation> anims = getAnimations();
			int count = anims.size();
			for (int i = 0; i < count; ++i) {
				IAnimationProp anim = (IAnimationProp)anims.get(i);
				if (anim.hasAlpha()) {
					mFlags |= FLAG_CHANGE_ALPHA;
					break;
				}
			}
		}
		return (mFlags & FLAG_CHANGE_ALPHA) == FLAG_CHANGE_ALPHA;
	}

	@Override
	public void addAnimation(Animation a) {
		if (a == null)
			return;
		int aflag = ((IAnimationProp)a).getAnimationFlag();
		cancelPrevAnimation(aflag, a.getClass());
		// Ending a running one may have put back the permanent value of its kind, which the new
		// animation replaces too.
		cancelPrevAnimation(aflag, a.getClass());
		mFlags |= aflag;
		super.addAnimation(a);
		// Adding can only turn a cached false into true, so the cache is marked dirty only when it
		// is false and the new child would change it.
		if ((mFlags & FLAG_CHANGE_TRANSFORMATION_MATRIX) == 0) {
			if (a.willChangeTransformationMatrix()) {
				mFlags |= FLAG_DIRTY_TRANSFORMATION_MATRIX;
			}
		}
		if ((mFlags & FLAG_WILL_CHANGE_BOUNDS) == 0) {
			if (a.willChangeBounds()) {
				mFlags |= FLAG_DIRTY_CHANGE_BOUNDS;
			}
		}
		if ((mFlags & FLAG_CHANGE_ALPHA) == 0) {
			if (((IAnimationProp)a).hasAlpha()) {
				mFlags |= FLAG_DIRTY_ALPHA;
			}
		}
		// Reattaches the set if the view dropped it, for example after clearAnimation in cancel,
		// then starts the child so its start time is taken now.
		if (mView.getAnimation() != this)
			mView.setAnimation(this);
		a.start();
	}

	/**
	 * True when no kind bit is set, whatever getAnimations holds.
	 */
	public boolean isEmpty() {
		return (mFlags & FLAG_HAS_ANIMATIONS) == 0;
	}

	/**
	 * Detaches a child without ending it. The listener is cleared first so no later callback
	 * reaches onAnimationEnd for it. Null is ignored.
	 */
	public void removeAnimation(Animation a) {
		if (a == null)
			return;
		a.setAnimationListener(null);
		getAnimations().remove(a);
		// Removing can only turn a cached true into false, so the cache is marked dirty only when
		// it is true and the removed child fed it.
		mFlags &= ~((IAnimationProp)a).getAnimationFlag();
		if ((mFlags & FLAG_CHANGE_TRANSFORMATION_MATRIX) != 0) {
			if (a.willChangeTransformationMatrix()) {
				mFlags |= FLAG_DIRTY_TRANSFORMATION_MATRIX;
			}
		}
		if ((mFlags & FLAG_WILL_CHANGE_BOUNDS) != 0) {
			if (a.willChangeBounds()) {
				mFlags |= FLAG_DIRTY_CHANGE_BOUNDS;
			}
		}
		if ((mFlags & FLAG_CHANGE_ALPHA) != 0) {
			if (((IAnimationProp)a).hasAlpha()) {
				mFlags |= FLAG_DIRTY_ALPHA;
			}
		}
	}

	@Override
	public void cancel() {
		if ((mFlags & FLAG_HAS_ANIMATIONS) != 0) {
			List<Animation> anims = getAnimations();
			boolean alpha = false;
			boolean rotate = false;
			boolean scale = false;
			// Walks backwards because removeAnimation shrinks the same list it iterates.
			for (int i = anims.size() - 1; i >= 0; i--) {
				Animation anim = anims.get(i);
				if (anim == mAlphaAnimation)
					alpha = true;
				else if (anim == mRotateAnimation)
					rotate = true;
				else if (anim == mScaleAnimation)
					scale = true;
				else {
					removeAnimation(anim);
					((IAnimationProp)anim).end(this, false);
				}
			}
			// Static children missing from the list, for instance because a running animation of
			// their kind had replaced them, are put back; addAnimation skips null ones.
			if (!alpha)
				addAnimation(mAlphaAnimation);
			if (!rotate)
				addAnimation(mRotateAnimation);
			if (!scale)
				addAnimation(mScaleAnimation);
			// anims is the live list, so its size already counts the static children just put
			// back.
			if (anims.size() != 0) {
				return;
			}
		}
		((android.view.View) mView).clearAnimation();
	}

	/**
	 * Returns the first child of exactly the given class, but only when the kind bit is set; with
	 * the bit clear it returns null without scanning.
	 */
	public Animation getPrevAnimation(int aflag, Class<? extends Animation> aclass) {
		if ((mFlags & aflag) != 0) {
			List<Animation> anims = getAnimations();
			for (Animation anim : anims) {
				if (aclass.equals(anim.getClass())) {
					return anim;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Ends the first child of exactly the given class as cancelled (end with false) and stops;
	 * returning at once also avoids iterating on after removeAnimation changed the list.
	 */
	public void cancelPrevAnimation(int aflag, Class<? extends Animation> aclass) {
		if ((mFlags & aflag) != 0) {
			List<Animation> anims = getAnimations();
			for (Animation anim : anims) {
				if (aclass.equals(anim.getClass())) {
					removeAnimation(anim);
					((IAnimationProp)anim).end(this, false);
					return;
				}
			}
		}
	}

	/**
	 * Sets a child's timing and curve and adds it to the view's set, creating a set if the view
	 * has none. notifyTime is stored on the child and handed back by the remove methods.
	 */
	public static void addAnimation(
			final IView aView, 
			final Animation aAnim, 
			final long duration, 
			final long startOffset, 
			final int repeatCount, 
			final boolean autoreverse, 
			final int curve, 
			final long notifyTime) {
		android.view.animation.Animation curanim = ((android.view.View) aView).getAnimation();
		boolean canUseCurrent = false;
		if (curanim instanceof AnimationSet) {
			canUseCurrent = true;
		}
		((IAnimationProp)aAnim).setAnimationCompleteNotify(notifyTime);
		aAnim.setDuration(duration);
		aAnim.setStartOffset(startOffset);
		// Any negative repeat count means repeat forever; 0 plays once.
		aAnim.setRepeatCount(repeatCount < 0 ? Animation.INFINITE : repeatCount);
		aAnim.setRepeatMode(autoreverse ? Animation.REVERSE : Animation.RESTART);
		switch (curve) {
		case eCurveEaseInOut:
			aAnim.setInterpolator(sAccelerateDecelerateInterpolator);
			break;
		case eCurveEaseOut:
			aAnim.setInterpolator(sDecelerateInterpolator);
			break;
		case eCurveEaseIn:
			aAnim.setInterpolator(sAccelerateInterpolator);
			break;
		case eCurveLinear:
			aAnim.setInterpolator(sLinearInterpolator);
			break;
		default:
			aAnim.setInterpolator(sDefaultInterpolator);
			break;
		}
		AnimationSet anims;
		if (canUseCurrent) {
			anims = (AnimationSet)curanim;
		} else {
			anims = new AnimationSet(aView);
		}
		// The set becomes the child's listener so a finished child is removed and ended through
		// onAnimationEnd.
		aAnim.setAnimationListener(anims);
		// addAnimation attaches a newly created set to the view itself, so it is not attached
		// here.
		anims.addAnimation(aAnim);
	}

	@SuppressLint("NewApi")
	public static void setRotation(final View view, final float angle) {
		final AnimationSet animations = insureCreated(view);
		if (angle == 0) {
			if (animations.mRotateAnimation != null) {
				// The static child is taken out of the list only if it is the rotation present, so
				// a running rotation is left alone.
				if (animations.getPrevAnimation(FLAG_ROTATE_ANIMATION, RotateAnimation.class) == animations.mRotateAnimation) {
					animations.removeAnimation(animations.mRotateAnimation);
				}
				animations.mRotateAnimation = null;
			}
		} else {
			if (animations.mRotateAnimation == null) {
				animations.mRotateAnimation = new RotateAnimation((IView)view, angle);
			} else {
				animations.mRotateAnimation.init(angle);
			}
			// With the rotation bit clear no child of this kind is in the list, so the static
			// child is added at once.
			if ((animations.mFlags & FLAG_ROTATE_ANIMATION) == 0) {
				animations.restoreRotation();
			}
		}
	}

	public void restoreRotation() {
		addAnimation(mRotateAnimation);
	}

	@SuppressLint("NewApi")
	public static Animation createRotateAnimation(boolean fromCur, float fromDegrees, float toDegrees, View view) {
		if (fromCur) {
			AnimationSet anims = (AnimationSet)view.getAnimation();
			if (anims != null) {
				RotateAnimation anim = (RotateAnimation)anims.getPrevAnimation(FLAG_ROTATE_ANIMATION, RotateAnimation.class);
				if (anim == null)
					anim = anims.mRotateAnimation;
				if (anim != null) {
					fromDegrees = anim.mAngle;
				}
			}
		}
		return new RotateAnimation((IView)view, fromDegrees, toDegrees);
	}

	/**
	 * Removes a running rotation that is not the static child, puts the static rotation back and
	 * returns the notify time stored on the removed animation. Returns 0 when the view has no
	 * animation or the found child equals the static field.
	 */
	public static long removeRotateAnimation(IView view) {
		AnimationSet anims = (AnimationSet)((android.view.View) view).getAnimation();
		if (anims != null) {
			RotateAnimation anim = (RotateAnimation)anims.getPrevAnimation(FLAG_ROTATE_ANIMATION, RotateAnimation.class);
			if (anim != anims.mRotateAnimation) {
				anims.removeAnimation(anim);
				anims.restoreRotation();
				return anim.getAnimationCompleteNotify();
			}
		}
		return 0;
	}

	@SuppressLint("NewApi")
	public static void setAlpha(final View view, final float alpha) {
		final AnimationSet animations = insureCreated(view);
		if (alpha == 1) {
			if (animations.mAlphaAnimation != null) {
				if (animations.getPrevAnimation(FLAG_ALPHA_ANIMATION, AlphaAnimation.class) == animations.mAlphaAnimation) {
					animations.removeAnimation(animations.mAlphaAnimation);
				}
				animations.mAlphaAnimation = null;
			}
		} else {
			if (animations.mAlphaAnimation == null) {
				animations.mAlphaAnimation = new AlphaAnimation(alpha);
			} else {
				animations.mAlphaAnimation.init(alpha);
			}
			if ((animations.mFlags & FLAG_ALPHA_ANIMATION) == 0) {
				animations.restoreAlpha();
			}
		}
	}

	public void restoreAlpha() {
		addAnimation(mAlphaAnimation);
	}

	@SuppressLint("NewApi")
	public static Animation createAlphaAnimation(boolean fromCur, float fromAlpha, float toAlpha, View view) {
		if (fromCur) {
			AnimationSet anims = (AnimationSet)view.getAnimation();
			if (anims != null) {
				AlphaAnimation anim = (AlphaAnimation)anims.getPrevAnimation(FLAG_ALPHA_ANIMATION, AlphaAnimation.class);
				if (anim == null)
					anim = anims.mAlphaAnimation;
				if (anim != null) {
					fromAlpha = anim.mAlpha;
				}
			}
		}
		return new AlphaAnimation(fromAlpha, toAlpha);
	}

	/**
	 * Same as removeRotateAnimation, for alpha.
	 */
	public static long removeAlphaAnimation(IView view) {
		AnimationSet anims = (AnimationSet)((android.view.View) view).getAnimation();
		if (anims != null) {
			AlphaAnimation anim = (AlphaAnimation)anims.getPrevAnimation(FLAG_ALPHA_ANIMATION, AlphaAnimation.class);
			if (anim != anims.mAlphaAnimation) {
				anims.removeAnimation(anim);
				anims.restoreAlpha();
				return anim.getAnimationCompleteNotify();
			}
		}
		return 0;
	}

	/**
	 * Position has no static child. With no position animation running the view moves now.
	 * Otherwise the target is stored in mPosX and mPosY for restorePosition, and when the running
	 * animation has no start offset its current animated position is first written to the view.
	 */
	public static void setPosition(final View view, final float x, final float y) {
		AnimationSet anims = (AnimationSet)view.getAnimation();
		if (anims == null || (anims.mFlags & FLAG_POSITION_ANIMATION) == 0) {
			((IView)view).setPosition(x, y);
		} else {
			PositionAnimation anim = (PositionAnimation)anims.getPrevAnimation(FLAG_POSITION_ANIMATION, PositionAnimation.class);
			if (anim.getStartOffset() == 0) {
				((IView)view).setPosition(anim.mPosX, anim.mPosY);
			}
			anims.mPosX = x;
			anims.mPosY = y;
		}
	}

	/**
	 * Uses the values stored by setPosition, which are only updated while a position animation
	 * runs.
	 */
	public void restorePosition() {
		mView.setPosition(mPosX, mPosY);
	}

	/**
	 * With fromCur the start comes from the running position animation, or from the view's actual
	 * position when there is none.
	 */
	public static Animation createPositionAnimation(boolean fromCur, float fromX, float toX, float fromY, float toY, IView view) {
		if (fromCur) {
			AnimationSet anims = (AnimationSet)view.getAnimation();
			if (anims != null) {
				PositionAnimation anim = (PositionAnimation)anims.getPrevAnimation(FLAG_POSITION_ANIMATION, PositionAnimation.class);
				if (anim != null) {
					fromX = anim.mPosX;
					fromY = anim.mPosY;
				} else {
					view.getPosition(sPoint);
					fromX = sPoint.x;
					fromY = sPoint.y;
				}
			} else {
				view.getPosition(sPoint);
				fromX = sPoint.x;
				fromY = sPoint.y;
			}
		}
		return new PositionAnimation(fromX, toX, fromY, toY, view);
	}

	/**
	 * Unlike rotation, any position animation found is removed, and the view gets the stored
	 * target back; returns 0 when none is running.
	 */
	public static long removePositionAnimation(IView view) {
		AnimationSet anims = (AnimationSet)((android.view.View) view).getAnimation();
		if (anims != null) {
			PositionAnimation anim = (PositionAnimation)anims.getPrevAnimation(FLAG_POSITION_ANIMATION, PositionAnimation.class);
			if (anim != null) {
				anims.removeAnimation(anim);
				anims.restorePosition();
				return anim.getAnimationCompleteNotify();
			}
		}
		return 0;
	}

	@SuppressLint("NewApi")
	public static void setScale(final View view, final float scaleX, final float scaleY) {
		final AnimationSet animations = insureCreated(view);
		if (scaleX == 1 && scaleY == 1) {
			if (animations.mScaleAnimation != null) {
				if (animations.getPrevAnimation(FLAG_SCALE_ANIMATION, ScaleAnimation.class) == animations.mScaleAnimation) {
					animations.removeAnimation(animations.mScaleAnimation);
				}
				animations.mScaleAnimation = null;
			}
		} else {
			if (animations.mScaleAnimation == null) {
				animations.mScaleAnimation = new ScaleAnimation((IView)view, scaleX, scaleY);
			} else {
				animations.mScaleAnimation.init(scaleX, scaleY);
			}
			if ((animations.mFlags & FLAG_SCALE_ANIMATION) == 0) {
				animations.restoreScale();
			}
		}
	}

	@SuppressLint("NewApi")
	public void restoreScale() {
		addAnimation(mScaleAnimation);
	}

	@SuppressLint("NewApi")
	public static Animation createScaleAnimation(boolean fromCur, float fromX, float toX, float fromY, float toY, View view) {
		if (fromCur) {
			AnimationSet anims = (AnimationSet)view.getAnimation();
			if (anims != null) {
				ScaleAnimation anim = (ScaleAnimation)anims.getPrevAnimation(FLAG_SCALE_ANIMATION, ScaleAnimation.class);
				if (anim == null)
					anim = anims.mScaleAnimation;
				if (anim != null) {
					fromX = anim.mScaleX;
					fromY = anim.mScaleY;
				}
			}
		}
		return new ScaleAnimation((IView)view, fromX, toX, fromY, toY);
	}

	/**
	 * Same as removeRotateAnimation, for scale.
	 */
	public static long removeScaleAnimation(IView view) {
		AnimationSet anims = (AnimationSet)((android.view.View) view).getAnimation();
		if (anims != null) {
			ScaleAnimation anim = (ScaleAnimation)anims.getPrevAnimation(FLAG_SCALE_ANIMATION, ScaleAnimation.class);
			if (anim != anims.mScaleAnimation) {
				anims.removeAnimation(anim);
				anims.restoreScale();
				return anim.getAnimationCompleteNotify();
			}
		}
		return 0;
	}

	/**
	 * Same scheme as setPosition, for the background colour kept in mBackColor.
	 */
	public static void setBackgroundColor(View view, int color) {
		AnimationSet anims = (AnimationSet)view.getAnimation();
		if (anims == null || (anims.mFlags & FLAG_BACKGROUND_COLOR_ANIMATION) == 0) {
			view.setBackgroundColor(color);
		} else {
			BackgroundColorAnimation anim = (BackgroundColorAnimation)anims.getPrevAnimation(FLAG_BACKGROUND_COLOR_ANIMATION, BackgroundColorAnimation.class);
			if (anim.getStartOffset() == 0) {
				((IView)view).setBackgroundColor(anim.mColor);
			}
			anims.mBackColor = color;
		}
	}

	public void restoreBackgroundColor() {
		mView.setBackgroundColor(mBackColor);
	}

	/**
	 * With fromCur the start colour is the running animation's current colour, or else the view's
	 * background colour.
	 */
	public static Animation createBackgroundColorAnimation(boolean fromCur, int fromColor, int toColor, IView view) {
		if (fromCur) {
			AnimationSet anims = (AnimationSet)view.getAnimation();
			if (anims != null) {
				BackgroundColorAnimation anim = (BackgroundColorAnimation)anims.getPrevAnimation(FLAG_BACKGROUND_COLOR_ANIMATION, BackgroundColorAnimation.class);
				if (anim != null) {
					fromColor = anim.mColor;
				} else {
					fromColor = view.getBackgroundColor();
				}
			} else {
				fromColor = view.getBackgroundColor();
			}
		}
		return new BackgroundColorAnimation(fromColor, toColor, view);
	}

	/**
	 * Same as removePositionAnimation, restoring mBackColor.
	 */
	public static long removeBackgroundColorAnimation(IView view) {
		AnimationSet anims = (AnimationSet)((android.view.View) view).getAnimation();
		if (anims != null) {
			BackgroundColorAnimation anim = (BackgroundColorAnimation)anims.getPrevAnimation(FLAG_BACKGROUND_COLOR_ANIMATION, BackgroundColorAnimation.class);
			if (anim != null) {
				anims.removeAnimation(anim);
				anims.restoreBackgroundColor();
				return anim.getAnimationCompleteNotify();
			}
		}
		return 0;
	}

	/**
	 * Same scheme as setPosition, for the border colour kept in mBorderColor.
	 */
	public static void setBorderColor(View view, int color) {
		AnimationSet anims = (AnimationSet)view.getAnimation();
		if (anims == null || (anims.mFlags & FLAG_BORDER_COLOR_ANIMATION) == 0) {
			((IView)view).setBorderColor(color);
		} else {
			BorderColorAnimation anim = (BorderColorAnimation)anims.getPrevAnimation(FLAG_BORDER_COLOR_ANIMATION, BorderColorAnimation.class);
			if (anim.getStartOffset() == 0) {
				((IView)view).setBorderColor(anim.mColor);
			}
			anims.mBorderColor = color;
		}
	}

	public void restoreBorderColor() {
		mView.setBorderColor(mBorderColor);
	}

	public static Animation createBorderColorAnimation(boolean fromCur, int fromColor, int toColor, IView view) {
		if (fromCur) {
			AnimationSet anims = (AnimationSet)view.getAnimation();
			if (anims != null) {
				BorderColorAnimation anim = (BorderColorAnimation)anims.getPrevAnimation(FLAG_BORDER_COLOR_ANIMATION, BorderColorAnimation.class);
				if (anim != null) {
					fromColor = anim.mColor;
				} else {
					fromColor = view.getBorderColor();
				}
			} else {
				fromColor = view.getBorderColor();
			}
		}
		return new BorderColorAnimation(fromColor, toColor, view);
	}

	public static long removeBorderColorAnimation(IView view) {
		AnimationSet anims = (AnimationSet)((android.view.View) view).getAnimation();
		if (anims != null) {
			BorderColorAnimation anim = (BorderColorAnimation)anims.getPrevAnimation(FLAG_BORDER_COLOR_ANIMATION, BorderColorAnimation.class);
			if (anim != null) {
				anims.removeAnimation(anim);
				anims.restoreBorderColor();
				return anim.getAnimationCompleteNotify();
			}
		}
		return 0;
	}

	/**
	 * Same scheme as setPosition, for scroll offsets and size.
	 */
	public static void setBounds(View view, float scx, float scy, float wdt, float hgt) {
		AnimationSet anims = (AnimationSet)view.getAnimation();
		if (anims == null || (anims.mFlags & FLAG_BOUNDS_ANIMATION) == 0) {
			((IView)view).setBounds(scx, scy, wdt, hgt);
		} else {
			BoundsAnimation anim = (BoundsAnimation)anims.getPrevAnimation(FLAG_BOUNDS_ANIMATION, BoundsAnimation.class);
			if (anim.getStartOffset() == 0) {
				((IView)view).setBounds(anim.mScrollX, anim.mScrollY, anim.mWidth, anim.mHeight);
			}
			anims.mScrollX = scx;
			anims.mScrollY = scy;
			anims.mWidth = wdt;
			anims.mHeight = hgt;
		}
	}

	public void restoreBounds() {
		mView.setBounds(mScrollX, mScrollY, mWidth, mHeight);
	}

	public static Animation createBoundsAnimation(boolean fromCur, float fromScx, float fromScy, float fromWdt, float fromHgt, float toScx, float toScy, float toWdt, float toHgt, IView view) {
		if (fromCur) {
			AnimationSet anims = (AnimationSet)view.getAnimation();
			if (anims != null) {
				BoundsAnimation anim = (BoundsAnimation)anims.getPrevAnimation(FLAG_BOUNDS_ANIMATION, BoundsAnimation.class);
				if (anim != null) {
					fromScx = anim.mScrollX;
					fromScy = anim.mScrollY;
					fromWdt = anim.mWidth;
					fromHgt = anim.mHeight;
				} else {
					// The rectangle's left and top are taken as scroll offsets and its right and
					// bottom as width and height.
					view.getBounds(sRectF);
					fromScx = sRectF.left;
					fromScy = sRectF.top;
					fromWdt = sRectF.right;
					fromHgt = sRectF.bottom;
				}
			} else {
				view.getBounds(sRectF);
				fromScx = sRectF.left;
				fromScy = sRectF.top;
				fromWdt = sRectF.right;
				fromHgt = sRectF.bottom;
			}
		}
		return new BoundsAnimation(fromScx, fromScy, fromWdt, fromHgt, toScx, toScy, toWdt, toHgt, view);
	}

	public static long removeBoundsAnimation(IView view) {
		AnimationSet anims = (AnimationSet)((android.view.View) view).getAnimation();
		if (anims != null) {
			BoundsAnimation anim = (BoundsAnimation)anims.getPrevAnimation(FLAG_BOUNDS_ANIMATION, BoundsAnimation.class);
			if (anim != null) {
				anims.removeAnimation(anim);
				anims.restoreBounds();
				return anim.getAnimationCompleteNotify();
			}
		}
		return 0;
	}

	/**
	 * Non-null images start a new content animation, and addAnimation ends any previous one of the
	 * same class; null images only detach the current one through removeAnimation, without calling
	 * its end.
	 */
	public static void setContentAnimation(UIView view, Bitmap[] images, int[] delay) {
		AnimationSet animations = insureCreated(view);
		if (images != null) {
			animations.mContentAnimation = new ContentAnimation(view, images, delay);
			animations.addAnimation(animations.mContentAnimation);
		} else {
			if (animations.mContentAnimation != null) {
				animations.removeAnimation(animations.mContentAnimation);
				animations.mContentAnimation = null;
			}
		}
	}
}
