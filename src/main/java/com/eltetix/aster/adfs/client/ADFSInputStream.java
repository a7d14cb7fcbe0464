package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.FileSplitInfo;
import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.Function;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Input stream to read a file in ADFS.
 *
 * The file is read split by split, in the order of the split index.
 *
 * ADFSInputStream is meant for single-threaded use, i.e., if you obtain a
 * reference to this object in one thread, you must use it in the same thread.
 */
public class ADFSInputStream extends InputStream {
  /**
   * @param splits copied and sorted by split index
   */
  public ADFSInputStream(JanusClient janus, long handle, String path,
      EventDriver ed, long length, List<FileSplitInfo> splits,
      ADFSStreamFinisher finisher) {
    ed_ = ed;
    offset_ = 0;
    streamBytesLeft_ = 0;
    splitIndex_ = 0;
    janus_ = janus;
    length_ = length;
    if (null != splits) {
      splits_ = new ArrayList<FileSplitInfo>(splits.size());
      for (FileSplitInfo info : splits)
        splits_.add(info);
      // Sorting puts splits in split-index order whatever the input order; the comparator throws
      // on a repeated index, so duplicates fail construction.
      Collections.sort(splits_, new FileSplitInfoComparator());
    }
    else {
      // A null list is read as no splits, because a null splits_ is kept to mean the stream is
      // closed.
      splits_ = new ArrayList<FileSplitInfo>(0);
    }
    assert null != splits_;
    finisher_ = finisher;
    path_ = path;
    handle_ = handle;
    // checkThread compares every guarded call against this thread id.
    allocatedThread_ = Thread.currentThread().getId();
  }

  /**
   * Throws AssertionError rather than IOException, after logging it as fatal, when called from any
   * thread but the constructor's.
   */
  private void checkThread() {
    final long tId = Thread.currentThread().getId();
    if (allocatedThread_ != tId) {
      final AssertionError ex = new AssertionError(
          "This stream was allocated in thread " + allocatedThread_
              + " but is being used in thread " + tId);
      Log.fatal("Illegal use of object between threads", ex);
      throw ex;
    }
  }

  private class FileSplitInfoComparator implements Comparator<FileSplitInfo> {
    @Override
    public int compare(FileSplitInfo left, FileSplitInfo right) {
      // Equal indexes throw instead of returning 0, so a sort never keeps two splits with the same
      // index.
      if (left.splitIndex() < right.splitIndex())
        return -1;
      else if (left.splitIndex() > right.splitIndex())
        return 1;
      else
        throw new AssertionError("Invalid to have two splits with same index");
    }
  }

  @Override
  public synchronized void reset() throws IOException {
    Log.trace("reset()");
    checkThread();
    // Close failures are logged and dropped so a reset always ends at offset 0; the next read or
    // skip reopens the first split.
    if (null != currentStream_) {
      try {
        currentStream_.close();
      }
      catch (Exception e) {
        Log.warn("close failure resetting stream. consuming error", e);
      }
      currentStream_ = null;
    }
    offset_ = 0;
    streamBytesLeft_ = 0;
    splitIndex_ = 0;
  }

  @Override
  public synchronized int available() throws IOException {
    Log.trace("available()");
    if (null == splits_)
      throw new IOException("Stream already closed");
    // End of file comes from the recorded length and offset, not from the split streams. Example:
    // length 5,000,000,000 at offset 0 reports 2,147,483,647.
    assert length_ >= offset_;
    long result = length_ - offset_;
    if (result > Integer.MAX_VALUE)
      result = Integer.MAX_VALUE;
    return (int) result;
  }

  /**
   * Close this stream and notify the finisher, if any.
   */
  @Override
  public synchronized void close() throws IOException {
    checkThread();
    Log.trace("close()");
    // Closing twice is a no-op.
    if (null == splits_) {
      Log.debug("stream already closed");
      return;
    }

    if (null != currentStream_) {
      try {
        currentStream_.close();
      }
      catch (Exception e) {
        Log.warn("close failure on current stream. consuming error", e);
      }
      currentStream_ = null;
    }

    // notify the finisher
    if (null != finisher_) {
      finisher_.onStreamClose(this);
      // Cleared so the finisher is told at most once.
      finisher_ = null;
    }

    streamBytesLeft_ = 0;

    // A null splits_ marks the stream closed; the other public methods check for it.
    splits_ = null;
  }

  /**
   * Schedules a close on the event driver if the stream was never closed.
   */
  @Override
  protected void finalize() throws Throwable {
    if (null != splits_) {
      // the close runs later as an event; its exceptions are ignored
      ed_.addEvent(new Function.IFunc0<Void>() {
        @Override
        public Void invoke() {
          try {
            ADFSInputStream.this.close();
          }
          catch (IOException e) {
          }
          return null;
        }
      });
    }
  }

