package co.cyrovio.flattimer.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class AdController {
    Context context;
    boolean paddingEnabled = false; // 왼쪽 여백 20dp, 오른쪽 여백 16dp 반영할 경우

    public AdController(Context context) {
        this.context = context;
    }

    private AdSize computeAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        if(paddingEnabled){
            adWidth -= 36; // 왼쪽 여백 20dp, 오른쪽 여백 16dp 반영
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public void loadAd(AdView adView) {
        List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();

        // Select the recommended AdSize for the AdView.
        adView.setAdSize(computeAdSize((Activity) context));
        adView.loadAd(adRequest);
    }
}
