/*
 * Lazily creates the channel SDK by reflection and keeps the one instance.
 */
package lyn.com.sdklib;

import android.util.Log;

/**
 * Holds the channel SDK, made from its class by name the first time it is asked for. Without that
 * class on the class path there is no SDK, and getSdkInterface gives null.
 */
public class SM {
    static final String SDK_CLASS = "lyn.com.channel.ChannelSdk";

    private SdkInterface sdkInterface = null;

    /**
     * synchronized, so concurrent first calls create at most one instance; after a failure the
     * field stays null and the next call tries again.
     */
    public synchronized SdkInterface getSdkInterface() {
        if (sdkInterface == null) {
            try {
                // The named class needs an accessible no-argument constructor.
                sdkInterface = (SdkInterface) Class.forName(SDK_CLASS).newInstance();
            } catch (ReflectiveOperationException e) {
                Log.w(DexUtil.TAG, "no channel sdk: " + e);
            }
        }
        return sdkInterface;
    }
}
