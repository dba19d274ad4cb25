/*
 * Runs a program of timed items as an Android service. The items are read from saved JSON into
 * parallel lists, and a handler on the main looper turns message codes into state changes. Each
 * item runs as a CountDownTimer whose finish posts MSG_END; the handler then either starts an
 * interval phase before the next item or, after the last item, ends the program and raises the
 * alarm screen or broadcast. All program state lives in the companion object, shared as static
 * fields, and getContext needs a constructed service instance. Position, state and names are saved
 * to SettingsPrefs as they change, and sound, speech and vibration follow the user's settings and
 * the ringer mode.
 */
package co.cyrovio.flattimer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Vibrator
import android.os.strictmode.ServiceConnectionLeakedViolation
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.widget.Toast
import co.cyrovio.flattimer.MainActivity
import co.cyrovio.flattimer.R
import co.cyrovio.flattimer.noti.TimerAlarmReceiver
import co.cyrovio.flattimer.noti.TimerNotifications
import co.cyrovio.flattimer.prefs.AppFlags
import co.cyrovio.flattimer.prefs.DelayedMessageRunnable
import co.cyrovio.flattimer.prefs.SettingsPrefs
import co.cyrovio.flattimer.prefs.TimerState
import co.cyrovio.flattimer.program.ProgramItem
import co.cyrovio.flattimer.running_endalarm.AlramProgramActivity
import co.cyrovio.flattimer.running_interval.TimerProgramActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * A foreground service that owns the system services, the sound pool, the notification channel and
 * a worker thread, and loads the program into the companion's lists when it is created. It returns
 * no binder; callers use the start and stop intents and the companion's handler.
 */
class TimerProgramService : Service() {

    /**
     * Actions matched in onStartCommand; an intent with any other action only refreshes the
     * running flag and the ticking setting.
     */
    private val START_ACTION: String = "ACTION_START_FOREGROUND_PROGRAM_SERVICE"
    private val STOP_ACTION: String = "ACTION_STOP_FOREGROUND_PROGRAM_SERVICE"
    /**
     * Channel id and visible name used when startForegroundNotification creates the channel on
     * Android 8.0 and later.
     */
    private val CHANNEL_ID: String = "menu_timer"
    private val CHANNEL_NAME: String = "FlatTimer"

    /**
     * Set by the SoundPool load-complete listener. Because it is an instance field that starts
     * false, onCreate loads the pool on each new instance.
     */
    private var soundsLoaded = false
    /**
     * Background thread and its handler, created in onCreate only while no handler message has set
     * started yet, and quit in onDestroy.
     */
    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null

    /**
     * Publishes this instance as soon as it is constructed, before onCreate, so getContext can
     * reach the application context.
     */
    init {
        instance = this
    }

