/*
 * Runs the hot-update flow from a singleton. init keeps the context, and each created activity
 * starts check on a hotfix_check thread. check fetches hotfix.json and compares its versionCode
 * with the stored one; when the served one is newer, it offers the update through
 * HotfixListener.init with a DownloadInterface. Calling start on that interface runs download on a
 * hotfix_download thread, which fetches the resources and then the patch through copy and hands
 * the patch to PatchManager. Every listener call comes from these background threads, and the
 * daemon hotfix_resource thread runs queued resource tasks.
 */
package com.lorranix.pub;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StatFs;

import com.lyn.boan.hotfix.HotfixUtils;
import com.lyn.boan.hotfix.PatchManager;
import com.lyn.boan.hotfix.PrefsStore;
import com.lyn.boan.hotfix.ResourceTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Checks the patch server for an update once the game's activity exists, downloads the patch and
 * its resources, and hands the patch to PatchManager. The listener hears of every step. Resource
 * tasks queued by the listener are run one at a time by a worker thread.
 */
public class Hotfix {
  /**
   * Eager instance: loading the class runs the constructor, which starts the worker thread before
   * init is ever called.
   */
  private static final Hotfix instance = new Hotfix();

  public static Hotfix getInstance() {
    return instance;
  }

  public Context context;
  public Activity activity;
  public volatile boolean resourceIsEnd = false;
  /**
   * Unbounded FIFO queue; take blocks the worker until a task arrives, and tasks run one after
   * another in insertion order.
   */
  public BlockingQueue<ResourceTask> queue = new LinkedBlockingQueue<ResourceTask>();
  private HotfixListener hotfixListener;

