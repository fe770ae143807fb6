/*
 * Stand-in for the hotfix SDK's result service, which is not to be had here. PatchManager starts
 * it with the PatchResult in its intent, which goes to onPatchResult.
 */
package com.lyn.boan.hotfix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

public abstract class PatchResultService extends Service {
    static final String RESULT_EXTRA = "patch_result";

    public abstract void onPatchResult(PatchResult result);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onPatchResult((PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void deleteRawPatchFile(File rawFile) {
        if (rawFile.exists()) rawFile.delete();
    }

    /**
     * A patch that was applied is loaded only by a new process.
     */
    public boolean checkIfNeedKill(PatchResult result) {
        return result.isSuccess;
    }
}
