package com.e1c.mobile;

import android.view.ViewConfiguration;

/**
 * Speed of a drag in pixels per second, measured over the shifts of the last WINDOW ms. Speeds
 * below the minimum fling velocity read as 0, and speeds above the maximum are capped.
 */
class Velocity {

	/**
	 * In milliseconds, matched against the point times.
	 */
	static final long WINDOW = 100;
	static final int SIZE = 16;

	private final int mMinVelocity;
	private final int mMaxVelocity;

	/**
	 * A ring of the latest points: the time of each point and the shift that led to it. The
	 * point made by start has no shift.
	 */
	private final long[] mTimes = new long[SIZE];
	private final float[] mDx = new float[SIZE];
	private final float[] mDy = new float[SIZE];
	private int mLast;
	private int mCount;

	Velocity(ViewConfiguration configuration) {
		mMinVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	void start(long time) {
		mCount = 0;
		shift(time, 0, 0);
	}

	void shift(long time, float dx, float dy) {
		// Advanced before writing, so mLast always marks the newest point.
		mLast = (mLast + 1) % SIZE;
		mTimes[mLast] = time;
		mDx[mLast] = dx;
		mDy[mLast] = dy;
		// Capped at SIZE; from then on each new point overwrites the oldest.
		if (mCount < SIZE)
			++mCount;
	}

	void stop() {
		// Velocity reads 0 until the next start and shift.
		mCount = 0;
	}

	float getVelocityX() {
		return compute(mDx);
	}

	float getVelocityY() {
		return compute(mDy);
	}

	/**
	 * Sums the shifts of the points inside the window and divides by the time from the point
	 * before the first of them to the last point.
	 */
	private float compute(float[] shifts) {
		// At least one shift and the point before it are needed.
		if (mCount < 2)
			return 0;
		long lastTime = mTimes[mLast];
		float sum = 0;
		int i = mLast;
		for (int n = 1; n < mCount; ++n) {
			sum += shifts[i];
			i = (i + SIZE - 1) % SIZE;
			// The first point outside the window still marks the start of the duration. Example:
			// points at 50, 120 and 160 ms with shifts 10, 20 and 30 give a sum of 50 over 110 ms,
			// about 455 px/s.
			if (lastTime - mTimes[i] > WINDOW)
				break;
		}
		long duration = lastTime - mTimes[i];
		// Points sharing one time give 0 rather than a division by zero.
		if (duration <= 0)
			return 0;
		float velocity = sum * 1000 / duration;
		if (Math.abs(velocity) < mMinVelocity)
			return 0;
		return Math.max(-mMaxVelocity, Math.min(mMaxVelocity, velocity));
	}
}
