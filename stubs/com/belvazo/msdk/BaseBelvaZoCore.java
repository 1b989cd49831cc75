/*
 * Stand-in for the aggregator host's core (not part of this project): only the log call the
 * adapter makes.
 */
package com.belvazo.msdk;

import android.util.Log;

public class BaseBelvaZoCore {

    public static void sendLog(String msg) {
        Log.d("BelvaZo", msg);
    }
}
