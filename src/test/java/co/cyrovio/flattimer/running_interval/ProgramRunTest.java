/*
 * Robolectric tests that run a stored program of timed steps through TimerProgramActivity and the
 * TimerProgramService it starts. The service is driven by hand with deliver(), because the tests
 * feed started-service intents to it themselves. Progress is read mostly from TimerProgramService
 * statics (nowTimer, currentTimerName, lastMessage, running, tickingEnabled) and
 * MainActivity.timerState, often through on(). Waiting uses runUntil from TimerTestBase, which
 * sleeps 20 ms and then idles the main looper for 100 ms, up to 300 times. Tests drive the screen,
 * the alarm activity and the notification's PendingIntents, and end in the alarm, a cancel or a
 * stop.
 */
package co.cyrovio.flattimer.running_interval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static co.cyrovio.flattimer.running_timer.TimerTestBase.nextStarted;
import static co.cyrovio.flattimer.running_timer.TimerTestBase.runUntil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.noti.TimerNotifications;
import co.cyrovio.flattimer.prefs.TimerState;
import co.cyrovio.flattimer.program.ProgramItem;
import co.cyrovio.flattimer.program.ProgramTestBase;
import co.cyrovio.flattimer.running_endalarm.AlramProgramActivity;
import co.cyrovio.flattimer.service.MusicPlayer;
import co.cyrovio.flattimer.service.TimerProgramService;

/** Starts a program from its detail screen as the app does and runs the screen and the service it starts. */
public class ProgramRunTest extends ProgramTestBase {
    /**
     * The application context that every shadow lookup, preference and notification check goes
     * through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The running program screen, rebuilt by start() and by tests that reopen it from
     * MainActivity.
     */
    private ActivityController<TimerProgramActivity> running;
    /**
     * The service is null whenever deliver() has seen it stop itself, and tests assert that null
     * to prove the program's service ended.
     */
    private ServiceController<TimerProgramService> service;

