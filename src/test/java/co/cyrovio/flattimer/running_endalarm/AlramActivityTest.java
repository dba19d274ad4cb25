/*
 * Robolectric tests of the single-timer alarm screen. Each test starts a real 2-second timer with
 * startFromTimerScreen and then opens the AlramActivity that the ended timer launched. They check
 * that sound, voice and vibration follow the stored preferences, and that cancel, restart and back
 * stop them and tell MainActivity, through its "MainActivity" extra, where to go. The alarm reads
 * the default SharedPreferences, so any preference edit must come before startFromTimerScreen.
 */
package co.cyrovio.flattimer.running_endalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.running_timer.TimerActivity;
import co.cyrovio.flattimer.running_timer.TimerTestBase;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlramActivityTest extends TimerTestBase {

    @Test
    public void theAlarmRingsSpeaksAndVibratesUntilCancelReturnsToMain() throws Exception {
        startFromTimerScreen(2);
        AlramActivity screen = openAlarm();
        Vibrator vibrator = screen.getSystemService(Vibrator.class);
        assertTrue(screen.alarm.mediaPlayer.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        // The screen's TextToSpeech field is a shadow, so the test reports a successful engine
        // init through the listener the alarm registered.
        ShadowTextToSpeech voice = Shadow.extract(screen.alarm.tts);
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Polls with real sleeps for up to 100 × 20 ms = 2 s, without idling the looper, until
        // anything has been spoken.
        for (int i = 0; i < 100 && voice.getLastSpokenText() == null; i++) Thread.sleep(20);
        assertEquals(app.getString(R.string.tts_timer_end), voice.getLastSpokenText());

        // One cancel tap must stop the vibration, shut the voice down and start MainActivity with
        // "Timer".
        screen.findViewById(R.id.button_alram_cancle).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(voice.isShutdown());
        assertEquals("Timer", nextStarted(MainActivity.class).getStringExtra("MainActivity"));
        // runUntil also idles the main looper, giving the TimerActivity left behind by the timer
        // time to finish.
        runUntil(() -> timer.get().isFinishing());
    }

    @Test
    public void restartStartsTheSameTimerAgain() {
        startFromTimerScreen(2);
        // Restart hands MainActivity "TimerRestart", and MainActivity then restarts the timer.
        openAlarm().findViewById(R.id.button_alram_restart).performClick();
        Intent main = nextStarted(MainActivity.class);
        assertEquals("TimerRestart", main.getStringExtra("MainActivity"));

        // Building MainActivity from that intent makes it start TimerActivity with the earlier
        // timer: 2 seconds becomes timerLength 2000 and, as no name was typed, an empty timerName.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent again = nextStarted(TimerActivity.class);
        assertEquals(2000, again.getIntExtra("timerLength", 0));
        assertEquals("", again.getStringExtra("timerName"));
    }

    @Test
    public void withSoundAndVoiceTurnedOffTheAlarmOnlyVibrates() {
        // Both switches are turned off before the timer starts, so the alarm never creates its
        // media player or TTS and both fields stay null.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("stateTimerAlramSoundOn", false).putBoolean("stateTimerAlramVoiceOn", false).apply();
        startFromTimerScreen(2);
        AlramActivity screen = openAlarm();
        assertNull(screen.alarm.mediaPlayer);
        assertNull(screen.alarm.tts);
        assertTrue(shadowOf(screen.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void leavingEitherAlarmScreenByBackStopsTheAlarmAndTheCounter() {
        startFromTimerScreen(2);
        Intent[] end = new Intent[1];
        // nextStarted drains other started activities, and a lambda cannot assign a local, so the
        // intent is captured through a one-slot array.
        runUntil(() -> (end[0] = nextStarted(AlramActivity.class)) != null);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The screen is built by hand rather than through openAlarm so that the controller is kept
        // for pause, stop and destroy.
        ActivityController<AlramActivity> single = Robolectric.buildActivity(AlramActivity.class, end[0]).create().start().resume();
        Vibrator vibrator = single.get().getSystemService(Vibrator.class);
        single.get().onBackPressed();
        single.pause().stop().destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
        // After back and teardown, no tick may still be queued on the screen's handler.
        assertFalse(single.get().handler.hasCallbacks(single.get().tickRunnable));

        // An empty JSON list as the stored program lets AlramProgramActivity start without any
        // steps.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("previous_programdata", "[]").apply();
        ActivityController<AlramProgramActivity> program = Robolectric.buildActivity(AlramProgramActivity.class).create().start().resume();
        // The Vibrator taken from the first screen is reused, so it now reports the program
        // alarm's vibration.
        assertTrue(shadowOf(vibrator).isVibrating());
        program.get().onBackPressed();
        program.pause().stop().destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(program.get().handler.hasCallbacks(program.get().tickRunnable));
    }

    @Test
    public void aRingtoneThatCannotBeOpenedStillLetsCancelReturnToMain() {
        // This URI is stored as the ringtone, and ShadowMediaPlayer is told to throw IOException
        // when it is set as a data source.
        Uri gone = Uri.parse("content://media/internal/audio/media/404");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ringtonePref", gone.toString()).apply();
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException());
        startFromTimerScreen(2);
        AlramActivity screen = openAlarm();
        // The failed ringtone does not stop the vibration, and cancel still reaches MainActivity
        // with "Timer".
        assertTrue(shadowOf(screen.getSystemService(Vibrator.class)).isVibrating());
        screen.findViewById(R.id.button_alram_cancle).performClick();
        assertEquals("Timer", nextStarted(MainActivity.class).getStringExtra("MainActivity"));
    }
}
