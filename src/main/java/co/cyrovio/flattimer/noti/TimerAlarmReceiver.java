/*
 * Turns alarm broadcasts into alarms the user sees, chosen by the action string. "timer_end" opens
 * AlramActivity and "interval_timer_end" opens AlramProgramActivity. On Android P and later this
 * happens only when the app may draw overlays; otherwise the timer or program is stopped through
 * TimerEndNotifier and an end notification for the same activity is posted. "alarm_cancel" just
 * removes the notification with id 1221.
 */
package co.cyrovio.flattimer.noti;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import co.cyrovio.flattimer.prefs.Logger;
import co.cyrovio.flattimer.running_endalarm.AlramActivity;
import co.cyrovio.flattimer.running_endalarm.AlramProgramActivity;
import co.cyrovio.flattimer.running_endalarm.TimerEndNotifier;

public class TimerAlarmReceiver  extends BroadcastReceiver {
    /**
     * Same id that AlramActivity and AlramProgramActivity cancel in dismiss(), so "alarm_cancel"
     * and a dismissed end screen clear the same notification.
     */
    int notificationId = 1221;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("로그 TimerAlarmReceiver : onReceive");
        // 안드로이드 창겹침
        if (intent.getAction().equals("timer_end")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Without overlay permission, the launch is replaced by a notification in the else
                // branch, so the end screen can still be opened from there.
                if (Settings.canDrawOverlays(context)) {
                    Intent in = new Intent(context, AlramActivity.class);
                    /*
                     * FLAG_ACTIVITY_NEW_TASK               :
                     * 안드로이드 시스템이 체크하는 플래그.현재 앱과는 다른 앱의 task 와 관련된 기능을 시작할 때 항상 설정한다.
                     *
                     * FLAG_ACTIVITY_SINGLE_TOP             :
                     * 이미 스택 최상단에 있는 액티비티면 새로 만들지 않는다.
                     *
                     * FLAG_ACTIVITY_NO_USER_ACTION         :
                     * 사용자 조작에 의한 화면 전환이 아님을 알린다.
                     */
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    // Carries the sender's "MainActivity" extra through; AlramActivity hands it
                    // back to MainActivity when the alarm is cancelled rather than restarted.
                    in.putExtra("MainActivity", intent.getStringExtra("MainActivity"));
                    context.startActivity(in);
                } else {
                    // The timer is stopped through TimerEndNotifier before its end notification,
                    // which opens AlramActivity, is posted.
                    TimerEndNotifier.stopTimer(context);
                    TimerEndNotifier
                            .showTimerEndNotification(context, AlramActivity.class,
                                    "끝");
                }
            } else {
                Intent in = new Intent(context, AlramActivity.class);
                // NEW_TASK is required because a receiver's context is not an Activity; unlike the
                // P branch, SINGLE_TOP and NO_USER_ACTION are not set.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("MainActivity", intent.getStringExtra("MainActivity"));
                context.startActivity(in);
            }
        }
        if (intent.getAction().equals("interval_timer_end")) {
            Logger.log("로그 TimerAlarmReceiver : onReceive ACTION_INTERVAL_TIMER_END");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (Settings.canDrawOverlays(context)) {
                    // No "MainActivity" extra is forwarded here; AlramProgramActivity sends fixed
                    // values back to MainActivity.
                    Intent i = new Intent(context, AlramProgramActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                    context.startActivity(i);

                } else {
                    TimerEndNotifier.stopProgram(context);
                    Logger.log("로그 TimerAlarmReceiver : onReceive Build.VERSION_CODES.P 이상버전임 오버레이 퍼미션 허용안됨 ");
                    TimerEndNotifier
                            .showTimerEndNotification(context, AlramProgramActivity.class, "끝");
                }
            } else {
                Intent i = new Intent(context, AlramProgramActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
        if (intent.getAction().equals("alarm_cancel")) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only the notification is removed; no activity is started and no sound or timer is
            // touched.
            notificationManager.cancel(notificationId);
        }
    }
}
