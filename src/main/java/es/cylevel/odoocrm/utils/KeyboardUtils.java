/*
 * Hides the on-screen keyboard for an activity, whether or not any view currently has focus.
 */
package es.cylevel.odoocrm.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;

public class KeyboardUtils
{
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = activity.getCurrentFocus();
        // With no focused view, a new detached View is used instead so that there is still
        // something to take a window token from.
        if (v == null)
        {
            v = new View (activity);
        }

        // A NullPointerException here is reported to Crashlytics and swallowed, so hiding the
        // keyboard never crashes the caller.
        try
        {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        catch (NullPointerException e)
        {
            Crashlytics.logException(e);
        }
    }
}
