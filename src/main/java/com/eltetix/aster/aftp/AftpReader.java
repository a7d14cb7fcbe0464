/*
 * Reads a remote file through an AftpClient whose callbacks run on an EventDriver event loop. The
 * expected order is: prepare to configure the client and start a session, then open, which blocks
 * in a nested loop until OpenDoneCallback stores the file handle. After that, readNext issues
 * reads that complete asynchronously, complete closes the handle and then ends the session and
 * queues the caller's callback, and close releases the client. The aftpHandle_ field is shared
 * between the open callback and the read and close paths. Of FileParams, only the path is read
 * here.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.EventDriver;

import org.apache.log4j.Logger;

public class AftpReader {
    private Logger Log = Logger.getLogger(AftpReader.class);
    private EventDriver ed_;
    private AftpClient aftpClient_;
    /**
     * Stays null until an open succeeds, and readNext refuses to read while it is null.
     */
    private AftpHandle aftpHandle_;

    public AftpReader(EventDriver ed) {
        ed_ = ed;
        aftpClient_ = new AftpClient();
    }

    public static class FileParams {
        private String path_;
        private long sizeBytes_;
        private long offsetBytes_;
        private int bytesRead_;

        public FileParams(String path) {
            path_ = path;
            bytesRead_ = 0;
        }

        public FileParams(String path, long sizeBytes, long offsetBytes) {
            path_ = path;
            sizeBytes_ = sizeBytes;
            offsetBytes_ = offsetBytes;
            bytesRead_ = 0;
        }
    }

    private class OpenDoneCallback extends AftpOpenDoneCallback {
        private int nestingLevel_;

        public OpenDoneCallback(int nestingLevel) {
            nestingLevel_ = nestingLevel;
        }

        /**
         * Exits the loop level captured before open entered it, even on failure, so open never
         * stays blocked; the handle is stored only when the result has no error.
         */
        @Override
        public Void invoke() {
            ed_.makeLoopExit(nestingLevel_);
            if (!this.getResult().isError()) {
                Log.debug("open done");
                AftpReader.this.aftpHandle_ = this.getHandle();
            }
            return null;
        }
    };

    public void open(FileParams params) throws AftpException, Exception {
        // ed_.loop() below runs one level deeper than the current one, so that is the level the
        // callback must exit.
        int nestingLevel = ed_.nestingLevel() + 1;
        OpenDoneCallback openDoneCb = new OpenDoneCallback(nestingLevel);
        aftpClient_.open(params.path_, AftpConstants.OPEN_NONE, Mode.AFTP_RO,
                openDoneCb);
        // Runs a nested event loop until the open callback makes it exit
        ed_.loop();

        // The loop has returned, so the callback has run; a failed open is rethrown here, and a
        // successful one has already set aftpHandle_.
        if (openDoneCb.getResult().isError()) {
            throw openDoneCb.getResult().exception();
        }
    }

    /**
     * Nulling the client makes a second close do nothing. With ed_ and aftpClient_ nulled,
     * prepare, open and clean can no longer be used on this reader.
     */
    public void close() {
        if (null != aftpClient_) {
            aftpClient_.close();
            aftpClient_ = null;
            ed_ = null;
        }
    }

    /**
     * Both branches return true, so the assert in finalize never fails; its only effect is the
     * warning when close was skipped.
     */
    private boolean finalizeAssertion() {
        if (null != aftpClient_) {
            String msg = "This object was not explicitly closed";
            Log.warn(msg);
            return true;
        } else {
            return true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The assert expression runs only when assertions are enabled, so the warning appears only
        // then; close runs either way.
        assert (finalizeAssertion() == true);
        close();
    }

    /**
     * Precondition: open must have succeeded. The size is narrowed to int in read, so it has to
     * fit in an int.
     */
    public void readNext(FileParams params, long offset, long size,
            AftpReadDoneCallback cb) throws Exception {
        if (aftpHandle_ == null) {
            throw new AftpException("Can't perform read before open");
        } else {
            read(params, offset, size, cb);
        }
    }

    /**
     * Must precede open, since it sets the address and port and starts the client's session.
     */
    public void prepare(FileParams params, String ip, short port)
            throws Exception {
        AftpClient.Params aftpParams = new AftpClient.Params(ed_, ip, port);
        aftpClient_.paramsIs(aftpParams);
        aftpClient_.startSession();
    }

    private class CloseDoneCallback extends AftpOpDoneCallback {
        /**
         * Captured at construction, so the callback still has the driver if the reader's own ed_
         * is later nulled by close.
         */
        private EventDriver ed_;
        private AftpOpDoneCallback cb_;

        public CloseDoneCallback(EventDriver ed, AftpOpDoneCallback cb) {
            ed_ = ed;
            cb_ = cb;
        }

        /**
         * Ends the session first, then queues the caller's callback on the driver instead of
         * calling it directly.
         */
        public Void invoke() throws Exception {
            clean();
            ed_.addEvent(cb_);
            return null;
        }
    };

    public void complete(FileParams params, AftpOpDoneCallback cb)
            throws Exception {
        AftpOpDoneCallback closeDoneCb = new CloseDoneCallback(ed_, cb);
        if (null != aftpHandle_) {
            // Without a successful open there is no handle, so nothing is closed and cb is never
            // run.
            aftpHandle_.close(true /* sync */, closeDoneCb);
        }
    }

    public void clean() throws Exception {
        aftpClient_.endSession();
    }

    private void read(FileParams params, long offset, long size,
            AftpReadDoneCallback cb) throws Exception {
        /* AftpHandle should have already been created at this point */
        aftpHandle_.read(offset, (int) size, cb);
    }
}
