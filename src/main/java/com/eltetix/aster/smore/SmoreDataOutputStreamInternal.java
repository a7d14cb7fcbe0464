package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * Buffered output stream that writes its data to a SMORE object.
 * Buffered data is sent asynchronously through a DataClient; a CRC32
 * of all written data is stored on the object when the stream is closed.
 */
class SmoreDataOutputStreamInternal extends OutputStream {

    private static Logger Log = org.apache.log4j.Logger.getLogger(SmoreDataOutputStreamInternal.class);

    /**
     * @param obj The SMORE object to which data will be streamed.
     */
    public SmoreDataOutputStreamInternal(EventDriver ed, SmoreObject obj)
            throws IOException {
        // A size of zero means the system property or the 512K default is used; see the checks
        // below.
        this(ed, obj, 0);
    }

    public SmoreDataOutputStreamInternal(EventDriver ed, SmoreObject obj, int bufSize)
            throws IOException {
        smoreObj_ = obj;
        ed_ = ed;
        bufferOffset_ = 0;
        closeCallback_ = null;
        edNestingLevel_ = -1;
        pendingError_ = null;
        writesInProgress_ = 0;
        crc32_ = new CRC32();
        state_ = STATE_OPENING;

        // A non-positive size falls back to the system property
        // com.eltetix.aster.smore.write_buf_size, and to 512K if that property is not set.
        if (0 >= bufSize) {
            bufSize = Integer.getInteger("com.eltetix.aster.smore.write_buf_size", 512 * 1024);
        }

        if (0 >= bufSize) {
            // The property may be set to zero or a negative value;
            // if so, use the default value of 512K.
            bufSize = 512 * 1024;
        } else if (bufSize < 1024) {
            // Sizes from 1 to 1023 are raised to the 1024-byte minimum, so 100 becomes 1024.
            bufSize = 1024;
        }

        if (Log.isDebugEnabled()) {
            Log.debug("Using buffer size=" + bufSize);
        }

        // XXX: could be too large a buffer. Should we split it up into chunks?
        buffer_ = new byte[bufSize];

        try {
            dataClient_ = new DataClient(ed);
            dataOpAgent_ = new DataOpAgent(ed_);

            // beginWriteObject completes asynchronously, so state_ stays OPENING until
            // onBeginWriteDone runs. Until then, writes only fill the buffer.
            smoreObj_.beginWriteObject(
                new SmoreOpDoneCallback() {
                    public Void invoke() throws IOException {
                        onBeginWriteDone(this);
                        return null;
                    }
                }
            );
        } catch (Exception e) {
            Log.warn("", e);
            throw new IOException("Initialization error: " + e.getMessage());
        }
    }

    private boolean finalizeAssertion() {
        if (null != dataOpAgent_) {
            String msg = "This object was not explicitly closed";
            Log.warn(msg);
        }
        return true;
    }

    /*
     * Not recommended, but in case the user abandoned the stream without calling close
     * on it, then we clean up its resources here.
     */
    protected void finalize() throws Throwable {
        // The warning is logged only when assertions are enabled; cleanup runs either way.
        assert finalizeAssertion();
        cleanup();
    }

    /**
     * Calling this again is harmless because both fields are nulled. A null dataOpAgent_ is what
     * finalizeAssertion takes as a sign of an explicit close.
     */
    public synchronized void cleanup() {
        if (null != dataClient_) {
            dataClient_.close();
        }
        dataClient_ = null;
        dataOpAgent_ = null;
    }

    /**
     * Sets the callback to be invoked when closing completes. When a callback
     * is set, close() does not block waiting for the end of the write.
     *
     * @param cb The callback to be invoked when the close completes.
     */

    private SmoreOpDoneCallback closeCallback_;

    public void closeCallbackIs(SmoreOpDoneCallback cb) {
        if (null == cb) {
            throw new NullPointerException();
        }
        closeCallback_ = cb;
    }


////// write side
    private void checkPendingErrors()
        throws IOException {
        // Returns quietly unless the stream has failed; otherwise the stored error is rethrown on
        // every later call.
        if (state_ != STATE_FAILED && null == pendingError_) {
            return;
        }

        assert null != pendingError_;

        Log.warn("Throwing pending error from previous failed operation");
        throw new IOException(pendingError_.getMessage());
    }

