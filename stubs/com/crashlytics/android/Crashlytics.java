// Stand-in for Crashlytics crash reporting, which is not served: started by Fabric.with, it writes
// the messages given to log() to the Android log instead of sending them to a server.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }
}
