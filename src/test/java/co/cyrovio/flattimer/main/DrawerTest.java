/*
 * Robolectric tests of MainActivity's navigation drawer: its RecyclerView menu, row clicks,
 * highlight and header. Rows 0 to 4 swap the fragment in frame_main under a fixed tag, set the
 * toolbar title and the adapter's selectedPosition, and close the drawer. Rows 5 and 6 start
 * SettingsActivity and InAppBilling instead. The number of rows depends on a stored ad-removal
 * purchase, and the row colours depend on the themeBackground preference. Where the header's login
 * button leads depends on whether an account is signed in.
 */
package co.cyrovio.flattimer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.addtimer.CustomTimerFragment;
import co.cyrovio.flattimer.billings.AdRemovalPurchase;
import co.cyrovio.flattimer.billings.InAppBilling;
import co.cyrovio.flattimer.google_login.LoginInitActivity;
import co.cyrovio.flattimer.google_login.LoginManagerActivity;
import co.cyrovio.flattimer.program.ProgramListFragment2;
import co.cyrovio.flattimer.record.RecordFragment;
import co.cyrovio.flattimer.settings.SettingsActivity;
import co.cyrovio.flattimer.stopwatch.StopwatchFragment;
import co.cyrovio.flattimer.timerset.TimerSetFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class DrawerTest extends MainTestBase {

    @Test
    public void eachRowOpensItsScreenUnderItsTagAndClosesTheDrawer() {
        MainActivity a = start(null);
        // The three arrays are parallel: index i holds the tag, the fragment class and the title
        // string expected after clicking row i.
        String[] tags = {"Timer", "CustomTimer", "TimerProgram", "Stopwatch", "Record"};
        Class<?>[] screens = {TimerSetFragment.class, CustomTimerFragment.class, ProgramListFragment2.class,
                StopwatchFragment.class, RecordFragment.class};
        int[] titles = {R.string.nav_menu_timer, R.string.nav_menu_customtimer, R.string.nav_menu_timerprogram,
                R.string.nav_menu_stopwatch, R.string.nav_menu_record};
        // Walking from 4 down to 0 makes every click change the selection and ends on row 0. The
        // drawer is reopened each round because a row click is expected to close it.
        for (int i = 4; i >= 0; i--) {
            clickDrawerButton(a);
            assertTrue("open " + i, drawerOpen(a));
            row(a, i).performClick();
            idle();
            // Checking both by tag and by container id proves the fragment sits in frame_main and
            // is tagged correctly.
            assertTrue(screens[i].isInstance(a.getSupportFragmentManager().findFragmentByTag(tags[i])));
            assertTrue(screens[i].isInstance(main(a)));
            assertEquals(a.getString(titles[i]), title(a));
            assertEquals(i, menu(a).selectedPosition);
            assertFalse("closed " + i, drawerOpen(a));
        }
        // Rows 5 and 6 open activities without moving the selection, so it stays at 0 from the
        // last loop round.
        row(a, 5).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        row(a, 6).performClick();
        assertEquals(InAppBilling.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, menu(a).selectedPosition);
    }

    @Test
    public void removeAdsRowIsGoneOnceAdsAreRemoved() {
        // Recording the purchase before start drops the remove-ads row, which leaves six rows with
        // settings still at index 5.
        AdRemovalPurchase.buy(false);
        MainActivity a = start(null);
        assertEquals(6, menu(a).getItemCount());
        assertEquals(a.getString(R.string.nav_menu_settings), menu(a).titles.get(5));
    }

    @Test
    public void highlightedRowDiffersFromTheOthersOnTheGrayTheme() {
        // The theme preference is committed before start so the activity is built with it. Both
        // row backgrounds must be ColorDrawables, or the casts throw.
        prefs.edit().putInt("themeBackground", 1).commit();
        MainActivity a = start(null);
        assertNotEquals(((ColorDrawable) row(a, 0).getBackground()).getColor(),
                ((ColorDrawable) row(a, 1).getBackground()).getColor());
    }

    @Test
    public void headerShowsVersionAndOpensTheLoginScreenForEachSignInState() {
        MainActivity a = start(null);
        // Signed out by the base class setup, the header shows the start-login string and the
        // button leads to LoginInitActivity.
        assertEquals("1.0.0", ((TextView) a.findViewById(R.id.nav_sub_title)).getText().toString());
        assertEquals(a.getString(R.string.start_login), ((TextView) a.findViewById(R.id.login_name)).getText().toString());
        a.findViewById(R.id.button_login).performClick();
        assertEquals(LoginInitActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // After this call a newly started activity is expected to show the account's name and
        // route the button to LoginManagerActivity instead.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("authAccount", "a@b.c"));
        a = start(null);
        assertEquals("a@b.c", ((TextView) a.findViewById(R.id.login_name)).getText().toString());
        a.findViewById(R.id.button_login).performClick();
        assertEquals(LoginManagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
