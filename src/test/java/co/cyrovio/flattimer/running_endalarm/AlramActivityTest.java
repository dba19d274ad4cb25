package co.cyrovio.flattimer.running_endalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.running_timer.TimerActivity;
import co.cyrovio.flattimer.running_timer.TimerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AlramActivityTest extends TimerTestBase {

    @Test
    public void theAlarmRingsSpeaksAndVibratesUntilCancelReturnsToMain() throws Exception {
        startFromTimerScreen(2);
        AlramActivity screen = openAlarm();
        Vibrator vibrator = screen.getSystemService(Vibrator.class);
        assertTrue(screen.alarm.mediaPlayer.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        ShadowTextToSpeech voice = Shadow.extract(screen.alarm.tts);
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 100 && voice.getLastSpokenText() == null; i++) Thread.sleep(20);
        assertEquals(app.getString(R.string.tts_timer_end), voice.getLastSpokenText());

        screen.findViewById(R.id.button_alram_cancle).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(voice.isShutdown());
        assertEquals("Timer", nextStarted(MainActivity.class).getStringExtra("MainActivity"));
        runUntil(() -> timer.get().isFinishing());
    }

    @Test
    public void restartStartsTheSameTimerAgain() {
        startFromTimerScreen(2);
        openAlarm().findViewById(R.id.button_alram_restart).performClick();
        Intent main = nextStarted(MainActivity.class);
        assertEquals("TimerRestart", main.getStringExtra("MainActivity"));

        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent again = nextStarted(TimerActivity.class);
        assertEquals(2000, again.getIntExtra("timerLength", 0));
        assertEquals("", again.getStringExtra("timerName"));
    }

    @Test
    public void withSoundAndVoiceTurnedOffTheAlarmOnlyVibrates() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("stateTimerAlramSoundOn", false).putBoolean("stateTimerAlramVoiceOn", false).apply();
        startFromTimerScreen(2);
        AlramActivity screen = openAlarm();
        assertNull(screen.alarm.mediaPlayer);
        assertNull(screen.alarm.tts);
        assertTrue(shadowOf(screen.getSystemService(Vibrator.class)).isVibrating());
    }
}
