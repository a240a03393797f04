/*
 * Drives the activity indicator the way the engine does: shown builds a 100 x 100 indicator
 * through create, doSync and doAISync. Each case then sets progress or spinning with another
 * doAISync and reads either a snapshot's pixels or the fields m_angleShift, m_alpha and mHandler
 * after idling the main looper.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activity indicator's spokes, for progress and spinning. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIndicatorTest {
	/** The engine's create and doSync of a 100 x 100 indicator filling the root, with 4-pixel blue spokes. */
	static UIActivityIndicator shown() {
		Engine.start();
		UIActivityIndicator ai = (UIActivityIndicator) UIActivityIndicator.create(12);
		ai.doSync(false, false, false, false, false, 0, 0, false, 0, false, 0, true, 0, 0, 100, 100, true, 50, 50,
				false, 0, false, 1, 1, false, 1, false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, false, false,
				false, 0, 0);
		ViewsTest.show(0, ai);
		ai.doAISync(true, 4, false, 0, 0, false, false, false, false, true, Color.BLUE);
		return ai;
	}

	/**
	 * Runs the main looper's tasks, delayed ones included, that fall due within ms milliseconds of
	 * looper time.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void progressLightsTheSpokesUpToItsShare() {
		UIActivityIndicator ai = shown();

		// Progress of 0.5 out of 1 lights half the spokes; the next call, 1 out of 1, lights all
		// of them.
		ai.doAISync(false, 0, true, 0.5f, 1, false, false, false, false, false, 0);
		Bitmap half = App.createSnapshot();
		ai.doAISync(false, 0, true, 1, 1, false, false, false, false, false, 0);
		Bitmap full = App.createSnapshot();

		// Spokes run from 24 to 48 pixels off the centre; spoke 5 points at 150 degrees, spoke 11 at 330.
		assertEquals(Color.BLUE, half.getPixel(50, 14));
		// Point (68, 81) is 18 right of and 31 below the centre (50, 50), about 36 pixels out at
		// 150 degrees, so it lies on spoke 5.
		assertEquals(Color.BLUE, half.getPixel(68, 81));
		// Point (32, 19) mirrors it at 330 degrees, on spoke 11, which half progress leaves unlit.
		assertEquals(Color.WHITE, half.getPixel(32, 19));
		assertEquals(Color.BLUE, full.getPixel(32, 19));
		assertEquals(Color.WHITE, full.getPixel(50, 86));
	}

	@Test
	public void spinningWaitsForFirstDrawThenTurnsEveryFiftyMillisecondsUntilStopped() {
		UIActivityIndicator ai = shown();

		// With spinning on, 100 ms of idling must leave the angle at 0, because turning waits for
		// the first draw, which createSnapshot then makes.
		ai.doAISync(false, 0, false, 0, 0, true, true, false, false, false, 0);
		idle(100);
		float waited = ai.m_angleShift;
		App.createSnapshot();
		idle(100);
		int[] lit = ai.m_alpha.clone();
		float turned = ai.m_angleShift;
		ai.syncHourglassAI(true, false);
		idle(100);

		assertEquals(0, waited, 0);
		assertEquals(235, lit[0]);
		assertEquals(255, lit[1]);
		// Two steps turn first by the initial speed and then by that speed less one deceleration,
		// giving 2 * initial - decelerate.
		assertEquals(2 * UIActivityIndicator.kCycleProgressInitialAngleSpeed - UIActivityIndicator.kCycleProgressAngleDecelerate, turned, 1e-6);
		assertEquals(0, ai.m_alpha[1]);
		assertEquals(0, ai.m_angleShift, 0);
		assertNull(ai.mHandler);
	}

	@Test
	public void flippedIndicatorStartsHalfATurnRound() {
		UIActivityIndicator ai = shown();

		ai.doAISync(false, 0, false, 0, 0, true, true, true, true, false, 0);

		assertEquals(Math.PI, ai.m_angleShift, 1e-6);
	}
}
