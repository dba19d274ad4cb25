package co.cyrovio.flattimer.billings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.security.Permission;
import java.time.Duration;

import org.robolectric.Robolectric;

import co.cyrovio.flattimer.R;

/** Removes the ads as a user does: the billing stand-in's test hook arms the next purchase flow, then the Remove ads screen's Buy. */
public final class AdRemovalPurchase {

    /**
     * Buys (or, with alreadyOwned, finds the product owned) and lets the restart's 2 s delay pass;
     * the process exit that follows is refused, so the test JVM lives on. Returns the restart intent.
     */
    public static Intent buy(boolean alreadyOwned) {
        if (alreadyOwned) BillingClient.testHookOwnedOnNextFlow(); else BillingClient.testHookBuyOnNextFlow();
        InAppBilling screen = Robolectric.buildActivity(InAppBilling.class).setup().get();
        screen.findViewById(R.id.buyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            fail("the app did not exit");
        } catch (SecurityException exited) {
        } finally {
            System.setSecurityManager(before);
        }
        return shadowOf(screen).getNextStartedActivity();
    }
}
