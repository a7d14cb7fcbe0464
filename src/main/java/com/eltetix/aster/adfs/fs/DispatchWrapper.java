/*
 * Runs one operation on the worker thread and records its outcome for the thread waiting in
 * WorkerThread.dispatch: the result with passed set on success, or the thrown Throwable on
 * failure.
 */
package com.eltetix.aster.adfs.fs;

import com.eltetix.aster.net.Function;

import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

class DispatchWrapper<T> implements Function.IFunc0<Void> {

    public T result;
    public Throwable exception;
    public boolean passed;
    private Semaphore semaphore_;

    Function.IFunc0<T> operation_;
    private static final Logger Log = Logger
            .getLogger(DispatchWrapper.class);

    public DispatchWrapper(Semaphore semaphore,
            Function.IFunc0<T> operation) {
        operation_ = operation;
        semaphore_ = semaphore;
        result = null;
        exception = null;
        passed = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.eltetix.aster.net.Function.IFunc0#invoke()
     */
    public Void invoke() {
        Log.trace("wrapper invoked");
        try {
            result = operation_.invoke();
            passed = true;
        } catch (Throwable e) {
            // store exception and finish
            exception = e;
        } finally {
            Log.trace("wrapper operation complete");
            // Released in finally so the waiter wakes even on failure; the release also makes
            // result, exception and passed visible to the thread that acquires the semaphore.
            semaphore_.release();
        }
        return null;
    }
}
