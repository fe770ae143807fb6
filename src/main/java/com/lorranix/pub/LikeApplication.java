/*
 * Hooks the hotfix setup into application startup as a Tinker DefaultApplicationLike.
 * onBaseContextAttached installs MultiDex, then configures and installs PatchManager and
 * UpdateGuard, and runs AppInitializer last; onCreate then initialises the Hotfix singleton with
 * the application context.
 */
package com.lorranix.pub;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.tencent.tinker.loader.app.DefaultApplicationLike;
import com.lyn.boan.hotfix.AppInitializer;
import com.lyn.boan.hotfix.UpdateGuard;
import com.lyn.boan.hotfix.GuardConfig;
import com.lyn.boan.hotfix.PatchManager;

public class LikeApplication extends DefaultApplicationLike {

    public LikeApplication(Application application, int tinkerFlags,
                           boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
                           long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag,
                applicationStartElapsedTime, applicationStartMillisTime,
                tinkerResultIntent);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // can load before the patch setup below uses them.
        MultiDex.install(base);
        PatchManager.setApplicationLike(this);
        PatchManager.init();
        PatchManager.setEnabled(true);
        UpdateGuard.setConfig(new GuardConfig(1));
        PatchManager.install(this);
        AppInitializer.init(getApplication());
    }



    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        // Forwards to the real Application, because this delegate isn't itself an Application.
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate follows onBaseContextAttached, so Hotfix starts only after PatchManager is
        // installed.
        Hotfix.getInstance().init(getApplication().getApplicationContext());
    }
}
