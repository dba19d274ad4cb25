/*
 * Checks the record list, where adapter position 0 is a header with the record count and the
 * records follow in date order. It also covers conversion of old text dates, long-press delete
 * with undo, and a swipe that deletes a record but not the header. Records are saved through
 * RecordDatabaseHelper before drawer row 4 is opened, and rows are read as text from their bound
 * view holders.
 */
package co.cyrovio.flattimer.record;

import static org.junit.Assert.assertEquals;
import static co.cyrovio.flattimer.running_timer.TimerTestBase.runUntil;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

import co.cyrovio.flattimer.R;

public class RecordListTest extends RecordTestBase {
    /**
     * One lap, so each record shows a count of 1.
     */
    private static final String LAPS = "[{\"recordTime\":\"00:00:01:000\",\"recordTimeGap\":\"+ 00:00:01:000\"}]";

    private void openListOf3() {
        // GregorianCalendar months count from zero, so 11 is December, 1 February and 7 August;
        // storing them out of order makes the sorting visible.
        store("dec", new GregorianCalendar(2024, 11, 9).getTime(), LAPS);
        store("feb", new GregorianCalendar(2024, 1, 3).getTime(), LAPS);
        store("aug", new GregorianCalendar(2024, 7, 5).getTime(), LAPS);
        openDrawerItem(4);
    }

    private String row(int position, int viewId) {
        // Works only for rows that have a bound view holder.
        return ((TextView) recordList().findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    private String names() {
        RecyclerView list = recordList();
        StringBuilder s = new StringBuilder();
        // Starts at 1 to skip the header at position 0.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) s.append(row(i, R.id.record_item_name)).append(' ');
        return s.toString().trim();
    }

    @Test
    public void listShowsHeaderCountAndRecordsInDateOrderAcrossMonths() {
        openListOf3();
        assertEquals("3", row(0, R.id.header_number));
        assertEquals("feb aug dec", names());
        // Midnight is shown as AM 12:00.
        assertEquals("2024-02-03 AM 12:00", row(1, R.id.record_item_datetime));
        // One lap is shown as "1 " followed by the record string.
        assertEquals("1 " + activity.getString(R.string.record), row(1, R.id.text_record_size));
    }

    @Test
    public void legacyDatesAreConvertedKeepingTheMemo() {
        Record r = new Record();
        r.setName("old");
        // The date is plain text in the old form, not the Gson JSON that store() writes.
        r.setDate("2023-05-04 PM 03:20:00");
        r.setData(LAPS);
        r.setMemo("windy");
        new RecordDatabaseHelper(RuntimeEnvironment.getApplication()).saveRecord(r);
        openDrawerItem(4);
        RecyclerView.Adapter first = recordList().getAdapter();
        // Waits until the list's adapter object has been replaced, which happens after the old
        // date is converted.
        runUntil(() -> recordList().getAdapter() != first);
        // The converted date is shown without seconds: PM 03:20:00 becomes PM 03:20.
        assertEquals("2023-05-04 PM 03:20", row(1, R.id.record_item_datetime));
        assertEquals("windy", row(1, R.id.record_description));
    }

    @Test
    public void longPressDeleteThenUndoRestoresTheRecord() {
        openListOf3();
        // Long-presses row 2, which is aug, to open its menu; the first menu item deletes.
        tap(recordList(), 2, true);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        menu.performItemClick(null, 0, 0);
        idle();
        assertEquals("feb dec", names());
        // The record leaves the database at once, not when the snackbar goes away.
        assertEquals(2, stored().size());
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("aug " + activity.getString(R.string.has_been_deleted), text.getText().toString());

        // The snackbar undo writes the record back, so 3 are stored again.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals("feb aug dec", names());
        assertEquals(3, stored().size());
    }

    @Test
    public void swipeDeletesARecordButTheHeaderDoesNotMove() {
        openListOf3();
        // A swipe on the header row changes neither the count nor the database.
        swipeLeft(recordList(), 0);
        assertEquals(3, stored().size());
        assertEquals("3", row(0, R.id.header_number));

        // Row 1 is feb, so after the swipe aug and dec remain.
        swipeLeft(recordList(), 1);
        assertEquals("aug dec", names());
        assertEquals(2, stored().size());
    }
}
