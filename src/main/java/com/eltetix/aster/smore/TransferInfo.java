/*
 * Holds a protocol message with two optional fields, a GroupObjectInfo under tag 1 and an
 * ObjectLocation under tag 2, each with a presence flag. Serialization writes a four-byte length
 * placeholder and then only the fields whose flag is set, each as a two-byte tag plus the field's
 * encoding. It records the placeholder position and body length in the shared map. Deserialization
 * reads the declared length, loads tags 1 and 2 into existing or newly created fields, and skips
 * any other tag by its four-byte length prefix.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class TransferInfo extends ProtocolMessage {
  private boolean groupObjectInfoExists_;
  private GroupObjectInfo groupObjectInfo_;
  private boolean locationExists_;
  private ObjectLocation location_;
  public TransferInfo() {
    reset();
  }
  public boolean groupObjectInfoExists() {
    return groupObjectInfoExists_;
  }
  /**
   * Drops the field entirely, so groupObjectInfo() returns null and serialization omits tag 1.
   */
  public void groupObjectInfoReset() {
    groupObjectInfoExists_ = false;
    groupObjectInfo_ = null;
  }
  public GroupObjectInfo groupObjectInfo() {
    return groupObjectInfo_;
  }
  public GroupObjectInfo groupObjectInfoMutable() {
    groupObjectInfoExists_ = true;
    if (groupObjectInfo_ == null) {
      groupObjectInfo_ = new GroupObjectInfo();
    }
    return groupObjectInfo_;
  }
  public boolean locationExists() {
    return locationExists_;
  }
  public void locationReset() {
    locationExists_ = false;
    location_ = null;
  }
  public ObjectLocation location() {
    return location_;
  }
  public ObjectLocation locationMutable() {
    locationExists_ = true;
    if (location_ == null) {
      location_ = new ObjectLocation();
    }
    return location_;
  }
  /**
   * Leaves both fields null and absent, so groupObjectInfo() and location() return null until they
   * are set through the Mutable accessors or by deserialization.
   */
  public void reset() {
    groupObjectInfoExists_ = false;
    groupObjectInfo_ = null;
    locationExists_ = false;
    location_ = null;
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
    throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i)
      outputBuf.write(0);
    /* @optional */
    /* @net_field */
    if (groupObjectInfoExists_) {
      final short tag = 1;
      serializeShort(tag, false, outputBuf);
      groupObjectInfo_.serializeMessageType(outputBuf, msgLenMap);
    }
    /* @optional */
    /* @net_field */
    if (locationExists_) {
      final short tag = 2;
      serializeShort(tag, false, outputBuf);
      location_.serializeMessageType(outputBuf, msgLenMap);
    }
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Rejects a declared length that is larger than what remains in the buffer, before any field
    // is read.
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf,
          false, false);
      msgLen -= 2;
      final int savedDataSize = inputBuf.available();
      switch (fieldTag) {
        case 1:
          {
            groupObjectInfoExists_ = true;
            GroupObjectInfo fieldPtr = groupObjectInfoMutable();
            fieldPtr.deSerializeMessageType(inputBuf);
          }
          break;
        case 2:
          {
            locationExists_ = true;
            ObjectLocation fieldPtr = locationMutable();
            fieldPtr.deSerializeMessageType(inputBuf);
          }
          break;
        default:
          {
            int fieldLen = deSerializeInt(inputBuf, false, false);
            if (fieldLen < 0) throw new InvalidInput();
            // Unknown tags carry a four-byte length, so they are passed over rather than rejected;
            // a negative length is refused before skipping.
            inputBuf.skip(fieldLen);
          }
          break;
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative remainder means the last field ran past the declared length.
    if (msgLen < 0) throw new InvalidInput();
    if (requiredTagsSeen.size() < 0) {
      throw new InvalidInput();
    }
  }
}
