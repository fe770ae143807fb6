/*
 * Stand-in for the hotfix SDK's process killer, which is not to be had here: kills this app's
 * other processes, leaving the calling one.
 */
package com.lyn.boan.hotfix;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ProcessKiller {
    public static void killProcesses(Context ctx) {
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes == null) return;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid == Process.myUid() && info.pid != Process.myPid()) {
                Process.killProcess(info.pid);
            }
        }
    }
}
