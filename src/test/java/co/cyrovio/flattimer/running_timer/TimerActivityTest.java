/*
 * Robolectric tests of a single timer set on the main screen's number pickers and run through
 * TimerActivity and TimerService, both built by TimerTestBase from the intents MainActivity
 * starts. They follow the countdown, pause and resume, cancel, the tick sound and the
 * keep-screen-on setting. Results are read from the countdown text and from TimerService's
 * companion state. runUntilHandled waits until the service's handler records a given message as
 * the last one it handled. Stop intents reach the service only through deliverStopToService, which
 * calls onStartCommand itself.
 */
package co.cyrovio.flattimer.running_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.TimerState;
import co.cyrovio.flattimer.running_endalarm.AlramActivity;
import co.cyrovio.flattimer.service.TimerService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest extends TimerTestBase {

    /**
     * The countdown text as minutes and seconds, for example "00:57".
     */
    private String digits() {
        return ((TextView) timer.get().findViewById(R.id.textView_countdown)).getText().toString();
    }

    @Test
    public void timerFromTheTimerScreenCountsDownInTheServiceAndEndsInTheAlarm() {
        startFromTimerScreen(3);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The timer item saved when Start is tapped stores its length in milliseconds: 3 s becomes
        // "count":3000.
        assertTrue(prefs.getString("previous_timer_item", "").contains("\"count\":3000"));
        ProgressBar bar = timer.get().findViewById(R.id.progress_countdown);
        assertEquals(3, bar.getMax());
        runUntil(() -> digits().equals("00:01"));
        // The bar counts seconds left: its maximum is 3, and at "00:01" its progress is 1.
        assertEquals(1, bar.getProgress());

        AlramActivity alarm = openAlarm();
        // The alarm shows the length of the ended timer, and the app state is already Stopped.
        assertEquals("00:00:03", ((TextView) alarm.findViewById(R.id.text_time_end)).getText().toString());
        assertEquals(TimerState.Stopped, MainActivity.timerState);
        // The service must answer the stop by leaving the foreground and stopping itself, which
        // removes notification 1220.
        deliverStopToService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(notification(1220));
    }

    @Test
    public void theStartIntentReachesTimerServiceThroughTheManifest() {
        startFromTimerScreen(60);
        // The service intent resolves through the manifest, and the service posts a foreground
        // notification.
        assertEquals(TimerService.class.getName(),
                app.getPackageManager().resolveService(service.getIntent(), 0).serviceInfo.name);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void pauseThenResumeKeepsTheRemainingTime() {
        startFromTimerScreen(60);
        runUntil(() -> digits().equals("00:57"));
        timer.get().findViewById(R.id.button_timer_pause).performClick();
        // Pausing at "00:57" stores paused_time and shows the resume button.
        runUntilHandled(TimerService.Companion.getMsgPause());
        long paused = PreferenceManager.getDefaultSharedPreferences(app).getLong("paused_time", -1);
        assertEquals(View.VISIBLE, timer.get().findViewById(R.id.button_timer_resume).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of looper time during the pause leave the remaining seconds unchanged.
        assertEquals(paused, TimerService.Companion.getRemainingSeconds());

        // Back leaves the screen; the main screen's onResume opens it again, showing the time left.
        timer.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        timer = Robolectric.buildActivity(TimerActivity.class, nextStarted(TimerActivity.class)).setup();
        // The reopened screen rebuilds its text from the stored pause, so 57 shows as "00:57".
        assertEquals(String.format("00:%02d", paused), digits());

        timer.get().findViewById(R.id.button_timer_resume).performClick();
        runUntilHandled(TimerService.Companion.getMsgStart());
        assertEquals(TimerState.Running, MainActivity.timerState);
        // After resume the state is Running again, with no time lost at that instant.
        assertEquals(String.format("00:%02d", paused), digits());
    }

    @Test
    public void startTappedBeforeTheDelayedStartStillPausesOneCountdown() {
        // openFromTimerScreen does not wait for the service's delayed START, so the tap on Start
        // arrives first.
        openFromTimerScreen(60);
        timer.get().findViewById(R.id.button_timer_start).performClick();
        runUntil(() -> digits().equals("00:57"));
        timer.get().findViewById(R.id.button_timer_pause).performClick();
        runUntilHandled(TimerService.Companion.getMsgPause());
        long paused = TimerService.Companion.getRemainingSeconds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Had the tap started a second countdown that the pause left running, the remaining
        // seconds would keep dropping during these five seconds.
        assertEquals(paused, TimerService.Companion.getRemainingSeconds());
    }

    @Test
    public void cancelStopsTheServiceAndReturnsToMain() {
        startFromTimerScreen(60);
        timer.get().findViewById(R.id.button_timer_cancle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // The cancel goes through the confirmation dialog; afterwards the timer is inactive,
        // MainActivity is started, and the stop makes the service stop itself.
        runUntilHandled(TimerService.Companion.getMsgCancel());
        assertFalse(TimerService.Companion.isTimerActive());
        assertNotNull(nextStarted(MainActivity.class));
        deliverStopToService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theTickPlaysAsTheSettingSaysAndTheSoundButtonStopsIt() {
        startFromTimerScreen(60);
        // With the default settings, the ticking sound plays through the service's SoundPool.
        runUntil(() -> shadowOf(TimerService.soundPool).wasResourcePlayed(R.raw.ticktock60s4bit));
        timer.get().findViewById(R.id.button_silent).performClick();
        runUntilHandled(TimerService.Companion.getMsgSilentSound());
        assertFalse(TimerService.Companion.isSoundPlaying());
    }

    @Test
    public void aPauseRightAfterTheStartLeavesNoTickPlaying() {
        startFromTimerScreen(60);
        timer.get().findViewById(R.id.button_timer_pause).performClick();
        runUntilHandled(TimerService.Companion.getMsgPause());
        // A second of looper time would cover the first tick, yet none must have played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(TimerService.soundPool).wasResourcePlayed(R.raw.ticktock60s4bit));
    }

    @Test
    public void withKeepScreenOnOffTheTimerScreenLetsTheScreenSleep() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stateScreenOn", false).apply();
        openFromTimerScreen(60);
        // With stateScreenOn false, the window's FLAG_KEEP_SCREEN_ON bit stays clear.
        assertEquals(0, timer.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void withTheTickSettingOffNoTickPlays() {
        // The stateTimerSound preference turns the tick off, and it must be stored before the
        // timer starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stateTimerSound", false).apply();
        startFromTimerScreen(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(TimerService.soundPool).wasResourcePlayed(R.raw.ticktock60s4bit));
    }
}
