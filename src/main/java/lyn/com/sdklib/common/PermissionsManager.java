/*
 * Subclasses receive the outcome through authorized, noAuthorization or ignore. The activity must
 * forward its permission results to recheckPermissions for a pending request to finish.
 */
package lyn.com.sdklib.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions that are not granted yet. Before API 23 there is nothing to ask
 * and ignore is called. A denied permission is reported by the name of the string resource that
 * explains it: SDK_LIB_PERMISSION_ and the permission's last name segment.
 */
public abstract class PermissionsManager {
    /**
     * The one request code used for every request and passed to the callbacks.
     */
    private static final int REQUEST_CODE = 0x5d1;

    private final Activity activity;
    /**
     * Set only when a request is sent. It stays set after a denial, so a later all-granted result
     * still runs it.
     */
    private Runnable runnable = null;

    public PermissionsManager(Activity activity) {
        this.activity = activity;
    }

    public abstract void authorized(int requestCode, Runnable runnable);

    public abstract void noAuthorization(int requestCode, String lacksPermissions);

    public abstract void ignore(int requestCode, Runnable runnable);

    public void checkPermissions(Runnable runnable, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ignore(REQUEST_CODE, runnable);
            return;
        }
        List<String> lacks = new ArrayList<String>();
        for (String permission : permissions) {
            // Only ungranted permissions are requested: with write granted and read not, just read
            // is asked for.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                lacks.add(permission);
            }
        }
        if (lacks.isEmpty()) {
            // Nothing to ask, so the runnable goes to authorized at once, synchronously, with
            // REQUEST_CODE.
            authorized(REQUEST_CODE, runnable);
        } else {
            this.runnable = runnable;
            activity.requestPermissions(lacks.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * Stops at the first denial, so only that permission is reported:
     * android.permission.READ_EXTERNAL_STORAGE gives SDK_LIB_PERMISSION_READ_EXTERNAL_STORAGE.
     * Empty arrays, as Android gives for an interrupted request, count as granted. requestCode is
     * passed through unchecked.
     */
    public void recheckPermissions(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                noAuthorization(requestCode, "SDK_LIB_PERMISSION_" + permissions[i].substring(permissions[i].lastIndexOf('.') + 1));
                return;
            }
        }
        authorized(requestCode, runnable);
    }

    /**
     * Opens the app's details page in the system settings.
     */
    public static void startAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
    }
}
