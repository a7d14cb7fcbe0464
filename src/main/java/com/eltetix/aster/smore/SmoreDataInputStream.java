package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * Smore Object Input Stream. This class provides a conventional
 * InputStream to read smore objects
 *
 *
 */
public class SmoreDataInputStream extends InputStream {

    private Logger Log = Logger.getLogger(SmoreDataInputStream.class);
    private SmoreObject smoreObject_;
    private EventDriver ed_;
    private DataClient dataClient_;
    private DataOpAgent dataOpAgent_;
    private ReadParams readParams_;
    /**
     * The object offset just past the last byte fetched into buffer_. The caller's position is
     * srcStreamOffset_ - bytesInBuffer_.
     */
    private long srcStreamOffset_;
    /**
     * Index of the next unread byte in buffer_. It is valid only while bytesInBuffer_ > 0.
     */
    private int bufferOffset_;
    private int bytesInBuffer_;
    private byte[] buffer_;  // view this as a window to the contents of the remote object
    /**
     * Null once skip() has run; after that no CRC is checked.
     */
    private CRC32 crc32_;
    /**
     * -1 means the size is not yet known; available() fetches it on first use.
     */
    private long smoreObjectSize_ = -1;
    private boolean retryAttempted_ = false;

    /**
     * Constructor. Equivalent to calling instance with no buffer size specifier.
     * @param ed Event Driver
     * @param smoreObject Handle to smore object to be read
     * @throws Exception if an error is encountered
     */
    public SmoreDataInputStream(EventDriver ed, SmoreObject smoreObject) throws Exception {
        this(ed, smoreObject, 0);
    }

    /**
     * Constructor.
     * @param ed Event driver
     * @param smoreObject Handle to the smore object to be read
     * @param bufSize Suggested buffer size in bytes. May be adjusted by implementation.
     * @throws Exception if an error is encountered.
     */
    public SmoreDataInputStream(EventDriver ed, SmoreObject smoreObject, int bufSize) throws Exception {
        ed_ = ed;
        assert(null != smoreObject);
        smoreObject_ = smoreObject;
        dataClient_ = new DataClient(ed_);
        dataOpAgent_ = new DataOpAgent(ed_);
        srcStreamOffset_ = 0;
        readParams_ = new ReadParams();
	bufferOffset_ = 0;
	bytesInBuffer_ = 0;

        // A non-positive bufSize takes the system property read_buf_size, defaulting to 524288. A
        // result that is non-positive or below 1024 becomes 524288.
        if (0 >= bufSize) {
            bufSize = Integer.getInteger("com.eltetix.aster.smore.read_buf_size", 524288);
        }
        if (0 >= bufSize) {
            bufSize = 524288;
        } else if (bufSize < 1024) {
            bufSize = 524288;
        }

        if (Log.isDebugEnabled()) {
            Log.debug("Using buffer size=" + bufSize);
        }

        buffer_ = new byte[bufSize];
        crc32_ = new CRC32();
    }

    /**
     * Always returns true, so it can sit inside an assert and run only when assertions are
     * enabled.
     */
    private boolean finalizeAssertion() {
        // warn if the stream was not closed explicitly
        if (null != dataClient_) {
            String msg = "This object was not explicitly closed";
            Log.warn(msg);
        }
        return true;
    }

    protected void finalize() throws Throwable {
        assert(finalizeAssertion());
        close();
    }

    public synchronized void close() throws IOException {
        Log.trace("close()");
        // A null dataClient_ marks the stream closed, so a second close() does nothing.
        if (null == dataClient_) {
            return;
        }

        // an I/O is partially completed, must reset it
        readParams_.reset();
    
        try {
            dataClient_.clean();
            dataClient_.closeReader(dataOpAgent_);
        } catch (Exception e) {
            Log.warn("Close failure:", e);
            throw new IOException(e.getMessage());
        } finally {
            // close object regardless of open status
            dataClient_.close();
            // These resets run even when closeReader() throws, so the stream ends up closed either
            // way.
            dataClient_ = null;
            dataOpAgent_ = null;
            ed_ = null;
            bufferOffset_ = 0;
            bytesInBuffer_ = 0;
        }
    }

