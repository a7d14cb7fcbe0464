/*
 * Writes a remote file through an AftpClient whose callbacks run on an EventDriver event loop, in
 * the same order as the reader: prepare, then a blocking open, then asynchronous writeNext calls,
 * then complete and close. The open call asks for the file to be created and opened read-write. It
 * blocks in a nested loop until OpenDoneCallback stores the handle that the write path uses. Each
 * write lands at the file's base offset from FileParams plus the offset the caller gives. A second
 * prepare overload takes over a client built elsewhere instead of the one the constructor creates.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.EventDriver;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

public class AftpWriter {
    private static Logger Log = Logger.getLogger(AftpWriter.class);
    private EventDriver ed_;
    private AftpClient aftpClient_;
    private AftpHandle aftpHandle_;

    public static class FileParams {
        private String path_;
        private long offsetBytes_;
        private AftpClient aftpClient_;

        public FileParams(String path) {
            path_ = path;
        }

        /**
         * The base offset is added to every write. For example, with a base of 4096, writeNext at
         * offset 100 writes at 4196.
         */
        public FileParams(String path, long offsetBytes) {
            path_ = path;
            offsetBytes_ = offsetBytes;
        }

        public void clientIs(AftpClient aftpClient) {
            aftpClient_ = aftpClient;
        }
    }

    public AftpWriter(EventDriver ed) {
        ed_ = ed;
        aftpClient_ = new AftpClient();
    }

    /**
     * Idempotent, because the client is nulled. The writer can't be prepared or opened again
     * afterwards.
     */
    public void close() {
        if (null != aftpClient_) {
            aftpClient_.close();
            aftpClient_ = null;
            ed_ = null;
        }
    }

    /**
     * Returns true in both branches, so the assert in finalize only ever logs a warning, and only
     * when assertions are enabled.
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
        assert (finalizeAssertion() == true);
        close();
    }

    private class OpenDoneCallback extends AftpOpenDoneCallback {
        private int nestingLevel_;

        public OpenDoneCallback(int nestingLevel) {
            nestingLevel_ = nestingLevel;
        }

        @Override
        public Void invoke() {
            // Exits the nested loop before checking the result, so a failed open still unblocks
            // open(); the handle is kept only on success.
            ed_.makeLoopExit(nestingLevel_);
            if (!this.getResult().isError()) {
                Log.debug("open done");
                AftpWriter.this.aftpHandle_ = this.getHandle();
            }
            return null;
        }
    };

    public void open(FileParams params) throws AftpException, Exception {
        // The callback must exit the level that ed_.loop() is about to enter, one above the
        // current one.
        int nestingLevel = ed_.nestingLevel() + 1;
        OpenDoneCallback openDoneCb = new OpenDoneCallback(nestingLevel);
        aftpClient_.open(params.path_, AftpConstants.OPEN_CREATE, Mode.AFTP_RW,
                openDoneCb);
        // The guard keeps the trace call off the path when trace logging is disabled.
        if (Log.isTraceEnabled()) {
            Log.trace("blocking on open()");
        }
        ed_.loop();
        if (Log.isTraceEnabled()) {
            Log.trace("open() done");
        }

        // Failures are rethrown only after the loop returns, once the callback has filled in the
        // result.
        if (openDoneCb.getResult().isError()) {
            throw openDoneCb.getResult().exception();
        }
    }

    /**
     * Uses StableHow.WILLSYNC when the caller gives no stability mode.
     */
    public void writeNext(ByteArrayOutputStream data, FileParams params,
            long offset, AftpWriteDoneCallback cb) throws AftpException,
            Exception {
        /* default param */
        writeNext(data, params, offset, StableHow.WILLSYNC, cb);
    }

    public void writeNext(ByteArrayOutputStream data, FileParams params,
            long offset, StableHow stableHow, AftpWriteDoneCallback cb)
            throws AftpException, Exception {
        if (aftpHandle_ == null) {
            throw new AftpException("Can't perform write before open");
        } else {
            write(data, params, offset, stableHow, cb);
        }
    }

    public void prepare(FileParams params, String ip, short port)
            throws Exception {
        AftpClient.Params aftpParams = new AftpClient.Params(ed_, ip, port);
        aftpClient_.paramsIs(aftpParams);
        aftpClient_.startSession();
    }

    /**
     * Replaces the client made by the constructor, so close will later close this supplied client;
     * ed_ stays the one given at construction.
     */
    public void prepare(AftpClient aftpClient) throws Exception {
        aftpClient_ = aftpClient;
        aftpClient_.startSession();
    }

    private class CloseDoneCallback extends AftpOpDoneCallback {
        /**
         * A separate copy of the driver, taken when complete is called, so the callback still has
         * it after close nulls the writer's field.
         */
        private EventDriver ed_;
        private AftpOpDoneCallback cb_;
        private FileParams params_;

        public CloseDoneCallback(EventDriver ed, AftpOpDoneCallback cb,
                FileParams params) {
            ed_ = ed;
            cb_ = cb;
            params_ = params;
        }

        /**
         * Ends the client's session, then queues the caller's callback on the event loop.
         */
        public Void invoke() throws Exception {
            clean();
            ed_.addEvent(cb_);
            return null;
        }
    };

    public void complete(FileParams params, AftpOpDoneCallback cb)
            throws Exception {
        CloseDoneCallback closeDoneCb = new CloseDoneCallback(ed_, cb, params);
        // If open never succeeded there is no handle, and cb is never queued.
        if (null != aftpHandle_) {
            aftpHandle_.close(true /* sync */, closeDoneCb);
        }
    }

    public void clean() throws Exception {
        aftpClient_.endSession();
    }

    /**
     * Precondition: aftpHandle_ is set, which writeNext checks. The final offset is the caller's
     * offset plus the base offset from params.
     */
    private void write(ByteArrayOutputStream data, FileParams params,
            long offset, StableHow stableHow, AftpWriteDoneCallback cb)
            throws AftpException, Exception {
        /* AftpHandle should have already been created at this point */
        aftpHandle_.write(offset + params.offsetBytes_, data, stableHow, cb);
    }
}
