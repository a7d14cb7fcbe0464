package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.FileSplitInfo;
import com.eltetix.aster.adfs.NewSplitInfo;
import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.smore.SmoreDataOutputStream;
import com.eltetix.aster.smore.SmoreObject;
import com.eltetix.aster.smore.SmoreOpDoneCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

//
// This class is used to abstract all the complexities involved in appending a stream of bytes
// across ADFS splits.
//
public class ADFSOutputStream extends OutputStream {
  private final static Logger Log = Logger.getLogger(ADFSOutputStream.class);

  // The amount of write performed for the current split.
  private int                 streamOffset_;

  // The ADFS block size for the stream.
  private long                blockSize_;

  // The buf size to use for the smoreStream.
  private int                 smoreBufSize_;

  // The config version.
  private long                configVersion_;

  // The ADFSRpcClient to use to perform lookups if needed.
  private ADFSRpcClient       rpcClient_;

  // The filepath that this stream is for.
  private String              path_;

  // The handle representing the file that this is for.
  private long                handle_;

  // If a split is in process a reference to the smore stream implied.
  private SmoreDataOutputStream currentOutStream_;

  // The metadata for details to open the newly appended splits.
  private List<NewSplitInfo>  newSplits_;

  // The ADFS split metadata representing the splits we have written out.
  private List<FileSplitInfo> splits_;

  // Fetches more splits when the known ones have been used up.
  private ADFSSplitsGetter    moreSplits_;

  // The janus client to use whenever a new smore stream is allocated.
  private JanusClient         janus_;

  // The current split number.
  private int                 splitIndex_;

  // An object that knows how to finish this stream properly.
  private ADFSStreamFinisher  finisher_;

  // Event driver for this thread.
  private EventDriver         ed_;

  // The thread that allocated this stream.
  private long                allocatedThread_;

  // Vector of pending stream closers from smore.
  private Vector<SmoreOutputStreamCloser> streamClosers_;

  //
  // An std-like constructor for ADFSOutputStream.
  //
  public ADFSOutputStream (JanusClient        janus,
                           long               configVersion,
                           ADFSRpcClient      rpcClient,
                           long               handle,
                           String             path,
                           ADFSStreamFinisher finisher,
                           EventDriver        ed,
                           long               blockSize,
                           List<NewSplitInfo> newSplits,
                           ADFSSplitsGetter   moreSplits)
  {
    if (null == newSplits) throw new NullPointerException();
    if (0 >= blockSize)    throw new AssertionError("Blocksize should be positive");

    janus_              = janus;
    if (Log.isDebugEnabled())
        Log.debug("Opening output stream for '" +
                  path + "' with num splits=" + newSplits.size() + " blocksize=" + blockSize);
    newSplits_          = newSplits;
    splits_             = new Vector<FileSplitInfo>();
    blockSize_          = blockSize;
    streamOffset_       = 0;
    currentOutStream_   = null;
    ed_                 = ed;
    finisher_           = finisher;
    handle_             = handle;
    path_               = path;
    splitIndex_         = 0;
    moreSplits_         = moreSplits;
    streamClosers_      = new Vector<SmoreOutputStreamCloser>();
    configVersion_      = configVersion;
    rpcClient_          = rpcClient;
    // Buffer size for each split's output stream comes from a system property, defaulting to 512 *
    // 1024 = 524288 bytes.
    smoreBufSize_       = Integer.getInteger("com.eltetix.aster.adfs.split_write_buf_size", 512 * 1024);
    // Recorded so checkThread can reject calls from any other thread.
    allocatedThread_    = Thread.currentThread().getId();
  }

  /**
   * Every public write, flush and close must run on the allocating thread, since the event driver
   * it loops on belongs to that thread. A mismatch is logged as fatal and thrown as an
   * AssertionError.
   */
  private void checkThread () {
    long tId = Thread.currentThread().getId();
    if (allocatedThread_ != tId) {
      AssertionError ex = new AssertionError("This stream was allocated in thread " + allocatedThread_ +
                                             " but is being used in thread " + tId);
      Log.fatal("Illegal use of object between threads", ex);
      throw ex;
    }
  }

  /**
   * Run from each closer's callback. A negative count means no wait is in progress, so closers
   * finishing early are ignored here and only their done flag is seen later. When the last awaited
   * closer finishes, the nested loop started by waitOnClosers is made to exit.
   */
  synchronized private void onStreamClosed () {
    if (numStreamsPending_ < 0) return;

    assert numStreamsPending_ > 0;
    assert edStreamPendingLevel_ != -1;

    numStreamsPending_--;

    if (0 == numStreamsPending_) {
        ed_.makeLoopExit(edStreamPendingLevel_);
        edStreamPendingLevel_ = -1;
    }
  }

