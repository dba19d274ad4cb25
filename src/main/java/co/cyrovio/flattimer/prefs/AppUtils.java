/*
 * Small stateless helpers: converting dp to pixels with the screen density, turning a UTC
 * timestamp with milliseconds and a trailing Z into local wall-clock text, and reading the device
 * language code.
 */
package co.cyrovio.flattimer.prefs;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds rather than truncates, so 16 dp at density 2.75 gives 44 px and 1 dp at 1.5 gives
        // 2.
        return Math.round((float) dp * density);
    }

    public static String formatUtcDate(String utcTimeString){
        // Returned unchanged when parse or format throws any exception, for example for text
        // without the milliseconds or the trailing Z.
        StringBuilder strResult = new StringBuilder("0000-00-00 00:00:00");
        try {
            SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date utcDate = utcFormatter.parse(utcTimeString);
            // 위에서 얻어진 Date 를 Local Time Zone 에 맞춰 세팅한다
            SimpleDateFormat localFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            localFormater.setTimeZone(TimeZone.getDefault());
            strResult = new StringBuilder(localFormater.format(utcDate));
        } catch (Exception e) {
        }
        return strResult.toString();
    }

    public static String getDeviceLanguage(){
        return Locale.getDefault().getLanguage();
    }
}
