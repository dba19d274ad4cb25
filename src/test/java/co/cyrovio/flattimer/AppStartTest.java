/*
 * Starts MainActivity under Robolectric the way a launcher would, then checks the first screen. It
 * confirms that the custom Application class is in use, that the activity reached RESUMED, that
 * the toolbar shows the timer menu title, that the drawer lists seven rows, and that frame_main
 * holds TimerSetFragment.
 */
package co.cyrovio.flattimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.cyrovio.flattimer.firebase.BaseApplication;
import co.cyrovio.flattimer.timerset.TimerSetFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheTimerScreenWithTheDrawerMenu() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);

        // setup() runs create, start, post-create, resume and visible in turn, so the views and
        // the first fragment exist before any assertion reads them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.nav_menu_timer), toolbar.getTitle().toString());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        RecyclerView menu = activity.findViewById(R.id.list_menu_items);
        // Seven rows is the count while ads are shown; InAppBillingTest expects six once the ad
        // removal has been bought.
        assertEquals(7, menu.getAdapter().getItemCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_main) instanceof TimerSetFragment);
    }
}
