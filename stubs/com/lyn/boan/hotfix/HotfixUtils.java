/*
 * Stand-in for the hotfix SDK's helpers, which are not to be had here: resource look-ups by name,
 * the activity in front, ending the app, and a one-shot screen-off receiver.
 */
package com.lyn.boan.hotfix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

public class HotfixUtils {
    public static Integer getResourceId(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static int getStringId(Context ctx, String name) {
        return getResourceId(ctx, name, "string");
    }

    public static String getStringByName(Context ctx, String name) {
        return ctx.getString(getStringId(ctx, name));
    }

    /**
     * The resumed activity that AppInitializer tracks, else the one given.
     */
    public static Activity getCurrentActivity(Activity activity) {
        Activity current = AppInitializer.currentActivity;
        return current != null ? current : activity;
    }

    /**
     * Finishes the activity and kills this process.
     */
    public static void killApp(Activity activity) {
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * Registers itself for the next screen-off, then unregisters and calls the listener once.
     */
    public static class ScreenOffReceiver extends BroadcastReceiver {
        public interface ScreenOffListener {
            void onScreenOff();
        }

        private final Context context;
        private final ScreenOffListener listener;

        public ScreenOffReceiver(Context context, ScreenOffListener listener) {
            this.context = context;
            this.listener = listener;
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            context.unregisterReceiver(this);
            listener.onScreenOff();
        }
    }
}
