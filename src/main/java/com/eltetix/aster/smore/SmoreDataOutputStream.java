package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.TestErrorInjectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Smore Object Output Stream. This class provides a conventional
 * OutputStream to write smore objects
 *
 *
 */
public class SmoreDataOutputStream extends OutputStream {

    /**
     * The temp file holds a full copy of every byte written, so a failed internal stream can be
     * replaced on close by replaying that copy into a new stream.
     */
    private static Logger Log = Logger.getLogger(SmoreDataOutputStream.class);
    private File tmpFile_;
    private FileOutputStream tmpFileStream_;
    private EventDriver ed_;
    private SmoreObject obj_;
    private int bufSize_;
    private SmoreDataOutputStreamInternal stream_;
    private SmoreOpDoneCallback closeCallback_;
    private long offset_;
    private IOException originalException_;
    private boolean recoveryInvoked_;

    /**
     * Constructor equivalent to providing zero buffer size
     * @param ed Event Driver
     * @param obj Smore object written
     * @throws Exception if an error is encountered
     */
    public SmoreDataOutputStream(EventDriver ed, SmoreObject obj) throws Exception {
        this(ed, obj, 0);
    }

    /**
     * Constructor. 
     * @param ed Event Driver
     * @param obj Smore object written
     * @param bufSize proposed buffer size. Limited to disk_file_size property of
     *        smore object.
     * @throws Exception if an error is encountered
     */
    public SmoreDataOutputStream(EventDriver ed, SmoreObject obj, int bufSize) throws Exception {
        ed_ = ed;
        obj_ = obj;
        bufSize_ = bufSize;
        stream_ = initStream();
        recoveryInvoked_ = false;
        offset_ = 0;
        originalException_ = null;
        closeCallback_ = null;

        // Recovery exists only when this system property is "true". Without it tmpFile_ stays null
        // and the first internal stream error is thrown straight to the caller.
        if (Boolean.getBoolean("com.eltetix.aster.smore.localtmpfile")) {
            tmpFile_ = File.createTempFile("smorebuf", null);
            // This only covers files left behind by an abnormal exit. killTempFile() removes the
            // file in normal use.
            tmpFile_.deleteOnExit();
            tmpFileStream_ = new FileOutputStream(tmpFile_);
            if (Log.isTraceEnabled()) {
                Log.trace("Object " + obj.objectId() + " will buffer to " + tmpFile_);
            }
        } else {
            tmpFile_ = null;
            tmpFileStream_ = null;
        }
    }

    private SmoreDataOutputStreamInternal initStream() throws Exception {
        // The byte count is reset so a replacement stream starts writing at the beginning of the
        // object.
        obj_.totalBytesWrittenIs(0);
        SmoreDataOutputStreamInternal stream = 
            new SmoreDataOutputStreamInternal(ed_, obj_, bufSize_);
        return stream;
    }

    private synchronized void killTempFile() {
        if (null != tmpFileStream_) {
            try { tmpFileStream_.close(); } catch(Exception e) {};
            tmpFileStream_ = null;
        }

        if (null != tmpFile_) {
            tmpFile_.delete();
            tmpFile_ = null;
        }
    }

    /**
     * Only the first error is kept. Later writes and flushes skip the internal stream and go only
     * to the temp file until close() replays it.
     */
    private synchronized void setOriginalException(IOException ioe) throws IOException {

        if (Log.isTraceEnabled()) {
            Log.trace("Exception encountered: ", ioe);
            Log.trace("tmpFile_=" + tmpFile_);
            Log.trace("originalException_=" + originalException_);
            Log.trace("stream_=" + stream_);
        }

        // fail if recovery is not available
        if (null == tmpFile_) {
            Log.warn("Failure detected and recovery is not available");
            throw ioe;
        }

        if (null == originalException_) {
            Log.info("Recovery may be attempted because of error: ", ioe);
            originalException_ = ioe;
        }

        // invalidate current stream
        if (null != stream_) {
            Log.debug("Invalidating current stream");
            stream_.cleanup();
            stream_ = null;
        }

        assert(null == stream_);
        assert(null != originalException_);
        assert(null != tmpFile_);
    }

