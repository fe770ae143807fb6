/*
 * Hotfix hands this to HotfixListener.init; calling start runs the download on its own thread.
 */
package com.lorranix.pub;

/**
 * Starts the download of an update that the listener has agreed to.
 */
public interface DownloadInterface {
  void start();
}
