/*
 * Takes a patch result, acts only on the first non-null one, and hands it to the Hotfix listener
 * through ResultDispatcher. Before either outcome it calls ProcessKiller.killProcesses and deletes
 * the raw patch file. On success it reads the pending version and the response status from
 * PrefsStore, calls the listener's success, and, when a kill is needed, restarts the app either at
 * once or when the screen turns off. On failure it resets UpdateGuard and calls fail.
 */
package com.lorranix.pub;

import android.content.Intent;

import com.lyn.boan.hotfix.ResultDispatcher;
import com.lyn.boan.hotfix.PatchResultService;
import com.lyn.boan.hotfix.PatchResult;
import com.lyn.boan.hotfix.UpdateGuard;
import com.lyn.boan.hotfix.PatchLog;
import com.lyn.boan.hotfix.ProcessKiller;
import com.lyn.boan.hotfix.PrefsStore;
import com.lyn.boan.hotfix.HotfixUtils;

import java.io.File;

public class SampleResultService extends PatchResultService {
    private static final String TAG = "lyn_hot_fix";
    /**
     * Static, so the guard lasts for the whole process, across instances of the service.
     */
    private static Boolean isHandled = false;

    @Override
    public void onPatchResult(final PatchResult result) {
        if (result == null) {
            PatchLog.e(TAG, "SampleResultService received null result!!!!");
            return;
        }
        // Only the first non-null result passes. isHandled stays true afterwards.
        synchronized (isHandled) {
            if (isHandled) return; else isHandled = true;
        }

        PatchLog.i(TAG, "SampleResultService receive result: %s", result.toString());

        ProcessKiller.killProcesses(getApplicationContext());

        // Deleted whether the patch succeeded or failed.
        deleteRawPatchFile(new File(result.rawPatchFilePath));

        if (result.isSuccess) {
            ResultDispatcher.getInstance().post("success", new Runnable() {
                @Override
                public void run() {
                    // needKill decides whether a restart follows; status chooses an immediate
                    // restart (true) or one that waits for the screen to turn off (false).
                    boolean needKill = checkIfNeedKill(result);
                    boolean status = PrefsStore.getBoolean("RESPONSE_STATUS_KEY", getApplicationContext());
                    int tempVersionCode = PrefsStore.getInt("TEMP_VERSION_CODE", getApplicationContext());
                    String tempVersionName = PrefsStore.getString("TEMP_VERSION_NAME", getApplicationContext());
                    Hotfix.getInstance().getHotfixListener().success(needKill,status,tempVersionName,tempVersionCode,result.info);
                    if (needKill) {
                        if(status) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            // NEW_TASK and CLEAR_TASK relaunch the app in a fresh task before this
                            // process kills itself, so the next start runs in a new process.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }else {
                            // The receiver isn't kept in a field; the restart runs when it reports
                            // that the screen turned off.
                            new HotfixUtils.ScreenOffReceiver(getApplicationContext(), new HotfixUtils.ScreenOffReceiver.ScreenOffListener() {
                                @Override
                                public void onScreenOff() {
                                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // 补丁结果错误提示!
            UpdateGuard.reset(getApplicationContext());
            // Failures use the result's toString as the dispatch key, while success uses the fixed
            // key "success".
            ResultDispatcher.getInstance().post(result.toString(), new Runnable() {
                @Override
                public void run() {
                    // HotfixListenerImpl.fail receives result.info and the raw patch path, and it
                    // shows its dialog without reading either.
                    Hotfix.getInstance().getHotfixListener().fail(result.info, result.rawPatchFilePath);
                }
            });
        }
    }
}
