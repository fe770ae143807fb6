/*
 * Checks the SDK library's runtime-permission flow as seen through GameActivity and the path below
 * API 23. It also checks how DeviceInfo builds and recovers a device id across SharedPreferences
 * and a file at the external storage root.
 */
package lyn.com.sdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorranix.pub.GameActivity;
import com.unity3d.player.UnityPlayer;

import lyn.com.sdklib.common.DeviceInfo;
import lyn.com.sdklib.unity.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdkLibTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final boolean[] ran = new boolean[1];
    /**
     * Set when the gated work runs, so tests can see whether permissions let it through.
     */
    private final Runnable work = () -> ran[0] = true;

    @Test
    public void grantedPermissionsLetTheGameRun() {
        // With both storage permissions granted, exec runs the work immediately without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(GameActivity.class).setup();
        UnityActivity.unityHandler.exec(work);
        assertTrue(ran[0]);
    }

    @Test
    public void deniedPermissionShowsItsReasonWithCancelAndSettings() {
        // Robolectric grants nothing by default, so exec requests both permissions and holds the
        // work.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityActivity.unityHandler.exec(work);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        int[] results = new int[2];
        // int arrays start at 0, which is PERMISSION_GRANTED, so only READ_EXTERNAL_STORAGE is
        // denied.
        results[java.util.Arrays.asList(request.requestedPermissions).indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)] = PackageManager.PERMISSION_DENIED;

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the denied permission's reason text.
        assertEquals(" * Storage: to read game data and updates", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens this app's details page in settings and leaves the work unrun.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(ran[0]);

        // A second denial shows the dialog again, and its negative button kills the process.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // All permissions are granted now, so the work held since the first request finally runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        assertTrue(ran[0]);
    }

    @Test
    public void belowApi23PermissionsAreIgnoredAndThePlayerStarts() {
        int sdk = Build.VERSION.SDK_INT;
        // Fakes API 22 through reflection and restores the real value in finally so later tests
        // are unaffected; the player appears without any permission request.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deviceIdIsMadeOnceAndRecoveredFromTheStorageRoot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted external storage is needed for the copy at its root; the id is 32 lowercase hex
        // characters.
        String id = new DeviceInfo(app).build();
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, SDCard.getString("KEY_DEVICE_ID", app));
        assertEquals(id, new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "boanDevInfo.lyn").toPath()), "UTF-8"));
        // A second build returns the same id.
        assertEquals(id, new DeviceInfo(app).build());

        // With the preference replaced by "0", build still returns the id from the file and writes
        // it back to the preferences.
        SDCard.putString("KEY_DEVICE_ID", "0", app);
        assertEquals(id, new DeviceInfo(app).build());
        assertEquals(id, SDCard.getString("KEY_DEVICE_ID", app));

        new File(Environment.getExternalStorageDirectory(), "boanDevInfo.lyn").delete();
        // With both copies gone (a null put removes the key), a fresh id is made.
        SDCard.putString("KEY_DEVICE_ID", null, app);
        assertNotEquals(id, new DeviceInfo(app).build());
    }
}
