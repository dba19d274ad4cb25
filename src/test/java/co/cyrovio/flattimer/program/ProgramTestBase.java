/*
 * Shared fixture for program tests on an 800dp tall screen, built on CustomTimerTestBase. Static
 * helpers build ProgramItem steps and TimerSummary rows and go straight through
 * ProgramDatabaseHelper. Instance helpers find the topmost program or step editor fragment and act
 * on its views. Drags are built from raw MotionEvents, with the main looper's clock advanced so
 * that long presses and moves take effect.
 */
package co.cyrovio.flattimer.program;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.addtimer.CustomTimerTestBase;

/** Opens the program screens from the drawer and works their lists, editors and stored programs. */
@Config(qualifiers = "h800dp")
public abstract class ProgramTestBase extends CustomTimerTestBase {

    /**
     * Builds a step whose time text and count agree. For example, 90 s gives "00:01:30" and 90000
     * ms, and 600 s gives "00:10:00".
     */
    protected static ProgramItem step(String title, int seconds) {
        ProgramItem item = new ProgramItem();
        item.setTitle(title);
        item.setTime(String.format("00:%02d:%02d", seconds / 60, seconds % 60));
        item.setCount(seconds * 1000);
        item.setSoundUri("default");
        return item;
    }

    protected static void storeProgram(String name, boolean favorite, ProgramItem... steps) {
        TimerSummary program = new TimerSummary();
        program.setName(name);
        // Steps are stored as a JSON array of ProgramItem, the form the tests decode again with
        // ProgramItem[].class.
        program.setData(new Gson().toJson(Arrays.asList(steps)));
        program.setFavorite(favorite);
        new ProgramDatabaseHelper(RuntimeEnvironment.getApplication(), false).saveProgram(program);
    }

    protected static List<TimerSummary> stored() {
        return new ProgramDatabaseHelper(RuntimeEnvironment.getApplication(), false).loadAll();
    }

    protected static List<String> storedPrograms() {
        List<String> names = new ArrayList<>();
        for (TimerSummary t : stored()) names.add(t.getName());
        return names;
    }

    protected static List<String> stepTitles(TimerSummary program) {
        List<String> titles = new ArrayList<>();
        for (ProgramItem item : new Gson().fromJson(program.getData(), ProgramItem[].class)) titles.add(item.getTitle());
        return titles;
    }

    protected static List<String> programNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's timers list, its data rather than the drawn rows, so rows off screen
        // are included.
        for (TimerSummary t : ((TimerAdapter) list.getAdapter()).timers) names.add(t.getName());
        return names;
    }

    /** The topmost shown fragment of this class (the editors share one tag). */
    @SuppressWarnings("unchecked")
    protected <F extends Fragment> F shown(Class<F> cls) {
        // Walks from the last fragment back, so a newer editor of the class wins over an older
        // one; returns null when none matches.
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) if (cls.isInstance(all.get(i))) return (F) all.get(i);
        return null;
    }

    protected View programEditor(int id) {
        // When no program editor is shown, shown returns null and this call throws a
        // NullPointerException.
        return shown(ProgramEditFragment.class).getView().findViewById(id);
    }

    protected View stepEditor(int id) {
        return shown(AddTimerFragment.class).getView().findViewById(id);
    }

    protected void fillStep(String title, int minutes, int seconds) {
        ((EditText) stepEditor(R.id.edit_title)).setText(title);
        // Minutes and then seconds are set through scroll, so the editor's change listeners see
        // both values.
        scroll((NumberPicker) stepEditor(R.id.numberPickerMinute), minutes);
        scroll((NumberPicker) stepEditor(R.id.numberPickerSecond), seconds);
    }

    /** Sets a picker as a user's scroll does, which calls its listener. */
    private static void scroll(NumberPicker picker, int value) {
        // The old value is taken before setValue so the listener receives both the old and the new
        // value.
        int old = picker.getValue();
        picker.setValue(value);
        // setValue on its own does not call the listener, so the stored listener is called
        // directly.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Opens the step editor with the editor's add row, fills it and presses OK. */
    protected void addStep(String title, int minutes, int seconds) {
        // Draining the looper commits the step editor's fragment before stepEditor looks it up.
        programEditor(R.id.button_programdata_add).performClick();
        idle();
        fillStep(title, minutes, seconds);
        stepEditor(R.id.okButton).performClick();
        idle();
    }

    /** Long-presses a row and drags it just past another row's place, clear of the list's edges. */
    protected static void drag(RecyclerView list, int from, int to) {
        View r = row(list, from);
        // The gesture starts at the centre of the dragged row.
        float x = r.getLeft() + r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
        // Moves by (to - from) rows plus an eighth of a row in the same direction. From 0 to 2
        // with 100 px rows this gives (2 + 0.125) × 100 = 212.5 px; when from equals to it gives
        // 0.
        float dy = (to - from + Math.signum(to - from) / 8) * r.getHeight();
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding still for 800 ms makes the press a long press, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Ten moves of a tenth of dy each, with 50 ms of clock between them.
        for (int i = 1; i <= 10; i++) {
            touch(list, down, MotionEvent.ACTION_MOVE, x, y + dy * i / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The list is drawn into an off-screen bitmap at each step, so draw-time work runs as
            // it would on screen.
            list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // The finger is lifted at the final place, one full dy from the start.
        touch(list, down, MotionEvent.ACTION_UP, x, y + dy);
        idle();
    }

    private static void touch(RecyclerView list, long down, int action, float x, float y) {
        // Every event shares the down time, so together they form one gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }
}
