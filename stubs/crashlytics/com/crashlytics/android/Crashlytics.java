// Stand-in for the Crashlytics crash reporting SDK, which is not served here: a plain kit that
// writes what it is given to the Android log instead of sending it anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
