/*
 * Exercises MultimediaToolsImpl for engine id 9 through audio playback, recording length, sound
 * alerts and text to speech, using the platform shadows for the player, audio manager, vibrator
 * and speech engine. Every sound handed to the player lasts five seconds except the file at
 * mMissing. idle advances the main looper clock so completions fire. Playback ends reach the
 * engine as NativePlayAudioComplete with the position in whole seconds. The recording made by
 * requestTempFilePath is deleted once it has been played or measured.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** Sound alerts, audio playback, recording length and text to speech as the engine uses them. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaTest {
	private App mApp;
	private MultimediaToolsImpl mTools;
	/**
	 * Path of a file that is never created, for which the media info provider has nothing.
	 */
	private String mMissing;

	@Before
	public void start() {
		mApp = Engine.start();
		// Any sound the player is given lasts five seconds, except the missing file
		mMissing = new File(mApp.getCacheDir(), "missing.mp3").getPath();
		// Returning null for the missing file makes the player fail to prepare it; every other
		// source is 5000 ms long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(mMissing)) ? null : new MediaInfo(5000, 0));
		// 9 is the first argument of every engine call these tools make.
		mTools = new MultimediaToolsImpl(9);
	}

	private static void idle(int seconds) {
		// Advances the looper clock, running everything that falls due, including the player's
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void recordingPlaysFromGivenSecondToCompletionAndIsDeleted() {
		// playAudio(1, false) plays the recording from second 1; four seconds on, the five-second
		// sound has ended, is reported at position 5, and the file is gone.
		File recording = new File(mTools.requestTempFilePath());
		assertTrue(recording.exists());
		assertTrue(mTools.playAudio(1, false));
		idle(4);
		assertEquals(Arrays.asList("NativePlayAudioComplete(9, 5)"), Engine.calls("NativePlayAudioComplete"));
		assertFalse(recording.exists());
	}

	@Test
	public void stopAndPauseReportPositionOnlyWhilePlayingInForeground() {
		String path = new File(mApp.getCacheDir(), "song.mp3").getPath();
		assertTrue(mTools.playAudio(path, 0, false));
		idle(2);
		// Stopping after two seconds reports position 2; the second stop finds nothing playing and
		// reports nothing.
		mTools.stopAudioPlayback();
		mTools.stopAudioPlayback();
		assertEquals(Arrays.asList("NativePlayAudioComplete(9, 2)"), Engine.calls("NativePlayAudioComplete"));

		Engine.clear();
		// Playing with true keeps the sound going in the background, so onPause reports nothing.
		mTools.playAudio(path, 0, true);
		mTools.onPause();
		assertTrue(Engine.calls("NativePlayAudioComplete").isEmpty());
		// Two reports follow: one as the new playback stops the background sound, one as onPause
		// stops the foreground sound.
		mTools.playAudio(path, 0, false); // stops the one playing in background first
		mTools.onPause();
		assertEquals(2, Engine.calls("NativePlayAudioComplete").size());
		assertFalse(mTools.playAudio(mMissing, 0, false));
	}

	@Test
	public void briefFocusLossEndsPlaybackAndGivesUpFocusSoNoGainResumesIt() {
		ShadowAudioManager audio = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE));
		mTools.playAudio(new File(mApp.getCacheDir(), "song.mp3").getPath(), 0, false);
		AudioManager.OnAudioFocusChangeListener music = audio.getLastAudioFocusRequest().listener;
		// A transient loss ends playback with a report and abandons focus with the same listener,
		// so no later gain can resume it.
		music.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(1, Engine.calls("NativePlayAudioComplete").size());
		assertSame(music, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void durationInWholeSecondsOrMinusOneAndRecordingDeleted() {
		File recording = new File(mTools.requestTempFilePath());
		// 5000 ms comes back as 5 whole seconds and measuring deletes the recording; the missing
		// file gives -1.
		assertEquals(5, mTools.getAudioDuration());
		assertFalse(recording.exists());
		assertEquals(-1, mTools.getAudioDuration(mMissing));
	}

	@Test
	public void soundAlertDefaultOrNoneVibratesButMissingAssetDoesNothing() {
		ShadowVibrator vibrator = shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE));
		ShadowAudioManager audio = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE));
		long[] pattern = {0, 200, 100, 200};
		// An unknown asset returns false without vibrating.
		assertFalse(mTools.playSoundAlert("nosuch", pattern));
		assertFalse(vibrator.isVibrating());

		// emptySoundAlert vibrates the pattern once, repeat -1, as a notification, and requests no
		// audio focus.
		assertTrue(mTools.playSoundAlert("emptySoundAlert", pattern));
		assertNull(audio.getLastAudioFocusRequest());
		assertArrayEquals(pattern, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());
		assertEquals(VibrationAttributes.USAGE_NOTIFICATION,
				((VibrationAttributes) vibrator.getVibrationAttributesFromLastVibration()).getUsage());

		assertTrue(mTools.playSoundAlert("defaultSoundAlert", pattern));
		// The default alert requests focus on the notification stream.
		assertEquals(AudioManager.STREAM_NOTIFICATION, audio.getLastAudioFocusRequest().streamType);
	}

	@Test
	public void speechInitialisesSpeaksAndReportsOnlyLatestUtterance() {
		mTools.initTts();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The init listener is called here with SUCCESS, which reports NativeTtsInitialized(9).
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Arrays.asList("NativeTtsInitialized(9)"), Engine.calls("NativeTtsInitialized"));
		ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));

		// The text is spoken in the locale read from ru_RU; a second later its completion is
		// reported and focus is abandoned with the listener it was requested with.
		assertTrue(mTools.playText("Привет", "ru_RU", 1.5, 1, false));
		assertEquals("Привет", shadowOf(tts).getLastSpokenText());
		assertEquals(new Locale("ru", "RU"), shadowOf(tts).getCurrentLanguage());
		idle(1);
		assertEquals(1, Engine.calls("NativeOnPlayTextComplete").size());
		ShadowAudioManager audio = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE));
		assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener()); // speech done

		Engine.clear();
		// ru-RU works as ru_RU does; of two utterances sent back to back, only the later one
		// reports completion.
		mTools.playText("one", "ru-RU", 1, 1, false);
		mTools.playText("two", "ru-RU", 1, 1, false);
		idle(1);
		assertEquals(1, Engine.calls("NativeOnPlayTextComplete").size());

		assertTrue(mTools.isTextPlaybackSupported("ru_RU"));
		// German was never made available, so it is unsupported and playText returns false.
		assertFalse(mTools.isTextPlaybackSupported("de"));
		assertFalse(mTools.playText("Hallo", "de", 1, 1, false));
	}
}
