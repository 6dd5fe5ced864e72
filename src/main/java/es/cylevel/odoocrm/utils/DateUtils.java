/*
 * Converts a date string written in the device's locale date format into epoch milliseconds.
 */
package es.cylevel.odoocrm.utils;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.util.Calendar;

public class DateUtils {

    /**
     * The string must follow the format from android.text.format.DateFormat.getDateFormat for the
     * current locale. Any other layout raises ParseException, which is logged and turned into a
     * return value of 0.
     */
    public static long parseDateToMillis(String date, Context context) {

        java.text.DateFormat format = android.text.format.DateFormat
                .getDateFormat(context);

        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(format.parse(date));            //set time with the device's date format
        } catch (ParseException e) {
            Log.i("DATE PARSEEXCEPTION", Log.getStackTraceString(e));
            return 0;
        }


        return cal.getTimeInMillis();   //returns the milliseconds since January 1, 1970, 00:00:00 GMT
    }

}
