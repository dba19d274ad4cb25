/*
 * Ends a running timer or interval program and posts the alarm notification shown when a timer
 * finishes. The two stop methods share one sequence: broadcast "timer_end", send the matching
 * service its stop action, cancel the running notification and save the Stopped state.
 * showTimerEndNotification stores the system NotificationManager in the static field before
 * calling buildNotification, because on Android 8.0+ buildNotification passes that field to
 * createChannel. Every end notification uses the same fixed id, so a new one replaces any still
 * showing.
 */
package co.cyrovio.flattimer.running_endalarm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.noti.TimerAlarmReceiver;
import co.cyrovio.flattimer.noti.TimerNotifications;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.prefs.TimerState;
import co.cyrovio.flattimer.service.TimerProgramService;
import co.cyrovio.flattimer.service.TimerService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerEndNotifier {
    /**
     * Action strings read by the services; each stop method sends one through startService rather
     * than stopService.
     */
    static String stopServiceAction = "ACTION_STOP_FOREGROUND_SERVICE";
    static String stopProgramServiceAction = "ACTION_STOP_FOREGROUND_PROGRAM_SERVICE";
    /**
     * Shared with buildNotification, which passes it to createChannel on API 26+, so it must be
     * assigned before buildNotification runs.
     */
    public static NotificationManager notificationManager;
    /**
     * Fixed id, so posting again replaces the earlier end notification instead of stacking a
     * second one.
     */
    static int notificationId = 1221;
    public static String channelId = "FlatTimer";

    /**
     * Same sequence as stopTimer but aimed at TimerProgramService, for interval programs.
     */
    public static void stopProgram(Context context) {
        context.sendBroadcast(new Intent("timer_end"));
        Intent serviceIntent = new Intent(context, TimerProgramService.class);
        serviceIntent.setAction(stopProgramServiceAction);
        context.startService(serviceIntent);
        TimerNotifications.Companion.cancelNotification(context);
        // Saved last, after the service and notification have been told to stop.
        SettingsPrefs.Companion.saveTimerState(TimerState.Stopped, context);
    }

    public static void stopTimer(Context context) {
        context.sendBroadcast(new Intent("timer_end"));
        Intent serviceIntent = new Intent(context, TimerService.class);
        serviceIntent.setAction(stopServiceAction);
        context.startService(serviceIntent);
        TimerNotifications.Companion.cancelNotification(context);
        SettingsPrefs.Companion.saveTimerState(TimerState.Stopped, context);
    }

    @TargetApi(26)
    public static void createChannel(NotificationManager notificationManager) {
        NotificationChannel mChannel = new NotificationChannel(
                channelId, "menu_timer", NotificationManager.IMPORTANCE_HIGH);

        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Returns a builder with icon, alarm category, high priority and auto-cancel set; callers add
     * title, actions and style.
     */
    public static Notification.Builder buildNotification(Context context, String notificationChannelId, boolean setSound) {
        Notification.Builder notificationBuilder = null;
        final Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_flattimer_noti)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // Before Android 8.0 this URI is the tone played; on 8.0+ the channel's settings control
        // sound.
        if (setSound)
            notificationBuilder.setSound(sound);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
            // The only caller passes channelId, which matches the channel created above.
            notificationBuilder.setChannelId(notificationChannelId);
        }

        return notificationBuilder;
    }

    /**
     * Formats now as AM/PM marker then 12-hour time in the default locale, e.g. 14:05 becomes "PM
     * 02:05" in English.
     */
    private static String currentTime() {
        Date currentTime = new Date(System.currentTimeMillis());

        SimpleDateFormat formatter = new SimpleDateFormat("a hh:mm");
        String time = formatter.format(currentTime);

        return time;
    }

    /**
     * Shows the current clock time as summary text, opens activityClass full-screen, and offers a
     * Stop button.
     */
    public static void showTimerEndNotification(Context context, Class<?> activityClass, String time) {
        String contentTitle = context.getResources().getString(R.string.timer_end);
        String contentText = context.getResources().getString(R.string.timer_end);
        String bigText = currentTime();

        // Full-screen activity
        Intent fullscreenIntent = new Intent(context, activityClass);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses
        // the alarm screen if it is already on top.
        fullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes later calls reuse and refresh the same
        // PendingIntent rather than create new ones.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                fullscreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // stop
        Intent alarmCancelIntent;
        // The Stop button sends the "alarm_cancel" action explicitly to TimerAlarmReceiver.
        alarmCancelIntent = new Intent("alarm_cancel", null, context, TimerAlarmReceiver.class);
        PendingIntent pStopButton = PendingIntent.getBroadcast(context, 0, alarmCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;
        notificationBuilder = buildNotification(context, channelId, true);

        notificationBuilder.setContentTitle(contentTitle)
                .addAction(R.drawable.ic_noti_stop, context.getResources().getString(R.string.stop), pStopButton);

        // change noti style
        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle(notificationBuilder);
        bigStyle.setSummaryText(bigText);
        notificationBuilder.setStyle(bigStyle);

        // true marks the full-screen intent as high priority, so the activity can launch over the
        // lock screen.
        notificationBuilder.setFullScreenIntent(fullScreenPendingIntent, true);

        // getSystemService can return null, in which case nothing is posted.
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
