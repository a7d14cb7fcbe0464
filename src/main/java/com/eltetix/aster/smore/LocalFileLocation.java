/*
 * Describes a region of a local file as a path plus an optional byte offset and size, encoded in
 * the same tagged, length-prefixed form as the other messages. Only the path is required.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class LocalFileLocation extends ProtocolMessage {
  private boolean pathExists_;
  private String path_;

  private boolean offsetBytesExists_;
  private long offsetBytes_;

  private boolean sizeBytesExists_;
  private long sizeBytes_;

  public LocalFileLocation() {
    super();
    reset();
  }
  public String  path() { return path_; }
  public void  pathIs(String path) {
    pathExists_ = true;
    path_ = path;
  }

  public boolean  offsetBytesExists() { return offsetBytesExists_; }
  /**
   * Clears the flag and sets the value to 0, so the offset is no longer written.
   */
  public void     offsetBytesReset() {
    offsetBytesExists_ = false;
    offsetBytes_ = 0;
  }
  public long  offsetBytes() { return offsetBytes_; }
  public void  offsetBytesIs(long offsetBytes) {
    offsetBytesExists_ = true;
    offsetBytes_ = offsetBytes;
  }

  public boolean  sizeBytesExists() { return sizeBytesExists_; }
  public void     sizeBytesReset() {
    sizeBytesExists_ = false;
    sizeBytes_ = 0;
  }
  public long  sizeBytes() { return sizeBytes_; }
  public void  sizeBytesIs(long sizeBytes) {
    sizeBytesExists_ = true;
    sizeBytes_ = sizeBytes;
  }

  /**
   * Leaves path unset, so serializing straight after construction or reset throws until pathIs is
   * called.
   */
  public void reset() {
    pathExists_  = false;
    path_  =  "";
    offsetBytesExists_  = false;
    offsetBytes_  =  0;
    sizeBytesExists_  = false;
    sizeBytes_  =  0;
  }
  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
    int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++)
		  outputBuf.write(0);
    short fieldId = 1;
    // Unlike the optional offset and size, a missing path stops serialization with an InvalidInput
    // naming the field.
    if (!pathExists_)
      throw new ProtocolMessage.InvalidInput("path is required");
    serializeShort(fieldId, false, outputBuf); 
    serializeString(path_, true, outputBuf);
    fieldId = 2;
    if (offsetBytesExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeLong(offsetBytes_, true, outputBuf);
    }
    fieldId = 3;
    if (sizeBytesExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeLong(sizeBytes_, true, outputBuf);
    }
    // Same length rule as the other messages. A path field of 12 bytes and an offset field of 10
    // bytes give msgLen 22.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(new Integer(msgLenIndx), new Integer(msgLen));
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws
      ProtocolMessage.InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Guards against a declared length longer than the remaining input.
    if (inputBuf.available() < msgLen)
      throw new ProtocolMessage.InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen = msgLen - 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        pathExists_ = true;
        requiredTagsSeen.add((Short) fieldTag);

        path_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 2) {
        offsetBytesExists_ = true;

        offsetBytes_ = deSerializeLong(inputBuf, true, true);
      }
      else if (fieldTag == 3) {
        sizeBytesExists_ = true;

        sizeBytes_ = deSerializeLong(inputBuf, true, true);
      }
      else {
        // Tags other than 1 to 3 are skipped by their int length prefix. A negative length is
        // rejected instead of being passed to skip.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new ProtocolMessage.InvalidInput();
        inputBuf.skip(fieldLen);
      }
      // Reduces the remaining length by the bytes the value used, measured from available() before
      // and after.
      msgLen = msgLen - (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0)
      throw new ProtocolMessage.InvalidInput();
    // Rejects input without a path tag, even if offset and size were present.
    if (requiredTagsSeen.size() < 1)
      throw new ProtocolMessage.InvalidInput();
  }
}
