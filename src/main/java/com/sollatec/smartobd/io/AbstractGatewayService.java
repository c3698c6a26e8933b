/*
 * Owns the link to an OBD adapter while the service lives. onCreate starts the one worker thread,
 * and a subclass's startService opens the streams and sets isRunning. Clients bind to get this
 * instance and call queueJob, and the worker runs each job on in and out and posts its outcome.
 * disconnect, used by stopService, onDestroy and a broken link, clears the queue, resets isRunning
 * and closes the link; onDestroy also interrupts the worker.
 */
package com.sollatec.smartobd.io;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.github.pires.obd.exceptions.UnsupportedCommandException;
import com.sollatec.smartobd.event.OBDResultEvent;
import com.sollatec.smartobd.event.ServiceToActivityCommEvent;
import com.sollatec.smartobd.helper.BusProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import roboguice.RoboGuice;
import roboguice.service.RoboService;

/**
 * Runs queued OBD jobs against an adapter's streams. One worker thread takes the jobs from a FIFO
 * queue and runs them one at a time, in queue order, because the command script mixes adapter
 * setup commands with data requests. Each finished job is posted on the bus as an OBDResultEvent,
 * and the outcome of a connection as a ServiceToActivityCommEvent.
 */
public abstract class AbstractGatewayService extends RoboService {

    private static final String TAG = AbstractGatewayService.class.getSimpleName();

    static {
        // The static block runs when the class loads, before any injector is built for the
        // service, so RoboGuice injects by reflection and not from generated annotation databases.
        RoboGuice.setUseAnnotationDatabases(false);
    }

    private final IBinder binder = new AbstractGatewayServiceBinder();
    /**
     * The queue is unbounded, so put never waits for space; callers' threads add jobs and only the
     * worker takes them.
     */
    private final BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread worker;
    /**
     * Ids go 1, 2, 3 for the service's whole lifetime; disconnect does not reset them.
     */
    private long queueCounter = 0L;

    protected Context ctx;
    /**
     * True from a successful startService until stopService or a broken link.
     */
    protected volatile boolean isRunning = false;
    /**
     * The adapter's streams, set by startService in the subclasses.
     */
    protected InputStream in;
    protected OutputStream out;

    /**
     * Connects to the adapter, sets the streams and isRunning. Throws IOException when no
     * connection can be made.
     */
    public abstract void startService() throws IOException;

    /**
     * Closes the link to the adapter.
     */
    protected abstract void closeConnection();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Creating service..");
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                executeQueue();
            }
        }, TAG);
        worker.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service..");
        disconnect();
        // disconnect has already cleared the queue, and the interrupt wakes the worker from take
        // so that its loop ends.
        worker.interrupt();
    }

    public void setContext(Context c) {
        ctx = c;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * A job being run is already out of the queue, so this is true while the last job is still
     * talking to the adapter.
     */
    public boolean queueEmpty() {
        return jobsQueue.isEmpty();
    }

    /**
     * Numbers the job and appends it to the queue.
     */
    public void queueJob(ObdCommandJob job) {
        queueCounter++;
        job.setId(queueCounter);
        try {
            jobsQueue.put(job);
            Log.d(TAG, "Job queued successfully. Id=" + job.getId() + " Name=" + job.getCommand().getName());
        } catch (InterruptedException e) {
            // Reached only if the calling thread is interrupted; the job keeps its id but is never
            // run.
            job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
            Log.e(TAG, "Failed to queue job.");
        }
    }

    /**
     * Drops the queued jobs, closes the link and stops the service.
     */
    public void stopService() {
        Log.d(TAG, "Stopping service..");
        disconnect();
        stopSelf();
    }

    protected void disconnect() {
        // The queue is cleared first so the worker takes nothing more. isRunning is reset before
        // the link closes, so the job that was running is dropped and not posted.
        jobsQueue.clear();
        isRunning = false;
        closeConnection();
    }

    /**
     * Posts the connection outcome from the main looper, so that it reaches the screen after the
     * call that started the connection has returned.
     */
    protected void postCommEvent(final int status, final String message, final Exception exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new ServiceToActivityCommEvent(status, message, exception));
            }
        });
    }

    /**
     * The worker's loop. A job that ends after the service stopped is dropped, not posted. When
     * the link breaks while running, the job is posted as BROKEN_PIPE, followed by a status 0
     * event carrying the exception, and the service disconnects.
     */
    private void executeQueue() {
        // The interrupt flag is checked on each pass and take throws when interrupted, so either
        // one ends the loop.
        while (!Thread.currentThread().isInterrupted()) {
            ObdCommandJob job;
            try {
                job = jobsQueue.take();
            } catch (InterruptedException e) {
                break;
            }
            // Jobs taken while the link is down are discarded without a state change.
            if (!isRunning) {
                continue;
            }
            IOException linkError = null;
            try {
                job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
                job.getCommand().run(in, out);
                job.setState(ObdCommandJob.ObdCommandJobState.FINISHED);
            } catch (InterruptedException e) {
                job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
                // Setting the flag again makes the loop end after this job is handled.
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException u) {
                job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
                Log.d(TAG, "Command not supported. -> " + u.getMessage());
            } catch (IOException io) {
                job.setState(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE);
                linkError = io;
                Log.e(TAG, "IO error. -> " + io.getMessage());
            } catch (Exception e) {
                job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                Log.e(TAG, "Failed to run command. -> " + e.getMessage());
            }

            // isRunning is read again, so a stop during a long command drops the result.
            if (isRunning) {
                BusProvider.getInstance().post(new OBDResultEvent(job));
                if (linkError != null) {
                    // The result event goes first, then the failure is posted through the main
                    // looper, and only after that are the remaining jobs cleared.
                    postCommEvent(0, linkError.getMessage(), linkError);
                    disconnect();
                }
            }
        }
    }

    public class AbstractGatewayServiceBinder extends Binder {
        public AbstractGatewayService getService() {
            return AbstractGatewayService.this;
        }
    }
}
