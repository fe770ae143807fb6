/*
 * Stand-in for the hotfix SDK's update guard, which is not to be had here. It counts the tries of
 * the latest patch, by its md5, and lets it be tried at most GuardConfig's number of times until
 * reset clears the count.
 */
package com.lyn.boan.hotfix;

import android.content.Context;

public class UpdateGuard {
    private static GuardConfig config = new GuardConfig(1);

    public static void setConfig(GuardConfig guardConfig) {
        config = guardConfig;
    }

    static boolean tryPatch(Context ctx, String md5) {
        int tries = md5.equals(PrefsStore.getString("GUARD_PATCH", ctx)) ? PrefsStore.getInt("GUARD_TRIES", ctx) : 0;
        if (tries >= config.maxTries) return false;
        PrefsStore.putString("GUARD_PATCH", md5, ctx);
        PrefsStore.putInt("GUARD_TRIES", tries + 1, ctx);
        return true;
    }

    public static void reset(Context ctx) {
        PrefsStore.putInt("GUARD_TRIES", 0, ctx);
    }
}