    /**
     * Holds all program state as static fields, so the handler, both countdowns and other classes
     * share one copy. The service instance only supplies the system services, the sound pool and
     * the item lists.
     */
    companion object TimerController {
        @JvmField val controller = this
        @JvmField val NOTIFICATION_ID = 1220
        /**
         * Message codes for handler; each branch of handleMessage maps one code to a timer action.
         */
        @JvmField val MSG_PREPARED = 0x02
        @JvmField val MSG_START = 0x03
        @JvmField val MSG_PAUSE = 0x04
        @JvmField val MSG_END = 0x05
        @JvmField val MSG_CANCEL = 0x06
        @JvmField val MSG_RESUME = 0x07
        @JvmField val MSG_NEXT = 0x08
        @JvmField val MSG_PREVIOUS = 0x09
        @JvmField val MSG_SKIP_INTERVAL = 0x0a
        @JvmField val MSG_BACK_INTERVAL = 0x0b
        @JvmField val MSG_TOGGLE = 0x14
        /**
         * Read once, when the companion is first initialized, and not on each log call.
         */
        @JvmField var debugLog = SettingsPrefs.isDebugLogging()

        /**
         * timer runs the current item and intervalTimer runs the pause between items.
         * startCountdown and startIntervalCountdown replace them, and cancelAllTimers cancels
         * them.
         */
        @JvmField var timer: CountDownTimer? = null
        @JvmField var intervalTimer: CountDownTimer? = null
        @JvmField var streamManager: AudioManager? = null
        @JvmField var programJson: String? = null
        /**
         * Parallel lists filled by loadProgramData, so index i of each list describes programList
         * item i. timeList holds lengths in milliseconds, because startNextTimer passes them
         * straight to CountDownTimer.
         */
        @JvmField var programList: ArrayList<ProgramItem>? = null
        @JvmField var timeList: ArrayList<Int>? = null
        @JvmField var nameList: ArrayList<String>? = null
        @JvmField var timeStringList: ArrayList<String>? = null
        @JvmField var musicUriList: ArrayList<String>? = null
        @JvmField var currentTimerName = ""
        @JvmField var autoStartNext = false
        @JvmField var intervalSeconds = 5
        @JvmField var ttsEnabled = false
        @JvmField var tickPlaying = false
        @JvmField var running = false
        @JvmField var intervalRunning = false
        @JvmField var started = false
        /**
         * timeLeft holds milliseconds after startNextTimer or resumeProgram sets it, but whole
         * seconds once onTick has run. pausedTime holds milliseconds.
         */
        @JvmField var timeLeft: Long = 0
        @JvmField var lastMessage = 0
        @JvmField var pausedTime: Long = 0
        /**
         * Program position. After startNextTimer starts item i, both counters equal i + 1, so
         * nowTimer is the index of the item to start next and nextTimer - 1 is the item running or
         * just ended. Both go back to 0 when the program stops or finishes.
         */
        @JvmField var nowTimer = 0
        @JvmField var nextTimer = 0
        /**
         * Stream ids returned by SoundPool.play; tickStreamId is what stopTickSound needs to stop
         * the looping tick.
         */
        @JvmField var tickStreamId = 0
        @JvmField var toneStreamId = 0
        /**
         * Sound for the current item: "default" selects the SoundPool tick, and any other value is
         * handed to MusicPlayer.
         */
        @JvmField var currentMusicUri = "default"
        @JvmField var systemSoundOn = false
        @JvmField var tickingEnabled = false
        @JvmField var alarmNextTimer = false
        @JvmField var intervalSoundOn = false
        @JvmField var ttsSpeaking = false
        /**
         * The tick runnable most recently posted by playIntervalMusic; setting it to null makes a
         * delayed run do nothing.
         */
        private var pendingTick: Runnable? = null

        /**
         * Callback handler
         */
        @JvmField
        var handler: Handler = object : Handler(Looper.getMainLooper()) {
            // Runs on the main looper, so messages from other threads, the countdown callbacks and
            // the UI updates all meet on one thread. Every message records its code in lastMessage
            // and sets started, which stops onCreate from creating another worker thread.
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                lastMessage = msg.what
                if (debugLog) {
                    Log.d("로그 handleMessage ", lastMessage.toString())
                }
                started = true
                when (msg.what) {
                    // Only logged; no state changes besides lastMessage and started.
                    MSG_PREPARED -> if (debugLog) Log.d("로그 proSer 쓰레드", "TIMER_PREPARED")
                    // Starts the item at index nowTimer, or finishes the program if nowTimer has
                    // reached the list size.
                    MSG_START -> {
                        startNextTimer()
                        if (debugLog) Log.d("로그 proSer 쓰레드", "TIMER START")
                    }
                    MSG_PAUSE -> {
                        pauseTimer()
                        if (debugLog) Log.d("로그 proSer 쓰레드", "TIMER_PAUSE")
                    }
                    // resumeProgram only restores timeLeft from pausedTime; the countdown is
                    // restarted here with that remaining time.
                    MSG_RESUME -> {
                        resumeProgram()
                        startCountdown()
                        if (debugLog) Log.d("로그 proSer 쓰레드", "TIMER_RESUME")
                    }
                    // Leaves the interval phase by stepping back to the item that just ended, then
                    // refreshes the buttons for the new state.
                    MSG_BACK_INTERVAL -> {
                        cancelIntervalBack()
                        TimerProgramActivity.updateButtons()
                        if (debugLog) Log.d("로그 proSer 쓰레드", "NO_INTERVAL_AND_GO")
                    }
                    // Leaves the interval phase early and starts the upcoming item at once.
                    MSG_SKIP_INTERVAL -> {
                        skipIntervalForward()
                        TimerProgramActivity.updateButtons()
                        if (debugLog) Log.d("로그 proSer 쓰레드", "NO_INTERVAL_AND_GO")
                    }
                    MSG_PREVIOUS -> {
                        // While paused, resumeProgram puts the state back to running before
                        // stepping to another item.
                        if (MainActivity.timerState == TimerState.Paused_Program) {
                            resumeProgram()
                        }
                        goToPreviousTimer()
                        TimerProgramActivity.updateButtons()
                    }
                    // As with MSG_PREVIOUS, a paused program first returns to the running state
                    // before skipping forward.
                    MSG_NEXT -> {
                        if (MainActivity.timerState == TimerState.Paused_Program) {
                            resumeProgram()
                        }
                        skipToNextTimer()
                        TimerProgramActivity.updateButtons()
                    }
                    // Posted after an item's countdown finishes; advanceToNextTimer chooses
                    // between an interval phase and the end of the program.
                    MSG_END -> {
                        advanceToNextTimer()
                        if (debugLog) Log.d("로그 proSer 쓰레드", "TIMER_END")
                    }
                    // Resets the counters to 0 and stops speech and sound, cancels both
                    // countdowns, and clears the saved timer name.
                    MSG_CANCEL -> {
                        stopProgram()
                        cancelAllTimers()
                        SettingsPrefs.saveTimerName("", getContext())
                        if (debugLog) Log.d("로그 proSer 쓰레드", "TIMER_CANCEL")
                    }
                    // toggleSound ignores this message while the program is paused.
                    MSG_TOGGLE -> toggleSound()
                }
            }
        }

        // Text to Speech Settings
        @JvmField var speechText = ""
        /**
         * Created by initTts only when voice announcements are on; getTts throws if it was never
         * created.
         */
        @JvmField var tts: TextToSpeech? = null

        /**
         * Latest service instance, set in init; getContext dereferences it with !!.
         */
        @JvmField var instance: TimerProgramService? = null
        @JvmField var vibrator: Vibrator? = null
        @JvmField var audioManager: AudioManager? = null
        @JvmField var soundPool: SoundPool? = null
        /**
         * Maps the fixed keys 1, 2 and 3 to the SoundPool ids of the tick, the alert tone and the
         * countdown peep loaded in initSoundPool.
         */
        @JvmField var soundsMap: HashMap<Int, Int>? = null
        @JvmField var notificationManager: NotificationManager? = null
        @JvmField var notificationBuilder: Notification.Builder? = null

        /**
         * Waits 100 ms, then vibrates for 1000 ms; the repeat index -1 means the pattern runs
         * once.
         */
        fun vibrateDevice() {
            val pattern = longArrayOf(100, 1000)
            getVibrator().vibrate(pattern, -1)
        }

