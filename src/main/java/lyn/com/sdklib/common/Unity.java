/*
 * Abstract base pairing an optional stored Runnable with a start() hook for subclasses.
 */
package lyn.com.sdklib.common;

public abstract class Unity {

    private Runnable runnable = null;

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public abstract void start();

}
