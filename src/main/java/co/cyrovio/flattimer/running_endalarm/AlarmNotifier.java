package co.cyrovio.flattimer.running_endalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.Logger;
import co.cyrovio.flattimer.prefs.SettingsPrefs;

import java.io.IOException;
import java.util.Locale;

/**
 * Plays the end-of-timer alarm: sound, repeated speech of the timer name, vibration, and
 * light-sensor logging. Preferences are read once in the constructor. stopAll() stops sound,
 * vibration and speech and unregisters the sensor.
 */
public class AlarmNotifier {
	//Service Variables
	Context context;
	Vibrator vibrator;
	AudioManager audioManager;
	SharedPreferences prefs;
	//Sound
	MediaPlayer mediaPlayer;
	Uri alarmUri;
	Integer soundRepeat;
	//TTS Voice
	TextToSpeech tts;
	String speechText;
	String alarmName;
	Integer voiceRepeat;
	//SoundVoice Count
	int voiceCount = 1;
	int voiceLimit;
	//Settings
	String ringtone;
	Boolean soundOn;
	Boolean voiceOn;
	Boolean vibrateOn;
	Boolean systemSound;
	Boolean airGesture;
	//Other
	boolean screenOn = false;
	boolean soundPlaying = false;
	//Air Gesture
	SensorManager sensorManager;
	Sensor lightSensor;
	SensorEventListener lightListener;
	boolean sensorRegistered = false;
	float lightValue;
	float previousLightValue;
	//Methods

	public AlarmNotifier(Context context) {
		// EntryPoint!!
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Settings are read only here. Later preference changes do not affect this instance.
		loadSettings();
	}

	private void speakAlarmName() {
		//알람이름을 음성으로 재생하는 소스
		if(alarmName.equals("")) {
			speechText = context.getResources().getString(R.string.tts_timer_end);
		} else {
			speechText = alarmName + " " + context.getResources().getString(R.string.is_end);
		}

		// onDone calls back into this method, so each finished utterance schedules the next one
		// 750 ms later. With voiceLimit 2, the name is spoken twice; with 0, it is not spoken
		// at all.
		final String utteranceId = this.hashCode() + "";
		// 반복 설정을 적용한다. -1 은 무한루프 도는것 임
		if(voiceLimit == -1) {
			//해당 지연시간마다 반복 실행
			final java.util.Timer timer = new java.util.Timer();
			timer.schedule(
				new java.util.TimerTask() {
				@Override
				public void run() {
					// QUEUE_FLUSH drops anything still queued. Each repeat runs on a new Timer
					// thread, which ends after it.
					tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
					timer.cancel();
				}
			}, 750);
		}
		else if(voiceCount <= voiceLimit) {
			voiceCount++;
			//해당 지연시간마다 반복 실행
			new java.util.Timer().schedule(
			new java.util.TimerTask() {
				@Override
				public void run() {
					tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
				}
			}, 750);
		}
	}

