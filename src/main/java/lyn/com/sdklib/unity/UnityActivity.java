/*
 * Base activity that starts a UnityPlayer behind a runtime-permission check. onCreate shows the
 * "splash" drawable as content. initUI then builds a PermissionsManager whose callbacks lead to
 * authorizedAfter or to a blocking missing-permission dialog. On Android M and later, the player
 * starts at once and the check is deferred to the static unityHandler, whose exec wraps it in
 * authorizedBefore. On older versions, the player is created only inside the check's success
 * callback. Lifecycle and input events go to mUnityPlayer once it exists and otherwise take
 * default handling.
 */
package lyn.com.sdklib.unity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.util.Set;

import lyn.com.sdklib.DexUtil;
import lyn.com.sdklib.SM;
import lyn.com.sdklib.SdkInterface;
import lyn.com.sdklib.common.PermissionsManager;
import lyn.com.sdklib.common.Splash;

public abstract class UnityActivity extends Activity {

    /**
     * Runs the runnable once permissions are settled. A null runnable is allowed. Subclasses may
     * override this to add work.
     */
    protected void authorizedAfter(Runnable runnable) {
        Log.i(DexUtil.TAG, "authorizedAfter");
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Unlike authorizedAfter, this has no null check. An override that never runs the runnable
     * stops the permission check from starting.
     */
    protected void authorizedBefore(Runnable runnable) {
        Log.i(DexUtil.TAG, "authorizedBefore");
        runnable.run();
    }

    private PermissionsManager permissionsManager = null;

    /**
     * Set only on Android M and later, and replaced by each new instance. On earlier versions it
     * stays null.
     */
    public static UnityHandler unityHandler = null;

    /**
     * lacksPermissions must name a string resource in this package, or getString throws
     * Resources.NotFoundException. The dialog cannot be cancelled: Cancel kills the process, and
     * Settings opens the app's settings screen.
     */
    private void showMissDialog(String lacksPermissions) {
        Resources resources = getResources();
        final Drawable icon = getApplicationInfo().loadIcon(getPackageManager());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(icon).setCancelable(false)
                .setTitle(resources.getIdentifier("SDK_LIB_DIALOG_MESSAGE", "string", getPackageName()))  // 标题
                .setMessage(" * " + resources.getString(resources.getIdentifier(lacksPermissions, "string", getPackageName())))  // 内容
                .setNegativeButton(resources.getIdentifier("SDK_LIB_DIALOG_BTN_CANCLE", "string", getPackageName()), new DialogInterface.OnClickListener() { // 点击事件
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).setPositiveButton(resources.getIdentifier("SDK_LIB_DIALOG_BTN_SET", "string", getPackageName()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PermissionsManager.startAppSettings(UnityActivity.this);
            }
        }).create().show();
    }

    private String[] permissionsArray = null;

    /**
     * Called once from initUI. The result must not be null, because its size is read at once.
     */
    public abstract Set<String> permissions();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results that arrive before initUI has built the manager are dropped.
        if (permissionsManager != null) {
            permissionsManager.recheckPermissions(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The no-title feature is requested before any content is set, as Window requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        Resources resources = getResources();
        ImageView bgView = new ImageView(this);
        int bgId = resources.getIdentifier("splash", "drawable", getPackageName());
        bgView.setBackgroundResource(bgId);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            bgView.setSystemUiVisibility(bgView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            bgView.setSystemUiVisibility(bgView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        // This splash placeholder stays as content until a UnityPlayer replaces it.
        setContentView(bgView);
        initUI();
    }

    private void initUI() {
        Set<String> perSet = permissions();
        permissionsArray = new String[perSet.size()];
        perSet.toArray(permissionsArray);
        Log.w(DexUtil.TAG, "permissionsArray=" + permissionsArray.length);
        // PermissionsManager calls authorized, noAuthorization or ignore with the runnable passed
        // to checkPermissions.
        permissionsManager = new PermissionsManager(this) {

            @Override
            public void authorized(int requestCode, Runnable runnable) {
                Log.w(DexUtil.TAG, "authorized");
                authorizedAfter(runnable);
            }

            @Override
            public void noAuthorization(int requestCode, String lacksPermissions) {
                Log.w(DexUtil.TAG, "noAuthorization");
                showMissDialog(lacksPermissions);
            }

            @Override
            public void ignore(int requestCode, Runnable runnable) {
                Log.w(DexUtil.TAG, "ignore");
                // An ignored request is handled the same as a granted one, so the runnable still
                // runs.
                authorized(requestCode, runnable);
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            unityHandler = new UnityHandler() {
                @Override
                public void exec(final Runnable runnable) {
                    authorizedBefore(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable given to exec runs only after the check succeeds.
                            checkPermissions(permissionsManager, permissionsArray, runnable);
                        }
                    });
                }
            };
            // On M and later, the player starts before any check, and the splash covers it until
            // Splash.hide is called.
            mUnityPlayer = new UnityPlayer(this);
            setContentView(mUnityPlayer);
            Splash.show(this.mUnityPlayer);
            mUnityPlayer.requestFocus();
        } else {
            authorizedBefore(new Runnable() {
                @Override
                public void run() {
                    checkPermissions(permissionsManager, permissionsArray, new Runnable() {
                        @Override
                        public void run() {
                            mUnityPlayer = new UnityPlayer(UnityActivity.this);
                            setContentView(mUnityPlayer);
                            Splash.show(mUnityPlayer);
                            // onResume and onWindowFocusChanged are called here because those
                            // callbacks did nothing for the player while mUnityPlayer was null.
                            onResume();
                            onWindowFocusChanged(true);
                            Log.i(DexUtil.TAG, "exec <" + Build.VERSION_CODES.M);
                        }
                    });
                }
            });
        }
    }

    private void checkPermissions(final PermissionsManager permissionsManager, String[] permissionsArray, Runnable runnable) {
        Log.i(DexUtil.TAG, "checkPermissions");
        // A null array skips the manager and goes straight to authorizedAfter.
        if (permissionsArray == null) {
            authorizedAfter(runnable);
        } else {
            permissionsManager.checkPermissions(runnable, permissionsArray);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity by itself. With no SM instance
        // or SdkInterface, the key does nothing.
        SM sm = DexUtil.getSdkManagerInstance();
        if (null != sm) {
            SdkInterface sif = sm.getSdkInterface();
            if (null != sif) {
                sif.exitApp();
            }
        }
    }

    protected UnityPlayer mUnityPlayer;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.mUnityPlayer != null) this.mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // The player is stopped before the activity's own teardown.
        if (this.mUnityPlayer != null) this.mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.mUnityPlayer != null) this.mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mUnityPlayer != null) this.mUnityPlayer.resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.mUnityPlayer != null) this.mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are sent to the player here. Down and up events reach it
        // through onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && this.mUnityPlayer != null)
            return this.mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Once the player exists, its injectEvent result is returned and super is never called for
        // key-up events.
        if (this.mUnityPlayer != null) return this.mUnityPlayer.injectEvent(event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.mUnityPlayer != null) return this.mUnityPlayer.injectEvent(event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch and generic motion events likewise bypass the activity's default handling once the
        // player exists.
        if (this.mUnityPlayer != null) return this.mUnityPlayer.injectEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (this.mUnityPlayer != null) return this.mUnityPlayer.injectEvent(event);
        return super.onGenericMotionEvent(event);
    }

}
