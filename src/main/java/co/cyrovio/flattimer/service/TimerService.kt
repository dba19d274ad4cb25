/*
 * Runs a countdown timer as an Android service whose state lives almost entirely in the companion
 * object, so screens drive it by sending message codes to a handler on the main looper. START
 * loads the saved timer item from JSON, picks the tick sound and builds a CountDownTimer that
 * refreshes the notification and the timer screen every second. When it finishes, END goes through
 * DelayedMessageRunnable to finishTimer, which stops sound, saves the Stopped state and opens an
 * alarm activity or sends a broadcast. PAUSE and RESUME keep remainingSeconds and rebuild the
 * countdown from it. A service instance must exist before any of this runs, since getAppContext
 * reads it, and onCreate must have set up the audio managers, notification builder and sound pool.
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
import android.util.Log

import co.cyrovio.flattimer.MainActivity
import co.cyrovio.flattimer.R
import co.cyrovio.flattimer.addtimer.TimerData
import co.cyrovio.flattimer.prefs.AppFlags
import co.cyrovio.flattimer.prefs.DelayedMessageRunnable
import co.cyrovio.flattimer.prefs.Logger
import co.cyrovio.flattimer.prefs.SettingsPrefs
import co.cyrovio.flattimer.prefs.TimerState
import co.cyrovio.flattimer.noti.TimerAlarmReceiver
import co.cyrovio.flattimer.noti.TimerNotifications
import co.cyrovio.flattimer.running_endalarm.AlarmNotifier
import co.cyrovio.flattimer.running_timer.TimerActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TimerService : Service() {

    /**
     * Companion state is shared by every service instance and by static callers. It outlives a
     * single service, and instance is replaced each time a new service object is constructed.
     */
    companion object {

        private val FOREGROUND_NOTIFICATION_ID = 1220

        /**
         * Read once when the companion is initialized and never reassigned here, so a changed
         * setting is not picked up by this code.
         */
        private var debugLogging = SettingsPrefs.isDebugLogging()

        /**
         * Callers get these codes from the getMsg* accessors below and send them to mainHandler.
         * Any other code falls through the when without effect.
         */
        private val MSG_PREPARED = 2
        private val MSG_START = 3
        private val MSG_PAUSE = 4
        private val MSG_END = 5
        private val MSG_CANCEL = 6
        private val MSG_RESUME = 7
        /**
         * Both are assigned in initSoundPool, and the tick sample is stored under key 1.
         */
        lateinit var soundPool: SoundPool
        lateinit var soundsMap: java.util.HashMap<Int, Int>

        private val MSG_SILENT_SOUND: Int = 20

        /**
         * Set true on every tick and false on finish or stop. stopTimer cancels the countdown only
         * while this is true.
         */
        private var timerActive = false
        private var handlerThreadStarted = false
        /**
         * Whole seconds, truncated from the tick's milliseconds, so 89999 ms is stored as 89.
         */
        private var remainingSeconds: Long = 0
        private var soundPlaying: Boolean = false

        private var soundStreamId = 0
        /**
         * The SoundPlayTask currently scheduled. stopSound nulls it so that a task still waiting
         * on its delay plays nothing.
         */
        private var soundPlayTask: Runnable? = null
        private var systemSoundOn: Boolean = false
        private var tickingEnabled: Boolean = false
        var soundName: String = "default"
        lateinit var audioManager: AudioManager
        lateinit var volumeAudioManager: AudioManager
        lateinit var countDownTimer: CountDownTimer
        var timerType: String = ""

        lateinit var notificationManager: NotificationManager
        lateinit var notificationBuilder: Notification.Builder
        lateinit var alarmController: AlarmNotifier

        private var lastMessage = 0

        private var instance: TimerService? = null

        lateinit var timerData: TimerData

        /**
         * All timer work is handled here on the main thread. Every message also sets
         * handlerThreadStarted, which makes a later onCreate skip startHandlerThread until
         * onDestroy resets the flag.
         */
        private var mainHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                lastMessage = msg.what
                if (debugLogging) {
                    Log.d("로그 handleMessage ", lastMessage.toString())
                }

                handlerThreadStarted = true
                when (msg.what) {

                    MSG_PREPARED -> {
                        if (debugLogging) {
                            Log.d("로그 타이머서비스 쓰레드", "TIMER_PREPARED")
                        }
                    }

                    MSG_START -> {
                        // loadTimerData ends by calling startTimer, so this one message both reads
                        // the saved item and starts counting.
                        loadTimerData()
                        if (debugLogging) {
                            Log.d("로그 쓰레드", "TIMER START")
                        }
                    }

                    MSG_PAUSE -> {
                        pauseTimer()
                        if (debugLogging) {
                            Log.d("로그 타이머서비스 쓰레드", "TIMER_PAUSE")
                        }
                    }

                    MSG_RESUME -> {
                        resumeTimer()
                        if (debugLogging) {
                            Log.d("로그 타이머서비스 쓰레드", "TIMER_RESUME")
                        }
                    }

                    MSG_END -> {
                        finishTimer()
                        if (debugLogging) {
                            Log.d("로그 타이머서비스 쓰레드", "TIMER_END")
                        }
                    }

                    MSG_CANCEL -> {
                        // markStopped runs before stopTimer so that stopSound sees a non-Paused
                        // state and stops MusicPlayer instead of pausing it. The saved name and
                        // length are then cleared to "" and 0.
                        markStopped()
                        stopTimer()
                        SettingsPrefs.saveTimerName(
                            "",
                            getAppContext()
                        )
                        SettingsPrefs.savePreviousTimerLengthSeconds(0, getAppContext())
                        if (debugLogging) {
                            Log.d("로그 타이머서비스 쓰레드", "TIMER_CANCEL")
                        }
                    }

                    MSG_SILENT_SOUND -> {
                        // Ignored while paused; otherwise it flips ticking on or off for the
                        // running timer.
                        toggleSilentMode()
                        Logger.log("SOUND_SILENT")
                    }
                }
            }
        }

        /**
         * The state is set to Paused before stopTimer so stopSound pauses MusicPlayer, keeping its
         * position, rather than stopping it. remainingSeconds still holds the last tick's value,
         * and that value is saved as the paused time.
         */
        fun pauseTimer() {
            MainActivity.timerState = TimerState.Paused
            SettingsPrefs.saveTimerState(MainActivity.timerState, getAppContext())
            TimerActivity.updateButtonVisibility()
            stopTimer()
            TimerNotifications.showPausedNotification(getAppContext())
            SettingsPrefs.savePausedTime(getRemainingSeconds(), getAppContext())
        }

        /**
         * With system sound on, ticking starts only when the ringer is in normal mode. Otherwise
         * it always tries, and playTickingSound still checks tickingEnabled.
         */
        fun restartTicking() {
            systemSoundOn = SettingsPrefs.isSystemSound(getAppContext())

            if (systemSoundOn) {
                if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    playTickingSound()
                }
            } else {
                playTickingSound()
            }
        }

        /**
         * Resumes from the last tick's whole seconds. If paused at 42999 ms, 42 was stored and the
         * new countdown runs 42000 ms, so the partial second is dropped.
         */
        fun resumeTimer() {
            MainActivity.timerState = TimerState.Running
            startTimer()
            TimerActivity.updateButtonVisibility()
        }


        /**
         * timerType is read from the timer screen here and later passed to the end-alarm intent. The
         * timer name is read once and reused on every tick.
         */
        fun startTimer() {
            // Refreshed on every start and resume, so finishTimer sends the type current at the
            // last start.
            timerType = TimerActivity.getTimerType()

            val timerName = SettingsPrefs.getTimerName(getAppContext())

            if (debugLogging) {
                Log.d("로그 서비스 startTimer", getRemainingSeconds().toString())
            }

            restartTicking()

            // remainingSeconds holds whole seconds, so it is scaled by 1000 here.
            // For example, 90 becomes a 90000 ms countdown that ticks every 1000 ms.
            // A START that arrives while a countdown runs replaces it, so the old one is cancelled.
            if (this::countDownTimer.isInitialized) countDownTimer.cancel()
            countDownTimer = object : CountDownTimer(getRemainingSeconds() * 1000, 1000) {
                override fun onFinish() {
                    timerActive = false
                    // finishTimer is not called here. The main handler and MSG_END go to
                    // DelayedMessageRunnable on a new thread, so the end is handled as a later
                    // message like every other command.
                    val task = DelayedMessageRunnable(getMainHandler(), MSG_END, 50, 0)
                    val taskThread = Thread(task)
                    taskThread.start()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // remaining time is kept in seconds
                    remainingSeconds = millisUntilFinished / 1000

                    TimerNotifications.showRunningNotification(getAppContext(), timerName, getRemainingSeconds())
                    TimerActivity.updateCountdownDisplay(getAppContext(), getRemainingSeconds())

                    // Only a tick sets this, so it stays false between start and the first tick.
                    timerActive = true
                }
            }.start()
            TimerActivity.updateButtonVisibility()
        }

        /**
         * Stops the looping SoundPool stream only when it is flagged as playing. Clearing
         * soundPlayTask also disarms a SoundPlayTask that is still pending.
         */
        fun stopSound() {
            if (soundPlaying) {
                soundPool.stop(soundStreamId)
                soundPlaying = false
                soundPlayTask = null
            }
            if (MainActivity.timerState == TimerState.Paused) {
                MusicPlayer.pause()
            } else {
                MusicPlayer.stop()
            }
        }

        /**
         * timerActive is reset even if no countdown was cancelled, so a repeated call is harmless
         * to the flag.
         */
        fun stopTimer() {
            if (timerActive) {
                countDownTimer.cancel()
            }
            timerActive = false
            stopSound()
        }

        /**
         * A pause blocks toggling, so the sound icon and tickingEnabled keep their values until
         * the timer runs again.
         */
        fun toggleSilentMode() {
            Logger.log("SoundSilent")

            if (MainActivity.timerState == TimerState.Paused) {
                return
            }

            if (tickingEnabled) {
                stopSound()
                tickingEnabled = false
                TimerActivity.updateSoundIcon(false)
            } else {
                tickingEnabled = true
                restartTicking()
                TimerActivity.updateSoundIcon(true)
            }
        }

        /**
         * The built-in tick plays through SoundPool at the music stream's relative volume, for
         * example 7 of 15 gives about 0.47. It starts after 300 ms. Any other sound name is handed
         * to MusicPlayer.
         */
        fun playTickingSound() {
            if (tickingEnabled) {
                if (soundName == "default") {
                    if (!isSoundPlaying()) {
                        //Sound source, priority, loop:-1 = loop forever, pitch
                        val volume0 = volumeAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                        val volume1 = volumeAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val volume = volume0 / volume1

                        Handler().postDelayed(SoundPlayTask(volume).also { soundPlayTask = it }, 300)
                        // Marked as playing before the delayed task runs, so a second call within
                        // those 300 ms does not schedule another loop.
                        setSoundPlaying(true)
                    }
                } else {
                    MusicPlayer.play(getAppContext(), soundName)
                }
            }
        }

        /**
         * Same as the first steps of finishTimer but fires no alarm. CANCEL uses it.
         */
        fun markStopped() {
            MainActivity.timerState = TimerState.Stopped
            SettingsPrefs.saveTimerState(MainActivity.timerState, getAppContext())
            stopSound()
        }

        fun finishTimer() {
            MainActivity.timerState = TimerState.Stopped
            SettingsPrefs.saveTimerState(MainActivity.timerState, getAppContext())
            stopSound()
            // AppFlags picks how the end is signalled: it either opens the alarm activity directly
            // or sends a "timer_end" broadcast to TimerAlarmReceiver. In both cases timerType
            // travels under the "MainActivity" extra.
            if(AppFlags.isEnabled()) {

                val alarmIntent =
                    Intent(getAppContext(), co.cyrovio.flattimer.running_endalarm.AlramActivity::class.java)
                alarmIntent.putExtra("MainActivity", timerType)
                // FLAG_ONE_SHOT makes this PendingIntent usable once, and it is sent immediately.
                PendingIntent.getActivity(
                        getAppContext(),
                        0,
                        alarmIntent,
                        PendingIntent.FLAG_ONE_SHOT
                ).send()
            } else {
                val intent = Intent("timer_end")
                intent.setClass(getAppContext(), TimerAlarmReceiver::class.java)
                intent.putExtra("MainActivity", timerType)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
                // replaces its extras, so the latest timerType is delivered.
                PendingIntent.getBroadcast(
                        getAppContext(),
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ).send()
            }
        }

        /**
         * The subclass captures TimerData as a full Type for Gson's fromJson.
         */
        private class TimerDataTypeToken : TypeToken<TimerData>()

        /**
         * The last timer item is stored as JSON. A null or "default" tickTockUri selects the built-in
         * tick. This ends by starting the countdown, so MSG_START both loads and starts.
         */
        fun loadTimerData() {
            val previousTimerItemString = SettingsPrefs.getPreviousTimerItem(getAppContext())
            timerData = Gson().fromJson(
                previousTimerItemString,
                TimerDataTypeToken().type
            )

            if (timerData.tickTockUri == null || timerData.tickTockUri == "default") {
                soundName = "default"
            } else {
                soundName = timerData.tickTockUri
            }

            startTimer()
        }

        /**
         * instance is set in the constructor and not cleared in onDestroy, so this returns the
         * last created service's context. It throws if no service has been constructed yet.
         */
        fun getAppContext(): Context {
            return instance!!.applicationContext
        }

        fun setTickingEnabled(tickingEnabled: Boolean) {
            this.tickingEnabled = tickingEnabled
        }

        fun setHandlerThreadStarted(handlerThreadStarted: Boolean) {
            this.handlerThreadStarted = handlerThreadStarted
        }

        fun setSoundPlaying(soundPlaying: Boolean) {
            this.soundPlaying = soundPlaying
        }

        fun setSystemSoundOn(systemSoundOn: Boolean) {
            this.systemSoundOn = systemSoundOn
        }

        fun setTimerActive(timerActive: Boolean) {
            this.timerActive = timerActive
        }

        fun setRemainingSeconds(remainingTime: Long) {
            this.remainingSeconds = remainingTime
        }

        fun setLastMessage(message: Int) {
            this.lastMessage = message
        }

        /**
         * Stores the value and returns it, for example updateRemainingSeconds(30) returns 30.
         */
        fun updateRemainingSeconds(seconds: Long): Long {
            this.setRemainingSeconds(seconds)
            return getRemainingSeconds()
        }

        /**
         * The volume is fixed when the task is created, so a volume change during the 300 ms delay
         * is not applied.
         */
        private class SoundPlayTask(private val volume: Float) : Runnable {
            override fun run() {
                // Sample key 1 is the one loaded in initSoundPool. Loop -1 repeats until stopSound
                // stops this stream id, so the id must be kept. A task that stopSound dropped plays
                // nothing.
                if (soundPlayTask !== this) return
                soundStreamId = soundPool.play(soundsMap[1]!!, volume, volume, 1, -1, 1f)
            }
        }

        fun setSoundStreamId(soundStreamId: Int) {
            this.soundStreamId = soundStreamId
        }

        fun isTimerActive(): Boolean {
            return this.timerActive
        }

        fun getMainHandler(): Handler {
            return this.mainHandler
        }

        fun getLastMessage(): Int {
            return this.lastMessage
        }

        fun isDebugLogging(): Boolean {
            return this.debugLogging
        }

        fun isSoundPlaying(): Boolean {
            return this.soundPlaying
        }

        fun getRemainingSeconds(): Long {
            return this.remainingSeconds
        }

        fun getMsgSilentSound(): Int {
            return this.MSG_SILENT_SOUND
        }

        fun isSystemSoundOn(): Boolean {
            return this.systemSoundOn
        }

        fun isTickingEnabled(): Boolean {
            return this.tickingEnabled
        }

        fun getSoundStreamId(): Int {
            return this.soundStreamId
        }

        fun getMsgCancel(): Int {
            return this.MSG_CANCEL
        }

        fun getMsgEnd(): Int {
            return this.MSG_END
        }

        fun getMsgPause(): Int {
            return this.MSG_PAUSE
        }

        fun getMsgPrepared(): Int {
            return this.MSG_PREPARED
        }

        fun getMsgResume(): Int {
            return this.MSG_RESUME
        }

        fun getMsgStart(): Int {
            return this.MSG_START
        }
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private val startForegroundAction = "ACTION_START_FOREGROUND_SERVICE"
    private val stopForegroundAction = "ACTION_STOP_FOREGROUND_SERVICE"
    private val channelId = "menu_timer"
    private val channelName = "FlatTimer"
    private val notificationId = 1220// 임의의 정수

    /**
     * Set by the load-complete listener. Each new service object starts with false, so onCreate
     * builds a fresh pool after the previous one was released.
     */
    private var soundLoaded = false
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var serviceRunning = false

    /**
     * Runs at construction, before onCreate, so getAppContext works in onCreate and in every later
     * callback.
     */
    init {
        instance = this
    }

    /**
     * onDestroy quits this thread. Timer messages do not use this handler; they go to mainHandler.
     */
    private fun startHandlerThread() {
        handlerThread = HandlerThread("Android_L_Camera")
        handlerThread!!.start()
        handler = Handler(handlerThread!!.looper)
    }

    /**
     * On Android O and later a channel is created first, and creating an existing channel again
     * changes nothing. The notification is blank and ongoing. Any exception from building it or
     * calling startForeground is caught, and the service then keeps running without foreground
     * status.
     */
    fun showForegroundNotification(context: Service?) {
        if(context == null) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel: NotificationChannel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(false)
            notificationChannel.lightColor = Color.BLUE
            notificationManager.createNotificationChannel(notificationChannel)
        }

        var iconResourceId = R.drawable.ic_flattimer_noti
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder
                        .setSmallIcon(iconResourceId)
                        .setOngoing(true)
                        .setContentTitle("")
                        .setContentText("")
                        .setChannelId(channelId)
                        .setOnlyAlertOnce(true)
            } else {
                notificationBuilder
                        .setSmallIcon(iconResourceId)
                        .setOngoing(true)
                        .setContentTitle("")
                        .setContentText("")
                        .setOnlyAlertOnce(true)
            }
            context.startForeground(notificationId, notificationBuilder.build())

        } catch (ignored: Exception) {
        }
    }

    /**
     * The pool allows up to 4 streams on the music stream. The sample handle is kept under key 1,
     * which SoundPlayTask reads.
     */
    fun initSoundPool() {
        soundPool = SoundPool(4, AudioManager.STREAM_MUSIC, 100)
        soundsMap = HashMap<Int, Int>()
        soundsMap[1] = soundPool.load(this, R.raw.ticktock60s4bit, 1)
        soundPool.setOnLoadCompleteListener { soundPool, sampleId, status ->
            soundLoaded = true
        }

        if (debugLogging) {
            Log.d("로그 플랫타이머 서비스", "initSoundPool")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Both fields come from the same system service. Ringer checks use the first and volume
        // reads use the second.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volumeAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationBuilder = Notification.Builder(this)

        // The flag is shared in the companion, so a new instance created while it is still true
        // starts no thread of its own.
        if (!handlerThreadStarted) {
            startHandlerThread()
        }

        if (!soundLoaded) {
            initSoundPool()
        }
        alarmController = AlarmNotifier(this)
        if (debugLogging) {
            Log.d("로그 플랫타이머 서비스", "onCreate")
        }
    }

    /**
     * Stops the countdown and sound, removes the timer notification and records that the service
     * is not running. handlerThreadStarted is reset so the next onCreate starts a thread again,
     * and the pool is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        TimerNotifications.cancelNotification(getAppContext())
        serviceRunning = false
        SettingsPrefs.saveStateTimerService(false, this)
        handlerThreadStarted = false
        handlerThread?.quit()
        soundPool.release()
        if (debugLogging) {
            Log.d("로그 플랫타이머 서비스", "onDestroy")
        }
    }

    /**
     * The action chooses foreground start or stop. Every call, including a null intent or the stop
     * action, then saves the running flag as true and reloads tickingEnabled from preferences.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == startForegroundAction) {
            showForegroundNotification(this)
        } else if (action == stopForegroundAction) {
            stopForegroundService()
        }
        serviceRunning = true
        SettingsPrefs.saveStateTimerService(true, this)
        tickingEnabled = SettingsPrefs.isTimerSound(getAppContext())
        if (debugLogging) {
            Log.d("로그 플랫타이머 서비스", "onStartCommand")
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * true removes the foreground notification, and stopSelf leads to onDestroy.
     */
    fun stopForegroundService() {
        stopForeground(true)
        stopSelf()
    }

}
