/*
 * Robolectric tests of the timer's notifications, built on TimerTestBase helpers that start a
 * timer from its screen and run until a condition or a handled message. They read notifications by
 * id (1220 and 1221) and fire the pause, resume and stop PendingIntents from TimerNotifications.
 * The effects are checked in MainActivity.timerState, in TimerService's remaining seconds and in
 * the notification text. The background cases pause the timer activity so that a two-second timer
 * ends out of view. They check that the end either posts 1221 with a full-screen AlramActivity
 * intent or, with overlay permission, starts AlramActivity itself.
 */
package co.cyrovio.flattimer.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.TimerState;
import co.cyrovio.flattimer.running_endalarm.AlramActivity;
import co.cyrovio.flattimer.running_timer.TimerTestBase;
import co.cyrovio.flattimer.service.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TimerNotificationTest extends TimerTestBase {

    private static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null" instead of throwing, so a
        // comparison just fails.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void theOngoingNotificationShowsTheTimeAndItsButtonsPauseAndResume() throws Exception {
        startFromTimerScreen(60);
        // A 60-second timer shows 00:00:58 once two seconds have run. Waiting for that exact text,
        // rather than for any post, pins down the state before pausing.
        runUntil(() -> notification(1220) != null && text(notification(1220)).equals("00:00:58"));
        View row = notification(1220).contentView.apply(app, new FrameLayout(app));
        // On a plain timer started from the timer screen, the previous and next buttons stay
        // hidden.
        assertEquals(View.GONE, row.findViewById(R.id.button_noti_before).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.button_noti_next).getVisibility());

        // send() fires the PendingIntent, and runUntilHandled waits until the service has
        // processed the matching message.
        TimerNotifications.Companion.getPauseIntent(app).send();
        runUntilHandled(TimerService.Companion.getMsgPause());
        assertEquals(TimerState.Paused, MainActivity.timerState);
        // Pausing at 00:00:58 leaves 58 seconds, and after resume the text still reads 00:00:58,
        // so no time passed while paused.
        assertEquals(58, TimerService.Companion.getRemainingSeconds());
        assertEquals(app.getString(R.string.noti_timer_paused),
                String.valueOf(notification(1220).extras.getCharSequence(Notification.EXTRA_TITLE)));

        TimerNotifications.Companion.getResumeIntent(app).send();
        runUntilHandled(TimerService.Companion.getMsgResume());
        assertEquals(TimerState.Running, MainActivity.timerState);
        assertEquals("00:00:58", text(notification(1220)));
    }

    @Test
    public void theNotificationStopCancelsTheTimerAndClosesItsScreen() throws Exception {
        startFromTimerScreen(60);
        runUntil(() -> notification(1220) != null);
        TimerNotifications.Companion.getStopIntent(app).send();
        runUntilHandled(TimerService.Companion.getMsgCancel());
        assertTrue(timer.get().isFinishing());
        // The timer screen is finishing, but the stop must still be delivered to the service
        // before it stops itself.
        deliverStopToService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void inTheBackgroundTheEndGoesThroughTheReceiverToTheEndNotificationWhoseStopWorks() throws Exception {
        startFromTimerScreen(2);
        // Pausing the activity puts the timer in the background, so the end of the 2-second run
        // has no screen in front.
        timer.pause();
        runUntil(() -> notification(1221) != null);
        Notification end = notification(1221);
        assertEquals(AlramActivity.class.getName(),
                shadowOf(end.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        deliverStopToService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Once the service has stopped, 1220 is gone while the end notification remains.
        assertNull(notification(1220));

        // Firing the end notification's first action is expected to remove 1221.
        end.actions[0].actionIntent.send();
        runUntil(() -> notification(1221) == null);
    }

    @Test
    public void inTheBackgroundWithOverlayPermissionTheReceiverOpensTheAlarm() {
        ShadowSettings.setCanDrawOverlays(true);
        startFromTimerScreen(2);
        timer.pause();
        // A one-element array lets the lambda hand back the matched intent, since lambdas can only
        // capture effectively final locals.
        Intent[] alarm = new Intent[1];
        runUntil(() -> (alarm[0] = nextStarted(AlramActivity.class)) != null);
        // The alarm carries the Timer target and FLAG_ACTIVITY_NEW_TASK, the latter because it is
        // started from outside an activity task.
        assertEquals("Timer", alarm[0].getStringExtra("MainActivity"));
        assertTrue((alarm[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
