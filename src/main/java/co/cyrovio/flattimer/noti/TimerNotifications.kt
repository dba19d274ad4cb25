/*
 * Builds and posts the app's ongoing timer notification, always under id 1220, so each show call
 * replaces the previous one and cancelNotification removes it. The show methods fill a custom
 * RemoteViews layout and wire its buttons to broadcast PendingIntents aimed at
 * TimerNotificationActionReceiver. They also set a content intent that opens an activity. Most
 * button builders first reload the timer state from SettingsPrefs into the companion's timerState,
 * and the action they carry depends on it, so the saved state must be current before a show call.
 * The hours, minutes and seconds fields keep the last time split by showRunningNotification for
 * showPausedNotification.
 */
package co.cyrovio.flattimer.noti

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import co.cyrovio.flattimer.MainActivity
import co.cyrovio.flattimer.R
import co.cyrovio.flattimer.prefs.SettingsPrefs
import co.cyrovio.flattimer.prefs.TimerState
import co.cyrovio.flattimer.running_interval.TimerProgramActivity
import co.cyrovio.flattimer.service.TimerProgramService

class TimerNotifications {




    companion object {
        /**
         * Cached state read by the show methods; it stays Running until a builder reloads it from
         * SettingsPrefs.
         */
        private var timerState = TimerState.Running
        fun getTimerState():TimerState{return timerState}
        fun setTimerState(state: TimerState){timerState = state}
        /**
         * Last displayed time, written by showRunningNotification and read by
         * showPausedNotification; all zero until the first running update.
         */
        var hours = 0L
        var minutes = 0L
        var seconds = 0L

    /**
     * Registers the channel only on API 26 and later, where channels exist. It runs on every show
     * call, and re-creating an existing channel id does not reset the settings a user changed.
     */
    @TargetApi(26)
    private fun createChannel(
        notificationManager: NotificationManager,
        channelId: String,
        channelName: String,
        withSound: Boolean
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.enableVibration(false)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = android.graphics.Color.BLUE
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Base builder shared by all show methods: auto-cancel is set, and a sound is attached only
     * when withSound is true, which no caller here passes.
     */
    private fun createBuilder(
        context: Context,
        channelId: String,
        withSound: Boolean
    ): NotificationCompat.Builder {
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_flattimer_noti)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        if (withSound) builder.setSound(alarmSound)

        return builder
    }


    fun getProgramBackIntent(
        context: Context
    ): PendingIntent{

        // Refreshes the cached state so later checks in the same show call see the saved value.
        setTimerState(SettingsPrefs.getTimerState(context))

        val buttonIntent = Intent(context, TimerNotificationActionReceiver::class.java)

        buttonIntent.action="program_start_back"
        // Every button intent targets the same receiver with request code 0, so the action string
        // is what keeps the buttons' pending intents apart. FLAG_UPDATE_CURRENT reuses a matching
        // one.
        return PendingIntent.getBroadcast(
            context, 0, buttonIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }


    /**
     * The interval builders don't reload the state, since their actions don't depend on it.
     */
    fun getIntervalBackIntent(
        context: Context
    ): PendingIntent{
        val buttonIntent = Intent(context, TimerNotificationActionReceiver::class.java)
        buttonIntent.action="intaval_start_back"
        return PendingIntent.getBroadcast(
            context, 0, buttonIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun getIntervalNextIntent(
        context: Context
    ): PendingIntent{
        val buttonIntent = Intent(context, TimerNotificationActionReceiver::class.java)
        buttonIntent.action="intaval_start_next"
        return PendingIntent.getBroadcast(
            context, 0, buttonIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }


    fun getProgramNextIntent(
        context: Context
    ):PendingIntent{

        setTimerState(SettingsPrefs.getTimerState(context))

        val buttonIntent = Intent(context, TimerNotificationActionReceiver::class.java)
            buttonIntent.action="program_start_next"
        return PendingIntent.getBroadcast(
            context, 0, buttonIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }


    fun getPauseIntent(
        context: Context
    ): PendingIntent {

        setTimerState(SettingsPrefs.getTimerState(context))

        val buttonIntent = Intent(context, TimerNotificationActionReceiver::class.java)
        // Program and single-timer states get different actions. In any other saved state, such as
        // Paused, the action stays null and the receiver ignores the tap.
        if (getTimerState()==TimerState.Running_Program)    buttonIntent.action = "pause_program"
        if (getTimerState()==TimerState.Running)            buttonIntent.action = "pause"
        return PendingIntent.getBroadcast(
            context, 0, buttonIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun <T> getActivityIntent(
        context: Context,
        javaClass: Class<T>
    ): PendingIntent {
        val activity = Intent(context, javaClass)
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
        // stacking a new one.
        activity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val stackBuilder = TaskStackBuilder.create(context)
        // Adds the parents declared in the manifest, so Back from the opened activity returns
        // through them.
        stackBuilder.addParentStack(javaClass)
        stackBuilder.addNextIntent(activity)
        return stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun getResumeIntent(
        context: Context
    ): PendingIntent {
        setTimerState(SettingsPrefs.getTimerState(context))

        val buttonIntent = Intent(context, TimerNotificationActionReceiver::class.java)
        // Mirrors getPauseIntent: Paused_Program resumes the program, Paused resumes the single
        // timer, and any other state leaves the action unset.
        if (getTimerState()==TimerState.Paused_Program)    buttonIntent.action = "resume_program"
        if (getTimerState()==TimerState.Paused)            buttonIntent.action = "resume"
        return PendingIntent.getBroadcast(
            context, 0, buttonIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun getStopIntent(
        context: Context
    ): PendingIntent {
        setTimerState(SettingsPrefs.getTimerState(context))

        val buttonIntent = Intent(context, TimerNotificationActionReceiver::class.java)
        // The running, paused and interval states map to a stop action. Any other state leaves the
        // action unset.
        if (getTimerState()==TimerState.Running_Program || getTimerState()== TimerState.Paused_Program || getTimerState()== TimerState.Interval_Program) buttonIntent.action = "stop_program"
        // The program states and these two don't overlap, so at most one of the two assignments
        // applies.
        if (getTimerState()==TimerState.Running || getTimerState()== TimerState.Paused)            buttonIntent.action = "stop"

        return PendingIntent.getBroadcast(
            context, 0, buttonIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun cancelNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 1220 is the id that all three show methods post under.
        notificationManager.cancel(1220)
    }


    fun showIntervalNotification(context: Context,nextTimerName: String, nextTimerTime: String) {
        val nextClick   :PendingIntent? = getIntervalNextIntent(context)
        val stop        :PendingIntent? = getStopIntent(context)
        val backClick   :PendingIntent? = getIntervalBackIntent(context)

        val notificationCompat = createBuilder(context,"menu_timer",false)

        // The interval view carries its own text, so the title is left empty.
        notificationCompat
            .setContentTitle("")
            .setOngoing(true)


        // Tapping the body opens TimerProgramActivity, while the other two show methods open
        // MainActivity.
        notificationCompat.setContentIntent(getActivityIntent(context, TimerProgramActivity::class.java))
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        createChannel(mNotificationManager,"menu_timer", "Timer App Timer",false)
        val mContentView =
            RemoteViews(context.packageName, R.layout.noti_interval)

        mContentView.setTextViewText(R.id.text_next_name,context.getString(R.string.noti_next_timer) +" : "+ nextTimerName)
        mContentView.setTextViewText(R.id.text_next_time,nextTimerTime)

        // The back button appears only when getNowTimer() is above 1: at 2 it shows, at 1 it is
        // gone.
        if (TimerProgramService.controller.getNowTimer() > 1)   mContentView.setViewVisibility(R.id.button_noti_before,View.VISIBLE)
        else                                                    mContentView.setViewVisibility(R.id.button_noti_before,View.GONE)

        mContentView.setOnClickPendingIntent(R.id.button_noti_before, backClick)
        mContentView.setOnClickPendingIntent(R.id.button_noti_stop, stop)
        mContentView.setOnClickPendingIntent(R.id.button_noti_next, nextClick)


        notificationCompat.setCustomContentView(mContentView)

        val id = 1220
        mNotificationManager.notify(id, notificationCompat.build())
    }

    fun showPausedNotification(context: Context){
        val stopClick   :PendingIntent? = getStopIntent(context)
        val playClick   :PendingIntent? = getResumeIntent(context)
        val backClick   :PendingIntent? = getProgramBackIntent(context)
        val nextClick   :PendingIntent? = getProgramNextIntent(context)

        val notificationCompat = createBuilder(context,"menu_timer",false)

        notificationCompat.setContentTitle(context.getString(R.string.noti_timer_paused))
            .setOngoing(true)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notificationManager,"menu_timer", "Timer App Timer",false)
        // Reuses the last split time; before any running update this reads 00:00:00.
        val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        val mContentView = RemoteViews(context.packageName, R.layout.noti_timer)

        mContentView.setTextViewText(R.id.text_time, timeText)
        mContentView.setViewVisibility(R.id.text_name,View.VISIBLE)
        mContentView.setTextViewText(R.id.text_name, context.getString(R.string.noti_timer_paused))

        mContentView.setOnClickPendingIntent(R.id.button_noti_stop, stopClick)
        // The play button shows the play icon and resumes the timer, the reverse of the running
        // layout.
        mContentView.setImageViewResource(R.id.button_noti_play, R.drawable.ic_noti_play)
        mContentView.setOnClickPendingIntent(R.id.button_noti_play,
            playClick)
        mContentView.setOnClickPendingIntent(R.id.button_noti_before,
            backClick)
        mContentView.setOnClickPendingIntent(R.id.button_noti_next,
            nextClick)

        notificationCompat.setContentIntent(getActivityIntent(context, MainActivity::class.java))
        notificationCompat.setCustomContentView(mContentView)

        val id = 1220
        notificationManager.notify(id, notificationCompat.build())
    }

    fun showRunningNotification(
        context: Context,
        title: String,
        updateTime: Long
    ) {

        val stopClick   :PendingIntent? = getStopIntent(context)
        val pauseClick  :PendingIntent? = getPauseIntent(context)
        val backClick   :PendingIntent? = getProgramBackIntent(context)
        val nextClick   :PendingIntent? = getProgramNextIntent(context)

          // updateTime is split as a count of seconds. For example, 3725 gives 5 seconds, 3725 /
          // 60 = 62 and 62 % 60 = 2 minutes, and 1 hour, shown as 01:02:05. Hours are not wrapped,
          // so 90000 shows 25:00:00.
          seconds = updateTime / 1 % 60
          minutes = updateTime / 60 % 60
          hours = updateTime / 3600

        val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)

        val notificationCompat = createBuilder(context,"menu_timer",false)

        // setOnlyAlertOnce keeps repeated updates to id 1220 from alerting again.
        notificationCompat.setSmallIcon(R.drawable.ic_flattimer_noti)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentTitle(title)
            .setContentText(timeText)
        notificationCompat.setContentIntent(getActivityIntent(context, MainActivity::class.java))
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        createChannel(notificationManager,"menu_timer", "Timer App Timer",false)
        val mContentView = RemoteViews(context.packageName, R.layout.noti_timer)

        mContentView.setTextViewText(R.id.text_time, timeText)

        // An empty title hides the name line instead of leaving a blank row.
        if (title != "") {
            mContentView.setViewVisibility(R.id.text_name,View.VISIBLE)
            mContentView.setTextViewText(R.id.text_name, title)
        } else {
            mContentView.setViewVisibility(R.id.text_name,View.GONE)
        }


        // getTimerState() holds the value reloaded by the intent builders above, so this check
        // follows the saved state. For single-timer states, the layout's own visibility of these
        // buttons is kept.
        if (getTimerState() == TimerState.Running_Program || getTimerState() == TimerState.Paused_Program){

            val controller = TimerProgramService.controller

            if (controller.getNowTimer() > 1 ) {
                mContentView.setViewVisibility(R.id.button_noti_before,View.VISIBLE)
            } else {
                mContentView.setViewVisibility(R.id.button_noti_before,View.GONE)
            }

            // Next is hidden on the last timer, for example when getNowTimer() is 4 and the time
            // list has four entries.
            if (controller.getNowTimer() == controller.getTimeList().size)  {
                mContentView.setViewVisibility(R.id.button_noti_next,View.GONE)
            } else {
                mContentView.setViewVisibility(R.id.button_noti_next,View.VISIBLE)
            }
        }


        mContentView.setOnClickPendingIntent(R.id.button_noti_stop, stopClick)

        // While running, the play button shows the pause icon and is wired to the pause intent.
        mContentView.setImageViewResource(R.id.button_noti_play,
            R.drawable.ic_noti_pause)
        mContentView.setOnClickPendingIntent(R.id.button_noti_play,
            pauseClick)
        mContentView.setOnClickPendingIntent(R.id.button_noti_before,
            backClick)
        mContentView.setOnClickPendingIntent(R.id.button_noti_next,
            nextClick)
        notificationCompat.setCustomContentView(mContentView)

        // Same id as the other show methods, so this update replaces whichever notification was
        // showing.
        val id = 1220
        notificationManager.notify(id, notificationCompat.build())
    }


    }
}
