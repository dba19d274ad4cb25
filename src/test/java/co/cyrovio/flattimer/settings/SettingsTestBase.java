/*
 * Shared base for the settings tests, run under Robolectric. A @Before step sets up sign-in, Rx
 * and media state, and an @After step undoes the Rx change. The static helpers open screens the
 * way a user would and follow the intents the app starts. started() consumes the application's
 * started-activity queue, and openStarted() builds the next activity from that intent.
 * openSettings() and openFromSettings() chain these through the main screen's drawer. Helpers that
 * tap or start something idle the main looper afterwards, so callers see settled state.
 */
package co.cyrovio.flattimer.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;

/** Starts the app as a user does and follows the screens it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsTestBase {
    /**
     * Its last path segment, Cesium.ogg, is the summary SettingsScreenTest expects after this tone
     * is picked.
     */
    static final Uri CHOSEN_TONE = Uri.parse("file:///system/media/audio/alarms/Cesium.ogg");

    /** Signed out; Rx io work runs at once; RingtoneManager can play (and so name) the default and a chosen tone. */
    @Before
    public void setUpApp() {
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Each source gets a 1000 ms duration and no preparation delay. Without registered media
        // info the shadow player rejects these data sources.
        for (Uri uri : new Uri[]{Settings.System.DEFAULT_ALARM_ALERT_URI, CHOSEN_TONE})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void resetRx() {
        // Puts back the default Rx schedulers so the trampoline override doesn't carry into other
        // test classes.
        RxJavaPlugins.reset();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        // Runs every task queued on the main looper, including work posted during activity setup
        // or by a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain() {
        // setup() takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The next started activity of the given class; those started before it are skipped. */
    static Intent started(Class<?> cls) {
        // Every intent read here is removed from the queue, including those of other classes that
        // are skipped, so a later call can't find them.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        }
        // fail() throws, so the null return after it is never reached.
        fail("not started: " + cls.getSimpleName());
        return null;
    }

    static <T extends Activity> T openStarted(Class<T> cls) {
        // The activity is built from the intent the app actually started, so it receives the same
        // extras and flags.
        T activity = Robolectric.buildActivity(cls, started(cls)).setup().get();
        idle();
        return activity;
    }

    /** Main screen, drawer row "Settings". */
    static SettingsActivity openSettings() {
        MainActivity main = startMain();
        RecyclerView menu = main.findViewById(R.id.list_menu_items);
        // Row 5 of the drawer is Settings. findViewHolderForAdapterPosition returns only rows that
        // are laid out, so this relies on startMain's idle having laid out the list.
        menu.findViewHolderForAdapterPosition(5).itemView.performClick();
        return openStarted(SettingsActivity.class);
    }

    static PreferenceFragment fragment(SettingsActivity settings) {
        // This uses the platform fragment manager, not the support one, because the screen is an
        // android.preference.PreferenceFragment.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a row of the settings list. */
    static void tap(SettingsActivity settings, Preference pref) {
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object, so the argument must come
            // from this same fragment instance.
            if (list.getAdapter().getItem(i) == pref) {
                // The row view built here is passed as the clicked view. The following idle() lets
                // the resulting preference writes and activity starts settle before the caller
                // checks them.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no row for " + pref);
    }

    /** The settings entry whose <intent> names cls. */
    static Preference entryFor(SettingsActivity settings, Class<?> cls) {
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference pref = (Preference) list.getAdapter().getItem(i);
            // Rows with no intent are skipped, and a missing entry returns null rather than
            // failing, so callers can assert that an entry is absent.
            if (pref.getIntent() != null && cls.getName().equals(pref.getIntent().getComponent().getClassName()))
                return pref;
        }
        return null;
    }

    /** Main screen → Settings → the entry that opens cls. */
    static <T extends Activity> T openFromSettings(Class<T> cls) {
        SettingsActivity settings = openSettings();
        Preference entry = entryFor(settings, cls);
        // The failure message names the class whose entry is missing.
        assertNotNull(cls.getSimpleName(), entry);
        tap(settings, entry);
        return openStarted(cls);
    }
}
