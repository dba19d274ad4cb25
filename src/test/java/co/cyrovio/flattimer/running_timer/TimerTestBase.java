package co.cyrovio.flattimer.running_timer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.NumberPicker;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.AppFlags;
import co.cyrovio.flattimer.running_endalarm.AlramActivity;
import co.cyrovio.flattimer.service.TimerService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts a timer from the home Timer screen as the app does, running TimerService from the intent it starts. */
public abstract class TimerTestBase {
    protected Application app;
    protected ActivityController<TimerActivity> timer;
    protected ServiceController<TimerService> service;

    /** The app keeps this state in statics, which a new process starts afresh; the device's alarm volume is up and its default ringtone plays. */
    @Before
    public void resetProcessState() {
        app = RuntimeEnvironment.getApplication();
        AppFlags.Companion.setEnabled(true);
        TimerService.Companion.setTimerActive(false);
        TimerService.Companion.setSoundPlaying(false);
        TimerService.Companion.setLastMessage(0);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    protected void startFromTimerScreen(int seconds) {
        openFromTimerScreen(seconds);
        runUntil(TimerService.Companion::isTimerActive);
    }

    /** Taps Start on the Timer screen and opens the timer screen and its service, before its delayed START. */
    protected void openFromTimerScreen(int seconds) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NumberPicker) main.findViewById(R.id.numberPickerMinute)).setValue(seconds / 60);
        ((NumberPicker) main.findViewById(R.id.numberPickerSecond)).setValue(seconds % 60);
        main.findViewById(R.id.button_start).performClick();
        timer = Robolectric.buildActivity(TimerActivity.class, nextStarted(TimerActivity.class)).setup();
        service = Robolectric.buildService(TimerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Waits for the alarm screen the ended timer starts and opens it; its ticker reposts at once, so the looper stays unidled. */
    protected AlramActivity openAlarm() {
        Intent[] alarm = new Intent[1];
        runUntil(() -> (alarm[0] = nextStarted(AlramActivity.class)) != null);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        return Robolectric.buildActivity(AlramActivity.class, alarm[0]).create().start().resume().get();
    }

    /** Lets the threads that post to the service's handler run, then moves the main looper's clock until cond holds. */
    public static void runUntil(BooleanSupplier cond) {
        for (int i = 0; i < 300; i++) {
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("condition not reached");
    }

    /** The next activity the app started of class cls, skipping others such as the overlay-permission screen. */
    public static Intent nextStarted(Class<?> cls) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /** Waits until the service's handler has handled the message what. */
    protected static void runUntilHandled(int what) {
        runUntil(() -> TimerService.Companion.getLastMessage() == what);
    }

    protected Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Hands the stop intent the app sent to the running service, as the system would, without idling the looper. */
    protected void deliverStopToService() {
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }
}