  // mark is not supported
  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public synchronized long skip(long n) throws IOException {
    checkThread();
    if (null == splits_)
      throw new IOException("Stream already closed");

    if (Log.isDebugEnabled()) {
      Log.debug("skip n=" + n);
      Log.trace("offset_=" + offset_);
      Log.trace("length_=" + length_);
      Log.trace("streamBytesLeft_=" + streamBytesLeft_);
    }

    // Clamps to the bytes left. Example: length 100, offset 90, n 25 gives n 10.
    n = n + offset_ > length_ ? length_ - offset_ : n;

    // the skip distance is capped so that it fits in an int
    if (n > Integer.MAX_VALUE) {
      n = Integer.MAX_VALUE;
      Log.debug("Truncating skip to " + n);
    }

    // streamBytesLeft_ and the split sizes are ints, so the skip is counted as one too.
    int bytesLeftToSkip = (int) n;

    try {
      // skipping past the rest of the current stream: drop it
      if (bytesLeftToSkip >= streamBytesLeft_ && null != currentStream_) {
        Log.debug("Closing current stream due to large skip");
        try {
          currentStream_.close();
        }
        catch (Exception e) {
          Log.warn("close failure on current stream. consuming error", e);
        }
        currentStream_ = null;
        bytesLeftToSkip -= streamBytesLeft_;
        streamBytesLeft_ = 0;
      }

      while (bytesLeftToSkip > 0) {
        if (Log.isTraceEnabled()) {
          Log.trace("splitIndex_=" + splitIndex_);
          Log.trace("bytesLeftToSkip=" + bytesLeftToSkip);
        }

        // Open a stream if needed
        if (null == currentStream_) {
          if (splitIndex_ >= splits_.size())
            throw new ADFSException(
                "Unexpectedly ran out of splits. index=" + splitIndex_
                    + " size=" + splits_.size());
          final FileSplitInfo info = splits_.get(splitIndex_);

          // Whole splits are passed over without opening them; only the split holding the target
          // offset is opened. Example: splits of 64 bytes and a skip of 150 pass two splits (128)
          // and skip 22 into the third.
          if (bytesLeftToSkip >= info.size()) {
            Log.debug("Advancing to next split for skip");
            bytesLeftToSkip -= info.size();
            splitIndex_++;
            continue;
          }
          Log.debug("Opening stream to complete skip");
          final ADFSSplit split = new ADFSSplit(ed_, janus_, info);
          currentStream_ = split.stream();
          // The split size is taken as an int, so a split must fit in int range.
          streamBytesLeft_ = (int) info.size();
          splitIndex_++;
        }

        // Actual work to skip bytes in the current stream
        if (null != currentStream_ && bytesLeftToSkip < streamBytesLeft_) {
          Log.debug("Handling skip within current stream");
          currentStream_.skip(bytesLeftToSkip);
          streamBytesLeft_ -= bytesLeftToSkip;
          bytesLeftToSkip = 0;
          continue;
        }

        // unknown situation reached. seems like a bug
        Log.fatal("splitIndex_=" + splitIndex_);
        Log.fatal("bytesLeftToSkip=" + bytesLeftToSkip);
        Log.fatal("streamBytesLeft_=" + streamBytesLeft_);
        Log.fatal("currentStream_=" + currentStream_);
        throw new AssertionError("Bad Logic. See fatal messages above");
      }
    }
    catch (Exception e) {
      // offset_ only moves below, after the whole skip succeeds.
      ADFSException.raiseIOException("skip", e);
    }

    offset_ += n;

    if (Log.isDebugEnabled())
      Log.debug("Offset skipped to " + offset_);
    return n;
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];

    final int ret = read(b, 0, 1);
    if (-1 == ret)
      return -1;
    // Maps the signed byte to 0..255 as InputStream.read requires; byte -1 becomes 255.
    int result = b[0];
    if (result < 0)
      result += 256;
    return result;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    /* Save pos for retry */
    long previousOffset = offset_;

    try {
      /*
       * In most cases, this works.
       */
      return readActual(b, off, len);
    }
    catch (IOException ioe) {
      Log.warn(
          "Caught IOException during read. Resetting stream and trying again",
          ioe);
    }

