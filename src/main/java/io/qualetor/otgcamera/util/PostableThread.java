package io.qualetor.otgcamera.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A thread that runs posted tasks one after another, in posting order, until stopThread.
 */
public class PostableThread extends Thread {

    // Queued after the last task by stopThread; run() ends when it takes it.
    private static final Runnable STOP = () -> { };

    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();
    private final CountDownLatch mTakingPosts = new CountDownLatch(1);
    private boolean mStarted;

    public PostableThread() {
        // Worker threads must not keep the process alive.
        setDaemon(true);
    }

    /**
     * Starts the thread on the first call and returns once it takes posts; later calls do nothing.
     */
    public void startThread() {
        synchronized (this) {
            if (mStarted) return;
            mStarted = true;
            start();
        }
        try {
            // A subclass may do set-up in run() before it calls super.run(); stop waiting if it
            // dies in there.
            while (!mTakingPosts.await(20, TimeUnit.MILLISECONDS) && isAlive()) { }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void post(Runnable runnable) {
        mQueue.add(runnable);
    }

    @Override
    public void run() {
        mTakingPosts.countDown();
        while (true) {
            Runnable task;
            try {
                task = mQueue.take();
            } catch (InterruptedException e) {
                // An interrupt meant for a running task may arrive while idle: keep taking posts.
                continue;
            }
            if (task == STOP) break;
            task.run();
        }
    }

    /**
     * Ends the thread after the tasks posted so far, and waits for it unless called from the
     * thread itself.
     */
    public void stopThread() {
        post(STOP);
        if (Thread.currentThread() != this) {
            boolean interrupted = false;
            while (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