    /**
     * Only the first failure is kept, and later errors are ignored. With a close callback set
     * during or after close, the error goes to that callback and resources are released here,
     * because onEndWrite may never run.
     */
    private void setFailed(SmoreError err)
        throws IOException {
        if (state_ != STATE_FAILED) {
            assert null == pendingError_;

            if (Log.isTraceEnabled()) {
                Log.trace("Setting failure: " + err);
            }

            if (null != closeCallback_ &&
                (state_ == STATE_CLOSING || state_ == STATE_CLOSED)) {
                closeCallback_.errorIs(err);
                ed_.addEvent(closeCallback_);
                closeCallback_ = null;
                cleanup();
            }

            // Wakes any caller blocked in edLoop so it can see the error.
            if (-1 != edNestingLevel_) {
                ed_.makeLoopExit(edNestingLevel_);
                edNestingLevel_ = -1;
            }

            pendingError_ = err;
            state_ = STATE_FAILED;
        }
    }

    /**
     * Runs from the event driver. It also ends the loop that emptyBuffer or close entered while
     * waiting for the open to finish.
     */
    private void onBeginWriteDone(SmoreOpDoneCallback cb)
        throws IOException {

        Log.trace("onBeginWriteDone");
        assert state_ == STATE_OPENING : "Illegal state: " + state_;

        if (cb.hasError()) {
            Log.info("beginWrite failed. Operations on this stream will fail: " + cb.error().getMessage());
            setFailed(cb.error());
        } else {
            state_ = STATE_WRITING;
        }

        if (-1 != edNestingLevel_) {
            ed_.makeLoopExit(edNestingLevel_);
            edNestingLevel_ = -1;
        }
    }

    /**
     * Each completed send lowers the in-flight count and adds its bytes to the object's total. The
     * last completion after close starts endWrite.
     */
    private void onWriteDone(final WriteParams params, DataOperationDoneCallback cb)
        throws IOException {

        Log.trace("onWriteDone");
        assert state_ != STATE_OPENING; // buffer fills only after open has completed
        synchronized (this) {
            writesInProgress_--;

            if (cb.hasError()) {
                setFailed(cb.error());
                return;
            }

            long oldBytesWritten = smoreObj_.bytesWritten();
            smoreObj_.totalBytesWrittenIs(
                oldBytesWritten + params.totalBytesWritten());
            if (Log.isTraceEnabled()) {
                Log.trace("Bytes on this callback: "
                               + params.totalBytesWritten());

                Log.trace("Total bytes so far: " + smoreObj_.bytesWritten());
            }

            maybeCallEndWrite();
        }
    }

    private void onEndWrite(SmoreOpDoneCallback cb)
        throws IOException {

        Log.trace("onEndWrite");

        // Even on error, the closer is still notified and resources are released below.
        if (cb.hasError()) {
            setFailed(cb.error());
        }

        // endWrite has completed on the SMORE object,
        // so notify the closer and release resources
        assert -1 == edNestingLevel_ || null == closeCallback_ :
            "Should not be blocking and have a callback at the same time";

        if (null != closeCallback_) {
            ed_.addEvent(closeCallback_);
            closeCallback_ = null;
        } else if (-1 != edNestingLevel_) {
            ed_.makeLoopExit(edNestingLevel_);
            edNestingLevel_ = -1;
        }

        cleanup();
    }

    /**
     * Called from close and from every write completion. Only the call that finds the stream
     * closing with no writes in flight ends the write.
     */
    private void maybeCallEndWrite() throws IOException {
        assert state_ != STATE_OPENING : "Illegal state 'opening'";

        if (Log.isTraceEnabled()) {
            Log.trace("maybeCallEndWrite objid=" + smoreObj_.objectId()
                        + " state=" +  state_ + " writes=" + writesInProgress_);
        }

        if (state_ != STATE_CLOSING && state_ != STATE_CLOSED) {
            return;
        }

        if (writesInProgress_ > 0)
            return;

        assert state_ == STATE_CLOSING || state_ == STATE_CLOSED : "state=" + state_;
        // Every byte handed to writeData has been acknowledged by this point.
        assert streamOffset_ == smoreObj_.bytesWritten();

        Log.trace("Stream is closing and all writes have completed. Performing endwrite");

        try {
            dataClient_.closeWriter(dataOpAgent_);
            dataClient_.clean();

            // set the crc
            smoreObj_.crc32Is(crc32_.getValue());

            if (Log.isDebugEnabled()) {
                Log.debug("Writing object with crc=" + crc32_.getValue());
            }

            SmoreOpDoneCallback closeCb = new SmoreOpDoneCallback() {
                public Void invoke() throws IOException {
                    onEndWrite(this);
                    return null;
                }
            };

            smoreObj_.endWriteObject(closeCb);
        } catch (Exception e) {
            Log.warn("endwrite failure. Stacktrace follows", e);
            throw new IOException(e.getMessage());
        }
    }


    /*
     * Returns the SMORE object this stream writes to.
     */
    public SmoreObject smoreObject() {
        return smoreObj_;
    }

