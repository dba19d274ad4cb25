/*
 * Implements press-back-twice-to-exit: a first press shows a short toast, and a second press
 * within 2000 ms finishes the activity and cancels that toast.
 */
package co.cyrovio.flattimer.prefs;

import android.app.Activity;
import android.widget.Toast;

import co.cyrovio.flattimer.R;

public class BackKeyHandler {
    private Activity activity;
    private long lastBackPressTime = 0;
    private Toast toast;

    public BackKeyHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        // lastBackPressTime starts at 0, so the first press always lands here and creates the
        // toast before the finishing branch can cancel it.
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showExitToast();
            return;
        }
        if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            activity.finish();
            toast.cancel();
        }
    }

    public void showExitToast() {
        toast = Toast.makeText(activity, R.string.toast_back_key_handler, Toast.LENGTH_SHORT);
        toast.show();
    }
}
