/*
 * Shared Robolectric harness for the main package tests. Before each test it signs out of Google,
 * clears the AppFlags running flag and marks overlay_visible_before in the default preferences,
 * keeping those preferences in prefs for tests to seed. Helpers start MainActivity with an
 * optional target extra and reach into it: the frame_main fragment, the toolbar title, the
 * drawer's NavigationAdapter and its rows. Most helpers finish by idling the main looper, so
 * posted work such as fragment transactions and drawer slides settles before the next assertion.
 */
package co.cyrovio.flattimer.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.navigation.NavigationAdapter;
import co.cyrovio.flattimer.prefs.AppFlags;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

@RunWith(RobolectricTestRunner.class)
public abstract class MainTestBase {
    /**
     * Default shared preferences of the test application. Tests write here before start() so the
     * new activity sees the values when it is created.
     */
    protected SharedPreferences prefs;

    @Before
    public void signOutAndSkipOverlayPrompt() {
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        AppFlags.Companion.setRunning(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the value is in place before any activity starts.
        prefs.edit().putBoolean("overlay_visible_before", true).commit();
    }

    protected MainActivity start(String target) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null target leaves the extra out, which is the plain launch case.
        if (target != null) intent.putExtra("MainActivity", target);
        // setup() drives the activity through create, start, resume and visible, so the returned
        // activity is already laid out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Advances the paused main looper by one second of fake time and runs everything due in
        // that window, including short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static Fragment main(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }

    protected static String title(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    protected static NavigationAdapter menu(MainActivity a) {
        return (NavigationAdapter) ((RecyclerView) a.findViewById(R.id.list_menu_items)).getAdapter();
    }

    protected static View row(MainActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.list_menu_items);
        // Scrolling and then idling lays the row out, so its view holder exists before the lookup.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Robolectric draws no frames, so the drawer's slide is settled here as a frame's draw would. */
    protected static boolean drawerOpen(MainActivity a) {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.computeScroll();
        idle();
        // START is the drawer's leading edge, the left one in left-to-right layouts.
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    protected static void clickDrawerButton(MainActivity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar; the navigation icon that opens the drawer
        // is expected to be among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    protected static void back(MainActivity a) {
        // Calls onBackPressed directly rather than dispatching a key event.
        a.onBackPressed();
        idle();
    }
}
