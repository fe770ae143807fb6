/*
 * Builds the full-screen hotfix progress overlay and the dialogs around an update. The constructor
 * inflates the hotfix_progress layout by name and finds its bar and two text views by tag; callers
 * attach getCurrentView() and write to those views themselves. showUpdate, showFail and
 * showOutOfSpace each show a non-cancellable themed dialog and then give its window the same
 * immersive system-UI flags as the overlay. upgradePD holds the one spinner that hideUpdate
 * dismisses. Extending View supplies the SYSTEM_UI_FLAG constants and a Context; the view added to
 * an activity is currentView, not this object.
 */
package com.lorranix.pub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lyn.boan.hotfix.HotfixUtils;

public class ProgressUtils extends View {
	/**
	 * Found by tag in the constructor; each stays null if the layout has no view with that tag.
	 */
	ProgressBar progressBar = null;
	TextView textView1 = null;
	TextView textView2 = null;
	/**
	 * The spinner from showUpdate; hideUpdate uses null to mean that none is showing.
	 */
	ProgressDialog upgradePD = null;
	View currentView = null;

	public ProgressUtils(Context ctx) {
		super(ctx);
		// The layout id is looked up by name at run time; inflating with a null root leaves the
		// view without parent layout params, so the caller supplies them when adding it.
		currentView = LayoutInflater.from(ctx).inflate(ctx.getResources().getIdentifier("hotfix_progress", "layout", ctx.getPackageName()), null);
		// From KitKat on, sticky immersive mode hides the status and navigation bars; older
		// versions only clear low-profile mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			currentView.setSystemUiVisibility(currentView.getSystemUiVisibility() | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					|SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					|SYSTEM_UI_FLAG_FULLSCREEN|SYSTEM_UI_FLAG_LAYOUT_STABLE|SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}else{
			currentView.setSystemUiVisibility(currentView.getSystemUiVisibility() & ~ SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		progressBar = (ProgressBar) currentView.findViewWithTag("ProgressBar");
		textView1 = (TextView) currentView.findViewWithTag("TextView_1");
		textView2 = (TextView) currentView.findViewWithTag("TextView_2");
	}

	public View getCurrentView() { return currentView; }

	public void showFail(final Activity ctx, final Runnable runnable) {
		// Closes any open spinner first, so the failure dialog doesn't sit on top of it.
		hideUpdate();
		Drawable icon = ctx.getApplicationInfo().loadIcon(ctx.getPackageManager());
		Integer supportTheme = HotfixUtils.getResourceId(ctx.getApplicationContext(), "HotfixAlertDialogTheme", "style");
		AlertDialog alertDialog = new AlertDialog.Builder(ctx,supportTheme)
			.setTitle(HotfixUtils.getStringId(ctx.getApplicationContext(), "hotfix_update_fail_message"))
			.setIcon(icon)
			.setPositiveButton(HotfixUtils.getStringId(ctx.getApplicationContext(), "hotfix_button_exit"), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
					// Runs the caller's action after dismissing; HotfixListenerImpl passes one
					// that kills the app.
					runnable.run();
				}
			}).setCancelable(false).create();
		alertDialog.show();
		View window = alertDialog.getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setSystemUiVisibility(window.getSystemUiVisibility() | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					|SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					|SYSTEM_UI_FLAG_FULLSCREEN|SYSTEM_UI_FLAG_LAYOUT_STABLE|SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}else{
			window.setSystemUiVisibility(window.getSystemUiVisibility() & ~ SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	public void showUpdate(final Activity ctx) {
		// A second showUpdate replaces the spinner instead of stacking another one.
		hideUpdate();
		Integer supportTheme = HotfixUtils.getResourceId(ctx.getApplicationContext(), "HotfixProgressDialogTheme", "style");
		upgradePD = new ProgressDialog(ctx,supportTheme);
		upgradePD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		upgradePD.setCancelable(false);
		upgradePD.setMessage(HotfixUtils.getStringByName(ctx.getApplicationContext(), "hotfix_update_ing"));
		upgradePD.show();
		View window = upgradePD.getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setSystemUiVisibility(window.getSystemUiVisibility() | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					|SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					|SYSTEM_UI_FLAG_FULLSCREEN|SYSTEM_UI_FLAG_LAYOUT_STABLE|SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}else{
			window.setSystemUiVisibility(window.getSystemUiVisibility() & ~ SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	public void hideUpdate() {
		if (upgradePD != null) {
			upgradePD.dismiss();
			// Cleared so that a repeated hideUpdate does nothing.
			upgradePD = null;
		}
	}

	/**
	 * Unlike showFail, this leaves any open spinner in place.
	 */
	public void showOutOfSpace(final Activity ctx) {
		Drawable icon = ctx.getApplicationInfo().loadIcon(ctx.getPackageManager());
		Integer supportTheme = HotfixUtils.getResourceId(ctx, "HotfixAlertDialogTheme", "style");
		AlertDialog alertDialog = new AlertDialog.Builder(ctx,supportTheme)
				.setTitle(HotfixUtils.getStringId(ctx, "hotfix_disk_out_of_space"))
				.setIcon(icon)
				.setPositiveButton(HotfixUtils.getStringId(ctx, "hotfix_button_clear"), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
						dialog.dismiss();
						// killApp is called right after the storage settings activity starts,
						// without waiting for the user to come back.
						Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
						ctx.startActivity(intent);
						HotfixUtils.killApp(ctx);
					}
				})
				.setCancelable(false).create();
		alertDialog.show();
		View window = alertDialog.getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setSystemUiVisibility(window.getSystemUiVisibility() | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					|SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					|SYSTEM_UI_FLAG_FULLSCREEN|SYSTEM_UI_FLAG_LAYOUT_STABLE|SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}else{
			window.setSystemUiVisibility(window.getSystemUiVisibility() & ~ SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * resProgress in HotfixListenerImpl reads the views through these getters, while pending and
	 * progress use the fields directly.
	 */
	public ProgressBar getProgressBar() { return progressBar; }

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public TextView getTextView1() {
		return textView1;
	}

	public void setTextView1(TextView textView1) {
		this.textView1 = textView1;
	}

	public TextView getTextView2() {
		return textView2;
	}

	public void setTextView2(TextView textView2) {
		this.textView2 = textView2;
	}
}
