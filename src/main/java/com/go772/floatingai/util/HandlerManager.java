/*
 * Runs HandlerRunnable actions on the thread that built the manager. An action runs directly when
 * the caller is already on that thread; otherwise it is posted to a Handler bound to that thread.
 * Each action is recorded in a locked list so removePostRunnable can cancel a pending post.
 */
package com.go772.floatingai.util;

import android.os.Handler;

import java.util.ArrayList;

public class HandlerManager {

    private static final String TAG = "HandlerManager";

    private int mUiThreadHashCode = 0;
    private Handler mHandler;
    private ArrayList<HandlerRunnable> mPostRunnables;
    private Object mPostRunnableLock;

    public HandlerManager() {
        mUiThreadHashCode = 0;
        // new Handler() binds to the constructing thread's Looper, so the manager must be built on
        // a thread that has one.
        mHandler = new Handler();
        mPostRunnables = new ArrayList<>();
        mPostRunnableLock = new Object();
        mUiThreadHashCode = Thread.currentThread().hashCode();
    }

    public void runOnUiThread(HandlerRunnable action) {
        if(mHandler != null) {
            synchronized (mPostRunnableLock) {
                mPostRunnables.add(action);
            }
            // On this direct path handleRun is called instead of run, so removeRunnable is skipped
            // and the entry stays in the list.
            if(mUiThreadHashCode == Thread.currentThread().hashCode()) {
                action.handleRun();
            } else {
                mHandler.post(action);
            }
        }
    }

    public void removePostRunnable(Object runnable) {
        if(mPostRunnables == null) {
            return;
        }
        if(mPostRunnables.size() > 0) {
            synchronized (mPostRunnableLock) {
                int offset = mPostRunnables.indexOf(runnable);
                if(offset >= 0) {
                    removeCallbacks(mPostRunnables.get(offset));
                    mPostRunnables.remove(offset);
                }
            }
        }
    }

    public void removeCallbacks(Runnable runnable) {
        if(mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }
}
