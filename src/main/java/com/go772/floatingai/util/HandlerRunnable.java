/*
 * Its run calls removeRunnable first and handleRun second, so cleanup always comes before the
 * work.
 */
package com.go772.floatingai.util;

public abstract class HandlerRunnable implements Runnable {
    public void run() {
        removeRunnable();
        handleRun();
    }
    public abstract void handleRun();
    public abstract void removeRunnable();
}
