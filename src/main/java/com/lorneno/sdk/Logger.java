/*
 * Writes one message to the Android debug log under the tag DoubleSDK.
 */
package com.lorneno.sdk;

import android.util.Log;

public class Logger {

    public static void print(String msg) {
        Log.d("DoubleSDK", msg);
    }
}
