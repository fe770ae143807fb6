/*
 * Keeps one shared full-screen splash ImageView, held in a static field, that is laid over a
 * UnityPlayer. show either moves the existing view onto the given player or builds a new one from
 * the package's "splash" drawable. hide posts its removal to the UI thread and clears the field,
 * so the next show builds a new view. show changes views directly, so it expects to run on the UI
 * thread.
 */
package lyn.com.sdklib.common;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class Splash {

    public static void show(UnityPlayer mUnityPlayer) {
        if (imageView != null) {
            ViewParent parent = imageView.getParent();
            if (parent != null) {
                // The cast assumes the view's parent is a UnityPlayer. Any other parent throws
                // ClassCastException.
                UnityPlayer up = (UnityPlayer) parent;
                up.removeView(imageView);
            }
            Resources resources = UnityPlayer.currentActivity.getResources();
            // The view is sized to the display's full pixel width and height, not to the player's
            // own bounds.
            mUnityPlayer.addView(imageView, resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
        } else {
            Resources resources = UnityPlayer.currentActivity.getResources();
            imageView = new ImageView(UnityPlayer.currentActivity);
            // getIdentifier returns 0 if the package has no drawable named "splash", which leaves
            // the view without a background.
            int splashBackground = resources.getIdentifier("splash", "drawable", UnityPlayer.currentActivity.getPackageName());
            imageView.setBackgroundResource(splashBackground);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            // From KitKat on, the view asks for sticky immersive full screen. Older versions only
            // clear the low-profile flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imageView.setSystemUiVisibility(imageView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                imageView.setSystemUiVisibility(imageView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            mUnityPlayer.addView(imageView, resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
        }
    }

    /**
     * Static, so it outlives any one activity and keeps the view built with whichever
     * currentActivity was active at that time.
     */
    private static ImageView imageView = null;

    public static void hide() {
        if (imageView != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the runnable runs later, and an earlier queued hide
                    // may already have cleared the field.
                    if (imageView == null) return;
                    ViewParent parent = imageView.getParent();
                    if (parent != null) {
                        UnityPlayer up = (UnityPlayer) parent;
                        up.removeView(imageView);
                    }
                    imageView = null;
                }
            });
        }
    }
}
