/*
 * Provides the shared Robolectric harness for the drawer screen tests. Before each test it signs
 * out, clears a running flag and sets a preference that skips the overlay prompt. open builds
 * MainActivity and clicks a drawer row; other helpers seed and read CustomTimerDatabase, find
 * views in the frame_main fragment or by fragment tag, and send MotionEvents to RecyclerViews. The
 * touch helpers move the main looper's clock forward by fixed virtual amounts between events, so
 * long-press timeouts and swipe animations elapse the same way on every run, and they draw the
 * list after each event. Helpers that read main need open to have run first.
 */
package co.cyrovio.flattimer.addtimer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.AppFlags;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/** Starts the app, opens a drawer screen and works its lists with real touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class CustomTimerTestBase {
    /**
     * Set by open and null before it, so every helper that uses main needs open first.
     */
    protected MainActivity main;
    /**
     * Static, so it keeps rising across tests; storeTimer uses it to give each stored timer a
     * distinct createdTime.
     */
    private static int created;

    @Before
    public void signOutAndSkipOverlayPrompt() {
        // Signs out any account an earlier test may have left signed in.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        // AppFlags keeps this flag in its companion object, so it outlives any one activity and is
        // reset here for every test.
        AppFlags.Companion.setRunning(false);
        // Sets overlay_visible_before to true so the overlay prompt step is skipped when open
        // builds the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("overlay_visible_before", true).commit();
    }

    /** Drawer rows: 1 custom timers, 2 programs, 4 records. */
    protected void open(int drawerRow) {
        // setup runs the full start lifecycle; the idle that follows drains the work posted during
        // start before the drawer rows are looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView menu = main.findViewById(R.id.list_menu_items);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // drawerRow must be a row visible in the drawer.
        menu.findViewHolderForAdapterPosition(drawerRow).itemView.performClick();
        idle();
    }

    protected static void idle() {
        // Moves the main looper's clock forward one second and runs every task due by then, which
        // covers fragment changes and short posted delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void storeTimer(String name, int seconds, boolean favorite) {
        TimerData data = new TimerData();
        data.setName(name);
        // The time text is "00:00:" followed by the raw seconds, so 90 gives "00:00:90", while
        // count is in milliseconds (90 gives 90000).
        data.setTime("00:00:" + seconds);
        data.setCount(seconds * 1000);
        // Pre-increment, so the first timer stored in the JVM gets createdTime "1".
        data.setCreatedTime(String.valueOf(++created));
        data.setFavorite(favorite);
        // Uses the application context rather than main, so timers can be stored before open
        // builds the activity.
        new CustomTimerDatabase(RuntimeEnvironment.getApplication(), false, "").insertTimer(data);
    }

    protected static List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (TimerData t : new CustomTimerDatabase(RuntimeEnvironment.getApplication(), false, "").getAllTimers())
            names.add(t.getName());
        return names;
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** A view of the screen in frame_main. */
    protected <T extends View> T screen(int id) {
        // Reads whichever fragment sits in frame_main now; after open, that is the screen the
        // drawer row opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_main).getView().findViewById(id);
    }

    /** A view of the search screen. */
    protected <T extends View> T search(int id) {
        return main.getSupportFragmentManager().findFragmentByTag("FragmentSearch").getView().findViewById(id);
    }

    protected static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's timers field directly, so the names come in adapter order, which is
        // the on-screen order.
        for (TimerData t : ((TimerListAdapter) list.getAdapter()).timers) names.add(t.getName());
        return names;
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected Fragment editor() {
        // A null result means the editor tagged "FragmentSub" is closed.
        return main.getSupportFragmentManager().findFragmentByTag("FragmentSub");
    }

    /** Fills the open editor and presses OK. */
    protected void save(String name, int minutes, int seconds) {
        // An editor must already be open, reached by the plus button, Edit or a swipe towards the
        // end.
        View v = editor().getView();
        ((EditText) v.findViewById(R.id.edit_title)).setText(name);
        ((NumberPicker) v.findViewById(R.id.numberPickerMinute)).setValue(minutes);
        ((NumberPicker) v.findViewById(R.id.numberPickerSecond)).setValue(seconds);
        v.findViewById(R.id.okButton).performClick();
        // The idle after OK lets the editor close and the list refresh before the caller checks
        // either.
        idle();
    }

    protected static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void touch(RecyclerView list, long down, int action, float x, float y) {
        // Every event of one gesture shares the same down time, while the event time is the
        // current uptime, which the looper idles move forward between events.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        // recycle hands the event back to the platform's pool once it has been dispatched.
        e.recycle();
        draw(list);
    }

    /** Draws the list, which runs the swipe callback's drawing. */
    private static void draw(RecyclerView list) {
        // The bitmap is sized to the list and then dropped; only the side effects of drawing
        // matter.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    protected static void tap(RecyclerView list, int position) {
        press(list, position, 0);
    }

    protected static void longPress(RecyclerView list, int position) {
        // Holding 100 ms past the system long-press timeout lets the long click fire before the up
        // event arrives.
        press(list, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void press(RecyclerView list, int position, long holdMillis) {
        View r = row(list, position);
        // The press lands 10 px in from the row's left edge and at its vertical middle, in list
        // coordinates, because a row's left and top are relative to the list.
        float x = r.getLeft() + 10, y = r.getTop() + r.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        // The hold is virtual time: the looper clock moves by holdMillis, so tap's zero hold runs
        // only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        touch(list, down, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Drags a row sideways by a fraction of its width (negative: towards the start) and lets go slowly. */
    protected static void swipe(RecyclerView list, int position, float fraction) {
        View r = row(list, position);
        // The drag starts at the row's centre, and each of the ten moves adds a tenth of the
        // distance. For example, on a 360 px row with fraction 0.8, move i sits 28.8*i px from the
        // centre and the last one 288 px away.
        float x = r.getLeft() + r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(list, down, MotionEvent.ACTION_MOVE, x + fraction * r.getWidth() * i / 10, y);
        }
        // The 200 ms pause, then a final move at the same spot before the up, leaves almost no
        // release speed, so the dragged distance alone decides between a swipe and a spring back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch(list, down, MotionEvent.ACTION_MOVE, x + fraction * r.getWidth(), y);
        touch(list, down, MotionEvent.ACTION_UP, x + fraction * r.getWidth(), y);
        // Twenty 50 ms steps, one second in all, let the swipe-out or return animation finish,
        // drawing the list on each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw(list);
        }
        idle();
    }

    /** Picks an entry of the list dialog that a long press opened. */
    protected static void choose(String label) {
        // Takes the ListView with id list_view from the newest dialog; the label must equal an
        // adapter item exactly.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i).equals(label)) {
                // performItemClick with the row's view and position calls the list's item click
                // listener as a tap on that row would.
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                idle();
                return;
            }
        }
        // Reached only when no adapter item equals the label.
        throw new AssertionError("no option " + label);
    }
}