	/**
	 * Only when the ringtone opens and the alarm stream volume is non-zero is the player prepared,
	 * started and marked soundPlaying, and stopAll() releases it. Otherwise it is released here.
	 * soundRepeat -1 loops endlessly.
	 */
	public void playSound() {
		mediaPlayer = new MediaPlayer();

	// 음악 플레이어 데이터 소스 설정
		try {
			// On an error the player is released and no sound plays.
			mediaPlayer.setDataSource(context, alarmUri);
		} catch (IllegalArgumentException
				| SecurityException
				| IllegalStateException
				| IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			return;
		}
		if(audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0){
			//볼륨이 0 이 아닐때만 재생함.
		//MediaPlayer 객체의 스트림 유형을 ALARM 으로 설정.
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		//미디어 플레이어 장치 준비
			try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			return;
		}
		//선택된 횟수만큼 MediaPlayer 재생
			if(soundRepeat == -1)
			{
				mediaPlayer.start();
				mediaPlayer.setLooping(true);
				Logger.log("로그 알람액티 : NumAlramSound player Loop");
		} else {
			mediaPlayer.start();
				Logger.log("로그 알람액티 : NumAlramSoundplay None Loop ");
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					//알람사운드 반복동작영역
					int playCount = 1;
					// Captured when the listener is created. Restarts continue while playCount <
					// maxRepeat, so soundRepeat 1 gives one play in all.
					int maxRepeat = soundRepeat;
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						//재생 횟수를 채우지 않았으면 다시 시작한다
						if(playCount < maxRepeat)
						{
							playCount++;
							mp.seekTo(0);
							mp.start();
						}
					}
				});
			}
			soundPlaying = true;
		} else {
			mediaPlayer.release();
		}
	}
	//Air Gesture
	public void logLightValue() {
		//입력 값을 로그에 출력
		String input = String.valueOf(lightValue - previousLightValue);
		Logger.log("로그 조도센서 before-After "+ input);
	}

	public void vibrate() {
		//패턴 지정
		long pattern[] = {1000, 500, 1000, 500};
		//진동 재생 반복 설정
		int repeat = 0; //0은 무한반복, -1 은 반복 안함
		vibrator.vibrate(pattern, repeat);
	}

	public void stopAll() {
		if(soundPlaying == true) {
			mediaPlayer.stop();
			mediaPlayer.release();
			soundPlaying = false;
		}
		if (vibrator.hasVibrator()) {
			vibrator.cancel();
		}
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

	//조도센서 해제
		if (sensorRegistered) {
			sensorManager.unregisterListener(lightListener);
		}
		if (vibrator.hasVibrator()) {
			vibrator.cancel();
		}
	}

	public void loadSettings() {
		alarmName = SettingsPrefs.Companion.getTimerName(context);
		ringtone = prefs.getString("ringtonePref", Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
		soundOn = prefs.getBoolean("stateTimerAlramSoundOn", true);
		voiceOn = prefs.getBoolean("stateTimerAlramVoiceOn", true);
		vibrateOn = prefs.getBoolean("stateTimerAlramVibrate", true);
		systemSound = prefs.getBoolean("stateSystemSound", false);
		// Throws NumberFormatException if the stored value is not numeric. "-1" means endless for
		// both sound and voice.
		soundRepeat = Integer.valueOf(prefs.getString("repeatNumberAlramSound", "1"));
		voiceRepeat = Integer.valueOf(prefs.getString("repeatNumberAlramVoice", "1"));
		airGesture = prefs.getBoolean("stateAirGesture", true);
		screenOn = prefs.getBoolean("stateScreenOn", true);
		Logger.log("로그 알람액티 : NumAlramSound" + soundRepeat.toString());
		Logger.log("로그 알람액티 : NumAlramVoice" + voiceRepeat.toString());
		// The limit that speakAlarmName compares voiceCount against.
		voiceLimit = voiceRepeat;
		alarmUri = Uri.parse(ringtone);
	}

	/**
	 * The flag is set before registering, so stopAll() unregisters the listener.
	 */
	public void startLightSensor()
	{
		if(airGesture) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);	//에어제스쳐 조도센서
			if (sensorManager != null)
			{
				lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			} // 이벤트 리스너 구현
	    	lightListener = new SensorEventListener()
			{
				@Override
				public void onSensorChanged(SensorEvent event)
				{
					// previousLightValue starts at 0, so the first log shows the raw reading.
					lightValue = event.values[0];
					logLightValue();
					previousLightValue = lightValue;
				}
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			};

			sensorRegistered = true;

			// 주기 설정!!
			sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * With systemSound on, the ringer mode decides: silent plays nothing, vibrate only vibrates,
	 * normal follows the settings. The light sensor starts in every case.
	 */
	public void triggerAlarm() {
		if(systemSound) {
			switch (audioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					vibrate();
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					if(soundOn) {
						playSound();
					}
					if(voiceOn)	{
						startVoice();
					}
					if(vibrateOn) {
						vibrate();
					}
					break;
			}
		} else {
			if(soundOn) {
				playSound();
			}
			if(voiceOn)	{
				startVoice();
			}
			if(vibrateOn) {
				vibrate();
			}
		}
		startLightSensor();
	}

	/**
	 * Speech starts only in onInit, once the engine reports no ERROR.
	 */
	public void startVoice() {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			protected void finalize() throws Throwable {
				super.finalize();
			}

			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
						@Override
						public void onStart(String utteranceId) {

						}

						@Override
						public void onDone(String utteranceId) {
							speakAlarmName();
						}

						@Override
						public void onError(String utteranceId) {

						}
					});
					tts.setLanguage(Locale.getDefault());
					// The four-argument speak() used in speakAlarmName exists from LOLLIPOP, so
					// nothing is spoken on earlier versions.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
						speakAlarmName();
					}
				}
			}
		});
		tts.setSpeechRate((float) 1.0);
	}

	
}
