/*
 * Checks the running-timer and interval-program screens with and without ads. With ads each layout
 * holds exactly one AdView in ad_view_container; after the ad removal purchase the layout has no
 * such container at all. Each screen is built from the intent a real start would use, and any
 * service the screen started is then created too, before the layout is read.
 */
package co.cyrovio.flattimer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.billings.AdRemovalPurchase;
import co.cyrovio.flattimer.main.MainTestBase;
import co.cyrovio.flattimer.running_interval.TimerProgramActivity;
import co.cyrovio.flattimer.running_timer.TimerActivity;
import co.cyrovio.flattimer.service.TimerProgramService;
import co.cyrovio.flattimer.service.TimerService;

public class TimerScreenAdTest extends MainTestBase {
    /**
     * Two steps of five seconds each, with count in milliseconds (5000) matching the time text
     * 00:05.
     */
    private static final String PROGRAM = "[{\"title\":\"A\",\"time\":\"00:05\",\"count\":5000},"
            + "{\"title\":\"B\",\"time\":\"00:05\",\"count\":5000}]";

    /** With ads the ad layout holds one AdView in ad_view_container; once bought away, the plain layout has no container. */
    private void assertLayout(Class<? extends Activity> screen, Intent intent, Class<? extends Service> service) {
        ViewGroup container = open(screen, intent, service);
        // Exactly one child, and it must be the AdView.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        // Buys the removal as a first purchase, then the same screen is built again with the same
        // intent and service.
        AdRemovalPurchase.buy(false);
        // Without ads findViewById finds no container and returns null; the screen's class name
        // serves as the failure message.
        assertNull(screen.getSimpleName(), open(screen, intent, service));
    }

    private static ViewGroup open(Class<? extends Activity> screen, Intent intent, Class<? extends Service> service) {
        // Only create runs, which is enough to inflate the layout and start the service.
        ViewGroup container = Robolectric.buildActivity(screen, intent).create().get().findViewById(R.id.ad_view_container);
        // The service the app started is created, as the system would, before its messages are handled.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // When the screen started no service, nothing is created and only the layout is checked.
        if (started != null) Robolectric.buildService(service, started).create();
        return container;
    }

    @Test
    public void timerScreenPicksItsLayoutWithAndWithoutAds() {
        MainActivity main = start(null);
        ((NumberPicker) main.findViewById(R.id.numberPickerSecond)).setValue(5);
        main.findViewById(R.id.button_start).performClick();
        // The intent MainActivity fired is reused, so TimerActivity sees the same extras it would
        // in the app.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        assertLayout(TimerActivity.class, started, TimerService.class);
    }

    @Test
    public void programScreenPicksItsLayoutWithAndWithoutAds() {
        // As the program list saves it before starting the screen, which reads it in a fresh process.
        prefs.edit().putString("previous_programdata", PROGRAM).commit();
        // The title and data extras carry the program the screen runs; assertLayout builds the
        // screen from this intent twice.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimerProgramActivity.class)
                .putExtra("programTitle", "P").putExtra("programData", PROGRAM);
        assertLayout(TimerProgramActivity.class, intent, TimerProgramService.class);
    }
}
