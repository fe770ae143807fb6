/*
 * Stand-in for the hotfix SDK's start-up step, which is not to be had here: it tracks the
 * activity in front for HotfixUtils.getCurrentActivity.
 */
package com.lyn.boan.hotfix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AppInitializer {
    static volatile Activity currentActivity = null;

    public static void init(Application application) {
        currentActivity = null;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
