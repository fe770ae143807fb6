/*
 * Stand-in for the Unity engine's player view, which is not to be had here. A plain FrameLayout
 * that keeps what the host activity hands it; it renders nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public boolean hasFocus = false;
    public boolean running = false;
    public boolean quit = false;
    public Configuration configuration = null;
    public InputEvent lastEvent = null;

    /**
     * Only records the activity in currentActivity; Unity's player also starts the engine and its
     * rendering view here.
     */
    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public void windowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    public void quit() {
        quit = true;
    }

    public void pause() {
        running = false;
    }

    public void resume() {
        running = true;
    }

    public void configurationChanged(Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean injectEvent(InputEvent event) {
        lastEvent = event;
        return true;
    }
}