    /**
     * Skip specific number of bytes. Equivalent to smaller of <b>n</b> or available()
     * Skipping is performed without actually reading data.
     * @param n Number of bytes to skip
     * @throws IOException Error during seek
     * @return number of bytes skipped
     */
    public long skip(long n) throws IOException {
        if (Log.isTraceEnabled()) {
            Log.trace("skip n=" + n);
        }
        if (n <= 0) {
            return 0;
        }
        long avail = available();
        if (n > avail) {
            n = avail;
        }
        assert(n < Integer.MAX_VALUE);
        int len = (int)n;

      if (Log.isTraceEnabled()) {
          Log.trace("Skipping " + len + " bytes");
      }

        // Buffer offset also can be manipulated but for simplicity invalidate crc
        crc32_ = null;

	// Skipping past the buffer advances the source offset by the rest. For example, with 100 bytes
	// buffered, a skip of 300 moves srcStreamOffset_ by 200 and marks the buffer empty.
	if (len >= bytesInBuffer_) {
	    srcStreamOffset_ += len - bytesInBuffer_;
	    bytesInBuffer_ = 0;
	    bufferOffset_ = buffer_.length;
	} else {
	    bytesInBuffer_ -= len;
	    bufferOffset_ += len;
	}

	assert(available() + len == avail): "available()=" + available()
	    + " len=" + len
	    + " previous avail=" + avail;

        return (long)len;
    }

    public int available() throws IOException {
        if (null == smoreObject_) {
            Log.trace("0 bytes available. no smore object info");
            return 0;
        }
        
        // if this is the first access
        if (-1 == smoreObjectSize_) {
            accessObject();
        }
        assert(-1 != smoreObjectSize_);

        // For example, size 1000, with 600 fetched and 100 of those unread, gives 500.
        long result = smoreObjectSize_ - srcStreamOffset_ + bytesInBuffer_;

        if (Log.isTraceEnabled()) {
            Log.trace("---------");
            Log.trace("available() called");
            Log.trace("length=" + smoreObjectSize_);
            Log.trace("srcStreamOffset_=" + srcStreamOffset_);
            Log.trace("bytesInBuffer_=" + bytesInBuffer_);
            Log.trace("result=" + result);
        }

        // Capped because available() returns int. skip() therefore moves at most Integer.MAX_VALUE
        // bytes per call.
        if (result > Integer.MAX_VALUE) {
            Log.info("Returning available bytes as maximum integer instead of actual value: " + result);
            result = Integer.MAX_VALUE;
        }

        return (int) result;
    }

    public int read() throws IOException {
        byte b[] = new byte[1];
        if (-1 == read(b, 0, 1)) {
            return -1;
        }
        return b[0] & 0xff;
    }

    /**
     * Read data from stream.
     * IMPORTANT NOTE: On some errors, a retry attempt may occur.
     *
     * @param b Buffer receiving data
     * @param off offset at which data should be placed in buffer
     * @param len number of bytes to read
     * @return number of bytes read or -1 if EOF
     * @throws IOException if an error is encountered
     */
    public int read(byte[] b, int off, int len) throws IOException {
	// The caller's position before the read. The assertion below checks that ret equals the
	// distance advanced.
	long oldOffset = srcStreamOffset_ - bytesInBuffer_;
        int ret = 0;
        try {
            ret = readActual(b, off, len);
        } catch (IOException ioe) {
            // Retry once, some cases may occur where the smore object location
            // has been stale. The call to readActual will effectively force
            // an update of the object location
            retryAttempted_ = true;
            Log.warn("Read failure. Attempting retry: ", ioe);
            // A second failure propagates to the caller, and retryAttempted_ stays true.
            ret = readActual(b, off, len);
        }
	assert(ret < 0 || ret == (srcStreamOffset_ - bytesInBuffer_ - oldOffset))
	    : "ret=" + ret + " offset=" + (srcStreamOffset_ - bytesInBuffer_) + " oldoffset=" + oldOffset;

        if (ret > 0 && null != crc32_) {
            crc32_.update(b, off, ret);
        }

        // once all data has been consumed, verify the CRC
        if (0 == available() && null != crc32_) {
            if (smoreObject_.verifyCrc(crc32_.getValue())) {
                Log.trace("CRC validates!");
            } else {
                Log.trace("CRC was skipped");
            }
        }

        return ret;
    }