    /**
     * Recovery failure. If a previous error occurred or the internal stream
     * is no longer valid, throw an exception to be handled by caller.
     * Otherwise, log the failure; recovery will no longer be available. In
     * either case, kill the temp file to recover some disk space.
     *
     * @param ex Exception originally thrown on recovery failure.
     */
    private synchronized void recoveryFailure(Exception ex) throws IOException {
        assert(null != tmpFile_);
        killTempFile();

        //don't hide original exception
        if (null != originalException_) {
            Log.warn("Failure during recovery and a previous error occured. "
                + "This stream must error out.");
            throw originalException_;
        }

        if (null == stream_) {
            // this is first call probably during a close or flush operation
            throw new IOException("Recovery failure: " + ex.getMessage());
        }

        // recovery failure occurred after recovery
        assert(null != stream_);
        Log.warn("Failure with recovery. Recovery will not be "
            + "available if internal stream fails", ex);
    }

    /**
     * Create a new stream and rewrite the object from the temporary file.
     * Throw an exception if any failure occurs with the new stream.
     *
     * @throws IOException if recovery fails
     */
    private void attemptRecovery() throws IOException {
        assert(null != tmpFile_): "Illegal state: temp file not valid";
        assert(null == tmpFileStream_): "Illegal state: temp stream still open";
        // From onCloseCallback() there may be no original exception, because the close failed
        // asynchronously. In that case the pending close callback justifies the attempt.
        assert(null != closeCallback_ || null != originalException_): "Illegal state: original exception not set";
        assert(null == stream_): "Illegal state: internal stream still open";
        assert(!recoveryInvoked_): "Illegal state: recovery already attemtped";
        Log.info("Attempting recovery of this stream");
        recoveryInvoked_ = true;
        SmoreDataOutputStreamInternal stream = null;
        FileInputStream fis = null;

        try {
            // create a new stream
            stream = initStream();
            // make sure data will be written at the beginning of the object
            assert(0 == obj_.bytesWritten());
            fis = new FileInputStream(tmpFile_);
            // Copies in 512 KiB chunks (524288 = 512 * 1024).
            byte[] buf = new byte[524288];
            int read = 0;
            // read() returns -1 only at end of file, so a zero-length read does not end the loop.
            while (0 <= (read = fis.read(buf))) {
                stream.write(buf, 0, read);
            }
            // close new stream since write was sucessful
            stream.close();
            stream= null;
            // close tmp file stream
            fis.close();
            fis = null;

            // bytes written must match the bytes buffered to the temp file
            if (offset_ != obj_.bytesWritten()) {
                assert(false): "Offset before recovery was " + offset_
                    + "but bytes written is " + obj_.bytesWritten();
            }

            Log.info("Recovery completed");
        } catch (Exception e) {
            // Here stream_ is null, so recoveryFailure() always throws: either the original error
            // or a new IOException.
            recoveryFailure(e);
            assert(false): "recoveryFailure() should have thrown";
        } finally {
            // Close if not null. Don't care about errors here
            if (null != stream) {
                try { stream.close(); } catch (Exception ignored) {};
            }
            if (null != fis) {
                try { fis.close(); } catch (Exception ignored) {};
            }
        }
    }

    /**
     * Runs when the internal stream reports its asynchronous close result. On error, the temp file
     * is replayed before the caller's callback is queued.
     */
    private void onCloseCallback(SmoreOpDoneCallback cb) {
        assert(null != cb);

        // this should only be called if a callback is valid
        assert(null != closeCallback_);

        Log.trace("onCloseCallback()");

        // if there was an error, handle it
        if (cb.hasError()) {
            if (null == tmpFile_) {
                // no recovery possible - commit error to caller
                Log.debug("Recovery not available. Close error will be sent to caller");
                closeCallback_.errorIs(cb.error());
            } else {
                try {
                    Log.info("Attempting recovery after close callback");
                    attemptRecovery();
                    // recovery closed stream successfully
                } catch (Exception e) {
                    // on error, set error for original callback
                    Log.error("Recovery failed. Returning original error to callback", e);
                    closeCallback_.errorIs(cb.error());
                }
            }
        }

        // must make sure temporary file is closed
        killTempFile();

        // pass on original close callback
        try {
            ed_.addEvent(closeCallback_);
            closeCallback_ = null;
        } catch (IOException ioe) {
            // This runs inside a callback's invoke(), which cannot throw a checked exception.
            throw new RuntimeException("Unexpected");
        }
    }

    public void closeCallbackIs(SmoreOpDoneCallback cb) {
        if (null == cb) {
            throw new IllegalArgumentException();
        }

        // With no internal stream, nothing is registered. close() then queues closeCallback_
        // itself after recovery.
        if (null != stream_ && null != cb) {
            stream_.closeCallbackIs(
                new SmoreOpDoneCallback() {
                    public Void invoke() {
                        Log.trace("internal close callback");
                        onCloseCallback(this);
                        return null;
                    }
                }
            );
        }

        closeCallback_ = cb;
    }

