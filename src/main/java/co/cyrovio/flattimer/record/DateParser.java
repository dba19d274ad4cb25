/*
 * Parses a record date string with the pattern_date resource, trying each available locale in turn
 * and stopping at the first one that succeeds.
 */
package co.cyrovio.flattimer.record;

import android.content.Context;

import co.cyrovio.flattimer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

    public class DateParser {
        public static Date parseDate(Context context, String recordDate) {

            final Calendar calendar = Calendar.getInstance();

            Locale [] locales = Locale.getAvailableLocales();

            for (Locale locale: locales) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.pattern_date), locale);

                try {
                    Date recordDateObject = dateFormat.parse(recordDate);
                    calendar.setTime(recordDateObject);
                    break;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // When no locale parses the string, calendar was never set, so the result is the
            // current time rather than an error.
            Long timestamp = calendar.getTimeInMillis();
            final Date date = new Date();
            date.setTime(timestamp);
            return date;
        }
    }
