/*
 * Gives an ADFSInputStream the Hadoop Seekable and PositionedReadable contracts, running each
 * operation that reads, moves or closes the stream on a WorkerThread through dispatch and blocking
 * until it finishes. Seeking is emulated: a backward move resets the stream and skips forward from
 * the start, and a forward move skips ahead. Positioned reads save the current position, seek,
 * read, then seek back in a finally block. They are synchronized, so no other synchronized call on
 * this object sees the temporary position. getPos, available and markSupported query the wrapped
 * stream directly on the caller's thread.
 */
package com.eltetix.aster.adfs.fs;

import com.eltetix.aster.adfs.client.ADFSException;
import com.eltetix.aster.adfs.client.ADFSInputStream;
import com.eltetix.aster.net.Function;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.PositionedReadable;
import org.apache.hadoop.fs.Seekable;
import org.apache.log4j.Logger;

/**
 * A {@link InputStream} that is seekable and implements positioned read.
 * This implementation wraps over the {@link ADFSInputStream}
 */
public class ADFSSeekableInputStream extends java.io.InputStream
    implements Seekable, PositionedReadable {

  private Logger Log = Logger.getLogger(ADFSSeekableInputStream.class);
  private ADFSInputStream stream_;
  private WorkerThread worker_;

  /**
   * Calls read(b, off, len) until len bytes have arrived, since one read may return fewer; a
   * negative count means end of stream and becomes EOFException. Example: len 10 with reads of 6
   * and then 4 ends after two passes with done = 10.
   */
  private void readFullyFromCurrent(byte[] b, int off, int len) throws IOException {
    int done = 0;
    while (done < len) {
      int n = read(b, off + done, len - done);
      if (n < 0) throw new EOFException("End of file reached before reading fully.");
      done += n;
    }
  }

  public ADFSSeekableInputStream(ADFSInputStream stream,
      WorkerThread worker) {
    assert null != stream;
    assert null != worker;
    stream_ = stream;
    worker_ = worker;
  }

  /* (non-Javadoc)
   * @see org.apache.hadoop.fs.PositionedReadable#read(long, byte[], int, int)
   */
  @Override
  public synchronized int read(long position, byte[] buffer, int offset, int length)
      throws IOException {
    if (Log.isTraceEnabled()) {
        Log.trace("read(position=" + position + ", buffer, offset="+offset+", length="+length+")");
    }
    // The position is saved so the finally block can put the stream back. Example: at position
    // 100, read(40, buf, 0, 10) seeks to 40 by reset and skip, reads up to 10 bytes, then seeks
    // forward again to 100.
    long oldPos = getPos();
    try {
      seek(position);
      return read(buffer, offset, length);
    } finally {
      if (Log.isTraceEnabled()) Log.trace("Restoring position to " + oldPos);
      // This runs even if the read throws, so callers find the stream where it was; if the
      // restoring seek itself throws, that exception replaces the original one.
      seek(oldPos);
    }
  }

  /* (non-Javadoc)
   * @see org.apache.hadoop.fs.PositionedReadable#readFully(long, byte[])
   */
  @Override
  public synchronized void readFully(long position, byte[] buffer)
      throws IOException {
    if (Log.isTraceEnabled()) {
        Log.trace("readFully(position=" + position + ", buffer)");
    }
    long oldPos = getPos();
    try {
      seek(position);
      // Fills the whole buffer or throws EOFException, unlike the single read in read(long,
      // byte[], int, int), which may return fewer bytes.
      readFullyFromCurrent(buffer, 0, buffer.length);
    } finally {
      if (Log.isTraceEnabled()) Log.trace("Restoring position to " + oldPos);
      seek(oldPos);
    }
  }

  /* (non-Javadoc)
   * @see org.apache.hadoop.fs.PositionedReadable#readFully(long, byte[], int, int)
   */
  @Override
  public synchronized void readFully(long position, byte[] buffer, int offset, int len)
      throws IOException {
    if (Log.isTraceEnabled()) {
        Log.trace("readFully(position=" + position + ", buffer, offset="+offset+", length="+len+")");
    }
    long oldPos = getPos();
    try {
      seek(position);
      readFullyFromCurrent(buffer, offset, len);
    } finally {
      if (Log.isTraceEnabled()) Log.trace("Restoring position to " + oldPos);
      seek(oldPos);
    }
  }

  /* (non-Javadoc)
   * @see org.apache.hadoop.fs.Seekable#getPos()
   */
  @Override
  public long getPos() throws IOException {
    Log.trace("getPos()");
    // Not dispatched: this reads the wrapped stream's position on the calling thread, and seek
    // also calls it from inside the worker.
    return stream_.position();
  }

  /* (non-Javadoc)
   * @see org.apache.hadoop.fs.Seekable#seek(long)
   */
  @Override
  public synchronized void seek(final long pos) throws IOException {
    if (Log.isTraceEnabled()) Log.trace("seek(pos=" + pos + ")");
    try {
        worker_.dispatch(new Function.IFunc0<Void>() {
            @Override
            public Void invoke() throws IOException {
              // Position 0 needs only a reset; the code treats reset as returning the stream to
              // offset 0.
              if (0 == pos) {
                stream_.reset();
                return null;
              }
              long currentPos = getPos();
              // The stream only moves forward, so a backward target restarts from 0 and skips the
              // full distance.
              if (currentPos > pos) { stream_.reset(); currentPos=0; }
              while (currentPos != pos) {
                assert pos >= currentPos;
                // skip may move less than asked, so the position is read again after each call.
                // Example: going from 0 to 500 with skips of 300 and then 200 takes two passes.
                stream_.skip(pos - currentPos);
                long lastPos = currentPos;
                currentPos = getPos();
                // A pass that leaves the position unchanged ends the loop with an IOException
                // instead of retrying forever.
                if (lastPos == currentPos) throw new IOException("Unable to seek to " + pos);
              }
              return null;
            }
          });
    } catch (ADFSException e) {
        throw new AssertionError("ADFSException shouldn't happen");
    }
  }

  /* (non-Javadoc)
   * @see org.apache.hadoop.fs.Seekable#seekToNewSource(long)
   */
  @Override
  public boolean seekToNewSource(long targetPos) throws IOException {
    Log.trace("seekToNewSource(targetPos)");
    // Always fails with an unchecked AssertionError rather than returning false.
    throw new AssertionError("Not supported");
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#available()
   */
  @Override
  public int available() throws IOException {
    Log.trace("available()");
    return stream_.available();
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  @Override
  public synchronized void close() throws IOException {
    Log.trace("close()");
    try {
        worker_.dispatch(new Function.IFunc0<Void>() {
            @Override
            public Void invoke() throws IOException {
              stream_.close();
              return null;
            }
          });
    } catch (ADFSException e) {
        throw new AssertionError("ADFSException shouldn't happen");
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#markSupported()
   */
  @Override
  public boolean markSupported() {
    Log.trace("markSupported()");
    return stream_.markSupported();
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#skip(long)
   */
  @Override
  public synchronized long skip(final long n) throws IOException {
    Log.trace("skip(n)");
    try {
        // dispatch returns the boxed Long produced on the worker, and longValue unboxes it for the
        // caller.
        return worker_.dispatch(new Function.IFunc0<Long>() {
            @Override
            public Long invoke() throws IOException {
              return stream_.skip(n);
            }
          }).longValue();
    } catch (ADFSException e) {
        throw new AssertionError("ADFSException shouldn't happen");
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public synchronized int read() throws IOException {
    Log.trace("read()");
    try {
        return worker_.dispatch(new Function.IFunc0<Integer>() {
            @Override
            public Integer invoke() throws IOException {
              return stream_.read();
            }
          }).intValue();
    } catch (ADFSException e) {
        throw new AssertionError("ADFSException shouldn't happen");
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[])
   */
  @Override
  public synchronized int read(final byte[] b) throws IOException {
    Log.trace("read(b)");
    try {
        return worker_.dispatch(new Function.IFunc0<Integer>() {
            @Override
            public Integer invoke() throws IOException {
              return stream_.read(b);
            }
          }).intValue();
    } catch (ADFSException e) {
        throw new AssertionError("ADFSException shouldn't happen");
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[], int, int)
   */
  @Override
  public synchronized int read(final byte[] b, final int off, final int len)
      throws IOException {
    Log.trace("read(b, off, len)");
    try {
        return worker_.dispatch(new Function.IFunc0<Integer>() {
            @Override
            public Integer invoke() throws IOException {
              return stream_.read(b, off, len);
            }
          }).intValue();
    } catch (ADFSException e) {
        throw new AssertionError("ADFSException shouldn't happen");
    }
  }
}