    /**
     * If recover was invoked while performing an operation to access the smore
     * object, a retry will be attempted. If that retry fails, operation will
     * fail. If not, data may lack verification. A caller may choose to
     * verify that read operation did not encounter any issues by checking this
     * flag.
     *
     * @return true if an internal recovery was performed.
     */
    public boolean recoveryAttempted() {
        return retryAttempted_;
    }

    /**
     * Must be called once the user has consumed all the data, with CRC
     * tracking still in use.
     *
     * @return true if crc verifies, false if verification failed
     * @throws IOException if an error is encountered
     * @throws IllegalStateException if CRC is not in use or data remains unread
     */
    public boolean crcVerifies() throws IOException {
        assert(null != crc32_): "CRC not in use";
        assert(0 >= available()): "not EOF. available=" + available();
        assert(null != smoreObject_): "No smore object";

        // The checks are repeated because asserts may be disabled. Any unmet condition ends in
        // IllegalStateException.
        if (null != crc32_ && 0 >= available() && null != smoreObject_) {
            try {
                return smoreObject_.verifyCrc(crc32_.getValue());
            } catch (IOException ioe) {
                return false;
            }
        }

        throw new IllegalStateException();
    }

    /**
     * This must be synchronized
     */
    private synchronized int readActual(byte[] b, int off, int len) throws IOException {

        int available = available();
        // EOF is tested before argument validation, so at EOF even invalid arguments return -1.
        if (0 == available) {
            return -1;
        }
        // Validate arguments
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0) {
            throw new IndexOutOfBoundsException("Negative offset");
        } else if (len < 0) {
            throw new IndexOutOfBoundsException("Negative length");
        } else if (len > b.length - off) {
            throw new IndexOutOfBoundsException("Length requested " + len + " exceeds buffer length " + b.length + " offset=" + off);
        }

        if (0 == len) {
            return 0;
        }
	if (Log.isTraceEnabled()) {
	    Log.trace("---------");
	    Log.trace("read request for " + len + " bytes");
	    Log.trace("bytesInBuffer_=" + bytesInBuffer_);
	    Log.trace("bufferOffset_=" + bufferOffset_);
	    Log.trace("off=" + off);
	    Log.trace("len=" + len);
	    Log.trace("srcStreamOffset_=" + srcStreamOffset_);
	}

	if (len > available) {
	    Log.trace("Truncating len to available=" + available);
	    len = available;
	}

	assert(bytesInBuffer_ >= 0);

	int totalBytesServiced = 0;
        int bytesToService = len;

	// Bytes already buffered are served first.
	if (bytesInBuffer_ > 0) {

	    int bytesToCopy = (bytesInBuffer_ > bytesToService) ? bytesToService : bytesInBuffer_;

	    if (Log.isTraceEnabled()) {
		Log.trace("Emptying buffer of " + bytesToCopy + " bytes");
	    }

	    assert(b.length >= off+bytesToCopy): "Copy will be out of caller bounds. length=" + b.length + " off=" + off + " len=" + bytesToCopy;
	    assert(buffer_.length >= bufferOffset_+bytesToCopy): "Copy will be out of internal bounds. length=" + buffer_.length + " off=" + bufferOffset_ + " len=" + bytesToCopy;
	    System.arraycopy(buffer_, bufferOffset_, b, off, bytesToCopy);

	    bufferOffset_ += bytesToCopy;
	    bytesInBuffer_ -= bytesToCopy;
	    bytesToService -= bytesToCopy;
	    totalBytesServiced += bytesToCopy;

	    assert(bytesInBuffer_ >= 0): "Buffer bytes when to negative";
	    assert(bytesToService + totalBytesServiced == len);
	}

	if (0 == bytesToService) {
	    return totalBytesServiced;
	}

	// at this point assume buffer empty, must refill it
	assert(0 == bytesInBuffer_): "Buffer should be empty";
        Log.debug("Read request cannot be serviced by buffer alone");

