/*
 * Checks that MultimediaToolsImpl reports the end of playback to the engine through
 * NativePlayAudioComplete. One case covers an activity that has replaced the first one; the other
 * shows that an alert losing audio focus leaves the music playing. Every source is given a 5000 ms
 * duration with no preparation delay.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.util.Arrays;

/** Multimedia across a new activity and audio focus changes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListenersTest {
	private MultimediaToolsImpl mTools;
	private String mSong;

	@Before
	public void start() {
		App app = Engine.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
		mTools = new MultimediaToolsImpl(9);
		mSong = new File(app.getCacheDir(), "song.mp3").getPath();
	}

	@Test
	public void activityForNewIntentTakesOverListenersSoItsPauseStopsPlayback() {
		// The next activity is set up before the first is stopped and destroyed, and playback
		// starts only after that.
		Engine.sController.pause();
		ActivityController<App> next = Robolectric.buildActivity(App.class).setup();
		Engine.sController.stop().destroy();
		mTools.playAudio(mSong, 0, false);
		Engine.clear();

		// Pausing the new activity must end playback with one completion call carrying the tools'
		// id 9.
		next.pause();

		assertEquals(Arrays.asList("NativePlayAudioComplete(9, 0)"), Engine.calls("NativePlayAudioComplete"));
	}

	@Test
	public void alertLosingFocusForGoodLeavesMusicPlaying() {
		mTools.playAudio(mSong, 0, false);
		mTools.playSoundAlert("defaultSoundAlert", new long[] {0, 100});
		AudioManager audio = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
		// The latest focus request belongs to the alert, because it was made after the music's.
		AudioManager.OnAudioFocusChangeListener alert = shadowOf(audio).getLastAudioFocusRequest().listener;
		Engine.clear();

		// Losing focus for good on the alert must not end the music; only the explicit stop
		// reports its completion.
		alert.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(Engine.calls("NativePlayAudioComplete").isEmpty());
		mTools.stopAudioPlayback();
		assertEquals(1, Engine.calls("NativePlayAudioComplete").size());
	}
}
