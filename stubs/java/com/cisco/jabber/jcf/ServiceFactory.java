package com.cisco.jabber.jcf;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the engine's service registry and its dispatcher queue. Every callback of the
 * stand-in to the SDK is queued here as a task: waitForDispatcherTask() (on the SDK's dispatcher
 * thread) blocks until a task is queued, pumpAllDispatcherTasks() (on the main thread) runs the
 * queued tasks in order.
 */
public class ServiceFactory {
    private static final long SYSTEM_SERVICE_ID = 1000L;
    private static final long JG_CALL_SERVICE_ID = 100001L;

    private static ServiceFactory sInstance;

    private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
    private final SystemService mSystemService = new SystemService();
    private final JGCall mCall = new JGCall(mSystemService.getInvalidCertificateHandler());

    private ServiceFactory() {
    }

    public static synchronized ServiceFactory getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceFactory();
        }
        return sInstance;
    }

    /**
     * Returns the service with the given id, or null for an id the stand-in does not have.
     */
    public Object getService(long serviceId) {
        if (serviceId == JG_CALL_SERVICE_ID) {
            return mCall;
        } else if (serviceId == SYSTEM_SERVICE_ID) {
            return mSystemService;
        }
        return null;
    }

    synchronized void queueDispatcherTask(Runnable task) {
        mTasks.add(task);
        notifyAll();
    }

    public synchronized void waitForDispatcherTask() {
        while (mTasks.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs the tasks queued so far; tasks they queue run on the next pump.
     */
    public void pumpAllDispatcherTasks() {
        List<Runnable> tasks;
        synchronized (this) {
            tasks = new ArrayList<Runnable>(mTasks);
            mTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
