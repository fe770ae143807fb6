/*
 * Static entry to the SDK library: the shared log tag and a single SM created when the class
 * loads.
 */
package lyn.com.sdklib;

/**
 * Entry to the SDK library: its log tag and the one SM.
 */
public class DexUtil {
    public static final String TAG = "lyn_sdk";

    private static final SM sm = new SM();

    public static SM getSdkManagerInstance() {
        return sm;
    }
}
