/*
 * Delegates the application's start to a LikeApplication created as soon as the base context is
 * attached, then forwards onCreate to it.
 */
package com.lorranix.pub;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

/**
 * The Application named in the manifest. It hands its start to LikeApplication.
 */
public class GameApplication extends Application {
  private LikeApplication like;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Built here because Android attaches the base context before onCreate, and onCreate relies on
    // like being set.
    like = new LikeApplication(this, 0, false, SystemClock.elapsedRealtime(), System.currentTimeMillis(), null);
    like.onBaseContextAttached(base);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    like.onCreate();
  }
}
