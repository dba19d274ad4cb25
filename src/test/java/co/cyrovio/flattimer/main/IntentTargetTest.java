/*
 * Robolectric tests of how MainActivity reacts at start to the string extra under key MainActivity
 * and to the stored timer_state. Screen targets open the matching fragment, title and menu
 * selection. TimerRestart and ProgramRestart rebuild the last timer or program from preferences.
 * With no target, a Running or Interval_Program state relaunches the matching running activity,
 * and Stopped_Program is written back as Stopped. Two further cases check that startup installs an
 * RxJava error handler and that a recreated activity keeps the screen the user picked over the
 * intent's target.
 */
package co.cyrovio.flattimer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.addtimer.CustomTimerFragment;
import co.cyrovio.flattimer.prefs.TimerState;
import co.cyrovio.flattimer.program.ProgramItem;
import co.cyrovio.flattimer.program.ProgramListFragment;
import co.cyrovio.flattimer.program.ProgramListFragment2;
import co.cyrovio.flattimer.program.TimerSummary;
import co.cyrovio.flattimer.running_interval.TimerProgramActivity;
import co.cyrovio.flattimer.running_timer.TimerActivity;
import co.cyrovio.flattimer.stopwatch.StopwatchFragment;
import co.cyrovio.flattimer.timerset.TimerSetFragment;
import io.reactivex.plugins.RxJavaPlugins;

public class IntentTargetTest extends MainTestBase {

    @Test
    public void screenTargetsOpenTheirScreenAndCheckTheMenu() {
        // Each target string doubles as the fragment tag, so the same value is put in the intent
        // and looked up afterwards.
        String[] targets = {"Timer", "CustomTimer", "TimerProgram"};
        Class<?>[] screens = {TimerSetFragment.class, CustomTimerFragment.class, ProgramListFragment2.class};
        int[] titles = {R.string.nav_menu_timer, R.string.nav_menu_customtimer, R.string.nav_menu_timerprogram};
        // Each round starts a fresh activity, and index i matches menu position i as in the
        // drawer's order.
        for (int i = 2; i >= 0; i--) {
            MainActivity a = start(targets[i]);
            assertTrue(screens[i].isInstance(a.getSupportFragmentManager().findFragmentByTag(targets[i])));
            assertEquals(a.getString(titles[i]), title(a));
            assertEquals(i, menu(a).selectedPosition);
        }
    }

    @Test
    public void timerRestartStartsTheLastTimerWithItsNameAndLength() {
        // The length is stored in seconds while the intent extra is expected in milliseconds, so
        // 90 becomes 90000.
        prefs.edit().putLong("previous_timer_length_seconds", 90).putString("timer_name", "Tea").commit();
        MainActivity a = start("TimerRestart");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Tea", started.getStringExtra("timerName"));
        // The default of 0 in getIntExtra makes a missing extra fail the check.
        assertEquals(90000, started.getIntExtra("timerLength", 0));
    }

    @Test
    public void programRestartReopensTheLastProgramOnceAndBackLeavesIt() {
        // The program is serialized with Gson into previous_program_item, so its field layout must
        // match what the activity parses back.
        ProgramItem step = new ProgramItem();
        step.setTitle("Run");
        step.setTime("60");
        step.setCount(1);
        TimerSummary program = new TimerSummary();
        program.setNumber(0);
        program.setName("Morning");
        program.setFavorite(false);
        program.setData(new Gson().toJson(Collections.singletonList(step)));
        prefs.edit().putString("previous_program_item", new Gson().toJson(program)).commit();

        MainActivity a = start("ProgramRestart");
        // ProgramRestart shows a ProgramListFragment directly; back then steps to the
        // ProgramListFragment2 beneath it rather than closing the app.
        assertTrue(main(a) instanceof ProgramListFragment);
        assertEquals(a.getString(R.string.nav_menu_timerprogram), title(a));
        back(a);
        assertTrue(main(a) instanceof ProgramListFragment2);
        assertFalse(a.isFinishing());
    }

    @Test
    public void resumeBringsBackARunningTimerOrProgramElseStoresStopped() {
        // TimerState is stored by ordinal, so reordering the enum would change what these stored
        // values mean.
        prefs.edit().putInt("timer_state", TimerState.Running.ordinal()).commit();
        Intent started = shadowOf(start(null)).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());

        prefs.edit().putInt("timer_state", TimerState.Interval_Program.ordinal()).commit();
        started = shadowOf(start(null)).getNextStartedActivity();
        assertEquals(TimerProgramActivity.class.getName(), started.getComponent().getClassName());

        // With Stopped_Program and the service flag set, no activity is launched and both values
        // are reset: the state to Stopped and the flag to false.
        prefs.edit().putInt("timer_state", TimerState.Stopped_Program.ordinal())
                .putBoolean("stateTimerService", true).commit();
        assertNull(shadowOf(start(null)).getNextStartedActivity());
        assertEquals(TimerState.Stopped.ordinal(), prefs.getInt("timer_state", -1));
        // The default of true makes a missing key fail, so the flag must actually be written as
        // false.
        assertFalse(prefs.getBoolean("stateTimerService", true));
    }

    @Test
    public void startInstallsTheRxErrorHandler() {
        // Resetting first ensures the handler found afterwards was installed by this start and not
        // by an earlier test.
        RxJavaPlugins.reset();
        start(null);
        assertNotNull(RxJavaPlugins.getErrorHandler());
    }

    @Test
    public void rotationKeepsTheScreenTheUserOpenedAfterTheTarget() {
        // Built directly with the Timer target, rather than through start, so the controller is
        // kept for recreate.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("MainActivity", "Timer")).setup();
        idle();
        // After the Timer target has opened, row 3 moves the user to the stopwatch.
        row(c.get(), 3).performClick();
        idle();
        c.recreate();
        idle();
        // Exactly one fragment may sit in frame_main after recreate; applying the target again on
        // top of the restored state would stack a second one.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.frame_main).count());
        assertTrue(main(c.get()) instanceof StopwatchFragment);
    }
}
