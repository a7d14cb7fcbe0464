/*
 * Holds the mutable state for one chunked read: where incoming data is copied, how far the source
 * has been read, how much is wanted and where the data comes from. Chunks land in the destination
 * buffer through dataReadIs, which advances a write cursor (lastPos_) that starts at the
 * destination offset.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.aftp.AftpReader;

import java.io.IOException;

public class ReadParams {

  private int dstOffset_;
  private long srcOffset_;
  private int length_;
  private int chunkSize_;
  private int lastPos_;
  private boolean eof_;
  private String filepath_;
  private AftpReader.FileParams aftpParams_;
  private SmoreObjectLocation smoreObjectLocation_;
  private long totalBytesReadIs_;
  private byte[] buffer_;
  private Reader reader_;

  public ReadParams() {
    reset();
  }

  /**
   * Clears only the counters and offsets; the buffer, path, location, AFTP parameters and reader
   * stay set.
   */
  public void reset() {
    dstOffset_ = 0;
    srcOffset_ = 0;
    length_ = 0;
    chunkSize_ = 0;
    lastPos_ = 0;
    totalBytesReadIs_ = 0;
    eof_ = false;
  }

  public void dataReadIs(byte[] buffer, int length) 
      throws IOException {
    // A cursor of 0 is taken as unset, so the first chunk starts at dstOffset_. Example: with
    // dstOffset 100, chunks of 40 and 60 bytes fill positions 100 to 199 and leave lastPos_ at
    // 200. buffer_ must be set and large enough, or arraycopy throws.
    if (0 == lastPos_) {
      lastPos_ = dstOffset_;
    }
    System.arraycopy(buffer, 0, buffer_, lastPos_, length);
    lastPos_ += length;
  }

  public void dstBufferIs(byte[] buffer) {
    buffer_ = buffer;
  }

  public byte[] dstBuffer() {
    return buffer_;
  }
  
  public void dstOffsetIs(int offset) {
    // Setting the offset also moves the write cursor there.
    dstOffset_ = offset;
    lastPos_ = dstOffset_;
  }

  public void srcOffsetIs(long offset) {
    srcOffset_ = offset;
  }

  public int dstOffset() {
    return dstOffset_;
  }
  
  public long srcOffset() {
    return srcOffset_;
  }

  public int lastPos() {
    return lastPos_;
  }

  public void lastPosIs(int lastPos) {
    lastPos_ = lastPos;
  }

  public void lengthIs(int length) {
    length_ = length;
  }

  public int length() {
    return length_;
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

  public void aftpParamsIs(AftpReader.FileParams params) {
    aftpParams_ = params;
  }

  public AftpReader.FileParams aftpParams() {
    return aftpParams_;
  }
  
  public void smoreObjectLocationIs(SmoreObjectLocation objLoc) {
    smoreObjectLocation_ = objLoc;
  }
  
  public SmoreObjectLocation smoreObjectLocation() {
    return smoreObjectLocation_;
  }
  
  public void totalBytesReadIs(long totalBytesReadIs) {
    totalBytesReadIs_ = totalBytesReadIs;
  }
  
  public long totalBytesRead() {
    return totalBytesReadIs_;
  }
  
  public Reader reader() {
    return reader_;
  }

  public void readerIs(Reader reader) {
    reader_ = reader;
  }
}
