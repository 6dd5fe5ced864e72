/*
 * Turns an HTML string into styled text, calling the Html API variant that suits the running
 * Android version.
 */
package es.cylevel.odoocrm.utils;

import android.text.Html;
import android.text.Spanned;

public class HtmlUtils {


    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String htmlString) {
        // From API 24 the flags overload is called with FROM_HTML_MODE_LEGACY. That mode matches
        // the behaviour of the single-argument form used on older releases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }
}
