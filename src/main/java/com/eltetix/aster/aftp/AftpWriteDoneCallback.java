/*
 * Completion callback for writes; subclasses implement invoke and can read the count stored
 * through setBytesWritten.
 */
package com.eltetix.aster.aftp;

public abstract class AftpWriteDoneCallback extends AftpOpDoneCallback {
    private int bytesWritten_;

    public abstract Void invoke() throws Exception;

    public void setBytesWritten(int bytesWritten) {
        bytesWritten_ = bytesWritten;
    }

    public int getBytesWritten() {
        return bytesWritten_;
    }
}
