/*
 * Base for the bound service that holds the OBD job queue. A client binds, gets the service from
 * the binder's getService(), sets its context and queues jobs. A subclass's startService() and
 * stopService() decide how the queue is drained. isRunning and the queue are shared with that
 * subclass.
 */
package ru.belvetro.faultsearcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bound service that runs queued OBD command jobs for the activity that set itself as context.
 */
public abstract class AbstractGatewayService extends Service {
    protected Context ctx;
    protected boolean isRunning = false;
    /**
     * LinkedBlockingQueue is unbounded, so add() in queueJob never blocks, while take() in a
     * worker waits until a job arrives.
     */
    protected final BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<>();
    private final IBinder binder = new AbstractGatewayServiceBinder();

    public class AbstractGatewayServiceBinder extends Binder {
        public AbstractGatewayService getService() {
            return AbstractGatewayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setContext(Context c) {
        // ObdGatewayService casts this context to LiveDataELM327Activity when a job ends, so it
        // must be set before jobs finish.
        ctx = c;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean queueEmpty() {
        return jobsQueue.isEmpty();
    }

    public void queueJob(ObdCommandJob job) {
        jobsQueue.add(job);
    }

    public abstract void startService() throws IOException;

    public abstract void stopService();
}
