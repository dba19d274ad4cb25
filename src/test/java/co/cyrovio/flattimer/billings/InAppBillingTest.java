/*
 * Tests ad removal through the InAppBilling screen and the BillingClient test hooks. With no hook
 * armed, pressing Buy changes nothing. Armed through AdRemovalPurchase, either a first purchase or
 * an already-owned product stores State_removeAD, shows the toast for that case and restarts
 * MainActivity, which then has an empty ad container and a six-row drawer. The @After reset keeps
 * a hook armed in one test from reaching the next.
 */
package co.cyrovio.flattimer.billings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.main.MainTestBase;

public class InAppBillingTest extends MainTestBase {

    @After
    public void disarmBilling() {
        BillingClient.testHookReset();
    }

    private static String body(InAppBilling screen) {
        return ((TextView) screen.findViewById(R.id.donation_text_body)).getText().toString();
    }

    private static boolean hasAds(MainActivity main) {
        // Ads count as present only when the container holds exactly one AdView and the drawer has
        // seven rows, one more than without ads.
        ViewGroup container = main.findViewById(R.id.ad_view_container);
        return container.getChildCount() == 1 && container.getChildAt(0) instanceof AdView
                && menu(main).getItemCount() == 7;
    }

    @Test
    public void buyFromTheDrawerWithTheStandInUnpaidBuysNothingAndAdsStay() {
        MainActivity main = start(null);
        assertTrue(hasAds(main));
        // The row at index 6, the last of the seven, starts InAppBilling, which is then built from
        // the very intent MainActivity fired.
        row(main, 6).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(InAppBilling.class.getName(), opened.getComponent().getClassName());
        InAppBilling screen = Robolectric.buildActivity(InAppBilling.class, opened).setup().get();
        assertEquals(screen.getString(R.string.activity_adremove_request), body(screen));
        // With no hook armed, the click stores no State_removeAD and shows no toast, and a newly
        // started MainActivity still has its ad.
        screen.findViewById(R.id.buyButton).performClick();
        idle();
        assertFalse(prefs.contains("State_removeAD"));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(hasAds(start(null)));
    }

    @Test
    public void purchaseRemovesAdsAndRestartsTheAppWithoutThem() {
        Intent restart = AdRemovalPurchase.buy(false);
        assertTrue(prefs.getBoolean("State_removeAD", false));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_adremove_purchase_first),
                ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking with both flags checks that each is set, whatever other flags the intent
        // carries; together they start MainActivity in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Built from the restart intent, the next main screen has an empty ad container and six
        // drawer rows.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(0, ((ViewGroup) next.findViewById(R.id.ad_view_container)).getChildCount());
        assertEquals(6, menu(next).getItemCount());
    }

    @Test
    public void alreadyOwnedTakesTheRepeatPath() {
        // The already-owned hook takes the same path, but the toast is the "purchase again" text
        // instead of the first-purchase text.
        Intent restart = AdRemovalPurchase.buy(true);
        assertTrue(prefs.getBoolean("State_removeAD", false));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_adremove_purchase_again),
                ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void onceRemovedTheScreenShowsDoneAndAnUnclickableButton() {
        AdRemovalPurchase.buy(false);
        // A billing screen built after the purchase reads the stored state: the body shows the
        // completion sign, the button shows the completion text, and the button cannot be clicked.
        InAppBilling screen = Robolectric.buildActivity(InAppBilling.class).setup().get();
        Button buy = screen.findViewById(R.id.buyButton);
        assertEquals(screen.getString(R.string.activity_adremove_complete_sign), body(screen));
        assertEquals(screen.getString(R.string.activity_adremove_complete), buy.getText().toString());
        assertFalse(buy.isClickable());
    }
}
