/*
 * Shows a status message in a banner layout and later hides the banner, showing the same message
 * as a short toast. showMessage makes the banner visible, and showMessageDelayed posts the
 * hide-and-toast step after delayMillis.
 */
package co.cyrovio.flattimer.google_login;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class StatusBanner {
    RelativeLayout layout;
    TextView statusText;
    Context context;


    public StatusBanner(Context context,RelativeLayout layout, TextView statusText){
        this.context = context;
        this.layout = layout;
        this.statusText = statusText;
    }

    private void hideAndShowToast(String message){
        layout.setVisibility(View.GONE);
        Toast.makeText(context, message,Toast.LENGTH_SHORT).show();
    }

    public void showMessageDelayed(String message,int delayMillis){
        // new Handler() binds to the looper of the calling thread, so this must be called from a
        // thread with a looper, such as the main thread.
        new Handler().postDelayed(() -> hideAndShowToast(message), delayMillis);
    }

    public void showMessage(String message){
        statusText.setText(message);
        layout.setVisibility(View.VISIBLE);
    }

}
