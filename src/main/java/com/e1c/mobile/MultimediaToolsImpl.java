/*
 * Plays alert sounds with vibration, recorded or file audio, and text-to-speech for native code,
 * and reports each end of audio or speech through the static native callbacks with the handle
 * mNativeClass. The constructor builds two MediaPlayers: one on the music stream for playback that
 * native code follows, and one on the notification stream for alerts. Each player gets an
 * AudioFocusListener, while the voice listener is made only when the speech engine calls back from
 * initTts, and playText and isTextPlaybackSupported use m_textToSpeech, so initTts must run first.
 * requestTempFilePath, playAudio and getAudioDuration share one temp file that the end-of-playback
 * paths delete. onPause stops any playback not marked for the background, and freeResources
 * releases the players and the engine.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class MultimediaToolsImpl implements App.ActivityListener
{
	/**
	 * Native handle given to the constructor and passed back unchanged to every native callback.
	 */
	private long mNativeClass;

	private AudioManager m_audioManager;

	/**
	 * Sound names playSoundAlert treats specially: DEFAULT_SOUND plays the system notification
	 * sound, and EMPTY_SOUND plays nothing but still lets the vibration run.
	 */
	private static final String DEFAULT_SOUND = "defaultSoundAlert";
	private static final String EMPTY_SOUND = "emptySoundAlert";

	private Vibrator m_vibrator;
    /**
     * Stays false when the reflective hasVibrator lookup fails, which turns off all vibration in
     * playSoundAlert.
     */
    private boolean m_hasVibrator;
	
	private MediaPlayer m_mediaPlyerForNotification;
	private AudioFocusListener m_listenerNotification;

	/**
	 * Set by requestTempFilePath and used by the overloads that take no path; getAudioDuration
	 * deletes it and sets it to null.
	 */
	private File m_tempAudioFile;
	/**
	 * playAudio copies m_tempAudioFile here whatever path it plays, so that file is deleted when
	 * the playback completes, is stopped, loses focus for a while or is freed.
	 */
	private File m_tempAudioPlaybackFile;

	private MediaPlayer m_mediaPlyer;
	private AudioFocusListener m_listenerMusic;
	
	private TextToSpeech m_textToSpeech;
	private AudioFocusListener m_listenerVoice;

	private Locale m_locale;

	/**
	 * Raised by each playText and passed as the utterance id, so completion listeners can ignore
	 * an utterance that an older call started.
	 */
	private int m_utteranceId;
	
	/**
	 * Read by onPause to decide whether speech or music keeps playing when the activity pauses.
	 */
	private boolean m_textPlaybackInBackground;
	private boolean m_audioPlaybackInBackground;

    /**
     * Speech listener created by reflection in initTts; onDone reports only the current utterance
     * id, while onError gives up voice focus and reports completion for any id.
     */
    @SuppressLint("NewApi")
	public class TTSUtteranceProgressListener extends UtteranceProgressListener {
    	
		@Override
		public void onDone(String utteranceId) {
			if (utteranceId.equals(String.valueOf(m_utteranceId))) {
				m_audioManager.abandonAudioFocus(m_listenerVoice);
				NativeOnPlayTextComplete(mNativeClass);
			}
		    
		}
		
		@Override
		public void onStart(String utteranceId) {
			
		}
		
		@Override
		public void onError(String utteranceId) {
			m_audioManager.abandonAudioFocus(m_listenerVoice);
			NativeOnPlayTextComplete(mNativeClass);
		}
	}

	private Object m_utteranceProgressListener;

	/**
	 * One listener per player or engine; m_mp is the music player, the notification player, or
	 * null for speech, and the speech constructor ignores its argument.
	 */
	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

		MediaPlayer m_mp;
		public AudioFocusListener(MediaPlayer mp) {
			m_mp = mp;
		}
		
		public AudioFocusListener(TextToSpeech tts) {
			m_mp = null;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			
			// On permanent loss, music goes through stopAudioPlayback so it reports its position
			// and deletes its temp file, the alert player just stops, and speech is stopped.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				if (m_mp == m_mediaPlyer) {
					stopAudioPlayback();
				}
				else if (m_mp != null)
					m_mp.stop();
				else
					stopTextPlayback();
				break;
			// Only music is lowered, to 20 percent; alerts and speech keep their volume while
			// ducked.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (m_mp != null && m_mp == m_mediaPlyer) {
					m_mp.setVolume(0.2f, 0.2f);
				}
				break;			
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (m_mp != null) {	
					if (m_mp == m_mediaPlyer) {
						m_mp.pause();
						// A transient loss pauses the music and reports the position in whole
						// seconds, as if playback had ended; it gives up focus, so no gain resumes
						// it, and drops the temporary recording.
						m_audioManager.abandonAudioFocus(m_listenerMusic);
						// Position is in whole seconds: 12 500 ms gives 12.
						NativePlayAudioComplete(mNativeClass, m_mediaPlyer.getCurrentPosition() / 1000);
						if (m_tempAudioPlaybackFile != null) {
							m_tempAudioPlaybackFile.delete();
							m_tempAudioPlaybackFile = null;
						}
					} else {
						m_mp.stop();
					}	
				}
				else
					stopTextPlayback();
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				// Focus comes back only after a duck, as a transient loss gives it up; the music
				// returns to full volume.
				if(m_mp != null && m_mp == m_mediaPlyer) {
					m_mp.setVolume(1.0f, 1.0f);
					m_mp.start();
				}
				break;
			}
		}
		
	}
	
	
	/**
	 * Needs App.sActivity for system services; registers itself as an activity listener so onPause
	 * reaches it until freeResources removes it.
	 */
	public MultimediaToolsImpl(long aNativeObject) {
		m_audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);

		m_mediaPlyer = new MediaPlayer();
		m_mediaPlyer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// On natural end, gives up music focus, reports the final position in seconds and deletes
		// the temp recording.
		m_mediaPlyer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				m_audioManager.abandonAudioFocus(m_listenerMusic);
				NativePlayAudioComplete(mNativeClass, mp.getCurrentPosition() / 1000);
				if (m_tempAudioPlaybackFile != null) {
					m_tempAudioPlaybackFile.delete();
					m_tempAudioPlaybackFile = null;
				}
			}
		});
		
		m_listenerMusic = new AudioFocusListener(m_mediaPlyer);
		
		m_mediaPlyerForNotification = new MediaPlayer();
		m_mediaPlyerForNotification.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		// Alerts only give up their focus at the end and report nothing to native code.
		m_mediaPlyerForNotification.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				m_audioManager.abandonAudioFocus(m_listenerNotification);
			}
		});
		
		m_listenerNotification = new AudioFocusListener(m_mediaPlyerForNotification);
		
		m_vibrator = (Vibrator)App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);
	
		m_hasVibrator = false;
		// hasVibrator is looked up by reflection, and any failure leaves m_hasVibrator false.
		try
        {
            Method hasVibrator = Vibrator.class.getMethod("hasVibrator");
            m_hasVibrator = (boolean)hasVibrator.invoke(m_vibrator);
        }
        catch (Throwable e)
        {}
        
		
		mNativeClass = aNativeObject;
		m_utteranceId = 0;

		m_tempAudioFile = null;
		m_tempAudioPlaybackFile = null;

		App.sActivity.addActivityListener(this);
	}
	
	/**
	 * Returns false only when a named asset cannot be prepared, and then it does not vibrate; a
	 * missing default sound or denied focus still returns true. The vibration pattern runs once.
	 */
	public boolean playSoundAlert(String soundAlertFileName, long[] vibrationPattern) {
				
		boolean readyToPlay = false;
		
		if (m_mediaPlyerForNotification.isPlaying()) {
			m_mediaPlyerForNotification.stop();
		}
		
		// Any other name is read from the assets, e.g. "beep" opens sounds/beep.mp3.
		if(soundAlertFileName.equals(DEFAULT_SOUND)) {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (notification != null && prepareMediaPlyer(notification, m_mediaPlyerForNotification)) {
				readyToPlay = true;
			}
		} else if(!soundAlertFileName.equals(EMPTY_SOUND)) {
			if (!prepareMediaPlyer(soundAlertFileName, m_mediaPlyerForNotification)) {
				return false;
			}
			readyToPlay = true;
		}
		
		if (readyToPlay) {
			// Short focus that lets other audio duck instead of stopping; if denied, the sound is
			// prepared but not started.
			int result = m_audioManager.requestAudioFocus(m_listenerNotification, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				m_mediaPlyerForNotification.start();
			}
		}
		
		if (m_hasVibrator) {
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP)
	        {
				// Vibrate with notification audio attributes, looked up by reflection
				try {
					// Any failure in this reflective chain skips the vibration without error; -1
					// means the pattern is not repeated.
					Class<?> audioAttributesClass = Class.forName("android.media.AudioAttributes");
					Class<?> audioAttributesBuilderClass = Class.forName("android.media.AudioAttributes$Builder");
					Object audioAttributesBuilder = audioAttributesBuilderClass.newInstance();
					Method setUsage = audioAttributesBuilderClass.getMethod("setUsage", int.class);
					Field USAGE_NOTIFICATION = audioAttributesClass.getField("USAGE_NOTIFICATION");
					setUsage.invoke(audioAttributesBuilder, USAGE_NOTIFICATION.getInt(null));
					Method build = audioAttributesBuilderClass.getMethod("build");
					Object audioAttributes = build.invoke(audioAttributesBuilder);
					Method vibrate = Vibrator.class.getMethod("vibrate", new Class[]{Class.forName("[J"), int.class, audioAttributesClass});			
					vibrate.invoke(m_vibrator, new Object[]{vibrationPattern, -1, audioAttributes});
				} catch (Throwable e) {
				} 
	        }
	        else
	        {
	        	m_vibrator.vibrate(vibrationPattern, -1);
	        }
		}
			
		
		return true;
	}

	/**
	 * Returns null when the file cannot be created; each call replaces m_tempAudioFile without
	 * deleting the one before.
	 */
	public String requestTempFilePath() {
		String path = null;
		try {
			// Create a temp file in the cache directory
			m_tempAudioFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir());
		} catch (IOException e) {
			return path;
		}

		path = m_tempAudioFile.getAbsolutePath();
		return path;
	}

	/**
	 * Needs a file from requestTempFilePath that getAudioDuration has not yet deleted.
	 */
	public boolean playAudio(int second, boolean inBackground) {
		return playAudio(m_tempAudioFile.getAbsolutePath(), second, inBackground);
	}

	public boolean playAudio(String soundFilePath, int second, boolean inBackground) {
		boolean success = true;

		// Stopping first lets a running playback report and delete its temp file before
		// m_tempAudioPlaybackFile is overwritten.
		stopAudioPlayback();
		m_tempAudioPlaybackFile = m_tempAudioFile;
		m_audioPlaybackInBackground = inBackground;
		
		Uri audioFile = Uri.parse(soundFilePath);
		
		if(prepareMediaPlyer(audioFile, m_mediaPlyer)) {
			int result = m_audioManager.requestAudioFocus(m_listenerMusic, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			// If focus is denied, the method still returns true, but nothing plays and no
			// completion is reported.
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				// Start point in milliseconds: second 30 seeks to 30 000.
				m_mediaPlyer.seekTo(second * 1000);
				m_mediaPlyer.start();
			}
		}
		else
			success = false;
		return success;
	}

	/**
	 * Acts only while playing, so a player paused by a transient focus loss is not reported a
	 * second time.
	 */
	public void stopAudioPlayback() {
		if (m_mediaPlyer != null && m_mediaPlyer.isPlaying()) {
			m_mediaPlyer.stop();
			m_audioManager.abandonAudioFocus(m_listenerMusic);
			NativePlayAudioComplete(mNativeClass, m_mediaPlyer.getCurrentPosition() / 1000);

			if (m_tempAudioPlaybackFile != null) {
				m_tempAudioPlaybackFile.delete();
				m_tempAudioPlaybackFile = null;
			}
		}
	}

	public int getAudioDuration() {
		return getAudioDuration(m_tempAudioFile.getAbsolutePath());
	}
	
	/**
	 * Uses its own player so current playback is untouched; 95 700 ms gives 95, and -1 means
	 * prepare failed. It deletes m_tempAudioFile whatever path is passed.
	 */
	public int getAudioDuration(String soundFilePath) {
		int duration = -1;
		MediaPlayer mediaPlyer = new MediaPlayer();
		Uri audioFile = Uri.parse(soundFilePath);

		if(prepareMediaPlyer(audioFile, mediaPlyer)) {
			duration = mediaPlyer.getDuration() / 1000;
		}
		mediaPlyer.release();
		
		if (m_tempAudioFile != null) {
			m_tempAudioFile.delete();
			m_tempAudioFile = null;
		}

		return duration;
	}

	/**
	 * Returns false when the language is unavailable or the reflective speak call fails; denied
	 * focus still returns true with no speech and no callback.
	 */
	public boolean playText(String text, String language, double speed,
			double pitch, boolean inBackground) {

		stopTextPlayback();

		m_textPlaybackInBackground = inBackground;
		m_utteranceId++;
		
		m_locale = getLocaleForLanguage(language);
		if(m_locale == null)
			return false;
		
	    m_textToSpeech.setLanguage(m_locale);
	    m_textToSpeech.setSpeechRate((float)speed);
	    m_textToSpeech.setPitch((float)pitch);
		
		int result = m_audioManager.requestAudioFocus(m_listenerVoice, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			// On these releases speak takes a Bundle and the id string, called by reflection;
			// older ones take the id in a parameter map.
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
				try
		        {
					Method speak = TextToSpeech.class.getMethod("speak", new Class[]{ CharSequence.class, int.class, Bundle.class, String.class });			
					speak.invoke(m_textToSpeech, new Object[]{ text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(m_utteranceId) });
		        }
		        catch (Throwable e)
		        {
		        	return false;
		        }
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
			    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(m_utteranceId));
			    m_textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
			}
		}
		return true;
	}

	/**
	 * Voice focus is given up here only if the engine is still speaking.
	 */
	public void stopTextPlayback() {
		if (m_textToSpeech != null && m_textToSpeech.isSpeaking()) {
			m_textToSpeech.stop();
			m_audioManager.abandonAudioFocus(m_listenerVoice);
		}
	}
	
	public boolean isTextPlaybackSupported(String language) {	
		return getLocaleForLanguage(language) != null;
	}
	
	/**
	 * An empty language selects the device default; the result is null when the engine lacks data
	 * or support for it.
	 */
	private Locale getLocaleForLanguage(String language) {
		Locale locale;
		if(language.isEmpty())
			locale = Locale.getDefault();
		else
			locale = Utils.localeByString(language);
		if(!checkLocaleAvaliability(locale))
			locale = null;
		
		return locale;
	}

	private boolean checkLocaleAvaliability(Locale locale) {	
		// Any other result, such as support for the language without the country, counts as
		// available.
		return m_textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA && m_textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED;
	}
	
	/**
	 * Gives the anonymous init listener the outer instance, which the inner listener's constructor
	 * needs as its first argument.
	 */
	public MultimediaToolsImpl getMultimediaToolsImplInstance() {
		return this;
	}
	
	/**
	 * The engine calls onInit later; whatever the status, it sets a completion listener, makes the
	 * voice focus listener and calls NativeTtsInitialized.
	 */
	public void initTts() {
		m_textToSpeech = new TextToSpeech(App.sActivity, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				    try
	                {
	                    Constructor<?> utteranceProgressListenerConstructor =  Class.forName("com.e1c.mobile.MultimediaToolsImpl$TTSUtteranceProgressListener").getDeclaredConstructors()[0];
	                    m_utteranceProgressListener = utteranceProgressListenerConstructor.newInstance(getMultimediaToolsImplInstance());
	                    Method setOnUtteranceProgressListener = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", Class.forName("android.speech.tts.UtteranceProgressListener"));
	                    setOnUtteranceProgressListener.invoke(m_textToSpeech, new Object[]{m_utteranceProgressListener});
	                  }
	                  catch (Throwable e)
	                  {}
				} else {
					m_textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String utteranceId) {
							if (utteranceId.equals(String.valueOf(m_utteranceId))) {
								m_audioManager.abandonAudioFocus(m_listenerVoice);
								NativeOnPlayTextComplete(mNativeClass);
							}
						}	
					});
				}
				
				m_listenerVoice = new AudioFocusListener(m_textToSpeech);
				NativeTtsInitialized(mNativeClass);
				
			}
		});
	}
	
	/**
	 * Resetting first lets the player be reused from any state; a missing asset raises IOException
	 * and gives false.
	 */
	private boolean prepareMediaPlyer(String soundAlertFileName, MediaPlayer mediaPlyer) {
		try {
			String soundAlertFilePath = String.format("sounds/%s.mp3", soundAlertFileName);
			
			AssetFileDescriptor soundAlertDescriptor = App.sActivity.getAssets()
					.openFd(soundAlertFilePath);
			
			mediaPlyer.reset();
			try {
				mediaPlyer.setDataSource(soundAlertDescriptor.getFileDescriptor(),
						soundAlertDescriptor.getStartOffset(),
						soundAlertDescriptor.getLength());
			} finally {
				// Closing the descriptor after setDataSource, even a failed one, keeps the asset
				// open only as long as the player needs it.
				soundAlertDescriptor.close();
			}
			mediaPlyer.prepare();
			
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Catches the argument, security and state exceptions as well, so any failure to open or
	 * prepare the URI gives false.
	 */
	private boolean prepareMediaPlyer(Uri uri, MediaPlayer mediaPlyer) {
		try {
			
			mediaPlyer.reset();
			mediaPlyer.setDataSource(App.sActivity, uri);
			mediaPlyer.prepare();
			
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Listeners are detached before stopping so teardown sends no completion to native code; after
	 * this the players are released and cannot be used again.
	 */
	public void freeResources() {
		
		if (m_textToSpeech != null) {
		
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				try {	
					Method setOnUtteranceProgressListener = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", Class.forName("android.speech.tts.UtteranceProgressListener"));
					setOnUtteranceProgressListener.invoke(m_textToSpeech, new Object[]{null});
				} catch (Throwable e) {
				}
			} else
				m_textToSpeech.setOnUtteranceCompletedListener(null);
			
			m_audioManager.abandonAudioFocus(m_listenerVoice);
			stopTextPlayback();
			m_textToSpeech.shutdown();
		}
		
		if (m_mediaPlyer != null) {
			m_mediaPlyer.setOnCompletionListener(null);
			
			m_audioManager.abandonAudioFocus(m_listenerMusic);
			
			m_mediaPlyer.stop();
			m_mediaPlyer.release();

			if (m_tempAudioPlaybackFile != null) {
				m_tempAudioPlaybackFile.delete();
				m_tempAudioPlaybackFile = null;
			}
		}
		
		if (m_mediaPlyerForNotification != null) {
			m_mediaPlyerForNotification.setOnCompletionListener(null);
			
			m_audioManager.abandonAudioFocus(m_listenerNotification);
			
			m_mediaPlyerForNotification.stop();
			m_mediaPlyerForNotification.release();
		}
		
		// Unregistering keeps onPause from touching the released players.
		App.sActivity.removeActivityListener(this);
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		if (!m_textPlaybackInBackground) {
			stopTextPlayback();
		}
		if (!m_audioPlaybackInBackground) {
			stopAudioPlayback();
		}
	}

	@Override
	public void onDestroy() {
		
	}
	
	static native void NativePlayAudioComplete(long aClass, int position);
	static native void NativeOnPlayTextComplete(long aClass);
	static native void NativeTtsInitialized(long aClass);


	@Override
	public void onRotate() {
	}
}
