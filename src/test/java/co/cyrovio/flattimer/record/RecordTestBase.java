/*
 * Base for record tests. Before each test it clears the app's running flag, builds MainActivity
 * through setup and drains the main looper. Helpers open drawer rows, click views, and store or
 * load records directly through RecordDatabaseHelper. Taps and swipes are sent as raw MotionEvents
 * to a RecyclerView, and the looper's clock is advanced so long presses and swipe animations
 * complete.
 */
package co.cyrovio.flattimer.record;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.AppFlags;

/** Starts the app; drives the drawer, list rows and gestures as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class RecordTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        // The flag lives on a companion object and so is not reset with each activity; it is
        // cleared before the activity is built.
        AppFlags.Companion.setRunning(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets work posted during startup run before a test begins.
        idle();
    }

    protected static void idle() {
        // Runs every task that is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        // Moves the looper clock forward by ms and runs the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drawer rows: 3 Stopwatch, 4 Records. */
    protected void openDrawerItem(int position) {
        RecyclerView menu = activity.findViewById(R.id.list_menu_items);
        // Needs the drawer row to be bound, or the view holder lookup returns null.
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected RecyclerView recordList() {
        return activity.findViewById(R.id.recyclerview_record_list);
    }

    protected static List<Record> stored() {
        return new RecordDatabaseHelper(RuntimeEnvironment.getApplication()).loadRecords();
    }

    protected static Record store(String name, Date date, String data) {
        Record r = new Record();
        r.setName(name);
        // The date is stored as the Gson JSON of a Date, unlike the plain text in
        // legacyDatesAreConvertedKeepingTheMemo.
        r.setDate(new Gson().toJson(date));
        r.setData(data);
        new RecordDatabaseHelper(RuntimeEnvironment.getApplication()).saveRecord(r);
        // Returns the saved object so tests can compare its date later.
        return r;
    }

    protected static void tap(RecyclerView list, int position, boolean longPress) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // getX and getY include any translation, so the point is where the row is actually drawn.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Holding for 1000 ms turns the press into a long press; without it, the down and the up
        // form a tap.
        if (longPress) idleFor(1000);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Drags the row from the right edge to the left edge and lets the swipe animation end. */
    protected static void swipeLeft(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getY() + row.getHeight() / 2f;
        // Starts 2 px in from the right edge, then moves left in 10 px steps and lifts at x 1. A
        // 480 px list gives a down at 478, moves at 468, 458, … 8, and the up at 1.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 2, y);
        for (int x = list.getWidth() - 12; x > 0; x -= 10) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, 1, y);
        // Two seconds let the swipe-away animation finish before the caller checks the result.
        idleFor(2000);
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        // The down time and the event time are the same instant for each event.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }
}