    /*
     * Reset and skip to pos. and read again.
     */
    reset();
    // Loops because one skip moves at most Integer.MAX_VALUE bytes. Example: offset 3,000,000,000
    // takes two skips.
    while (offset_ < previousOffset)
      skip(previousOffset - offset_);
    return readActual(b, off, len);
  }

  private int readActual(byte[] b, int off, int len) throws IOException {
    checkThread();
    Log.trace("read()");

    if (null == splits_)
      throw new IOException("Stream already closed");

    if (null == b)
      throw new NullPointerException();
    else if (off + len > b.length)
      throw new IndexOutOfBoundsException();

    // End of file is decided by offset against the recorded length.
    if (0 == this.available())
      return -1; // EOF

    int totalBytesRead = 0; // bytes read in this read call

    try {
      // One call can cross several split boundaries until len bytes are read or the file ends.
      while (totalBytesRead < len && this.available() > 0) {
        // Open a stream if needed
        if (0 >= streamBytesLeft_) {
          if (null != currentStream_) {
            currentStream_.close();
            currentStream_ = null;
          }
          streamBytesLeft_ = 0;
        }

        if (null == currentStream_) {
          if (splitIndex_ >= splits_.size())
            throw new ADFSException("Unexpectedly ran out of splits");
          final FileSplitInfo info = splits_.get(splitIndex_);
          currentStream_ = new ADFSSplit(ed_, janus_, info).stream();
          streamBytesLeft_ = (int) info.size();
          if (Log.isTraceEnabled()) {
            Log.trace("Now using split=" + splitIndex_);
            Log.trace("Bytes in split=" + streamBytesLeft_);
          }
          splitIndex_++;
        }

        // Actual work to read bytes from the current stream
        assert off + totalBytesRead <= b.length;
        final int readOffset = off + totalBytesRead;

        int bytesToRead = streamBytesLeft_ < len - totalBytesRead ? streamBytesLeft_
            : len - totalBytesRead;

        // never read past the end of the caller's buffer
        {
          final byte[] tempBuffer = b;
          if (bytesToRead >= tempBuffer.length - readOffset)
            bytesToRead = tempBuffer.length - readOffset;
        }

        assert bytesToRead >= 0;
        if (Log.isTraceEnabled()) {
          Log.trace("---------");
          Log.trace("before internal read. totalBytesRead=" + totalBytesRead);
          Log.trace("streamBytesLeft_=" + streamBytesLeft_);
          Log.trace("bytesToRead=" + bytesToRead);
          Log.trace("off=" + off);
        }
        final int read = currentStream_.read(b, readOffset, bytesToRead);
        // A split stream that ends before its recorded size is an error, not end of file.
        if (-1 == read) {
          Log.warn(
              "Hit EOF on current stream. bytesToRead=" + bytesToRead + " off="
                  + readOffset + " totalBytesRead=" + totalBytesRead);
          throw new ADFSException("Unexpected EOF on stream");
        }

        totalBytesRead += read;
        assert totalBytesRead <= len;
        offset_ += read;
        assert offset_ <= length_;
        streamBytesLeft_ -= read;
        assert streamBytesLeft_ >= 0;

        if (Log.isTraceEnabled()) {
          Log.trace("---------");
          Log.trace("after internal read. read=" + read);
          Log.trace("totalBytesRead=" + totalBytesRead);
          Log.trace("offset_=" + offset_);
        }

        // With assertions on, this keeps the remaining count in step with the split stream's own
        // available().
        assert streamBytesLeft_ == currentStream_
            .available() : "streamBytesLeft_=" + streamBytesLeft_ + " available="
                + currentStream_.available();
      }
    }
    catch (Exception e) {
      ADFSException.raiseIOException("read", e);
    }

    return totalBytesRead;
  }

  /**
   * @return the offset of the next unread byte
   */
  public long position() {
    return offset_;
  }

  /**
   * @return the splits sorted by split index, or null once the stream is closed
   */
  public List<FileSplitInfo> splits() {
    return splits_;
  }

  /**
   * Creates an ADFSSplit for each split of the file
   *
   * @throws IOException if the stream has been closed
   */
  public List<ADFSSplit> adfsSplits() throws IOException {
    if (null == splits_)
      throw new IOException("Stream already closed");

    ArrayList<ADFSSplit> result = new ArrayList<ADFSSplit>(splits_.size());
    for (FileSplitInfo info : splits_)
      result.add(new ADFSSplit(ed_, janus_, info));
    return result;
  }

  public String path() {
    return path_;
  }

  public long handle() {
    return handle_;
  }

  private String path_;
  private long handle_;
  /**
   * Thread id of the creator; checkThread rejects calls from any other thread.
   */
  private long allocatedThread_;
  private InputStream currentStream_;
  private int streamBytesLeft_; // bytes left until the end of the stream
  private int splitIndex_; // the next split to use when refilling stream
  private long offset_; // offset of next unread byte <=> #of bytes thus far
  private long length_;
  private ADFSStreamFinisher finisher_;
  private JanusClient janus_;
  private EventDriver ed_;
  /**
   * Null once closed.
   */
  private List<FileSplitInfo> splits_;
  private static final Logger Log = Logger.getLogger(ADFSInputStream.class);
}