    /**
     * Grab underlying object.
     */
    public SmoreObject smoreObject() {
        return obj_;
    }

    public boolean recoveryInvoked() {
        return recoveryInvoked_;
    }

    /**
     * Flush current buffer
     * 
     * @throws IOException
     *             if an error is encountered
     */
    public void flush() throws IOException {
        if (null == stream_ && null == tmpFile_) {
            throw new IOException("This stream is no longer valid");
        }

        if (null != tmpFileStream_) {
            try {
                tmpFileStream_.flush();
            } catch (IOException ioe) {
                // A temp file failure disables recovery. Writing continues only while the internal
                // stream is still healthy.
                recoveryFailure(ioe);
            }
        }

        assert(null != stream_ || null != tmpFile_);

        if (null == stream_) {
            // stream has failed or being repaired ignore calls for now
            Log.debug("flush() ignored because recovery is in effect");
            return;
        }

        assert(null != stream_);

        // issue operation
        try {
            stream_.flush();
        } catch (IOException ioe) {
            // Does not throw while a temp file exists. The error is kept and the write is replayed
            // on close.
            setOriginalException(ioe);
        }
    }

    /**
     * Close the stream. If the internal stream has failed and a temporary
     * file is available, recovery is attempted.
     * @throws IOException
     *             Error closing the stream
     */
    public void close() throws IOException {
        Log.trace("close()");

        try {
            if (null == stream_ && null == tmpFile_) {
                // stream is already closed
                return;
            }

            if (null != tmpFileStream_) {
                try {
                    // The temp file must be closed before recovery reads it back.
                    tmpFileStream_.close();
                } catch (IOException ioe) {
                    recoveryFailure(ioe);
                } finally {
                    tmpFileStream_ = null;
                }
            }

            if (null != stream_) {
                // close on current stream
                try {
                    stream_.close();
                } catch (IOException ioe) {
                    setOriginalException(ioe);
                }
            }

            assert(null != stream_ || null != tmpFile_);

            // Reaching here means the internal stream failed earlier or during close, and the temp
            // file is intact.
            if (null == stream_) {
                // stream at this point is not available, indicating a failure
                // occurred and a valid tmpFile exists. Attempt recovery
                attemptRecovery();
                // recovery succeeded, now call callback
                if (null != closeCallback_) {
                    // pass on close callback to event driver for later processing
                    ed_.addEvent(closeCallback_);
                    closeCallback_ = null;
                }
            }
        } finally {
            // After close() the stream is always invalid. A second close() returns early, and
            // write() or flush() throws.
            stream_ = null;
            // remove temporary file unless a pending close callback
            // will take care of it
            if (null == closeCallback_) {
                killTempFile();
            }
        }
    }

    /**
     * Write a single byte
     */
    public synchronized void write(int b) throws IOException {
        byte[] buf = new byte[1];
        buf[0] = (byte) b;
        write(buf, 0, 1);
    }

    /**
     * Write the contents of b starting at the first position to the smore
     * object
     * 
     * @param b
     *            Buffer containing data
     *
     * @throws IOException
     *             if an error is encountered
     */
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Write the contents of b. Write will start from offset off in b and a
     * total of len bytes will be written
     * 
     * @throws IOException
     *             if an error is encountered
     */
    public void write(byte[] b, int off, int len) throws IOException {

        if (Log.isTraceEnabled()) {
            Log.trace("write length=" + len);
        }

        if (null == stream_ && null == tmpFile_) {
            throw new IOException("This stream is no longer valid");
        }

        if (null != tmpFileStream_) {
            try {
                // Wrapped in assert so that error injection runs only when assertions are enabled.
                assert(TestErrorInjectionManager.instance().errorInjectionPoint(
                        "smore.recovery.write-to-stream",
                        IOException.class));
                tmpFileStream_.write(b, off, len);
                // offset_ advances only on a successful temp file write, so it matches the file
                // length.
                offset_ += len;
            } catch (IOException ioe) {
                recoveryFailure(ioe);
            }
        }

        assert(null != stream_ || null != tmpFile_);

        // While recovery is pending, data is kept only in the temp file.
        if (null == stream_) {
            // stream has failed or being repaired ignore calls for now
            Log.debug("write() to internal stream ignored because recovery is in effect");
            return;
        }

        assert(null != stream_);

        // issue write
        try {
            stream_.write(b, off, len);
        } catch (IOException ioe) {
            setOriginalException(ioe);
        }
    }
}
