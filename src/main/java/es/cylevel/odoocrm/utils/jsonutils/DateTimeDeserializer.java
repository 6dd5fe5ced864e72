/*
 * Gson deserializer that parses the server's datetime strings as UTC into Date values, and yields
 * null for text that does not parse.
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
import java.util.TimeZone;

/**
 * Reads an Odoo datetime ("yyyy-MM-dd HH:mm:ss", in UTC); anything else gives null.
 */
public class DateTimeDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // A JSON false, for example, becomes the text "false", which fails to parse and so gives
        // null.
        String date = json.getAsString();
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps parsing independent of the device locale.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without UTC, the string would be read in the device's time zone and the instant would
        // shift by that zone's offset.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return formatter.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

}
