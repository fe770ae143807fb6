/*
 * Callbacks Hotfix makes while it checks, downloads and applies an update. They arrive on
 * background threads, so implementations must post UI work to the main thread. In pending, max
 * counts the resources plus the patch; in progress, max is the server's content length or -1.
 */
package com.lorranix.pub;

import android.content.Context;

/**
 * What Hotfix reports while it checks, downloads and applies an update.
 */
public interface HotfixListener {
  void init(boolean force, Context ctx, String netWorkType, DownloadInterface downloadInterface, long size);

  void pending(int max, long fileBytes);

  void progress(String path, int soFarBytes, int max);

  void success(boolean kill, boolean background, String versionName, int versionCode, String scene);

  void fail(String path, String errorMsg);

  void noUpgradePatch();

  void diskOutOfSpace();

  void exception(Throwable throwable);

  void netWorkStatus(String netWorkStatus);

  void readlyUpgradePatch(boolean enforceView, int netWorkType);

  void resource(int assetOpsType, String resName, String path, int level, String md5, boolean isEnd);

  String resourceUnZipPath();
}
