/*
 * Parses JSON date strings in year-month-day form into Date objects, returning null when parsing
 * fails.
 */
package es.cylevel.odoocrm.utils.jsonutils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        String date = json.getAsString();
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps parsing the same on every device locale.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date parsedDate = null;
        try {
            // The result is midnight in the default time zone. Text after the date is ignored, so
            // "2019-05-03 10:00:00" also parses to that midnight.
            parsedDate = formatter.parse(date);
        } catch (ParseException e) {
            // Unparseable text gives null rather than an exception, so the field ends up null.
            return null;
        }

        return parsedDate;
    }

}
