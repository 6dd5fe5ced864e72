// Stand-in for Crashlytics (Fabric's crash reporting service, not available here): it logs the
// exception instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
