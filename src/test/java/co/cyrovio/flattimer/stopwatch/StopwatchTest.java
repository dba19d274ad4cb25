package co.cyrovio.flattimer.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R.id;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.record.Record;
import co.cyrovio.flattimer.record.RecordFragment;
import co.cyrovio.flattimer.record.RecordSaveFragment;
import co.cyrovio.flattimer.record.RecordTestBase;

public class StopwatchTest extends RecordTestBase {

    /** Runs queued tasks while the stopwatch's tick keeps reposting itself (idle() would never return). */
    private static void run() {
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private void startWithLaps(int laps) {
        openDrawerItem(3);
        activity.findViewById(R.id.button_stopwatch_start).performClick();
        for (int i = 0; i < laps; i++) {
            run();
            activity.findViewById(R.id.button_stopwatch_record).performClick();
        }
        run();
    }

    private int laps() {
        return ((RecyclerView) activity.findViewById(R.id.recycler_stopwatch_record)).getAdapter().getItemCount();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void lapsThenSaveStoresTheRecordAndSeeOpensTheList() {
        startWithLaps(2);
        click(R.id.button_save);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sub_frame) instanceof RecordSaveFragment);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler_stopwatch_record_list)).getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.edit_record_name)).setText("Morning run");
        click(R.id.okButton);

        List<Record> records = stored();
        assertEquals(1, records.size());
        assertEquals("Morning run", records.get(0).getName());
        JsonArray laps = new Gson().fromJson(records.get(0).getData(), JsonArray.class);
        assertEquals(2, laps.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(StopwatchFragment.recordItems.get(i).getTime(), laps.get(i).getAsJsonObject().get("recordTime").getAsString());
            assertEquals(StopwatchFragment.recordItems.get(i).getGap(), laps.get(i).getAsJsonObject().get("recordTimeGap").getAsString());
        }

        activity.findViewById(id.snackbar_action).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_main) instanceof RecordFragment);
        assertEquals("Morning run", ((TextView) recordList().findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.record_item_name)).getText().toString());
    }

    @Test
    public void blankNameIsRefused() {
        startWithLaps(1);
        click(R.id.button_save);
        click(R.id.okButton);

        assertEquals(activity.getString(R.string.err_timer_title), ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sub_frame) instanceof RecordSaveFragment);
    }

    @Test
    public void volumeKeyLapsTheStopwatchOpenedFromTheRecordListPlus() {
        openDrawerItem(4);
        shadowOf(activity).clickMenuItem(R.id.action_menu_plus);
        idle();
        activity.findViewById(R.id.button_stopwatch_start).performClick();
        run();

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        run();
        assertEquals(1, laps());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("stateRecordPhkey", false).commit();
        controller.pause().resume();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        run();
        assertEquals(1, laps());
    }

    @Test
    public void resetAsksThenClearsLapsAndRestoresTheLapButton() {
        startWithLaps(1);
        Button lap = activity.findViewById(R.id.button_stopwatch_record);
        int lapColor = lap.getCurrentTextColor();
        click(R.id.button_stopwatch_pause);
        assertEquals(activity.getString(R.string.reset), lap.getText().toString());
        lap.performClick();
        idle();
        assertEquals(1, laps());

        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        idle();
        assertEquals(0, laps());
        assertEquals("00:00:00:000", text(R.id.stopwatchText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_stopwatch_start).getVisibility());
        assertEquals(View.GONE, lap.getVisibility());
        assertEquals(lapColor, lap.getCurrentTextColor());
    }

    @Test
    public void tickSoundFollowsTheSetting() throws Exception {
        openDrawerItem(3);
        Field f = StopwatchFragment.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        org.robolectric.shadows.ShadowSoundPool pool = shadowOf((SoundPool) f.get(null));
        pool.notifyResourceLoaded(R.raw.ticktock60s8bit, true);

        activity.findViewById(R.id.button_stopwatch_start).performClick();
        run();
        assertTrue(pool.wasResourcePlayed(R.raw.ticktock60s8bit));
        click(R.id.button_stopwatch_pause);
        pool.clearPlayed();

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("stateStopwatchSound", false).commit();
        activity.findViewById(R.id.button_stopwatch_pause).performClick();
        run();
        assertFalse(pool.wasResourcePlayed(R.raw.ticktock60s8bit));
    }
}
