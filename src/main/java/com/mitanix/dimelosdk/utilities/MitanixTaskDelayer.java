package com.mitanix.dimelosdk.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once, after a fixed delay, on the main thread. The task schedules itself again
 * through its owner.
 */
public class MitanixTaskDelayer {
    private static final long DELAY_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean futureTaskAllowed = true;

    public MitanixTaskDelayer(Runnable task) {
        this.task = task;
    }

    /**
     * Replaces any pending run, so repeated calls never stack runs.
     */
    public void startDelayedTask() {
        if (futureTaskAllowed) {
            handler.removeCallbacks(task);
            handler.postDelayed(task, DELAY_MS);
        }
    }

    public void stopDelayedTask() {
        handler.removeCallbacks(task);
    }

    /**
     * Only blocks new scheduling; a run already pending still happens.
     */
    public void preventFutureTasks() {
        futureTaskAllowed = false;
    }

    public void allowFutureTasks() {
        futureTaskAllowed = true;
    }

    public boolean isFutureTaskAllowed() {
        return futureTaskAllowed;
    }
}
