/*
 * Starts the app under Robolectric and checks the startup wiring. It covers Hotfix being set up by
 * the Application, the game activity becoming current, and the Unity player with its splash placed
 * in the content view. It also checks that input, focus, lifecycle and configuration events reach
 * the player.
 */
package com.lorranix.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lyn.boan.hotfix.HotfixUtils;
import com.unity3d.player.UnityPlayer;

import lyn.com.sdklib.common.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void startShowsThePlayerWithSplashAndForwardsInput() throws InterruptedException {
        // No activity exists yet, so Hotfix must already hold the application and
        // HotfixListenerImpl from the Application's start alone.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertSame(RuntimeEnvironment.getApplication(), Hotfix.getInstance().context);
        assertTrue(Hotfix.getInstance().getHotfixListener() instanceof HotfixListenerImpl);

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        assertSame(activity, Hotfix.getInstance().activity);
        assertSame(activity, HotfixUtils.getCurrentActivity(null));

        // The player is the content view's first child, and the splash ImageView is the player's
        // first child.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(activity, UnityPlayer.currentActivity);
        ImageView splash = (ImageView) player.getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(splash.getBackground()).getCreatedFromResId());

        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        activity.dispatchKeyEvent(key);
        assertSame(key, player.lastEvent);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        activity.dispatchTouchEvent(touch);
        assertSame(touch, player.lastEvent);

        controller.windowFocusChanged(true);
        assertTrue(player.hasFocus);
        controller.pause();
        assertFalse(player.running);
        controller.resume();
        assertTrue(player.running);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, player.configuration.orientation);

        // Hides twice from a non-main thread. The removal reaches the view only after the main
        // looper runs, and the second call must leave no error.
        Thread hider = new Thread(() -> { Splash.hide(); Splash.hide(); });
        hider.start();
        hider.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getChildCount());

        // Back finishes the activity; destroying it then quits the player.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertTrue(player.quit);
    }
}