        /**
         * Rereads the interval-voice setting on each call and builds a TextToSpeech only when it
         * is on. The engine can be used only after TtsInitListener.onInit has run.
         */
        fun initTts() {
            setTtsEnabled(SettingsPrefs.isIntervalVoiceOn(getContext()))
            if (getTtsEnabled()) {
                try {
                    setTts(TextToSpeech(
                            getContext(),
                            TtsInitListener()))
                } catch (e: ServiceConnectionLeakedViolation) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Builds one sentence that names item index as ended and item index + 1 as next, then
         * speaks it 750 ms later on a java.util.Timer thread. nameList must therefore hold an
         * entry at index + 1.
         */
        private fun speakTimerInfo(index: Int) {
            if (getTtsEnabled()) {
                try {
                    val name: String = getNameList()[index]
                    val nextName: String = getNameList()[index + 1]
                    setSpeechText(name + "," + getContext().getString(R.string.is_end) + "," + getContext()
                            .getString(R.string.next_timer_is) + ","
                            + nextName + "," + getContext().getString(R.string.next_timer_is_end))
                    // The companion's hash code serves as the utterance id passed to speak.
                    val utteranceId: String = hashCode().toString() + ""
                    val timer = Timer()
                    timer.schedule(SpeakTask(utteranceId), 750)
                } catch (e: ArrayIndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * QUEUE_FLUSH drops anything still queued, so only the latest announcement is heard.
         */
        private class SpeakTask(var utteranceId: String) : TimerTask() {
            override fun run() {
                getTts().speak(getSpeechTextValue(), TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            }
        }

        /**
         * For any status other than ERROR, attaches the progress listener and sets the device's
         * default locale.
         */
        private class TtsInitListener : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                if (status != TextToSpeech.ERROR) {
                    getTts().setOnUtteranceProgressListener(TtsProgressListener())
                    getTts().setLanguage(Locale.getDefault())
                }
            }

            class TtsProgressListener : UtteranceProgressListener() {
                override fun onStart(s: String) {}
                /**
                 * The only place where ttsSpeaking becomes true; stopTts checks that flag before
                 * stopping and shutting down the engine.
                 */
                override fun onDone(s: String) {
                    setTtsSpeaking(true)
                }

                override fun onError(s: String) {}
            }
        }

        /**
         * Does nothing unless ttsSpeaking is true. A TextToSpeech that has been shut down cannot
         * speak again, so initTts must build a new one before the next announcement.
         */
        private fun stopTts() {
            if (getTtsSpeaking()) {
                try {
                    getTts().stop()
                    getTts().shutdown()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }

        // Hard coded sound effects
        fun playAlertTone() {
            // Rereads the interval-sound setting each time, so a change applies to the next alert.
            setIntervalSoundOn(SettingsPrefs.isIntervalSoundOn(getContext()))
            if (getIntervalSoundOn()) {
                // Scales playback by the current music volume; for example, 7 of 15 gives about
                // 0.47 for both channels. Loop 0 plays the tone once.
                val volume: Float = getStreamManager().getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                        getStreamManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                setToneStreamId(getSoundPool().play(getSoundsMap()[2]!!, volume, volume, 1, 0, 1.0f))
            }
        }

        /**
         * Posted with a 300 ms delay by playIntervalMusic. The identity check against pendingTick
         * turns a stale run into a no-op.
         */
        class PlaySoundRunnable(private val volume: Float) : Runnable {
            override fun run() {
                // A loop count of -1 repeats the tick sound until stopTickSound stops this stream
                // id, which is kept in tickStreamId. A run that stopTickSound dropped plays
                // nothing.
                if (pendingTick !== this) return
                setTickStreamId(getSoundPool().play(getSoundsMap()[1]!!, volume, volume, 1,
                        -1, 1.0f))
            }
        }

        /**
         * With the system-sound setting on, the tick plays only when the ringer is in normal mode;
         * with it off, the tick plays whatever the ringer mode is. playStartSound and
         * announceTimerAt use the same rule.
         */
        fun playCountdownSound() {
            setSystemSoundOn(SettingsPrefs.isSystemSound(getContext()))
            if (getSystemSoundOn()) {
                if (getAudioManager().ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    playIntervalMusic()
                }
            } else {
                playIntervalMusic()
            }
        }

        // user defined sound effects
        fun playIntervalMusic() {
            // Nothing plays unless ticking is enabled; onStartCommand reads that value from
            // settings, and toggleSound flips it.
            if (getTickingEnabled()) {
                if (getCurrentMusicUri() == "default") {
                    if (!getTickPlaying()) {
                        val volume: Float = getStreamManager().getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                                getStreamManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // Handler() binds to the looper of the calling thread, so this call
                        // expects the main thread, where the handler and the CountDownTimer
                        // callbacks run.
                        Handler().postDelayed(
                                PlaySoundRunnable(volume).also { pendingTick = it },
                                300)
                        // tickPlaying stays true while the looping tick stream is playing. This
                        // keeps it from being started twice and tells stopTickSound there is a
                        // stream to stop.
                        setTickPlaying(true)
                    }
                } else {
                    MusicPlayer.play(getContext(), getCurrentMusicUri())
                }
            }
        }

        /**
         * Stops the SoundPool tick only if tickPlaying shows one was started, and clears
         * pendingTick so that a queued start is dropped. The state must be set before this call:
         * pauseTimer sets Paused_Program before cancelAllTimers reaches here, so MusicPlayer is
         * paused rather than stopped.
         */
        fun stopTickSound() {
            if (getTickPlaying()) {
                getSoundPool().stop(getTickStreamId())
                setTickPlaying(false)
                pendingTick = null
            }
            if (MainActivity.timerState == TimerState.Paused_Program) {
                MusicPlayer.pause()
            } else {
                MusicPlayer.stop()
            }
        }

        /**
         * Rereads the system-sound and next-timer-alarm settings. The peep (key 3) plays at full
         * volume only when the alarm setting is on and, if system sound is on, the ringer is
         * normal. The vibration runs in every case: off 0, on 250, off 750, on 250, off 750, on
         * 600 ms.
         */
        fun playEndAlert() {
            setSystemSoundOn(SettingsPrefs.isSystemSound(getContext()))
            setAlarmNextTimer(SettingsPrefs.isAlarmNextTimer(getContext()))
            if (getSystemSoundOn()) {
                if (getAudioManager().ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                        getAlarmNextTimer()) {
                    getStreamManager().getStreamVolume(AudioManager.STREAM_MUSIC)
                    getStreamManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    getSoundPool().play(getSoundsMap()[3]!!, 1.0f, 1.0f, 1, 0, 1.0f)
                }
            } else if (getAlarmNextTimer()) {
                getStreamManager().getStreamVolume(AudioManager.STREAM_MUSIC)
                getStreamManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                getSoundPool().play(getSoundsMap()[3]!!, 1.0f, 1.0f, 1, 0, 1.0f)
            }
            getVibrator().vibrate(longArrayOf(0, 250, 750, 250, 750, 600), -1)
        }

        // Timer Controls
        fun startCountdown() {
            // Saves the running state first, so the button updates that follow see it.
            MainActivity.timerState = TimerState.Running_Program
            SettingsPrefs.saveTimerState(MainActivity.timerState, getContext())
            TimerProgramActivity.updateButtons()
            TimerProgramActivity.updateRunningNavButtons()
            playCountdownSound()
            if (getDebugLog()) {
                Log.d("로그 proSer startTimer", getTimeLeft().toString())
            }
            // Counts down getTimeLeft milliseconds in one-second ticks, so the caller must have
            // stored milliseconds in timeLeft.
            setTimer(object : CountDownTimer(getTimeLeft(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division floors the value; for example, 29400 ms left becomes 29.
                    // From here on, timeLeft holds seconds.
                    setTimeLeft(millisUntilFinished / 1000)
                    TimerNotifications.showRunningNotification(getContext(), getCurrentTimerName(), getTimeLeft())

                    // Pass time left in seconds to be displayed;
                    TimerProgramActivity.displayTime(getContext(), getCurrentTimerName(), getTimeLeft())
                    // running becomes true on the first tick, and cancelAllTimers cancels this
                    // countdown only when that flag is set.
                    setRunning(true)
                }

                override fun onFinish() {
                    setRunning(false)
                    // The end is not handled inline: the handler and MSG_END go to
                    // DelayedMessageRunnable on a new thread, and the MSG_END branch then calls
                    // advanceToNextTimer.
                    Thread(DelayedMessageRunnable(
                            getHandler(),
                            MSG_END,
                            50,
                            0
                    )).start()
                }
            }.start())
        }

        /**
         * Sets Paused_Program before cancelAllTimers runs, so stopTickSound pauses MusicPlayer
         * instead of stopping it.
         */
        fun pauseTimer() {
            MainActivity.timerState = TimerState.Paused_Program
            SettingsPrefs.saveTimerState(MainActivity.timerState, getContext())
            TimerProgramActivity.updateButtons()
            cancelAllTimers()
            // timeLeft is in whole seconds here, so 42 becomes 42000 ms for resumeProgram, while
            // the prefs store the seconds value.
            setPausedTime(getTimeLeft() * 1000.toLong())
            if (getDebugLog()) {
                Log.d("로그 pauseTimer", getPausedTime().toString())
            }
            TimerNotifications.showPausedNotification(getContext())
            SettingsPrefs.savePausedTime(getTimeLeft(), getContext())
        }

        /**
         * Only restores the state and timeLeft. Callers start the countdown themselves, as
         * MSG_RESUME does, or restart an item through startNextTimer.
         */
        fun resumeProgram() {
            MainActivity.timerState = TimerState.Running_Program
            SettingsPrefs.saveTimerState(MainActivity.timerState, getContext())
            TimerProgramActivity.updateButtons()
            setTimeLeft(getPausedTime())
            if (getDebugLog()) {
                Log.d("로그 resumeProgram", getTimeLeft().toString())
            }
        }

        /**
         * Returns the program to its first item without the end alarm. It does not cancel the
         * countdowns, which is why MSG_CANCEL calls cancelAllTimers after it.
         */
        fun stopProgram() {
            // Reset Timer
            MainActivity.timerState = TimerState.Stopped_Program
            SettingsPrefs.saveTimerState(MainActivity.timerState, getContext())
            setNowTimer(0)
            setNextTimer(0)
            SettingsPrefs.saveProgramItemNum(getNowTimer(), getContext())
            stopTts()
            stopTickSound()
        }

        /**
         * Does the same reset as stopProgram, then signals the end. startNextTimer calls it when
         * nowTimer reaches the list size.
         */
        fun finishProgram() {
            MainActivity.timerState = TimerState.Stopped_Program
            SettingsPrefs.saveTimerState(MainActivity.timerState, getContext())
            setNowTimer(0)
            setNextTimer(0)
            SettingsPrefs.saveProgramItemNum(getNowTimer(), getContext())
            stopTts()
            stopTickSound()
            // Open the alarm screen, or else hand the end over to the alarm receiver
            if (AppFlags.isEnabled()) {
                // FLAG_ONE_SHOT allows this PendingIntent to be sent only once; send opens the
                // alarm activity right away.
                val activityIntent = Intent(
                        getContext(),
                        AlramProgramActivity::class.java
                )
                val alarmIntent = PendingIntent.getActivity(
                        getContext(),
                        0,
                        activityIntent,
                        PendingIntent.FLAG_ONE_SHOT
                )
                alarmIntent.send()
            } else {
                // TimerAlarmReceiver receives this action string; FLAG_UPDATE_CURRENT replaces the
                // extras of a matching PendingIntent that already exists.
                val broadcastIntent = Intent(
                        "interval_timer_end",
                        null,
                        getContext(),
                        TimerAlarmReceiver::class.java
                )
                val intervalIntent = PendingIntent.getBroadcast(
                        getContext(),
                        0,
                        broadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
                intervalIntent.send()
            }
        }

        /**
         * Cancels only the countdowns whose flags show them running, then clears both flags and
         * stops the tick sound.
         */
        fun cancelAllTimers() {
            if (getRunning()) {
                getTimer().cancel()
            }
            setRunning(false)
            if (getIntervalRunning()) {
                getIntervalTimer().cancel()
            }
            setIntervalRunning(false)
            stopTickSound()
        }

        // Timer Modifications
        fun startIntervalPhase() {
            // Runs between items. Both counters point one past the item that just ended, so
            // nextTimer indexes the upcoming item and nextTimer - 1 the finished one.
            MainActivity.timerState = TimerState.Interval_Program
            SettingsPrefs.saveTimerState(MainActivity.timerState, getContext())
            TimerProgramActivity.updateButtons()
            TimerProgramActivity.updateIntervalNavButtons()
            if (!getAutoStartNext()) {
                TimerProgramActivity.showProgramList()
            }
            TimerProgramActivity.refreshAdapter()
            // nowTimer equals the upcoming index, and only an index inside the list sets the
            // maximum; for example, 90000 ms gives 90 seconds.
            if (getNowTimer() < getTimeList()!!.size) {
                val maxSeconds = getTimeList()!![getNowTimer()].toLong() / 1000
                TimerProgramActivity.updateMaxSeconds(maxSeconds)
            }
            // Indexes programList with nextTimer without a bounds check; advanceToNextTimer calls
            // this only when nowTimer is below the list size.
            TimerNotifications.showIntervalNotification(getContext(), getProgramList()[getNextTimer()].getTitle(), getProgramList()[getNextTimer()].getTime())
            announceTimerAt(getNextTimer() - 1)
            stopTickSound()
            vibrateDevice()
            playStartSound()
            // Saves the index of the item that just ended.
            SettingsPrefs.saveProgramItemNum(getNextTimer() - 1, getContext())
            try {
                val message: String = getNameList()!![getNextTimer() - 1] + " " + getContext().getString(R.string.is_end) + " " + getContext()
                        .getString(R.string.next_timer_is) + " " + getNameList()!![getNextTimer()] + " " + getContext().getString(R.string.next_timer_is_end)
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show()
            } catch (e: ArrayIndexOutOfBoundsException) {
                e.printStackTrace()
            }
            // Shows the upcoming item's name and its length in seconds.
            TimerProgramActivity.showTitleWithTime(getNameList()!![getNextTimer()], getTimeList()!![getNextTimer()] / 1000)
            TimerProgramActivity.updateButtons()
        }

        fun playStartSound() {
            setSystemSoundOn(SettingsPrefs.isSystemSound(getContext()))
            if (getSystemSoundOn()) {
                if (getAudioManager().ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    playAlertTone()
                }
            } else {
                playAlertTone()
            }
        }

        fun startIntervalCountdown() {
            // intervalSeconds is filled from the interval-time setting in loadSettings, so it holds the
            // interval length in seconds. For example, 5 gives a 5000 ms countdown.
            setIntervalTimer(object : CountDownTimer(getIntervalSeconds() * 1000.toLong(), 1000) {
                // Only updates the displayed interval seconds; the interval's length was fixed
                // from intervalSeconds when this countdown was built.
                override fun onTick(millisUntilFinished: Long) {
                    val seconds = millisUntilFinished / 1000
                    // The seconds are floored, so this fires on the tick that reports 2, about two
                    // seconds before onFinish starts the next item.
                    if (seconds.toInt() == 2) {
                        playEndAlert()
                    }
                    TimerProgramActivity.displayMinutesSeconds(getContext(), seconds)
                    setIntervalRunning(true)
                }

                // With autoStartNext on, the interval ends by starting the next item directly,
                // without going through the handler.
                override fun onFinish() {
                    setIntervalRunning(false)
                    startNextTimer()
                }
            }.start())
        }

        /**
         * Starts the item at index nowTimer, or finishes the program when nowTimer equals the list
         * size; a larger nowTimer does nothing. Settings are reread first, so a changed interval
         * or auto-start setting applies from this item on.
         */
        fun startNextTimer() {
            loadSettings()
            TimerProgramActivity.setTimerTextVisibility(1)
            if (!getAutoStartNext()) {
                TimerProgramActivity.hideProgramList()
            }
            TimerProgramActivity.refreshAdapter()
            // Example with three items and nowTimer 1: item 1 runs for timeList[1] ms, and both
            // counters then become 2.
            if (getNowTimer() < getTimeList().size) {
                setTimeLeft(getTimeList()!![getNowTimer()].toLong())
                setCurrentTimerName(getNameList()!![getNowTimer()])
                setCurrentMusicUri(getMusicUriList()!![getNowTimer()])
                SettingsPrefs.saveProgramItemNum(getNowTimer(), getContext())
                // Both counters end at the old nowTimer + 1, the index of the item after this one.
                setNextTimer(getNowTimer() + 1)
                setNowTimer(getNextTimer())
                SettingsPrefs.saveTimerName(getCurrentTimerName(), getContext())
                // timeLeft still holds milliseconds here, so dividing by 1000 gives the item's
                // length in seconds.
                SettingsPrefs.savePreviousTimerLengthSeconds(getTimeLeft() / 1000, getContext())
                TimerProgramActivity.updateMaxSeconds(getTimeLeft() / 1000)
                startCountdown()
            } else if (getNowTimer() == getTimeList().size) {
                finishProgram()
            }
        }

        /**
         * On the last item nowTimer equals the size, so startNextTimer finishes the program.
         * Otherwise the next item starts at once, with no interval phase.
         */
        fun skipToNextTimer() {
            cancelAllTimers()
            if (getNowTimer() == getTimeList()!!.size) {
                startNextTimer()
            } else {
                stopTickSound()
                vibrateDevice()
                playStartSound()
                SettingsPrefs.saveProgramItemNum(getNextTimer() - 1, getContext())
                try {
                    val message: String = getNameList()!![getNextTimer() - 1] + " " + getContext().getString(R.string.is_end) + " " +
                            getContext().getString(R.string.next_timer_is) + " " +
                            getNameList()!![getNextTimer()] + " " + getContext().getString(R.string.next_timer_is_end)
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show()
                } catch (e: ArrayIndexOutOfBoundsException) {
                    e.printStackTrace()
                }
                startNextTimer()
            }
        }

        /**
         * Leaves the interval by going back. goToPreviousTimer restarts the item that just ended,
         * because both counters still point one past it.
         */
        fun cancelIntervalBack() {
            if (getIntervalRunning()) {
                getIntervalTimer().cancel()
            }
            setIntervalRunning(false)
            goToPreviousTimer()
        }

        /**
         * Ends the interval early; nowTimer already indexes the upcoming item, which
         * startNextTimer then starts.
         */
        fun skipIntervalForward() {
            if (getIntervalRunning()) {
                getIntervalTimer().cancel()
            }
            setIntervalRunning(false)
            startNextTimer()
        }

        /**
         * The toast names the current item and the one before it. On the first item the index
         * nextTimer - 2 is -1, and the catch keeps that from stopping the step back.
         */
        fun goToPreviousTimer() {
            cancelAllTimers()
            stopTickSound()
            vibrateDevice()
            playStartSound()
            try {
                val message: String = getNameList()!![getNextTimer() - 1] + " " + getContext().getString(R.string.is_end) + " " +
                        getContext().getString(R.string.is_before) + " " +
                        getNameList()!![getNextTimer() - 2] + " " + getContext().getString(R.string.next_timer_is_end)
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show()
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
            SettingsPrefs.saveProgramItemNum(getNowTimer() - 1, getContext())
            // While item 2 runs (both counters at 3), this sets nextTimer to 2 and nowTimer to 1,
            // so startNextTimer restarts item 1. On the first item nowTimer stays 0, restarting it.
            setNextTimer(getNextTimer() - 1)
            setNowTimer(maxOf(getNextTimer() - 1, 0))
            startNextTimer()
        }

        /**
         * Handles MSG_END. If the item that ended was the last one, startNextTimer finishes the
         * program. Otherwise the interval phase starts; its countdown runs only when autoStartNext
         * is on, and without it the program stays in the interval state until another message
         * arrives.
         */
        fun advanceToNextTimer() {
            SettingsPrefs.saveProgramItemNum(getNowTimer(), getContext())
            if (getNowTimer() == getTimeList()!!.size) {
                startNextTimer()
            } else {
                startIntervalPhase()
                if (getAutoStartNext()) {
                    startIntervalCountdown()
                }
            }
        }

        /**
         * Speaks about item nextTimer - 1 and the item after it, using the same ringer rule as
         * playCountdownSound.
         */
        fun announceTimerAt(i: Int) {
            setSystemSoundOn(SettingsPrefs.isSystemSound(getContext()))
            if (getSystemSoundOn()) {
                if (getAudioManager().ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    speakTimerInfo(getNextTimer() - 1)
                }
            } else {
                speakTimerInfo(getNextTimer() - 1)
            }
        }

        /**
         * Called at the start of every item, so setting changes take effect from the next item.
         */
        fun loadSettings() {
            setAutoStartNext(SettingsPrefs.isAutoStartNext(getContext()))
            setIntervalSeconds(SettingsPrefs.getIntervalTime(getContext()))
        }

        /**
         * Throws NullPointerException if no service instance has been constructed yet; every
         * companion method that needs a context depends on this.
         */
        fun getContext(): Context {
            return instance!!.applicationContext
        }

        fun getIntervalSoundOn(): Boolean {
            return intervalSoundOn
        }

        fun setIntervalSoundOn(intervalSoundOn: Boolean) {
            TimerProgramService.intervalSoundOn = intervalSoundOn
        }

        fun getTtsSpeaking(): Boolean {
            return ttsSpeaking
        }

        fun setTtsSpeaking(ttsSpeaking: Boolean) {
            TimerProgramService.ttsSpeaking = ttsSpeaking
        }

        fun getAlarmNextTimer(): Boolean {
            return alarmNextTimer
        }

        fun setAlarmNextTimer(alarmNextTimer: Boolean) {
            TimerProgramService.alarmNextTimer = alarmNextTimer
        }

        fun getTimeLeft(): Long {
            return timeLeft
        }

        fun setTimeLeft(timeLeft: Long) {
            TimerProgramService.timeLeft = timeLeft
        }

        fun setAndGetTimeLeft(timeLeft: Long): Long {
            setTimeLeft(timeLeft)
            return getTimeLeft()
        }

        fun getCurrentTimerName(): String {
            return currentTimerName
        }

        fun setCurrentTimerName(currentTimerName: String) {
            TimerProgramService.currentTimerName = currentTimerName
        }

        fun getStreamManager(): AudioManager {
            return streamManager!!
        }

        /**
         * Message-code getters for callers that build messages for handler.
         */
        fun getMsgResume(): Int {
            return MSG_RESUME
        }

        fun getMsgBackIntervalValue(): Int {
            return MSG_BACK_INTERVAL
        }

        fun getMsgToggle(): Int {
            return MSG_TOGGLE
        }

        fun getMsgStart(): Int {
            return MSG_START
        }

        fun getMsgPause(): Int {
            return MSG_PAUSE
        }

        fun getMsgEnd(): Int {
            return MSG_END
        }

        fun getMsgCancel(): Int {
            return MSG_CANCEL
        }

        fun getMsgNext(): Int {
            return MSG_NEXT
        }

        fun getMsgPrevious(): Int {
            return MSG_PREVIOUS
        }

        fun getMsgSkipInterval(): Int {
            return MSG_SKIP_INTERVAL
        }

        fun getMsgPrepared(): Int {
            return MSG_PREPARED
        }

        fun getSpeechTextValue(): String {
            return speechText
        }

        fun setSpeechText(speechText: String) {
            TimerProgramService.speechText = speechText
        }

        fun getTts(): TextToSpeech {
            return tts!!
        }

        fun setTts(tts: TextToSpeech) {
            TimerProgramService.tts = tts
        }

        fun getRunning(): Boolean {
            return running
        }

        fun setRunning(running: Boolean) {
            TimerProgramService.running = running
        }
        fun getIntervalRunning(): Boolean {
            return intervalRunning
        }

        fun setIntervalRunning(intervalRunning: Boolean) {
            TimerProgramService.intervalRunning = intervalRunning
        }

        fun setStarted(started: Boolean) {
            TimerProgramService.started = started
        }

        fun getNowTimer(): Int {
            return nowTimer
        }

        fun setNowTimer(nowTimer: Int) {
            TimerProgramService.nowTimer = nowTimer
        }

        fun getDebugLog(): Boolean {
            return debugLog
        }

        fun getLastMessage(): Int {
            return lastMessage
        }

        fun setLastMessage(message: Int) {
            TimerProgramService.lastMessage = message
        }

        fun getPausedTime(): Long {
            return pausedTime
        }

        fun setPausedTime(pausedTime: Long) {
            TimerProgramService.pausedTime = pausedTime
        }

        fun setAutoStartNext(isEnabled: Boolean) {
            autoStartNext = isEnabled
        }

        fun getIntervalSeconds(): Int {
            return intervalSeconds
        }

        fun setIntervalSeconds(i: Int) {
            TimerProgramService.intervalSeconds = i
        }

        fun getTtsEnabled(): Boolean {
            return ttsEnabled
        }

        fun setTtsEnabled(isEnabled: Boolean) {
            ttsEnabled = isEnabled
        }

        fun getTickPlaying(): Boolean {
            return tickPlaying
        }

        fun setTickPlaying(isEnabled: Boolean) {
            tickPlaying = isEnabled
        }

        fun getNextTimer(): Int {
            return nextTimer
        }

        fun setNextTimer(i: Int) {
            nextTimer = i
        }

        fun getAutoStartNext(): Boolean {
            return autoStartNext
        }

        fun getIntervalTimer(): CountDownTimer {
            return intervalTimer!!
        }

        fun setIntervalTimer(intervalTimer: CountDownTimer) {
            TimerProgramService.intervalTimer = intervalTimer
        }

        fun setToneStreamId(i: Int) {
            toneStreamId = i
        }

        fun getTimer(): CountDownTimer {
            return timer!!
        }

        fun setTimer(timer: CountDownTimer) {
            TimerProgramService.timer = timer
        }

        fun getTickStreamId(): Int {
            return tickStreamId
        }

        fun setTickStreamId(i: Int) {
            tickStreamId = i
        }

        fun getAudioManager(): AudioManager {
            return audioManager!!
        }

        fun getSoundsMap(): HashMap<Int, Int> {
            return soundsMap!!
        }

        fun getSoundPool(): SoundPool {
            return soundPool!!
        }

        fun getVibrator(): Vibrator {
            return vibrator!!
        }

        fun getNameList(): ArrayList<String> {
            return nameList!!
        }

        fun getTimeList(): ArrayList<Int> {
            return timeList!!
        }

        fun getMusicUriList(): ArrayList<String> {
            return musicUriList!!
        }

        fun getProgramList(): ArrayList<ProgramItem> {
            return programList!!
        }

        fun getHandler(): Handler {
            return handler
        }

        fun getCurrentMusicUri(): String {
            return currentMusicUri
        }

        fun setCurrentMusicUri(currentMusicUri: String) {
            TimerProgramService.currentMusicUri = currentMusicUri
        }

        fun getSystemSoundOn(): Boolean {
            return systemSoundOn
        }

        fun setSystemSoundOn(isEnabled: Boolean) {
            systemSoundOn = isEnabled
        }

        fun getTickingEnabled(): Boolean {
            return tickingEnabled
        }

        fun setTickingEnabled(isEnabled: Boolean) {
            tickingEnabled = isEnabled
        }

        /**
         * Switches ticking for the current run without saving the setting. The switch is ignored
         * while paused, so a toggle cannot start sound during a pause.
         */
        fun toggleSound() {
            if (MainActivity.timerState != TimerState.Paused_Program) {
                if (getTickingEnabled()) {
                    stopTickSound()
                    setTickingEnabled(false)
                    TimerProgramActivity.setSoundIcon(false)
                } else {
                    setTickingEnabled(true)
                    playIntervalMusic()
                    TimerProgramActivity.setSoundIcon(true)
                }
            }
        }
    }

    /**
     * Fetches the system services, loads the sounds and the program data, then starts TTS.
     * loadProgramData must run before any item starts, because startNextTimer indexes the lists it
     * fills.
     */
    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The same audio service is stored twice: audioManager is used to read the ringer mode and
        // streamManager to read the music volume.
        streamManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationBuilder = Notification.Builder(this)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // started is companion state set by the first handled message, so a service created again
        // in the middle of a program skips the worker thread.
        if (!started) {
            initWorkerThread()
        }
        if (!soundsLoaded) {
            initSoundPool()
        }
        loadProgramData()
        initTts()
        if (debugLog) {
            Log.d("로그 proSer", "onCreate")
        }
    }

    /**
     * Cancels the countdowns and the notification, records that the service is no longer running,
     * then quits the worker thread and releases the SoundPool.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelAllTimers()
        TimerNotifications.cancelNotification(getContext())
        serviceRunning = false
        SettingsPrefs.saveStateTimerService(serviceRunning, this)
        workerThread?.quit()
        soundPool?.release()
    }

    private var serviceRunning: Boolean = false
    /**
     * The code after the action switch runs for every start intent; it marks the service as
     * running and rereads the timer-sound setting into tickingEnabled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START_ACTION -> {
                startForegroundNotification(this)
                if (debugLog) {
                    Log.d("로그 proSer", "onStartCommand serviceStart")
                }
            }
            STOP_ACTION -> {
                stopForegroundService()
                if (debugLog) {
                    Log.d("로그 proSer", "onStartCommand serviceStop")
                }
            }
        }
        serviceRunning = true
        SettingsPrefs.saveStateTimerService(serviceRunning, this)
        setTickingEnabled(SettingsPrefs.isTimerSound(getContext()))
        if (debugLog) {
            Log.d("로그 proSer", "onStartCommand")
        }
        // Returns the base Service result, which keeps its default restart behaviour.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun initWorkerThread() {
        // The looper exists only after start, so the handler is built after that call.
        workerThread = HandlerThread("Android_L_Camera")
        workerThread!!.start()
        workerHandler = Handler(workerThread!!.looper)
    }

    /**
     * On Android 8.0 and later, the channel must exist and be set on the notification before
     * startForeground. Creating a channel again with the same id and values has no effect.
     */
    fun startForegroundNotification(service: Service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(false)
            notificationChannel.lightColor = Color.BLUE
            notificationManager!!.createNotificationChannel(notificationChannel)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder?.setSmallIcon(R.drawable.ic_flattimer_noti)
                        ?.setOngoing(true)
                        ?.setContentTitle("")
                        ?.setContentText("")
                        ?.setChannelId(CHANNEL_ID)
                        ?.setOnlyAlertOnce(true)
            } else {
                notificationBuilder?.setSmallIcon(R.drawable.ic_flattimer_noti)
                        ?.setOngoing(true)
                        ?.setContentTitle("")
                        ?.setContentText("")
                        ?.setOnlyAlertOnce(true)
            }
            service.startForeground(NOTIFICATION_ID, notificationBuilder?.build())
        } catch (ex: Exception) {

        }
    }

    fun initSoundPool() {
        // Allows up to four streams at once on the music stream. load returns ids before decoding
        // finishes, so a play issued before the load-complete listener fires can be silent.
        soundPool = SoundPool(4, AudioManager.STREAM_MUSIC, 100)
        soundsMap = HashMap()
        soundsMap!![1] = soundPool!!.load(this, R.raw.ticktock60s4bit, 1)
        soundsMap!![2] = soundPool!!.load(this, R.raw.a_tone, 1)
        soundsMap!![3] = soundPool!!.load(this, R.raw.peep_countdown, 1)
        soundPool!!.setOnLoadCompleteListener { _, _, _ -> soundsLoaded = true }
        if (debugLog) {
            Log.d("로그 proSer 서비스", "initSoundPool")
        }
    }

    /**
     * Rebuilds the lists from the program JSON last saved in settings. Each ProgramItem adds its
     * count, title, time string and sound uri to the four lists, so all of them share indexes with
     * programList.
     */
    fun loadProgramData() {
        timeList = ArrayList()
        nameList = ArrayList()
        timeStringList = ArrayList()
        musicUriList = ArrayList()
        programJson = SettingsPrefs.getPreviousProgramData(getContext())
        if (debugLog) {
            Log.d("로그 타이머서비스", programJson!!)
        }
        val gson = Gson()
        val type: Type = ProgramListTypeToken().type
        programList = gson.fromJson(programJson, type)
        var i = 0
        val size: Int = programList!!.size
        while (i < size) {
            timeList!!.add(programList!![i]!!.getCount())
            nameList!!.add(programList!![i]!!.getTitle())
            timeStringList!!.add(programList!![i]!!.getTime())
            // A missing or "default" uri is stored as "default", the value that playIntervalMusic
            // checks to use the built-in tick.
            if (programList!![i]!!.getSoundUri() == null || programList!![i]!!.getSoundUri() == "default") {
                musicUriList!!.add("default")
            } else {
                musicUriList!!.add(programList!![i]!!.getSoundUri())
            }
            i++
        }
        if (debugLog) {
            Log.d("로그 proser listtimer", timeList.toString())
        }
    }

    /**
     * stopForeground(true) removes the notification, and stopSelf then stops the service, which
     * leads to onDestroy.
     */
    fun stopForegroundService() {
        stopForeground(true)
        stopSelf()
    }

    /**
     * Binding is not supported; clients use the companion object and start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Subclassing TypeToken keeps the generic list type at runtime, so Gson can build an ArrayList
     * of nullable ProgramItem.
     */
    class ProgramListTypeToken : TypeToken<ArrayList<ProgramItem?>?>()
}
