/*
 * Each startService() call creates one worker thread that takes jobs in queue order and runs each
 * command to completion. The worker turns the outcome into the job's state and posts the job to
 * the main looper. stopService() clears isRunning, empties the queue and interrupts the worker.
 * The worker leaves its loop when take() or run() reports the interrupt, or when it next checks
 * the flag.
 */
package ru.belvetro.faultsearcher;

import android.os.Handler;
import android.os.Looper;

import com.github.telrilor.obd.exceptions.MisunderstoodCommandException;
import com.github.telrilor.obd.exceptions.NoDataException;

import java.io.IOException;

/**
 * Runs the queued jobs one at a time on a worker thread, over the adapter streams that the
 * connection left in MyApp, and hands each finished job to LiveDataELM327Activity.stateUpdate on
 * the main thread.
 */
public class ObdGatewayService extends AbstractGatewayService {
    private Thread worker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void startService() throws IOException {
        // Refuses to start unless MyApp reports a connection and holds the adapter input stream,
        // so the worker does not begin reading from a null stream.
        if (!MyApp.ConnectionEstablished || MyApp.Elm327InputStream == null) {
            throw new IOException("The adapter is not connected");
        }
        isRunning = true;
        worker = new Thread(new Runnable() {
            public void run() {
                executeQueue();
            }
        });
        worker.start();
    }

    private void executeQueue() {
        // The interrupt flag is checked only before each take(), so a job already inside run()
        // finishes or fails first.
        while (!Thread.currentThread().isInterrupted()) {
            final ObdCommandJob job;
            try {
                job = jobsQueue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                job.getCommand().run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
                job.setState(ObdCommandJob.ObdCommandJobState.FINISHED);
            } catch (NoDataException | MisunderstoodCommandException e) {
                job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
            }
            // job is final so the posted Runnable can read it, and stateUpdate runs on the main
            // thread, where views may be changed.
            mainHandler.post(new Runnable() {
                public void run() {
                    // A job that ends after Stop is not shown.
                    if (isRunning) {
                        ((LiveDataELM327Activity) ctx).stateUpdate(job);
                    }
                }
            });
        }
    }

    @Override
    public void stopService() {
        // isRunning is cleared first, so results that were posted but have not yet run are dropped
        // by the check in the Runnable.
        isRunning = false;
        jobsQueue.clear();
        if (worker != null) {
            worker.interrupt();
        }
    }
}
