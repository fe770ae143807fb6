/*
 * The channel SDK's contract; SM loads its implementation by class name.
 */
package lyn.com.sdklib;

/**
 * What the game asks of the channel SDK.
 */
public interface SdkInterface {
    void exitApp();
}