    /*
     * This class is not a base class for SmoreDataOutputStream. Rather,
     * we wrap this class with the SmoreDataOutputStream. These single-byte
     * and whole-array methods are not called by the wrapper, which forwards
     * its writes to write(byte[], int, int).
     */
    public synchronized void write(int b) throws IOException {
        throw new AssertionError("This method is not used by wrapper");
    }

    public synchronized void write(byte b[]) throws IOException {
        throw new AssertionError("This method is not used by wrapper");
    }

    public synchronized void write(byte b[], int off, int len)
        throws IOException {
        assert null != buffer_ ;

        if (Log.isTraceEnabled()) {
            Log.trace("write() off=" + off + " len=" + len);
        }

        // Rejects a range that runs past the end of b.
        if (len > b.length - off) {
            throw new IndexOutOfBoundsException(
                "Offset + Length exceeds buffer");
        }

        if (state_ == STATE_CLOSING || state_ == STATE_CLOSED) {
            throw new IOException("Stream is not writable");
        }

        int bytesWritten = 0;
        int callerOffset = off;

        // Copies in pieces and sends the buffer each time it fills. With a 1024-byte buffer
        // holding 300 bytes, a 2000-byte write copies 724, sends, copies 1024, sends, and leaves
        // 252 buffered.
        while (bytesWritten < len) {
            checkPendingErrors();
            assert (state_ == STATE_OPENING || state_ == STATE_WRITING) :
                            "Unexpected state: " + state_;
            try {
                int bytesLeft = len - bytesWritten; // as yet to be copied
                assert bytesLeft >= 0; // assertion since the while guards it

                int spaceInBuffer = buffer_.length - bufferOffset_;
                int toWrite = (bytesLeft > spaceInBuffer) ? spaceInBuffer : bytesLeft;

                System.arraycopy(b, callerOffset, buffer_, bufferOffset_, toWrite);

                // these must match assertions
                bytesWritten += toWrite;
                bufferOffset_ += toWrite;
                callerOffset += toWrite;

                if (Log.isTraceEnabled()) {
                    Log.trace("-------");
                    Log.trace("bytesLeft to write (before copy)=" + bytesLeft);
                    Log.trace("spaceInBuffer (before copy)=" + spaceInBuffer);
                    Log.trace("toWrite (before copy)=" + toWrite);
                    Log.trace("callerOffset (after copy)=" + callerOffset);
                    Log.trace("bufferOffset_ (after copy)" + bufferOffset_);
                    Log.trace("bytesWritten (after copy)=" + bytesWritten);
                }

                assert bufferOffset_ <= buffer_.length;
                // A full buffer is sent at once, and this may block until beginWrite completes.
                if (bufferOffset_ == buffer_.length) {
                    emptyBuffer();
                }
            } catch (Exception e) {
                throw new IOException("write failure: " + e.getMessage());
            }
        }

        assert bytesWritten == len;
    }

    private void writeBufferToStream() throws IOException {
        writeBufferToStream(buffer_, 0, bufferOffset_);
        bufferOffset_ = 0; // reset -- always set this after a write
    }

    private void writeBufferToStream(byte[] b, int off, int len) throws IOException {
        // Send the given bytes to the object asynchronously

        assert (state_ == STATE_WRITING || state_ == STATE_CLOSING);

        if (0 == len) {
            return;
        }

        int toWrite = len;

        try {
            WriteParams writeParams_ = new WriteParams();
            writeParams_.sourceIs(b, 0, toWrite);

            // streamOffset_ advances when a send is issued, not when it completes, so back-to-back
            // sends of 1024 bytes get offsets 0 and 1024.
            writeParams_.offsetIs(streamOffset_);
            streamOffset_ += toWrite;

            if (Log.isTraceEnabled()) {
                Log.trace("-----");
                Log.trace("stream offset=" + streamOffset_);
                Log.trace("write size=" + toWrite);
            }
            writeParams_.sizeIs(toWrite);

            // Chunk size is the smaller of the length and 512K: 300 bytes gives 300, and 1 MiB
            // gives 512K.
            int CHUNK_SIZE = 512 * 1024;
            writeParams_.chunkSizeIs(toWrite < CHUNK_SIZE ? toWrite : CHUNK_SIZE);

            writeParams_.smoreObjectLocationIs(smoreObj_.smoreObjectLocation());

            DataOperationDoneCallback cb = new DataOperationDoneCallback() {
                private WriteParams params = writeParams_;
                public Void invoke() throws IOException {
                    onWriteDone(params, this);
                    return null;
                }
            };

            dataClient_.writeData(dataOpAgent_, writeParams_, cb);
            bufferOffset_ = 0;
        } catch (Exception e) {
            Log.warn("write failure. Stacktrace follows", e);
            throw new IOException(e.getMessage());
        }

        // Counted only if writeData did not throw, matching the decrement in onWriteDone.
        writesInProgress_++;
    }