  /**
   * Blocks until every split stream created so far has finished closing, then rethrows the first
   * recorded closer exception in creation order. streamClosers_ is never cleared, so each later
   * flush or close rechecks, and re-raises, the errors of earlier splits.
   */
  private void waitOnClosers ()
    throws Exception
  {
    assert -1 == numStreamsPending_;
    assert -1 == edStreamPendingLevel_;

    numStreamsPending_ = 0;

    for (SmoreOutputStreamCloser closer : streamClosers_) {
      if (!closer.done()) numStreamsPending_++;
    }

    if (numStreamsPending_ > 0) {
        // The level the loop below will run at, so onStreamClosed exits exactly this loop.
        edStreamPendingLevel_ = ed_.nestingLevel() + 1;
        ed_.loop();

        // After the loop, there should not be any pending streams.
        assert 0 == numStreamsPending_;
    }
    // Back to the idle sentinel, so callbacks arriving later change nothing.
    numStreamsPending_ = -1;

    // And now for all the exceptions.
    for (SmoreOutputStreamCloser closer : streamClosers_) {
      assert closer.done();
      if (null != closer.exception()) {
        throw closer.exception();
      }
    }
  }

  public synchronized void close ()
    throws IOException
  {
    checkThread();
    // A null splits_ marks the stream closed, so a second close does nothing.
    if (null == splits_) {
      Log.debug("Stream already closed");
      return;
    }

    try {
      endCurrentStream();
      waitOnClosers();
      Log.debug("All smore streams are closed");

      // Runs only after all closers are done, so splits() holds every written split.
      finisher_.onStreamClose(this);
    }
    catch (Exception e) {
      ADFSException.raiseIOException("close", e);
      return;
    }
    finally {
      // Having a non-null value here indicates the stream is open.
      splits_ = null;
    }
  }

  /**
   * Flush ends the current split even if it is not full, so the next write starts a new split.
   */
  public void flush ()
    throws IOException
  {
    checkThread();
    Log.debug("flush()");
    if (null == splits_) {
        throw new IOException("Stream already closed");
    }

    try {
      endCurrentStream();
      waitOnClosers();
      Log.debug("All smore streams are closed");

      finisher_.onStreamFlush(this);
    }
    catch (Exception e) {
      ADFSException.raiseIOException("flush", e);
    }
  }

  public void write (byte[] b)
    throws IOException
  {
    write(b, 0, b.length);
  }

  public void write (byte[] b,
                     int offset,
                     int length)
      throws IOException
  {
    checkThread();
    if (null == splits_) {
        throw new IOException("Stream closed");
    }

    // A zero length passes and writes nothing, opening no split.
    if (0 > offset || 0 > length || offset + length > b.length)
        throw new IndexOutOfBoundsException();

    try {
      int bytesWritten = 0;
      while (bytesWritten < length) {
        // See if the current stream is done.
        if (streamOffset_ >= blockSize_) {
          endCurrentStream();
        }

        // If the stream has been ended, or this is the first write for this
        // split, lets create a new stream for this split.
        if (null == currentOutStream_) {
          if (Log.isDebugEnabled())
              Log.debug("Allocated a new stream for write. Split index=" + splitIndex_);
          // Known splits are used up. The getter may return an empty list, and newSplits_ is the
          // caller's list, which grows in place.
          if (splitIndex_ >= newSplits_.size()) {
            Log.info("Requesting more splits for handle=" + handle_);

            List<NewSplitInfo> moreSplits = moreSplits_.fetchMoreSplits(null);
            if (Log.isDebugEnabled())
                Log.debug("Received " + moreSplits.size() + " additional splits");
            newSplits_.addAll(moreSplits);

            // If we still dont have any more splits, we ran out.  Something is
            // really wrong, and we should be bombing out of here with a
            // negative status result.
            if (splitIndex_ >= newSplits_.size()) {
              // AssertionError is not an Exception, so it escapes the catch below unwrapped.
              throw new AssertionError("Unexpectedly ran out of splits even after request for more");
            }
          }

          // Create a stream for the new split represented by this.
          NewSplitInfo info   = newSplits_.get(splitIndex_);
          SmoreObject  obj    = new SmoreObject(ed_, ClientCache.smoreClient(ed_, janus_));

          obj.groupIdIs(info.groupId());
          obj.objectIdIs(info.objectId());

          currentOutStream_ = new SmoreDataOutputStream(ed_, obj, smoreBufSize_);
          // The closer keeps this split's index before it is advanced, so its FileSplitInfo names
          // the right split.
          SmoreOutputStreamCloser closer = new SmoreOutputStreamCloser(currentOutStream_,
                                                                       splitIndex_,
                                                                       info);
          currentOutStream_.closeCallbackIs(closer);
          streamClosers_.add(closer);
          splitIndex_++;
        }

        // Write the smallest amount possible into this stream from the input buffer.
        int bytesLeftToWrite = length - bytesWritten;
        // Example: blockSize_ 1000, streamOffset_ 900 and a 250-byte write put 100 bytes here,
        // then 150 into the next split.
        int bytesLeftInStream = (int) (blockSize_ - streamOffset_);
        int bytesToWrite = (bytesLeftToWrite < bytesLeftInStream) ? bytesLeftToWrite
                                                                  : bytesLeftInStream;

        if (Log.isTraceEnabled()) {
          Log.trace("bytesLeftToWrite=" + bytesLeftToWrite);
          Log.trace("bytesLeftInStream=" + bytesLeftInStream);
          Log.trace("Writing " + bytesToWrite + " bytes to stream");
        }

        currentOutStream_.write(b, offset+bytesWritten, bytesToWrite);
        bytesWritten += bytesToWrite;
        streamOffset_ += bytesToWrite;
      }

      // Like the one above, this AssertionError is not wrapped into an IOException.
      if (bytesWritten != length)
          throw new AssertionError("Mismatched bytes written and length");
    }
    catch (Exception e) {
      ADFSException.raiseIOException("write", e);
    }
  }

