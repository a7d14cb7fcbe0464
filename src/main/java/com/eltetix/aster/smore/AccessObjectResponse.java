/*
 * Holds a response made of two required nested messages, a Result under tag 1 and an ObjectInfo
 * under tag 2. Each is written and read by its own serializeMessageType and
 * deSerializeMessageType. The nested writers share the caller's msgLenMap, so each one records its
 * own length slot inside this message's body.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class AccessObjectResponse extends ProtocolMessage {
  private boolean resultExists_;
  private Result result_;
  private boolean objectInfoExists_;
  private ObjectInfo objectInfo_;

  public AccessObjectResponse() {
    reset();
  }

  public Result result() {
    return result_;
  }
  /**
   * Marks result as present, so merely fetching it for editing makes it part of the next
   * serialization. The instance itself is kept and updated in place.
   */
  public Result resultMutable() {
    resultExists_ = true;
    if (result_ == null) {
      result_ = new Result();
    }
    return result_;
  }

  public ObjectInfo objectInfo() {
    return objectInfo_;
  }
  public ObjectInfo objectInfoMutable() {
    objectInfoExists_ = true;
    if (objectInfo_ == null) {
      objectInfo_ = new ObjectInfo();
    }
    return objectInfo_;
  }

  /**
   * Replaces both nested objects with fresh instances, so result() and objectInfo() return an
   * object even when the field is absent.
   */
  public void reset() {
    resultExists_ = false;
    result_ = new Result();
    objectInfoExists_ = false;
    objectInfo_ = new ObjectInfo();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
    throws InvalidInput {

    // reserve room for the message length, filled in later from msgLenMap
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) { outputBuf.write(0); }

    short tag = 1;
    if (!resultExists_) {
      throw new InvalidInput("result is required");
    }
    serializeShort(tag, false, outputBuf);
    // The nested message writes its own length slot and body after tag 1. This message's length,
    // computed below, includes all of those bytes.
    result_.serializeMessageType(outputBuf, msgLenMap);

    tag = 2;
    if (!objectInfoExists_) {
      throw new InvalidInput("objectInfo is required");
    }
    serializeShort(tag, false, outputBuf);
    objectInfo_.serializeMessageType(outputBuf, msgLenMap);

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {

    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    int savedDataSize;
    short fieldTag;
    int fieldLen;
    int msgLen = deSerializeInt(inputBuf, false, true);

    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        // Decodes into the existing Result obtained from resultMutable() rather than a new one.
        Result result = resultMutable();
        result.deSerializeMessageType(inputBuf);
      } else  if (fieldTag == 2) {
        objectInfoExists_ = true;
        requiredTagsSeen.add(fieldTag);
        ObjectInfo objectInfo = objectInfoMutable();
        objectInfo.deSerializeMessageType(inputBuf);
      } else {
        // unknown field: skip it by its length prefix
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) { throw new InvalidInput(); }
        inputBuf.skip(fieldLen);
      }
      // The nested read is charged to msgLen by the change in available(), including the nested
      // length prefix.
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Both tags 1 and 2 must appear at least once.
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }
  }
}