    /** The app keeps this state in statics, which a new process starts afresh; the device's alarm plays. */
    @Before
    public void freshProcess() {
        // Robolectric reuses the JVM between tests, so without these resets the running flag left
        // by an earlier test would satisfy start()'s wait at once.
        TimerProgramActivity.maxSeconds = null;
        TimerProgramService.nowTimer = 0;
        TimerProgramService.nextTimer = 0;
        TimerProgramService.running = false;
        TimerProgramService.lastMessage = 0;
        // The alarm stream gets a nonzero volume of 5 on the audio manager.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // ShadowMediaPlayer accepts only data sources registered with media info; the default
        // alarm lasts 1000 ms and prepares with 0 ms delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Opens the program at this list row, sets auto-start with this interval (null: off), starts it and waits for the first tick. */
    private void start(int row, String interval) {
        open(2);
        tap(screen(R.id.recyclerview_timer_program), row);
        // With a null interval the auto-start switch is left as the detail screen shows it, and no
        // interval is typed.
        if (interval != null) {
            click(R.id.switch_auto_start);
            ((EditText) screen(R.id.edittext_interval)).setText(interval);
        }
        click(R.id.button_start);
        // The program screen is built from the very intent that the start button fired.
        running = Robolectric.buildActivity(TimerProgramActivity.class, nextStarted(TimerProgramActivity.class)).setup();
        // The service intent queued by the start must be delivered before waiting, or the running
        // flag would never be set.
        deliver();
        // Only the service sets the running flag, so this wait ends once the first step is
        // counting.
        runUntil(() -> TimerProgramService.running);
    }

    /** Hands the service the intents the app started as the system does: a start creates it if needed, a stop destroys it
     *  (without idling the looper, which an alarm screen's ticker keeps busy). */
    private void deliver() {
        // Drains every queued service intent in the order it was started, so a start and a later
        // stop are handled in sequence.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only the first intent creates the service; later intents go to the same instance,
            // each with start id 1.
            if (service == null) service = Robolectric.buildService(TimerProgramService.class, i).create();
            service.get().onStartCommand(i, 0, 1);
            // A service that called stopSelf is destroyed and dropped, so the next intent creates
            // a new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.get().onDestroy();
                service = null;
            }
        }
    }

    private String shown(int id) {
        return ((TextView) running.get().findViewById(id)).getText().toString();
    }

    private void press(int id) {
        running.get().findViewById(id).performClick();
    }

    private int visibility(int id) {
        return running.get().findViewById(id).getVisibility();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private View notificationView() {
        // Applies the RemoteViews of notification 1220 to a throwaway parent so its texts and
        // button visibilities can be read like normal views.
        return notification(1220).contentView.apply(app, new FrameLayout(app));
    }

    /**
     * The step number is 1-based: the second stored step matches on(name, 2), and in the interval
     * or the other program states this is false.
     */
    private static boolean on(String title, int step) {
        return MainActivity.timerState == TimerState.Running_Program && TimerProgramService.nowTimer == step
                && TimerProgramService.currentTimerName.equals(title);
    }

    @Test
    public void stepsCountDownInOrderThroughTheIntervalToTheAlarm() {
        // Steps of 2 s and 3 s with a 2 s interval, so the whole run takes a few seconds of looper
        // time.
        storeProgram("Run", false, step("Warm", 2), step("Sprint", 3));
        start(0, "2");
        // Checks that the intent the app sent resolves through the manifest to the service class,
        // not just to any component.
        assertEquals(TimerProgramService.class.getName(),
                app.getPackageManager().resolveService(service.getIntent(), 0).serviceInfo.name);
        assertEquals("Warm", shown(R.id.textView_timername));
        runUntil(() -> shown(R.id.textView_countdown_S).equals("01"));
        // The total remaining time adds the later steps: 1 s left of Warm plus Sprint's 3 s gives
        // 00:00:04.
        assertEquals("00:00:04", shown(R.id.text_remain));

        runUntil(() -> MainActivity.timerState == TimerState.Interval_Program);
        // Entering the interval shows a toast naming the finished step and the next one; the name
        // line adds the next step's length, and the countdown shows the 2 s interval.
        assertEquals("Warm is over Next timer is Sprint .", ShadowToast.getTextOfLatestToast());
        assertEquals("Sprint / 00:00:03", shown(R.id.textView_timername));
        assertEquals("02", shown(R.id.textView_countdown_S));
        assertEquals("Next timer : Sprint", ((TextView) notificationView().findViewById(R.id.text_next_name)).getText().toString());
        // The interval start plays a_tone through the service's SoundPool.
        assertTrue(shadowOf(TimerProgramService.soundPool).wasResourcePlayed(R.raw.a_tone));

        runUntil(() -> on("Sprint", 2));
        Intent[] end = new Intent[1];
        // After the last step ends, the program alarm screen is started.
        runUntil(() -> (end[0] = nextStarted(AlramProgramActivity.class)) != null);
        AlramProgramActivity alarm = Robolectric.buildActivity(AlramProgramActivity.class, end[0]).create().start().resume().get();
        // The alarm lists both steps of the finished program.
        assertEquals(2, ((RecyclerView) alarm.findViewById(R.id.recyclerview_timer_program)).getAdapter().getItemCount());
        // The end queues a stop for the service, which deliver() turns into its destruction, and
        // notification 1220 is removed.
        deliver();
        assertNull(service);
        assertNull(notification(1220));

        alarm.findViewById(R.id.button_alram_cancle).performClick();
        // Cancel on the alarm returns to MainActivity with "TimerProgram" and makes the running
        // screen finish.
        assertEquals("TimerProgram", nextStarted(MainActivity.class).getStringExtra("MainActivity"));
        runUntil(() -> running.get().isFinishing());
        ShadowTextToSpeech voice = Shadow.extract(TimerProgramService.tts);
        // The last text the service spoke is the Warm-to-Sprint announcement; its parts are joined
        // by commas where the toast uses spaces.
        runUntil(() -> "Warm,is over,Next timer is,Sprint,.".equals(voice.getLastSpokenText()));
    }

    @Test
    public void nextAndBeforeMoveBetweenStepsAndAPauseKeepsTheStep() {
        storeProgram("Run", false, step("Jog", 60), step("Sprint", 60), step("Walk", 60));
        start(0, null);
        // On the first step there is no step to go back to, so the before button is gone.
        assertEquals(View.GONE, visibility(R.id.button_timer_before));
        press(R.id.button_timer_next);
        runUntil(() -> on("Sprint", 2));
        // Next moves on at once and announces the change with the same toast the interval uses.
        assertEquals("Jog is over Next timer is Sprint .", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.button_timer_before));

        press(R.id.button_timer_pause);
        runUntil(() -> TimerProgramService.lastMessage == TimerProgramService.MSG_PAUSE);
        assertEquals(View.VISIBLE, visibility(R.id.button_timer_resume));
        // Pausing and resuming the activity itself must rebuild the buttons from the service's
        // state and keep before visible.
        running.pause().resume();
        assertEquals(View.VISIBLE, visibility(R.id.button_timer_before));
        press(R.id.button_timer_resume);
        // Resume must keep the step and set the running flag again.
        runUntil(() -> on("Sprint", 2) && TimerProgramService.running);

        press(R.id.button_timer_before);
        runUntil(() -> on("Jog", 1));
        // Going back announces the change with "Previous timer" in place of "Next timer".
        assertEquals("Sprint is over Previous timer is Jog .", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDoubleTapOnBeforeFromTheSecondStepRestartsTheFirst() {
        storeProgram("Run", false, step("Jog", 60), step("Sprint", 60));
        start(0, null);
        press(R.id.button_timer_next);
        runUntil(() -> on("Sprint", 2) && TimerProgramService.running);
        // The second tap arrives while the program is already on the first step.
        press(R.id.button_timer_before);
        press(R.id.button_timer_before);
        runUntil(() -> on("Jog", 1) && TimerProgramService.running);
        // One more second of looper time proves that no late message moves it off Jog again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(on("Jog", 1));
    }

    @Test
    public void aPauseRightAfterTheStartLeavesNoTickPlaying() {
        storeProgram("Run", false, step("Jog", 60), step("Walk", 60));
        start(0, null);
        press(R.id.button_timer_pause);
        runUntil(() -> TimerProgramService.lastMessage == TimerProgramService.MSG_PAUSE);
        // A second of looper time would cover the first tick, yet the ticking sound must never
        // have played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(TimerProgramService.soundPool).wasResourcePlayed(R.raw.ticktock60s4bit));
    }

    /** The media player here fails a call in a wrong state as the device's does. */
    @Test
    public void aStepsMusicStopsWithTheProgram() {
        String song = "content://media/external/audio/media/7";
        // A 60 s song with a 1 s preparation delay, so playback begins only after the player has
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song)), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        // Every media player created from here on throws when called in a wrong state, so stopping
        // a player twice or out of order shows up as an error.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ProgramItem jog = step("Jog", 60);
        jog.setSoundUri(song);
        storeProgram("Run", false, jog, step("Walk", 60));
        start(0, null);
        // The Jog step carries this song as its sound, and the wait covers the 1 s preparation.
        runUntil(MusicPlayer::isPlaying);

        press(R.id.button_timer_cancle);
        // Cancel asks for confirmation, and only the dialog's OK button sends the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        runUntil(() -> TimerProgramService.lastMessage == TimerProgramService.MSG_CANCEL);
        assertFalse(MusicPlayer.isPlaying());
    }

    @Test
    public void inTheIntervalNextStartsTheNextStepBeforeGoesBackAndTheNotificationStops() throws Exception {
        // The 1 s steps reach the interval quickly, while Walk's 60 s keeps the run from ending.
        storeProgram("Run", false, step("Jog", 1), step("Sprint", 1), step("Walk", 60));
        start(0, null);
        runUntil(() -> MainActivity.timerState == TimerState.Interval_Program);
        // No interval was set here, and five more seconds leave the program in the interval rather
        // than starting the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(TimerState.Interval_Program, MainActivity.timerState);
        // During the interval the program list is shown, and the notification hides before while
        // the finished step is the first.
        assertEquals(View.VISIBLE, visibility(R.id.frame_programList));
        assertEquals(View.GONE, notificationView().findViewById(R.id.button_noti_before).getVisibility());
        // Next in the interval starts the next step at once.
        press(R.id.button_timer_next);
        runUntil(() -> on("Sprint", 2));

        runUntil(() -> MainActivity.timerState == TimerState.Interval_Program);
        assertEquals(View.VISIBLE, visibility(R.id.button_timer_before));
        // Before in the interval after the second step goes back to the first one.
        press(R.id.button_timer_before);
        runUntil(() -> on("Jog", 1));

        runUntil(() -> MainActivity.timerState == TimerState.Interval_Program);
        // The notification's stop PendingIntent, sent during an interval, ends the program,
        // finishes the screen and lets deliver() see the service stop itself.
        TimerNotifications.Companion.getStopIntent(app).send();
        runUntil(() -> running.get().isFinishing());
        deliver();
        assertNull(service);
        assertEquals(TimerState.Stopped_Program, MainActivity.timerState);
    }

    @Test
    public void theSoundToggleAndCancelStopTheProgramAndReturnToItsList() {
        storeProgram("Run", false, step("Jog", 60), step("Walk", 60));
        start(0, null);
        press(R.id.button_silent);
        runUntil(() -> !TimerProgramService.tickingEnabled);
        assertEquals(R.drawable.ic_sound_off, shadowOf(((ImageView) running.get().findViewById(R.id.button_silent)).getDrawable()).getCreatedFromResId());

        press(R.id.button_timer_cancle);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertEquals("TimerProgram", nextStarted(MainActivity.class).getStringExtra("MainActivity"));
        runUntil(() -> TimerProgramService.lastMessage == TimerProgramService.MSG_CANCEL);
        deliver();
        assertNull(service);
        assertFalse(TimerProgramService.running);
    }

    @Test
    public void theListHighlightsTheCurrentStepAndTheNotificationFollows() throws Exception {
        storeProgram("Run", false, step("Jog", 60), step("Sprint", 60), step("Walk", 60));
        start(0, null);
        press(R.id.button_timer_next);
        runUntil(() -> on("Sprint", 2) && TimerProgramService.running);
        // Show and hide move the program list panel, and 400 ms of looper time lets each change
        // settle.
        press(R.id.button_show);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, visibility(R.id.frame_programList));
        RecyclerView list = running.get().findViewById(R.id.recyclerview_timer_program);
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.c_program_name);
        // Rows for finished steps are struck through, and the current step's row gets the
        // adapter's highlight colour.
        assertTrue((first.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        View second = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_bg);
        assertEquals(Color.parseColor(TimerProgramActivity.adapter.highlightColor), ((ColorDrawable) second.getBackground()).getColor());
        press(R.id.button_hide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, visibility(R.id.frame_programList));

        View noti = notificationView();
        // The notification follows the step: on the second step it offers before and names Sprint.
        assertEquals(View.VISIBLE, noti.findViewById(R.id.button_noti_before).getVisibility());
        assertEquals("Sprint", ((TextView) noti.findViewById(R.id.text_name)).getText().toString());
        // The pause and next PendingIntents act like the screen's buttons; pause retitles the
        // notification, and next from a pause starts the third step.
        TimerNotifications.Companion.getPauseIntent(app).send();
        runUntil(() -> TimerProgramService.lastMessage == TimerProgramService.MSG_PAUSE);
        assertEquals("Timer paused", String.valueOf(notification(1220).extras.getCharSequence(Notification.EXTRA_TITLE)));
        TimerNotifications.Companion.getProgramNextIntent(app).send();
        runUntil(() -> on("Walk", 3));
    }

    @Test
    public void inTheBackgroundTheEndGoesThroughTheReceiverToTheEndNotification() {
        storeProgram("Run", false, step("Jog", 1), step("Walk", 1));
        // An interval of 0 with auto-start lets the program run to its end with no interaction.
        start(0, "0");
        // The paused activity stands for a screen in the background, so the end posts notification
        // 1221 instead.
        running.pause();
        runUntil(() -> notification(1221) != null);
        // The end notification opens the program alarm through its full-screen intent.
        assertEquals(AlramProgramActivity.class.getName(),
                shadowOf(notification(1221).fullScreenIntent).getSavedIntent().getComponent().getClassName());
        deliver();
        assertNull(service);
        assertTrue(running.get().isFinishing());
    }

    @Test
    public void aSecondProgramRunsItsOwnSteps() {
        storeProgram("A run", false, step("Jog", 1), step("Walk", 1));
        storeProgram("B ride", false, step("Hill", 60), step("Flat", 60));
        // The first program, in row 0, runs to its end, and its alarm is cancelled before the
        // second starts.
        start(0, "0");
        Intent[] end = new Intent[1];
        runUntil(() -> (end[0] = nextStarted(AlramProgramActivity.class)) != null);
        Robolectric.buildActivity(AlramProgramActivity.class, end[0]).create().start().resume().get()
                .findViewById(R.id.button_alram_cancle).performClick();
        // Tears the finished service down so that the second start creates a new one.
        deliver();

        start(1, null);
        assertTrue(on("Hill", 1));
        // The second run must hold only its own step names and start on its first step.
        assertEquals(Arrays.asList("Hill", "Flat"), TimerProgramService.nameList);
    }

    @Test
    public void aRunningScreenReopenedAfterTheServiceWentAwayStopsItAndReturns() {
        // Preferences of a paused program whose service was marked as started; clearing timeList
        // leaves the service's step list empty, as in a new process.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("timer_state", TimerState.Paused_Program.ordinal()).putBoolean("stateTimerService", true)
                .putString("timer_name", "Run")
                .putString("previous_programdata", new Gson().toJson(Arrays.asList(step("Jog", 60), step("Walk", 60)))).apply();
        TimerProgramService.timeList = null;
        // On setup, MainActivity reopens the running program screen from this saved state.
        Robolectric.buildActivity(MainActivity.class).setup();
        running = Robolectric.buildActivity(TimerProgramActivity.class, nextStarted(TimerProgramActivity.class)).setup();

        // Finding no steps, the screen asks the service to stop, returns to MainActivity with
        // "TimerProgram" and marks the program stopped.
        assertEquals("ACTION_STOP_FOREGROUND_PROGRAM_SERVICE", shadowOf(app).getNextStartedService().getAction());
        assertEquals("TimerProgram", nextStarted(MainActivity.class).getStringExtra("MainActivity"));
        assertEquals(TimerState.Stopped_Program, MainActivity.timerState);
    }
}