  public void write (int b)
    throws IOException
  {
    byte[] buf = new byte[1];
    // Only the low 8 bits of b are written.
    buf[0] = (byte) b;
    write(buf);
  }

  private class BeginWriteDone extends SmoreOpDoneCallback {
    private EventDriver ed_;
    private int nl_;

    /**
     * Captures the nesting level at construction, so it must be created just before the loop it is
     * meant to end.
     */
    public BeginWriteDone (EventDriver ed) {
      ed_ = ed;
      nl_ = ed.nestingLevel() + 1;
    }

    public Void invoke () {
      Log.debug("beginWrite completed");
      ed_.makeLoopExit(nl_);
      return null;
    }
  }

  //
  // Very simple class to eat up the SmoreOpDoneCallback so that we can fetch the version
  // of this split.
  //
  private class SmoreOutputStreamCloser extends SmoreOpDoneCallback {
    private SmoreDataOutputStream stream_;
    private boolean               done_;
    private NewSplitInfo          info_;
    private Exception             exception_;
    private int                   splitIndex_;

    public SmoreOutputStreamCloser (SmoreDataOutputStream stream,
                                    int splitIndex,
                                    NewSplitInfo info) {
      stream_      = stream;
      info_        = info;
      done_        = false;
      splitIndex_  = splitIndex;
    }

    public Void invoke () {
      try {
        // We have to bump off smore here to get the version.
        if (hasError()) {
          // Only the message of the error is kept.
          exception_ = new Exception(error().getMessage());
        }
        else {
          try {
            if (0 != stream_.smoreObject().version()) {
                throw new ADFSException("Collision detected on smore object: " +
                                        stream_.smoreObject());
            }

            synchronized (splits_) {
              FileSplitInfo info = new FileSplitInfo();
              info.groupIdIs(info_.groupId());
              info.objectIdIs(info_.objectId());
              info.splitIndexIs(splitIndex_);
              info.sizeIs(stream_.smoreObject().bytesWritten());
              info.smoreVersionIs(stream_.smoreObject().version());
              splits_.add(info);
            }
          }
          catch (Exception e) {
            exception_ = e;
          }
        }
      }
      finally {
        // Close down, make sure to set done_ to true always.
        stream_  = null;
        done_    = true;
        ADFSOutputStream.this.onStreamClosed();
      }
      return null;
    }

    public String toString () {
      String objStr = "<unknown>";

      if (null != stream_) {
        objStr = stream_.smoreObject().toString();
      }

      return new String("Stream Closer for Smore Object: " + objStr);
    }

    public boolean done () {
      return done_;
    }

    public Exception exception () {
      return exception_;
    }
  }

  // Called to externally end the current stream.
  synchronized private void endCurrentStream()
      throws Exception
  {
    if (null != currentOutStream_) {
      if (Log.isDebugEnabled())
          Log.debug("Ending stream with " + streamOffset_ + " bytes written to it");
      currentOutStream_.close();

      // Free up this stream.
      currentOutStream_ = null;
      streamOffset_     = 0;
    }
  }

  public long handle () {
    return handle_;
  }

  public String path () {
    return path_;
  }

  // This interface is to be used by SmoreStreamFinisher's to determine
  // what FileSplitInfo this stream has written out.  In the case of
  // close, this is implicitly assuming that the close has been called.
  public List<FileSplitInfo> splits () {
    // Null once close has run.
    return splits_;
  }

  // Used ot determine how many more splits are left writable in this handle.
  public int remainingSplits () {
    // The count of all known splits, including those already written; splitIndex_ is not
    // subtracted.
    return (null == newSplits_) ? 0 : newSplits_.size();
  }

  public long configVersion () {
    return configVersion_;
  }

  public ADFSRpcClient rpcClient () {
    return rpcClient_;
  }

  // State for waiting on pending stream closers; -1 means no wait is in progress.
  private int                 edStreamPendingLevel_ = -1;
  private int                 numStreamsPending_ = -1;
}
