/*
 * A background loop blocks until the JCF service factory has a dispatcher task, then posts a
 * runnable that pumps all pending tasks on the thread that constructed the dispatcher. A
 * one-permit semaphore takes turns between the two threads, so the loop waits again only after the
 * previous pump has finished.
 */
package com.cisco.jabber.guest.sdk.jcf;

import android.os.Handler;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.util.Log;
import com.cisco.jabber.jcf.ServiceFactory;

import java.util.concurrent.Semaphore;

/**
 * Waits for JCF dispatcher tasks on its own thread and pumps them on the
 * thread that created the dispatcher.
 */
class JcfDispatcher implements Runnable {
    /**
     * The single permit is taken before each wait and given back only after the pump, so at most
     * one pump is posted at a time.
     */
    private final Semaphore mDispatchSemaphore = new Semaphore(1);
    private final Runnable mDispatchRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(JabberGuestCall.TAG, "JCF: pumping task.");
            ServiceFactory.getInstance().pumpAllDispatcherTasks();
            mDispatchSemaphore.release();
        }
    };
    /**
     * Bound to the looper of the thread that constructs the dispatcher, which is the thread
     * calling startAsThread; that thread must have a Looper, or the Handler constructor throws.
     */
    private final Handler mDispatcherHandler = new Handler();
    private static Thread mThread;

    public JcfDispatcher() {
    }

    /**
     * Reuses the running thread while it is alive and starts a new one only if none exists or the
     * previous one has died.
     */
    public static Thread startAsThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new Thread(new JcfDispatcher());
            mThread.start();
        }

        return mThread;
    }

    @Override
    public void run() {
        do {
            try {
                mDispatchSemaphore.acquire();
                Log.d(JabberGuestCall.TAG, "JCF: waiting for task.");
                ServiceFactory.getInstance().waitForDispatcherTask();
                mDispatcherHandler.post(mDispatchRunnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        while (true);
    }
}