  private Hotfix() {
    Thread worker = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          try {
            // Each task receives context as it reads at run time, that is, whatever init last
            // stored.
            queue.take().run(context);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }, "hotfix_resource");
    // Daemon, so the endlessly waiting worker never keeps the process alive; it stops only when
    // interrupted.
    worker.setDaemon(true);
    worker.start();
  }

  public HotfixListener getHotfixListener() {
    return hotfixListener;
  }

  /**
   * Keeps the context and makes HotfixListenerImpl the listener. Each time an activity is created
   * it becomes the game's activity and the check runs on a background thread.
   */
  public void init(Context ctx) {
    // ctx.getApplicationContext() must be an Application; the cast below throws otherwise.
    context = ctx;
    hotfixListener = new HotfixListenerImpl();
    ((Application) ctx.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        // The latest created activity wins; nothing here clears the field when an activity is
        // destroyed.
        activity = a;
        // Runs on every activity creation, not just the first, so each new activity triggers a
        // fresh server check off the main thread.
        new Thread(new Runnable() {
          @Override
          public void run() {
            check();
          }
        }, "hotfix_check").start();
      }

      @Override
      public void onActivityStarted(Activity a) {
      }

      @Override
      public void onActivityResumed(Activity a) {
      }

      @Override
      public void onActivityPaused(Activity a) {
      }

      @Override
      public void onActivityStopped(Activity a) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity a, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity a) {
      }
    });
  }

  /**
   * Reads hotfix.json. No network, or no answer from the server, is "disconnected"; a versionCode
   * not above the stored VERSION_CODE is no upgrade; else the update is offered to the listener.
   */
  private void check() {
    // Reads the listener once, so one check reports to a single listener even if init replaces it
    // meanwhile.
    HotfixListener listener = hotfixListener;
    try {
      NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      // No active network: report and stop before any request is made.
      if (info == null || !info.isConnected()) {
        listener.netWorkStatus("disconnected");
        return;
      }
      final JSONObject json;
      try {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A null path means fetching the manifest reports no progress.
        copy("hotfix.json", body, null);
        json = new JSONObject(body.toString("UTF-8"));
      } catch (IOException e) {
        // Any I/O failure, including an unreachable server or an HTTP error status, is reported as
        // disconnected rather than as an exception.
        listener.netWorkStatus("disconnected");
        return;
      }
      // getInt throws JSONException when versionCode is missing; the outer catch passes it to
      // listener.exception.
      int versionCode = json.getInt("versionCode");
      // Equal counts as no upgrade: a stored 2 with a served 2 returns here, while a served 3 goes
      // on.
      if (versionCode <= PrefsStore.getInt("VERSION_CODE", context)) {
        listener.noUpgradePatch();
        return;
      }
      // The offered version is stored under TEMP_ keys before the listener is asked, leaving
      // VERSION_CODE untouched at this step.
      PrefsStore.putInt("TEMP_VERSION_CODE", versionCode, context);
      PrefsStore.putString("TEMP_VERSION_NAME", json.getString("versionName"), context);
      // optBoolean gives false when restart or force is absent.
      PrefsStore.putBoolean("RESPONSE_STATUS_KEY", json.optBoolean("restart"), context);
      final boolean force = json.optBoolean("force");
      final int networkType = info.getType();
      // Any network type other than Wi-Fi is labelled 4G. Downloading begins only when the
      // listener calls start, and then on its own named thread.
      listener.init(force, context, networkType == ConnectivityManager.TYPE_WIFI ? "WIFI" : "4G", new DownloadInterface() {
        @Override
        public void start() {
          new Thread(new Runnable() {
            @Override
            public void run() {
              download(json, force, networkType);
            }
          }, "hotfix_download").start();
        }
      }, json.getJSONObject("patch").getLong("size"));
    } catch (Exception e) {
      listener.exception(e);
    }
  }

  /**
   * Downloads each resource, handing it to the listener, then the patch, which goes to
   * PatchManager. Nothing is downloaded when the free space is below the patch size.
   */
  private void download(JSONObject json, boolean force, int networkType) {
    HotfixListener listener = hotfixListener;
    // Holds the file being written, so a failure names it; it stays null if the failure comes
    // before the first file is opened.
    String path = null;
    try {
      JSONObject patch = json.getJSONObject("patch");
      JSONArray resources = json.optJSONArray("resources");
      // A missing resources array is treated as empty, so only the patch is fetched.
      if (resources == null) resources = new JSONArray();
      long size = patch.getLong("size");
      // The count includes the patch: two resources give a max of 3.
      listener.pending(resources.length() + 1, size);
      File dir = new File(context.getFilesDir(), "hotfix_download");
      dir.mkdirs();
      StatFs statFs = new StatFs(dir.getPath());
      // The cast makes the product a long, avoiding int overflow. Example: 1000 blocks of 4096
      // bytes give 4,096,000 bytes, which is under a 5,242,880-byte patch, so nothing is
      // downloaded.
      if ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() < size) {
        listener.diskOutOfSpace();
        return;
      }
      for (int i = 0; i < resources.length(); i++) {
        JSONObject res = resources.getJSONObject(i);
        // Saves under the URL's last path segment inside hotfix_download, so ui.zip becomes
        // hotfix_download/ui.zip; entries sharing a last segment overwrite each other.
        path = new File(dir, new File(res.getString("url")).getName()).getPath();
        copy(res.getString("url"), new FileOutputStream(path), path);
        // The listener gets each resource only after it is fully written; isEnd is true only for
        // the last one.
        listener.resource(res.getInt("type"), res.getString("name"), path, res.getInt("level"), res.getString("md5"), i == resources.length() - 1);
      }
      path = new File(dir, new File(patch.getString("url")).getName()).getPath();
      copy(patch.getString("url"), new FileOutputStream(path), path);
      // The listener hears that the patch is ready before PatchManager receives it.
      listener.readlyUpgradePatch(force, networkType);
      PatchManager.onReceiveUpgradePatch(context, path, patch.getString("md5"));
    } catch (IOException e) {
      // Network and file errors go to fail with the current path; JSON errors fall through to
      // exception.
      listener.fail(path, e.toString());
    } catch (Exception e) {
      listener.exception(e);
    }
  }

  /**
   * Copies url, relative to the server address, into out. With a path, each chunk is reported to
   * the listener as progress.
   */
  private void copy(String url, OutputStream out, String path) throws IOException {
    try {
      // The relative url is appended to the configured server address as plain text, so the two
      // must join into a valid URL.
      URLConnection connection = new URL(HotfixUtils.getStringByName(context, "hotfix_server_url") + url).openConnection();
      // This is -1 when the server sends no length, and it is passed to progress unchanged.
      int total = connection.getContentLength();
      InputStream in = connection.getInputStream();
      try {
        byte[] buffer = new byte[8192];
        int soFar = 0;
        // Ends when read returns -1; each chunk is written before progress is reported, so soFar
        // counts bytes already in out.
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
          soFar += n;
          // With a length header, a 3000-byte body ends with progress(path, 3000, 3000).
          if (path != null) hotfixListener.progress(path, soFar, total);
        }
      } finally {
        in.close();
      }
    } finally {
      // out is closed even when the connection fails, so callers give up ownership of the stream
      // they pass in.
      out.close();
    }
  }
}
