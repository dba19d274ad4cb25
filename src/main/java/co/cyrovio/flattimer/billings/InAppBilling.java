/*
 * Screen that sells ad removal through BillingHelper. onCreate connects the helper, installs a
 * listener for first and repeat purchases, and wires the buy button to launchBillingFlow. Either
 * purchase outcome stores State_removeAD as true in the default shared preferences, shows a toast
 * and restarts the app after two seconds. When the screen opens again, the stored flag greys out
 * the button and shows the completed text.
 */
package co.cyrovio.flattimer.billings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.cyrovio.flattimer.R;

public class InAppBilling extends AppCompatActivity {
    SharedPreferences preferences;
    BillingHelper billingHelper;
    Context context;
    BillingListener billingListener;
    TextView bodyText;
    private Button buyButton;

    public InAppBilling() {
    }

    /**
     * Called from the billing listener after a new purchase. apply() updates the in-memory
     * preferences at once and writes to disk in the background before the delayed restart.
     */
    public void showFirstPurchaseThenRestart() {
        preferences.edit()
                .putBoolean("State_removeAD", true)
                .apply();
        Toast.makeText(InAppBilling.this, getString(R.string.activity_adremove_purchase_first), Toast.LENGTH_SHORT).show();
        restartApp(InAppBilling.this);
    }

    public void showRepeatPurchaseThenRestart() {
        preferences.edit()
                .putBoolean("State_removeAD", true)
                .apply();
        Toast.makeText(InAppBilling.this, getString(R.string.activity_adremove_purchase_again), Toast.LENGTH_SHORT).show();
        restartApp(InAppBilling.this);
    }

    /**
     * Posts to a Handler on the calling thread's looper. After 2000 ms it starts the package's
     * launch activity in a fresh task through makeRestartActivityTask, then ends the process with
     * exit status 0, so the app starts again and re-reads its stored preferences.
     */
    public void restartApp(final Context context) {
        int DELAY = 2000; //2 seconds
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                ComponentName mComponentName = mStartActivity.getComponent();
                context.startActivity(Intent.makeRestartActivityTask(mComponentName));
                Runtime.getRuntime().exit(0);
            }
        }, DELAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The helper receives this Activity, which it later casts back to Activity to open the
        // purchase screen.
        billingHelper = new BillingHelper(this);
        billingHelper.connect();
        billingListener = new BillingListener() {
            /** for 1st purchase */
            @Override
            public void onPurchaseCompleted(BillingHelper helper) {
                showFirstPurchaseThenRestart();
            }

            /** for repeat purchase */
            @Override
            public void onPurchaseRepeated(BillingHelper helper) {
                showRepeatPurchaseThenRestart();
            }
        };
        billingHelper.setListener(billingListener);

        bodyText = (TextView) findViewById(R.id.donation_text_body);
        // Read once here, so a purchase made during this visit shows on this screen only after the
        // restart.
        boolean removeAd = preferences.getBoolean("State_removeAD", false);
        buyButton = findViewById(R.id.buyButton);
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                billingHelper.launchBillingFlow();
            }
        });
        bodyText.setText(getString(R.string.activity_adremove_request));
        // Once ad removal is owned, the button gets the completed label and inactive colour and is
        // made unclickable, so the flow is not started again from here.
        if (removeAd) {
            bodyText.setText(getString(R.string.activity_adremove_complete_sign));
            buyButton = findViewById(R.id.buyButton);
            buyButton.setText(R.string.activity_adremove_complete);
            buyButton.setTextColor(getResources().getColor(R.color.color_text_inactive));
            buyButton.setClickable(false);
        }
    }
}
