package co.cyrovio.flattimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import co.cyrovio.flattimer.google_login.LoginInitActivity;
import co.cyrovio.flattimer.google_login.LoginManagerActivity;
import co.cyrovio.flattimer.google_login.RevokeCheckActivity;
import co.cyrovio.flattimer.prefs.AppFlags;

/** Temporary (issue 14): pictures of the four screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Issue14Pictures {
    static String tag = System.getProperty("shot.tag", "x");

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void save(Activity a, String name) throws Exception {
        idle();
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream s = new FileOutputStream(new File("/tmp/shots14", name + "-" + tag + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
        }
    }

    @Test
    public void loginInit() throws Exception {
        save(Robolectric.buildActivity(LoginInitActivity.class).setup().get(), "login-init");
    }

    @Test
    public void loginManager() throws Exception {
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("authAccount", "a@b.c"));
        save(Robolectric.buildActivity(LoginManagerActivity.class).setup().get(), "login-manager");
    }

    @Test
    public void revokeCheck() throws Exception {
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("authAccount", "a@b.c"));
        save(Robolectric.buildActivity(RevokeCheckActivity.class).setup().get(), "revoke-check");
    }

    @Test
    public void search() throws Exception {
        shootSearch("search");
    }

    @Test
    public void searchBlack() throws Exception {
        co.cyrovio.flattimer.settings_theme.ThemePreferences.themePrefs.setThemeBackground(RuntimeEnvironment.getApplication(), 2);
        shootSearch("search-black");
    }

    private void shootSearch(String name) throws Exception {
        AppFlags.Companion.setRunning(false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("overlay_visible_before", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView menu = main.findViewById(R.id.list_menu_items);
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        save(main, "custom-timer");
        main.findViewById(R.id.action_search).performClick();
        save(main, name);
    }
}
