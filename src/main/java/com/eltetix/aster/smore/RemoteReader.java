/*
 * Reads a file over AFTP in chunks. read opens the file on first use and waits in a nested event
 * loop until the open completes, then requests one chunk of chunkSize bytes at the current source
 * offset. Each chunk arrives through ReadDone: setData copies it into the shared ReadParams, and
 * invoke either requests the next chunk (capped at 524288 bytes) or posts the caller's callback to
 * the event driver. close likewise waits in a nested loop for the close to finish.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.aftp.AftpClient;
import com.eltetix.aster.aftp.AftpConstants;
import com.eltetix.aster.aftp.AftpFile;
import com.eltetix.aster.aftp.AftpOpDoneCallback;
import com.eltetix.aster.aftp.AftpOpenDoneCallback;
import com.eltetix.aster.aftp.AftpReadDoneCallback;
import com.eltetix.aster.aftp.Mode;
import com.eltetix.aster.net.EventDriver;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RemoteReader extends Reader {

  private static final Logger Log =
      Logger.getLogger(RemoteReader.class);

  private AftpFile aftpFile_;

  public RemoteReader(EventDriver ed)
      throws Exception {
    super(ed);
  }

  public RemoteReader(EventDriver ed,
      AftpClient aftpClient, ReadParams params)
          throws Exception {
    super(ed);

    params.smoreObjectLocation().nodeIp();
    params.smoreObjectLocation().nodePort();
    aftpFile_ = new AftpFile(ed_, aftpClient, params.filepath());
  }

  @Override
  public void read(ReadParams readParams, 
      DataOperationDoneCallback readDoneCallback)
    throws Exception {
    
    Log.trace("read()");
    if (!aftpFile_.isOpen()) {
      Log.debug("Performing an open before the actual readNext call");
      // The callback records the nesting level that the loop below will run at, so it must be
      // built before ed_.loop is entered; its invoke exits exactly that loop.
      OpenDoneCallback openDoneCb = new OpenDoneCallback(ed_);
      aftpFile_.open(Mode.AFTP_RO, AftpConstants.OPEN_NONE, 
          openDoneCb);
      if (Log.isTraceEnabled())
        Log.trace("Entering loop for open");
      
      ed_.loop();
      if (openDoneCb.getResult().isError()) 
        throw new Exception("Implicit open failed before write. Cannot perform write", openDoneCb.getResult().exception());
      Log.debug("Implicit open completed");
    } 
    
    // A fresh ReadDone is made for each chunk, but all of them share the same ReadParams, so
    // offsets and totals carry across chunks.
    ReadDone chunkReadDoneCb = new ReadDone(ed_, readDoneCallback);
    chunkReadDoneCb.paramsIs(readParams);
    if (Log.isTraceEnabled()) {
      Log.trace("Reading offset=" + readParams.srcOffset());
      Log.trace("Reading length=" + readParams.chunkSize());
    }
    aftpFile_.readNext(readParams.srcOffset(),
        readParams.chunkSize(), chunkReadDoneCb);
  }

  public void close()
      throws Exception {
    AftpOpDoneCallback cb = new CloseDoneCallback(ed_);

    aftpFile_.close(cb);
    if (Log.isTraceEnabled())
      Log.trace("Entering loop for close");
    
    ed_.loop();
    if (cb.getResult().isError()) {
      throw new Exception("close failure:", cb.getResult().exception());
    }
  }
  
  public class ReadDone extends AftpReadDoneCallback {
    private final EventDriver ed_;
    private ReadParams readParams_;
    private DataOperationDoneCallback readDoneCallback_;

    public ReadDone(final EventDriver ed, 
        DataOperationDoneCallback readDoneCallback) {
      ed_ = ed;
      readDoneCallback_ = readDoneCallback;
    }

    @Override
    public Void invoke()
        throws IOException {
      try {
        Log.trace("ReadDone");
        if (getResult().isError())
          throw getResult().exception();

        // Example: a length of 1,200,000 after a first chunk of 524288 leaves 675712, which is
        // capped to 524288. The next pass leaves 151424, which is read whole. Then 0 remains and
        // the caller is notified.
        if (!readParams_.eof()) {
          Log.trace("RCC not EOF");
          long bytesRemaining =
              readParams_.length() - readParams_.totalBytesRead();
          long bytesToRead = bytesRemaining;
          if (bytesRemaining > 524288L)
            bytesToRead = 524288L;
  
          if (0 != bytesToRead) { // more data to read
            readParams_.chunkSizeIs((int) bytesToRead);
            Log.trace("Next read being called");
            read(readParams_, readDoneCallback_);
            return null; // the next chunk's callback reports completion
          }
        }
      } catch (Exception e) {
        // Failures of this chunk, or of requesting the next one, are recorded on the caller's
        // callback, which is still posted below.
        Log.error("Setting read error: " + e.getMessage());
        readDoneCallback_.errorIs(new SmoreError(e.getMessage()));
      }

      if (Log.isDebugEnabled())
        Log.debug("Read's completed. Total bytes read=" +
            readParams_.totalBytesRead());

      // This is reached on end of file, when nothing remains to read, or after an error.
      ed_.addEvent(readDoneCallback_);
      return null;
    }

    public void setData(byte[] dataBuffer)
        throws IOException {
      // A null buffer marks end of file; invoke then stops requesting chunks.
      if (null == dataBuffer) {
        Log.trace("EOF due to null buffer");
        readParams_.eofIs(true);
        return;
      }

      int length = dataBuffer.length;
      long totalBytesRead = readParams_.totalBytesRead();

      if (Log.isTraceEnabled()) {
        Log.trace("length=" + length);
        Log.trace("totalBytesRead="
            + totalBytesRead);
      }

      // Appends at the write cursor, then advances the running total and the source offset by the
      // same length, so the next request resumes where this chunk ended.
      readParams_.dataReadIs(dataBuffer, length);
      readParams_.totalBytesReadIs(totalBytesRead + length);
      readParams_.srcOffsetIs(readParams_.srcOffset() + length);
    }

    public void paramsIs(ReadParams params) {
      readParams_ = params;
    }
  }
  
  private class OpenDoneCallback extends AftpOpenDoneCallback {
    private EventDriver ed_;
    private int nl_;

    public OpenDoneCallback(EventDriver ed) {
      ed_ = ed;
      // One above the current level, which is the level of the loop about to be entered.
      nl_ = ed.nestingLevel() + 1;
    }

    @Override
    public Void invoke() {
      if (Log.isTraceEnabled())
        Log.trace("Exiting loop for open");
      ed_.makeLoopExit(nl_);
      return null;
    }
  }
  
  private class CloseDoneCallback extends AftpOpDoneCallback {
    private EventDriver ed_;
    private int nl_;

    public CloseDoneCallback(EventDriver ed) {
      ed_ = ed;
      // Uses the same level arithmetic as the open callback, so close returns once its own nested
      // loop exits.
      nl_ = ed.nestingLevel() + 1;
    }

    @Override
    public Void invoke() {
      if (Log.isTraceEnabled())
        Log.trace("Exiting loop for close");
      ed_.makeLoopExit(nl_);
      setResult(getResult());
      return null;
    }
  }
}
