/*
 * Turns hotfix lifecycle callbacks into on-screen feedback for the user. init either starts the
 * download at once or first asks on a 4G connection; pending, progress and resProgress drive a
 * full-screen progress overlay, and success, fail, noUpgradePatch and diskOutOfSpace close it or
 * show dialogs. resource queues a ResourceTask for each resource name not yet recorded as
 * unpacked, and points it at the directory that getU3dPath chooses. The force flag set by init
 * gates pending and progress, and progressUtils holds the overlay these steps share; only pending
 * creates and attaches it. View work is posted to a main-looper Handler, except in success, which
 * hides the update spinner on the calling thread.
 */
package com.lorranix.pub;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lyn.boan.hotfix.ProcessKiller;
import com.lyn.boan.hotfix.ResourceTask;
import com.lyn.boan.hotfix.PrefsStore;
import com.lyn.boan.hotfix.HotfixUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class HotfixListenerImpl implements HotfixListener {

  /**
   * Handed to each ResourceTask in resource; resProgress uses hashCode to tell one reporting task
   * from another.
   */
  public interface Progress{
    void setProgress(int index, int progress, int max, int hashCode);
  }

  /**
   * Set once the 4G prompt has been posted; after that, init starts the download straight away for
   * any network type.
   */
  protected boolean isShow4G = false;
  /**
   * Copied from init; pending and progress do nothing unless it is true.
   */
  protected boolean force = false;
  protected Handler handler = new Handler(Looper.getMainLooper());
  protected ProgressUtils progressUtils = null;
  /**
   * Reloaded from the string resource each time resProgress sees a new task; its {A} and {B}
   * placeholders receive the index and the running task count.
   */
  protected String unZipTemplate = "";
  /**
   * Tracks unpack progress across resource tasks. A hashCode different from the last one counts as
   * a new task, so finishNum goes up and the message is rebuilt. lastHashCode starts at
   * Integer.MAX_VALUE, so the first report counts as new unless it carries that exact value.
   */
  Progress resProgress = new Progress() {
    int finishNum = 0;
    int lastHashCode = Integer.MAX_VALUE;
    String currentMsg = "";
    @Override
    public void setProgress(final int index, final int progress, final int max, int hashCode) {
      // Percentage capped at 100, e.g. progress 512 of max 2048 gives 25.00; a positive progress
      // over a max of 0 gives infinity, which the cap turns into 100.
      float p = (progress / (float) max) * 100;
      if (p > 100) p = 100;
      final String ratio = String.format("%.2f", p);

      // Example: reports with hashCodes 7, 7, 9 leave finishNum at 1, 1, 2, and the message is
      // rebuilt only on the first and third report.
      if (lastHashCode != hashCode) {
        finishNum++;
        unZipTemplate = HotfixUtils.getStringByName(Hotfix.getInstance().context, "hotfix_unzip_ing");
        currentMsg = unZipTemplate.replace("{A}", String.valueOf(index)).replace("{B}", String.valueOf(finishNum));
        lastHashCode = hashCode;
      }
      // The views only change once resourceIsEnd is set. Earlier reports still advance finishNum
      // and currentMsg. Without the overlay, which only forced mode's pending() creates, nothing
      // is shown.
      if (Hotfix.getInstance().resourceIsEnd) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (progressUtils == null) return;
            progressUtils.getTextView1().setText(currentMsg);
            progressUtils.getTextView2().setText(ratio + "%");
            progressUtils.getProgressBar().setMax(max);
            progressUtils.getProgressBar().setProgress(progress);
          }
        });
      }
    }
  };


  @Override
  public void init(final boolean force, final Context ctx, String netWorkType, final DownloadInterface downloadInterface, final long size) {
    this.force = force;
    final Activity activity = HotfixUtils.getCurrentActivity(Hotfix.getInstance().activity);
    if(netWorkType.equals("WIFI")) { // WIFI状态下,直接走更新
      downloadInterface.start();
    } else if (isShow4G) {
      downloadInterface.start();
    } else if (!isShow4G && netWorkType.equals("4G")){
      // Set before posting, so an init that arrives before the dialog is shown goes straight to
      // start.
      isShow4G = true;
      handler.post(new Runnable() {
        @Override
        public void run() {
          Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
          Integer supportTheme = HotfixUtils.getResourceId(activity.getApplicationContext(), "HotfixAlertDialogTheme", "style");
          // Size in MiB, floored at 0.01 so a tiny download doesn't print 0.00; e.g. 5242880 bytes
          // gives 5.00 M.
          float gSize = (size / (1024 * 1024f));
          if (gSize < 0.01) gSize = 0.01f;
          String total = String.format("%.2f M", gSize);
          String content = HotfixUtils.getStringByName(ctx, "hotfix_network_type_title").replace("{TOTAL}", total);

          // The dialog can't be cancelled, so the user must press a button: download starts the
          // transfer, and the neutral button dismisses it and, in forced mode, also kills the app.
          new AlertDialog.Builder(activity, supportTheme)
                  .setTitle(content)
                  .setIcon(icon)
                  .setPositiveButton(HotfixUtils.getStringId(ctx, "hotfix_button_download"), new DialogInterface.OnClickListener()
                  {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                      downloadInterface.start();
                    }
                  })
                  .setNeutralButton(force ? HotfixUtils.getStringId(ctx, "hotfix_button_exit") : HotfixUtils.getStringId(ctx, "hotfix_button_cancle"), new DialogInterface.OnClickListener()
                  {
                    public void onClick(final DialogInterface dialog, int whichButton)
                    {
                      dialog.dismiss();
                      if (force) {
                        HotfixUtils.killApp(activity);
                      }
                    }
                  }).setCancelable(false).create().show();
        }
      });
    }
  }
  @Override
  public void pending(final int max, final long fileBytes) {
    // Only forced mode builds the overlay; otherwise this callback only returns.
    if (force) {
      final Activity activity = Hotfix.getInstance().activity;
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Creates and attaches the full-screen overlay once; later calls reuse it and only reset
          // its texts and bar.
          if (progressUtils == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = 0;
            params.gravity = Gravity.CENTER;
            progressUtils = new ProgressUtils(activity);
            activity.addContentView(progressUtils.getCurrentView(), params);
          }
          // download size
          final String content = HotfixUtils.getStringByName(activity, "hotfix_progress_dowloading");
          // Same MiB conversion and 0.01 floor as the 4G prompt in init.
          float gSize = (fileBytes / (1024 * 1024f));
          if (gSize < 0.01) gSize = 0.01f;
          final String dSize = String.format("%.2f M", gSize);
          final String msg = content.replace("{TOTAL}", dSize);
          progressUtils.textView1.setText(msg);
          progressUtils.textView2.setText("0.00%");
          // The bar's max is the byte total, so progress must feed soFarBytes in the same unit.
          progressUtils.progressBar.setMax(Integer.parseInt(String.valueOf(fileBytes)));
        }
      });
      Log.d("lyn_hot_fix", "pending");
    }
  }

  @Override
  public void progress(final String path, final int soFarBytes, final int max) {
    if (force) {
      Log.d("lyn_hot_fix", "progress="+soFarBytes);
      // The text uses the max passed here, while the bar compares raw soFarBytes with the byte
      // total set in pending.
      float p = (soFarBytes / (float) max) * 100;
      if (p > 100) p = 100;
      final String percentText = String.format("%.2f", p);
      handler.post(new Runnable() {
        @Override
        public void run() {
          progressUtils.textView2.setText(percentText + "%");
          progressUtils.progressBar.setProgress(soFarBytes);
        }
      });
    }
  }

  @Override
  public void success(boolean kill, boolean background, final String versionName,  final int versionCode, String scene) {
    final Activity activity = HotfixUtils.getCurrentActivity(Hotfix.getInstance().activity);
    // SampleResultService passes in its TEMP_VERSION_CODE and TEMP_VERSION_NAME values, which are
    // stored here under VERSION_CODE and VERSION_NAME.
    PrefsStore.putInt("VERSION_CODE", versionCode, activity);
    PrefsStore.putString("VERSION_NAME", versionName, activity);
    // Closes the spinner opened by readlyUpgradePatch; this runs on the caller's thread, not
    // through the handler.
    if(progressUtils != null)
      progressUtils.hideUpdate();
    Log.i("lyn_hot_fix","success");
  }

  @Override
  public void fail(String path, final String errorMsg) {
    final Activity activity = Hotfix.getInstance().activity;
    // ProcessKiller.killProcesses runs before the failure dialog is posted; the dialog's exit
    // button then kills the app itself.
    ProcessKiller.killProcesses(activity);
    // Without an overlay, a new ProgressUtils is built only to reach showFail, and it isn't
    // attached to the activity.
    handler.post(new Runnable() {
      @Override
      public void run() {
        (progressUtils != null ? progressUtils : new ProgressUtils(activity)).showFail(activity, new Runnable() {
          public void run() {
            HotfixUtils.killApp(activity);
          }
        });
      }
    });
  }

  @Override
  public void noUpgradePatch() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Only pending assigns progressUtils, so outside forced mode this finds nothing to remove.
        if (progressUtils == null || progressUtils.getCurrentView() == null) {
          return;
        }
        ViewGroup viewGroup = (ViewGroup) progressUtils.getCurrentView().getParent();
        if (viewGroup != null) viewGroup.removeView(progressUtils.getCurrentView());
      }
    });
  }

  @Override
  public void diskOutOfSpace() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Activity activity = Hotfix.getInstance().activity;
        (progressUtils != null ? progressUtils : new ProgressUtils(activity)).showOutOfSpace(activity);
      }
    });
    Log.i("lyn_hot_fix","diskOutOfSpace");
  }

  @Override
  public void exception(Throwable throwable) {
    if (throwable != null) {
      throwable.printStackTrace();
    }
    // Always throws a RuntimeException that wraps the argument, even when throwable is null; a
    // stack trace is printed first only for a non-null one.
    throw new RuntimeException(throwable);
  }

  @Override
  public void netWorkStatus(String netWorkStatus) {
    final Activity activity =  HotfixUtils.getCurrentActivity(Hotfix.getInstance().activity);
    // Only the exact status "disconnected" shows a toast; every other status is ignored.
    if(netWorkStatus.equals("disconnected")) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          String msg = HotfixUtils.getStringByName(activity.getApplicationContext(), "hotfix_network_disabled");
          Toast.makeText(Hotfix.getInstance().context, msg, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }
  @Override
  public void readlyUpgradePatch(boolean enforceView, int netWorkType) {

    // progressUtils must already exist when enforceView is true, and in this class only pending
    // creates it.
    if(enforceView) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            progressUtils.showUpdate(Hotfix.getInstance().activity);
          }
        });
      Log.i("lyn_hot_fix","readlyUpgradePatch");
    }
  }


  @Override
  public void resource(final int assetOpsType, final String resName, final String path, final int level, final String md5, boolean isEnd) {
    try {
      // Names already in the RES_UN_ZIP_KEY set are skipped, so a resource is queued only while it
      // is missing there; a null set counts as empty.
      Set<String> unZipped = PrefsStore.getStringSet("RES_UN_ZIP_KEY", Hotfix.getInstance().context);
      if (unZipped == null) unZipped = new HashSet<String>();

      if (!unZipped.contains(resName)) {
        // Set only for tasks that are queued, so it follows the isEnd of the latest queued
        // resource; resProgress updates the views only while it is true.
        Hotfix.getInstance().resourceIsEnd = isEnd;
        ResourceTask task = new ResourceTask();
        task.setType(assetOpsType);
        task.setPath(path);
        task.setName(resName);
        task.setEnd(isEnd);
        task.setLevel(level);
        task.setMd5(md5);
        task.setUnZipPath(resourceUnZipPath());
        task.setProgress(resProgress);
        // put can throw InterruptedException; the catch below only prints it, and that task is not
        // queued.
        Hotfix.getInstance().queue.put(task);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public String resourceUnZipPath(){
    return getU3dPath(Hotfix.getInstance().context, "assetbundles_android");
  }

  protected String getU3dPath(Context ctx, String u3dPath) {
    File file = null;
    // Internal storage is used only when external storage is both not mounted and removable; in
    // every other case the app's external files directory is tried first.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())  && Environment.isExternalStorageRemovable()) {
      String cachePath = ctx.getFilesDir() + "/" + u3dPath;
      file = new File(cachePath);
      // If filesDir/name is missing, the path under the data directory is built by hand and
      // created; the first path is never created.
      if (!file.exists()) {
        cachePath = Environment.getDataDirectory().getAbsolutePath() + "/data/" + ctx.getPackageName() + "/files/" + u3dPath;
        file = new File(cachePath);
        if (!file.exists()) {
          file.mkdir();
        }
      }
    } else {
      // getExternalFilesDir may return null, and the fallback path is then built by hand; mkdir
      // creates only the last directory, not missing parents.
      file = ctx.getExternalFilesDir(u3dPath);
      if (file == null) {
        String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + ctx.getPackageName() + "/files/" + u3dPath;
        file = new File(cachePath);
        if (!file.exists()) {
          file.mkdir();
        }
      }
    }
    return file.getAbsolutePath();
  }
}
