/*
 * Stand-in for the hotfix SDK's patch manager, which is not to be had here. It applies a
 * downloaded patch: md5 check, UpdateGuard, a copy into its patch folder, then the result goes to
 * the app's result service. Loading the patch at start-up is the loader's engine work: install
 * only logs.
 */
package com.lyn.boan.hotfix;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.loader.app.DefaultApplicationLike;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PatchManager {
    static final String ACTION_PATCH_RESULT = "com.lyn.boan.hotfix.PATCH_RESULT";
    private static final String TAG = "lyn_hot_fix";

    private static DefaultApplicationLike applicationLike;
    private static File patchDir;
    private static boolean enabled = false;

    public static void setApplicationLike(DefaultApplicationLike like) {
        applicationLike = like;
    }

    public static void init() {
        patchDir = new File(applicationLike.getApplication().getFilesDir(), "hotfix_patch");
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void install(DefaultApplicationLike like) {
        PatchLog.i(TAG, "install, patch folder %s", patchDir);
    }

    public static void onReceiveUpgradePatch(Context ctx, String path, String md5) {
        if (!enabled) {
            PatchLog.e(TAG, "patching is disabled, %s ignored", path);
            return;
        }
        PatchResult result = new PatchResult();
        result.rawPatchFilePath = path;
        try {
            if (!md5.equalsIgnoreCase(md5Hex(new File(path)))) {
                result.info = "md5 mismatch";
            } else if (!UpdateGuard.tryPatch(ctx, md5)) {
                result.info = "patch tried too often";
            } else {
                patchDir.mkdirs();
                copy(new FileInputStream(path), new FileOutputStream(new File(patchDir, "patch.apk")));
                result.isSuccess = true;
                result.info = md5;
            }
        } catch (IOException e) {
            result.info = e.toString();
        }
        ctx.startService(new Intent(ACTION_PATCH_RESULT).setPackage(ctx.getPackageName())
                .putExtra(PatchResultService.RESULT_EXTRA, result));
    }

    static String md5Hex(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return DigestUtils.md5Hex(in);
        } finally {
            in.close();
        }
    }

    /**
     * Copies in to out, closing both, and gives the number of bytes copied.
     */
    static long copy(InputStream in, OutputStream out) throws IOException {
        try {
            long count = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; count += n) out.write(buffer, 0, n);
            return count;
        } finally {
            in.close();
            out.close();
        }
    }
}
