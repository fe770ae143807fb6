/*
 * Stand-in for the hotfix SDK's resource task, which is not to be had here. run checks the zip's
 * md5, unzips it into unZipPath reporting each entry to progress, and records the name in the
 * RES_UN_ZIP_KEY set. A zip whose md5 doesn't match is neither unpacked nor recorded.
 */
package com.lyn.boan.hotfix;

import android.content.Context;

import com.lorranix.pub.HotfixListenerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourceTask {
    private static final String TAG = "lyn_hot_fix";

    private int type;
    private String path;
    private String name;
    private boolean end;
    private int level;
    private String md5;
    private String unZipPath;
    private HotfixListenerImpl.Progress progress;

    public void run(Context ctx) {
        try {
            if (!md5.equalsIgnoreCase(PatchManager.md5Hex(new File(path)))) {
                PatchLog.e(TAG, "resource %s: md5 mismatch", name);
                return;
            }
            ZipFile zip = new ZipFile(path);
            try {
                long total = 0;
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    total += Math.max(e.nextElement().getSize(), 0);
                }
                long done = 0;
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    File file = new File(unZipPath, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    done += PatchManager.copy(zip.getInputStream(entry), new FileOutputStream(file));
                    progress.setProgress(zip.size(), (int) done, (int) total, hashCode());
                }
            } finally {
                zip.close();
            }
            Set<String> names = PrefsStore.getStringSet("RES_UN_ZIP_KEY", ctx);
            names = names == null ? new HashSet<String>() : new HashSet<String>(names);
            names.add(name);
            PrefsStore.putStringSet("RES_UN_ZIP_KEY", names, ctx);
        } catch (IOException e) {
            PatchLog.e(TAG, "resource %s: %s", name, e);
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setUnZipPath(String unZipPath) {
        this.unZipPath = unZipPath;
    }

    public void setProgress(HotfixListenerImpl.Progress progress) {
        this.progress = progress;
    }
}
