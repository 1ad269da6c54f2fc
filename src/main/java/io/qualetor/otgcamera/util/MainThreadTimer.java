/*
 * Runs a delayed or repeating action on the main thread, and each schedule replaces the one before
 * it. A counter acts as a token: every schedule or cancel increments it, and a task runs its
 * action only if the counter still equals the value the task was created with. That comparison is
 * made on the main thread.
 */
package io.qualetor.otgcamera.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class MainThreadTimer {

    private Timer mTimer;
    private Handler mHandler;
    private int mTimerCounter = 0;

    public MainThreadTimer() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    private TimerTask getTimerTask(Runnable action, final int counterValue) {
        return new TimerTask() {
            @Override
            public void run() {
                mHandler.post(() -> {
                    // Drops a run that was already posted before a cancel or a new schedule came
                    // in.
                    if (mTimerCounter == counterValue) {
                        action.run();
                    }
                });
            }
        };
    }

    public void schedule(Runnable action, long delay) {
        cancel();
        mTimer = new Timer();
        // cancel has already incremented the counter, so from 0 the new task gets 2; a later
        // cancel makes it 3, and any posted run of task 2 is then skipped.
        mTimer.schedule(getTimerTask(action, ++mTimerCounter), delay);
    }

    public void schedule(Runnable action, long delay, long period) {
        cancel();
        mTimer = new Timer();
        mTimer.schedule(getTimerTask(action, ++mTimerCounter), delay, period);
    }

    public void cancel() {
        ++mTimerCounter;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
