/*
 * Owns one thread that creates an EventDriver and runs its loop, executing operations that other
 * threads hand it through dispatch. dispatch posts the operation, counts it in operations_, and
 * blocks the caller on a per-call semaphore until DispatchWrapper records the result or exception,
 * which is then returned or rethrown. endLoop clears keepRunning_ and posts an event that exits
 * the loop once no dispatched operations remain. run restarts the loop until the flag is clear and
 * the count is zero, then closes the driver. ed_ exists only while run is active.
 */
package com.eltetix.aster.adfs.fs;

import com.eltetix.aster.adfs.client.ADFSException;
import com.eltetix.aster.adfs.client.ClientCache;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.Function;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * An event driver thread. All reads, writes, creates and other heavy lifting should take place
 * on this thread
 */
public class WorkerThread extends Thread {

    private EventDriver ed_ = null;
    private boolean keepRunning_ = true;
    private String name_;
    private static final Logger Log = Logger.getLogger(WorkerThread.class);
    private boolean running_;
    /**
     * Counts dispatch calls that have posted an operation and not yet finished waiting; endLoop
     * and run both wait for it to reach zero before stopping.
     */
    private AtomicInteger operations_;

    public WorkerThread(String name) {
        name_ = name;
        running_ = false;
        operations_ = new AtomicInteger(0);
    }

    @Override
    public String toString() {
        return name_;
    }

    public EventDriver eventDriver() {
        assert null != ed_ : "This thread is either not started or has ended";
        return ed_;
    }

    /**
     * Signal the internal event driver to stop.
     */
    public void endLoop() throws IOException {
        if (keepRunning_) {
            Log.info("Signaling worker thread " + this + " to stop");
            keepRunning_ = false;
            // This stop check runs on the event driver itself; while operations are outstanding it
            // re-posts itself with a delay of 100, so pending work completes before makeLoopExit.
            ed_.addEvent(new Function.IFunc0<Void>() {
                @Override
                public Void invoke() throws IOException {
                    if (operations_.get() > 0) {
                        Log.trace("Not ending event driver just yet");
                        ed_.addEvent(this, 100);
                    } else {
                        ed_.makeLoopExit();
                    }
                    return null;
                }});
        }
    }

    public boolean running() {
        return running_;
    }

    public void run() {
        try {
            // ed_ stays null until this line runs, so dispatch and eventDriver must not be used
            // before the thread has started and got this far.
            ed_ = new EventDriver(true);
        } catch (IOException ioe) {
            assert false;
            return;
        }

        if (null == name_) {
            name_ = "AFS-Worker-" + Thread.currentThread().getName();
        }
        Thread.currentThread().setName(name_);
        running_ = true;
        // The condition also checks operations_, so a loop that exits while dispatched work is
        // still pending is entered again.
        while (keepRunning_ || operations_.get() > 0) {
            try {
                ed_.loop();
            } catch (Throwable t) {
                // Any throwable from loop is logged and the loop re-entered, so one failing event
                // does not stop the worker.
                Log.error("Event Driver loop exited abnormally. Restarting", t);
            }
        }
        running_ = false;
        try {
            // ClientCache is told about the driver before it is closed, and ed_ is cleared
            // afterwards so later eventDriver calls trip its assertion.
            ClientCache.onEventDriverClosing(ed_);
            ed_.close();
        } catch (IOException e) {
        } // swallow this one
        ed_ = null;
    }

    public <T> T dispatch(Function.IFunc0<T> operation)
            throws IOException, ADFSException, FileNotFoundException {
        return dispatch(operation, false);
    }

    public <T> T dispatch(final Function.IFunc0<T> operation, boolean waitForEd)
            throws IOException, ADFSException, FileNotFoundException {
        // Starts with zero permits, so the acquire below blocks until the wrapper releases once
        // after its operation ends.
        final Semaphore semaphore = new Semaphore(0);

        final DispatchWrapper<T> wrapper = new DispatchWrapper<T>(semaphore, operation);

        // add the operation to the Event Driver
        if (waitForEd) {
            // we will call the actual operation only when the event driver is quiet
            Function.IFunc0<Void> adder = new Function.IFunc0<Void>() {
                @Override
                public Void invoke() throws IOException {
                    // With waitForEd set, the operation runs only at nesting level 1; at a deeper
                    // level the adder re-posts itself with a delay of 100 and checks again.
                    if (ed_.nestingLevel() > 1) {
                        ed_.addEvent(this, 100);
                    } else if (ed_.nestingLevel() == 1) {
                        wrapper.invoke();
                    }
                    return null;
                }
            };
            ed_.addEvent(adder);
        } else {
            ed_.addEvent(wrapper);
        }

        // Counted after posting; the matching decrement happens after the wait, or on the
        // interrupt path below.
        int ops = operations_.incrementAndGet();
        if (Log.isTraceEnabled())
            Log.trace("Active operations in thread " + name_ + " (before op) =" + ops);

        while (true) {
            try {
                semaphore.acquire();
            } catch (InterruptedException ie) {
                // keep waiting unless the thread is
                // being asked to stop
                if (!keepRunning_) {
                    operations_.decrementAndGet();
                    throw new ADFSException("Worker thread is ending");
                }
                continue;
            }
            ops = operations_.decrementAndGet();
            if (Log.isTraceEnabled())
                Log.trace("Active operations in thread " + name_ + " (after op) =" + ops);
            assert ops >= 0;
            // The stored Throwable is rethrown with its own type, so callers see the same
            // exception the operation raised on the worker.
            if (null != wrapper.exception) {
                // re-throw the exception
                if (wrapper.exception instanceof ADFSException)
                    throw (ADFSException) wrapper.exception;
                else if (wrapper.exception instanceof FileNotFoundException)
                    throw (FileNotFoundException) wrapper.exception;
                else if (wrapper.exception instanceof IOException)
                    throw (IOException) wrapper.exception;
                else if (wrapper.exception instanceof RuntimeException)
                    throw (RuntimeException) wrapper.exception;
                else if (wrapper.exception instanceof Error)
                    throw (Error) wrapper.exception;
                else
                    assert false : "Unknown exception " + wrapper.exception;
            }
            assert wrapper.passed : "Operation did not pass but a failure was not handled";
            return wrapper.result;
        }

    }

}
