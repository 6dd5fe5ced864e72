/*
 * Simple format checks for email addresses, digit-only strings and whole-valued doubles.
 */
package es.cylevel.odoocrm.utils;

import java.util.regex.Pattern;

public class ValidationUtils {


    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    public static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9]+$");


    public static boolean isValidEmail(String email) {
        // The pattern is anchored at both ends, so find matches only the whole string. There is no
        // null check here, unlike isNumeric.
        return EMAIL_PATTERN.matcher(email).find();
    }

    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        // All whitespace is removed, not just the ends, so "1 234" becomes "1234" and returns
        // true. An empty or blank string returns false because at least one digit is required.
        str = str.trim().replaceAll("\\s+", "");
        return NUMBER_PATTERN.matcher(str).matches();
    }


    public static boolean isWholeNumber(double d) {
        // The cast truncates. 3.0 gives true and 3.5 gives false, and values outside the int
        // range, such as 3e10, clamp and so give false.
        return d == (int) d;
    }
}
