/*
 * Reads from a local file into a caller-supplied buffer and reports completion by queueing a
 * callback on the event driver.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.channels.FileChannel;

public class LocalReader extends Reader {

  FileInputStream localFileInputStream_;

  FileChannel fileChannel_;


  public LocalReader(EventDriver ed) throws Exception {
    super(ed);
  }

  public LocalReader(EventDriver ed, ReadParams readParams) throws Exception,
      FileNotFoundException {
    super(ed);
    // Opens the file named in readParams. The channel taken from this stream shares its file
    // position, which lets read() seek.
    localFileInputStream_ = new FileInputStream(readParams.filepath());

    /* Used for seek operation. */
    fileChannel_ = localFileInputStream_.getChannel();
  }

  @Override
  public void read(ReadParams readParams,
      DataOperationDoneCallback readDoneCallback) throws Exception {

    // Moving the channel moves the stream as well, so the read starts at srcOffset.
    fileChannel_.position(readParams.srcOffset());
    byte[] data = readParams.dstBuffer();
    // Data lands at lastPos in dstBuffer. A single read may fill fewer than length bytes.
    int off = readParams.lastPos();
    int n = localFileInputStream_.read(data, off,
        readParams.length());
    // At end of file read returns -1. Treating it as 0 leaves lastPos and the running total
    // unchanged.
    if (n < 0) {
      n = 0;
    }


    // For example, with lastPos 100 and 50 bytes read, lastPos becomes 150 and totalBytesRead
    // grows by 50.
    readParams.lastPosIs(n + off);
    long totalBytesRead = readParams.totalBytesRead();
    readParams.totalBytesReadIs(totalBytesRead + n);
    // The callback is queued on the event driver rather than called here.
    ed_.addEvent(readDoneCallback);
  }

  @Override
  public void close() throws Exception {
    /* TODO: Is close throwing an exception, if called after the stream
     * is nomore in open.
     */
    fileChannel_.close();
    localFileInputStream_.close();
  }

}
