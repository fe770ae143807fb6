/*
 * Stand-in for the channel SDK (a sign-in and billing service), which is not to be had here. SM
 * loads it by class name; it signs nobody in and sells nothing. exitApp finishes the game's activity.
 */
package lyn.com.channel;

import com.unity3d.player.UnityPlayer;

import lyn.com.sdklib.SdkInterface;

public class ChannelSdk implements SdkInterface {
    @Override
    public void exitApp() {
        UnityPlayer.currentActivity.finish();
    }
}
