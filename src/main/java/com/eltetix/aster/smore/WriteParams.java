/*
 * Carries the inputs and progress of one write: the source bytes, target offset and size, chunk
 * size, end-of-file flag, destination path or location, transfer parameters, the Writer doing the
 * work, and the byte count reported when a callback fires. Fields are set through Is-suffixed
 * setters and read through plain getters.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.aftp.AftpWriter;

import java.io.ByteArrayInputStream;

public class WriteParams {
  /**
   * This is a non-static inner class, so it is created through an enclosing WriteParams, as
   * sourceIs does. buffer() exposes the whole backing array, which only lines up with the stream's
   * start when the offset is 0.
   */
  public class ByteArrayInputStreamWrapper extends ByteArrayInputStream {
    public ByteArrayInputStreamWrapper(byte[] b, int off, int len) {
      super(b, off, len);
      assert 0 == off : "ByteArrayInputStreamWrapper assumes offset of 0";
    }

    public byte[] buffer() {
      return super.buf;
    }
  }

  private ByteArrayInputStreamWrapper src_;
  private long offset_;
  private long size_;
  private int chunkSize_;
  private boolean eof_ = false;
  private String filepath_;
  private AftpWriter.FileParams aftpParams_;
  private SmoreObjectLocation smoreObjectLocation_;

  /* number of bytes was written at the time of callback is invoked */
  private long totalBytesWrittenIs_;
  /* Writer may hold a reference to a resources */
  private Writer writer_;

  /**
   * Clears only the numeric and eof progress; the source, path, transfer parameters, location and
   * writer are kept, so a reused instance still refers to them.
   */
  public void reset() {
    offset_ = 0;
    size_ = 0;
    chunkSize_ = 0;
    eof_ = false;
    totalBytesWrittenIs_ = 0;
  }

  public void sourceIs(byte[] b, int off, int len) {
    src_ = new ByteArrayInputStreamWrapper(b, off, len);
  }

  public ByteArrayInputStreamWrapper source() {
    return src_;
  }

  public void offsetIs(long offset) {
    offset_ = offset;
  }

  public long offset() {
    return offset_;
  }

  public void sizeIs(long size) {
    size_ = size;
  }

  public long size() {
    return size_;
  }

  public void chunkSizeIs(int chunkSize) {
    chunkSize_ = chunkSize;
  }

  public int chunkSize() {
    return chunkSize_;
  }

  public void eofIs(boolean eof) {
    eof_ = eof;
  }

  public boolean eof() {
    return eof_;
  }

  public void filepathIs(String filepath) {
    filepath_ = filepath;
  }

  public String filepath() {
    return filepath_;
  }

  public void aftpParamsIs(AftpWriter.FileParams params) {
    aftpParams_ = params;
  }

  public AftpWriter.FileParams aftpParams() {
    return aftpParams_;
  }

  public void smoreObjectLocationIs(SmoreObjectLocation objLoc) {
    smoreObjectLocation_ = objLoc;
  }

  public SmoreObjectLocation smoreObjectLocation() {
    return smoreObjectLocation_;
  }

  public void totalBytesWrittenIs(long totalBytesWrittenIs) {
    totalBytesWrittenIs_ = totalBytesWrittenIs;
  }

  public long totalBytesWritten() {
    return totalBytesWrittenIs_;
  }

  public Writer writer() {
    return writer_;
  }

  public void writerIs(Writer writer) {
    writer_ = writer;
  }
}
