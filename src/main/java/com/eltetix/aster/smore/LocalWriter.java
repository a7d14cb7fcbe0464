package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class LocalWriter extends Writer {

  /* For writing to disk. */
  FileOutputStream localFileOutputStream_;

  WritableByteChannel outputChannel_;

  public LocalWriter(EventDriver ed) throws Exception {
    super(ed);
  }

  public LocalWriter(EventDriver ed, WriteParams params) throws Exception {
    super(ed);

    localFileOutputStream_ = new FileOutputStream(params.filepath());
    outputChannel_ = Channels.newChannel(localFileOutputStream_);
  }

  /* This method copies all data from the params' source stream into the
   * output file channel.
   */
  @Override
  public void write(WriteParams params,
      DataOperationDoneCallback writeDoneCallback) throws Exception {

    BufferedInputStream inputBuffer = new BufferedInputStream(params.source());

    /* Channel to read data. */
    ReadableByteChannel inputChannel = Channels.newChannel(inputBuffer);

    /* Copy through a buffer in a loop. */
    long size = fastCopy(inputChannel, outputChannel_);
    // The total is recorded before the callback is queued.
    params.totalBytesWrittenIs(size);
    ed_.addEvent(writeDoneCallback);
  }

  private long fastCopy(final ReadableByteChannel input,
      final WritableByteChannel output) throws IOException {
    long copiedBytes = 0L;

    // 512 * 1024 = 524288 bytes per read.
    final ByteBuffer directBuffer = ByteBuffer.allocateDirect(512 * 1024);

    // compact keeps any bytes the output did not take, so a partial write is retried on the next
    // pass. The loop ends only at end of stream (-1), not on a read of 0.
    while (input.read(directBuffer) != -1) {
      directBuffer.flip();
      copiedBytes += output.write(directBuffer);
      directBuffer.compact();
    }

    // At end of stream the buffer is back in fill mode, so flip it to drain the leftover bytes
    // below.
    directBuffer.flip();

    while (directBuffer.hasRemaining()) {
      copiedBytes += output.write(directBuffer);
    }

    return copiedBytes;
  }

  @Override
  public void close() throws Exception {
    /* TODO: Is close throwing an exception, if called after the stream
     * is nomore in open.
     */

    localFileOutputStream_.flush();
    outputChannel_.close();
    localFileOutputStream_.close();
  }
}