    /*
     * Sends the buffered data to the object, first blocking until
     * beginWrite completes if the stream is still opening.
     */
    private synchronized void emptyBuffer() throws Exception {
        Log.trace("emptyBuffer()");
        // Updated before the send, so the CRC follows the order in which bytes enter the stream.
        crc32_.update(buffer_, 0, bufferOffset_);

        // Blocks in a nested event loop until onBeginWriteDone or setFailed exits it.
        if (state_ == STATE_OPENING) {
            Log.trace("Blocking on beginwrite because buffer is full");
            edLoop();
            checkPendingErrors(); // throw exceptions
        }

        assert (state_ != STATE_OPENING) ;

        if (state_ == STATE_WRITING || state_ == STATE_CLOSING) {
            // write() can be called in the closing state also
            writeBufferToStream();
        } else {
            assert false : "Illegal state for emptyBuffer: " + state_;
        }

        assert 0 == bufferOffset_;
    }

    /**
     * Sends buffered bytes but does not wait for their completion callbacks.
     */
    public synchronized void flush() throws IOException {
        assert null != buffer_;

        checkPendingErrors(); // throw exceptions

        try {
            emptyBuffer();
       } catch (Exception e) {
            Log.warn("flush failure. Stacktrace follows", e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Close the transfer stream -- i.e., no more transfers will be allowed.
     *
     * Empties out any buffers and ends the write on the SMORE object.
     * Blocks until the end of the write unless a close callback was set.
     */
    public synchronized void close() throws IOException {
        Log.trace("close()");
        assert state_ != STATE_CLOSING ;

        // A second close does nothing.
        if (state_ == STATE_CLOSED) {
            return; // no-op
        }

        try {
            checkPendingErrors(); // throw exceptions

            // first empty out any buffers
            if (null != buffer_) {
                emptyBuffer();
            }

            // wait for beginWrite to complete
            if (state_ == STATE_OPENING) {
                Log.trace("Blocking close until beginWrite completes");
                edLoop();
            }

            // check errors again if we were woken up on the above loop
            checkPendingErrors(); // throw exceptions

            assert state_ == STATE_WRITING :
                        "state=" + state_;

            Log.trace("Setting state to 'closing'");
            // Once CLOSING, write() is refused, and completions may trigger endWrite.
            state_ = STATE_CLOSING;

            // this will handle the case where there are no pending
            // callbacks and the call must be completed immediately.
            // maybeCallEndWrite can result in setFailed -- so it should be
            // before checkPendingErrors.
            maybeCallEndWrite();

            // With no callback, this blocks until onEndWrite or setFailed exits the loop.
            if (null == closeCallback_) {
                // block until endWrite completes
                edLoop();
            }
            checkPendingErrors();
        } catch (Exception e) {
            Log.warn("close failure. Stacktrace follows" , e);
            cleanup();
            throw new IOException(e.getMessage());
        } finally {
            // The state always ends as CLOSED, even after an error. With a callback set, resources
            // are kept until onEndWrite releases them.
            state_ = STATE_CLOSED;
            if (null == closeCallback_) {
                cleanup();
            }
        }
        Log.trace("close() done");
    }

////////// edDriver interface

    private void edLoop() throws Exception {
        assert edNestingLevel_ == -1;
        // The level of the loop about to run is recorded, so callbacks can end exactly this loop
        // with makeLoopExit.
        edNestingLevel_ = ed_.nestingLevel() + 1;

        if (Log.isTraceEnabled()) {
            Log.trace("Entering loop for blocking operation nl=" + edNestingLevel_);
        }
        ed_.loop();
        if (Log.isTraceEnabled()) {
            Log.trace("Left blocking operation loop");
        }

        edNestingLevel_ = -1;
    }

 ////////// stream state
    private SmoreObject smoreObj_;
    private EventDriver ed_;
    private int edNestingLevel_;

    private short state_;

// write related
    private long streamOffset_;
    private byte[] buffer_;
    private int bufferOffset_;
    private SmoreError pendingError_;
    private int writesInProgress_;
    private DataClient dataClient_;
    private DataOpAgent dataOpAgent_;
    private CRC32 crc32_;

    // states
    private static final short STATE_OPENING = 1;
    private static final short STATE_WRITING = 2;
    private static final short STATE_CLOSING = 3;
    private static final short STATE_CLOSED = 4;
    /**
     * FAILED is entered only through setFailed, which runs just once per stream.
     */
    private static final short STATE_FAILED = -1;
}
