/*
 * Callback type whose exec receives work to run later.
 */
package lyn.com.sdklib.unity;

public abstract class UnityHandler {
    public abstract void exec(Runnable runnable);
}
