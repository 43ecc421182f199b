// Stand-in for the uni-app runtime's logger; it writes through android.util.Log.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    private static final String TAG = "uniapp";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
