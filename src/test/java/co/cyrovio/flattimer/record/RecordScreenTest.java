/*
 * Checks the record detail screen opened by tapping a record. The tests edit the title and a lap
 * memo and save them, expect a confirm dialog when cancelling with changes, and share the record
 * as an image. Saves are checked by reading the stored Record back and parsing its lap JSON with
 * Gson. Sharing waits for the chooser intent by polling, then decodes the image through the
 * content resolver from the FileProvider URI.
 */
package co.cyrovio.flattimer.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import co.cyrovio.flattimer.R;

public class RecordScreenTest extends RecordTestBase {
    /**
     * Two laps, at 1 s and 3 s, with gaps of 1 s and 2 s.
     */
    private static final String LAPS = "[{\"recordTime\":\"00:00:01:000\",\"recordTimeGap\":\"+ 00:00:01:000\"},"
            + "{\"recordTime\":\"00:00:03:000\",\"recordTimeGap\":\"+ 00:00:02:000\"}]";

    private Record openScreen() {
        Record r = store("Run", new Date(), LAPS);
        openDrawerItem(4);
        // Position 1 is the first record, because position 0 is the header.
        tap(recordList(), 1, false);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sub_frame) instanceof RecordScreenFragment);
        return r;
    }

    @Test
    public void editTitleAndLapMemoSavesInPlace() {
        Record original = openScreen();
        ((EditText) activity.findViewById(R.id.edit_record_title)).setText("Long run");
        // Tapping lap row 1, the second lap, opens the memo dialog.
        tap(activity.findViewById(R.id.recycler_stopwatch_record_list), 1, false);
        Dialog memo = ShadowDialog.getLatestDialog();
        ((EditText) memo.findViewById(R.id.edit_record_name)).setText("felt good");
        memo.findViewById(R.id.okButton).performClick();
        idle();
        click(R.id.okButton);

        assertEquals(1, stored().size());
        Record saved = stored().get(0);
        assertEquals("Long run", saved.getName());
        // The date is unchanged, so the record was updated in place and only one exists.
        assertEquals(original.getDate(), saved.getDate());
        JsonArray laps = new Gson().fromJson(saved.getData(), JsonArray.class);
        // The memo is stored under recordTimeItemMemo on the second lap.
        assertEquals("felt good", laps.get(1).getAsJsonObject().get("recordTimeItemMemo").getAsString());
        // After OK the screen is removed from sub_frame.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.sub_frame));
    }

    @Test
    public void cancelWithChangesAsksBeforeLeaving() {
        openScreen();
        ((EditText) activity.findViewById(R.id.edit_record_title)).setText("Other");
        // Cancelling with an unsaved title keeps the screen and opens a dialog.
        click(R.id.cancelButton);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sub_frame) instanceof RecordScreenFragment);

        // Confirming the dialog leaves the screen without saving, so the name stays Run.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.sub_frame));
        assertEquals("Run", stored().get(0).getName());
    }

    private Uri share() throws Exception {
        click(R.id.button_action1);
        Intent chooser = null;
        // Polls up to 600 times, each with a 50 ms sleep and a looper drain, about 30 s in all,
        // because the chooser is started only after work that a single drain does not finish.
        for (int i = 0; i < 600 && chooser == null; i++) {
            Thread.sleep(50);
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI's authority is the app's FileProvider.
        assertEquals("co.cyrovio.flattimer.fileprovider", uri.getAuthority());
        return uri;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareRendersAnImageAndOffersItThroughTheFileProvider() throws Exception {
        // Runs with native graphics so the shared image is actually rendered and can be decoded;
        // activities started earlier are drained first so share() finds only the chooser.
        openScreen();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        Uri uri = share();
        Bitmap image = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        RecyclerView laps = activity.findViewById(R.id.recycler_stopwatch_record_list);
        // The image is as wide as the lap list and taller than the head layout, so it holds more
        // than the header.
        assertEquals(laps.getWidth(), image.getWidth());
        assertTrue(image.getHeight() > activity.findViewById(R.id.head_layout).getHeight());

        // The shared file is deleted and shared again, checking that a second share still produces
        // a readable image.
        activity.getContentResolver().delete(uri, null, null);
        uri = share();
        assertEquals(laps.getWidth(), BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri)).getWidth());
    }
}
