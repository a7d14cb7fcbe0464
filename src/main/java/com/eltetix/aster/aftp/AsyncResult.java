/*
 * Outcome of an asynchronous operation: a return code and an exception, with the error flag set
 * only when exceptionIs is called.
 */
package com.eltetix.aster.aftp;

public class AsyncResult {
    private boolean isError_ = false;
    private Exception exception_;
    private ReturnCode returnCode_ = null;

    public void returnCodeIs(ReturnCode rc) {
        returnCode_ = rc;
    }

    public ReturnCode returnCode() {
        return returnCode_;
    }

    public void exceptionIs(Exception ex) {
        exception_ = ex;
        isError_ = true;
    }

    public boolean isError() {
        return isError_;
    }

    public Exception exception() {
        return exception_;
    }
}
