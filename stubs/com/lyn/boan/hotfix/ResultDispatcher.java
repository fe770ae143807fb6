/*
 * Stand-in for the hotfix SDK's result dispatcher, which is not to be had here: runs the result's
 * work on the main looper.
 */
package com.lyn.boan.hotfix;

import android.os.Handler;
import android.os.Looper;

public class ResultDispatcher {
    private static final ResultDispatcher instance = new ResultDispatcher();

    public static ResultDispatcher getInstance() {
        return instance;
    }

    public void post(String tag, Runnable runnable) {
        PatchLog.i("lyn_hot_fix", "dispatch %s", tag);
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