	try {
	    // The whole buffer is refilled from srcStreamOffset_; the fetch may return fewer bytes.
	    int bytesToFetch = buffer_.length;
	    bytesInBuffer_ = fetchBytes(buffer_, 0, bytesToFetch);
	    bufferOffset_ = 0;
	    
	    // Zero bytes before EOF is an error, since the recursion below would make no progress.
	    if (0 == bytesInBuffer_) {
		Log.error("Refilling buffer failed. 0 bytes returend unexpectedly");
		Log.error("srcStreamOffset=" + srcStreamOffset_);
		Log.error("bytes requsted=" + bytesToFetch);
		Log.error("available=" + available);
		throw new Exception("Internal error. 0 bytes returned before end of block");
	    }

	    if (Log.isTraceEnabled()) {
		Log.trace("Buffer refilled with " + bytesInBuffer_ + " bytes");
		Log.trace("bytesInBuffer_=" + bytesInBuffer_);
		Log.trace("srcStreamOffset_=" + srcStreamOffset_);
	    }

	    assert(0 < bytesInBuffer_): "Recursion requires data to be in the buffer";

	    // Serves the rest from the refilled buffer. A request larger than the buffer recurses
	    // again, once per buffer's worth.
	    int nestedRead = readActual(b, off+totalBytesServiced, bytesToService);
	    assert(0 < nestedRead);

	    bytesToService -= nestedRead;
	    totalBytesServiced += nestedRead;

	    assert(bytesToService + totalBytesServiced == len);

	} catch (Exception e) {
            // Force smore object location to NULL, since this could be cause
            // by a stale object location.
            smoreObject_.smoreObjectLocationIs(null);
            if (0 != totalBytesServiced) {
                // If we could have serviced data, just return it. The
                // operation is attempted again on next read.
                Log.info("Read failure encountered but some data was serviced. Failure will be ignored and operation attempted on next read. Bytes Serviced=" + totalBytesServiced);
                return totalBytesServiced;
            }
            Log.debug("Read failure: ", e);
            throw new IOException("Read failure: " + e.getMessage());
        }

        return totalBytesServiced;
    }

    /** Get the object information from the smore objectID */
    private void accessObject() throws IOException {
        assert(null != smoreObject_);
        Log.debug("Object must be (re)accessed to perform operation");
        SmoreOpDoneCallback cb = 
            new SmoreOpDoneCallback() {
                // Captured at construction, one above the current level, to match the ed_.loop()
                // below.
                private int nl_ = ed_.nestingLevel() + 1;
                public Void invoke() {
                    ed_.makeLoopExit(nl_);
                    return null;
                }
            };

        try {
            // smore object will be renewed
            smoreObject_.accessObject(cb);
            // run the event loop until the access completes
            ed_.loop();
        } catch (Exception e) {
            throw new IOException("Access Object Failure: " + e.getMessage());
        }

        if (cb.hasError()) {
            throw new IOException("Access Object Failure: " + cb.error().getMessage());
        }

        assert(null != smoreObject_.smoreObjectLocation());
        // Once set, available() stops calling accessObject().
        smoreObjectSize_ = smoreObject_.smoreObjectLocation().size();
    }

    private int fetchBytes(byte[] b, int off, int len) throws Exception {
        
        assert(null != readParams_);
        assert(null != dataOpAgent_);
	assert(b.length >= len);

        SmoreObjectLocation location = smoreObject_.smoreObjectLocation();
        // A location cleared after a read failure forces a fresh access before fetching.
        if (null == location) {
            accessObject();
            location = smoreObject_.smoreObjectLocation();
        }
        assert(null != location);

        // define callback for read operation
        DataOperationDoneCallback cb = 
            new DataOperationDoneCallback() {
                private int nl_ = ed_.nestingLevel() + 1;
                public Void invoke() {
                        ed_.makeLoopExit(nl_);
                        return null;
                    }
            };
        
        // readParams_ is reused across fetches, so it is reset first. chunkSize equal to len asks
        // for the range as one chunk.
        readParams_.reset();
        readParams_.dstBufferIs(b);
        readParams_.dstOffsetIs(off);
        readParams_.lengthIs(len);
        readParams_.srcOffsetIs(srcStreamOffset_);
        readParams_.chunkSizeIs(len);
        readParams_.smoreObjectLocationIs(location);

        // perform data read
        dataClient_.readData(dataOpAgent_, readParams_, cb);

        // loop to get data
        ed_.loop();

        if (cb.hasError()) {
            throw new Exception(cb.error().getMessage());
        }

        assert(readParams_.totalBytesRead() <= len);
        int bytesRead = (int)readParams_.totalBytesRead();
        // Advances only by the bytes actually read, which may be fewer than len.
        srcStreamOffset_ += bytesRead;
        return bytesRead;
    }
}
