/*
 * Holds the reply to a begin-write request: a nested Result, a creation token and a nested
 * ObjectInfo, all three required. Nested messages are serialized by calling their own
 * serializeMessageType on the same buffer and msgLenMap. Deserialization follows the same tag loop
 * as the request and hands tags 1 and 3 to the nested objects.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class BeginWriteObjectResponse extends ProtocolMessage {
  public BeginWriteObjectResponse() {
    reset();
  }

  public Result result() { return result_;}
  /**
   * Marks result as present and returns the object to fill in. It is the only way to set the
   * field, and reset has already created an instance, so result() does not return null after
   * construction.
   */
  public Result resultMutable() { resultExists_ = true; if (result_ == null) result_ = new Result(); return result_;}
  private boolean resultExists_;
  private Result result_;

  public long creationToken() { return creationToken_; }
  public void creationTokenIs(long creationToken) { creationTokenExists_ = true; creationToken_ = creationToken; }
  private boolean creationTokenExists_;
  private long creationToken_;

  public ObjectInfo objectInfo() { return objectInfo_;}
  public ObjectInfo objectInfoMutable() { objectInfoExists_ = true; if (objectInfo_ == null) objectInfo_ = new ObjectInfo(); return objectInfo_;}
  private boolean objectInfoExists_;
  private ObjectInfo objectInfo_;

  public void reset() {
    resultExists_ = false;
    result_ = new Result();
    creationTokenExists_ = false;
    creationToken_ = 0l;
    objectInfoExists_ = false;
    objectInfo_ = new ObjectInfo();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx=outputBuf.size();
    for (int i=0; i<4; i++)
      outputBuf.write(0);
    {
      short tag=1;
      if (!resultExists_) throw new InvalidInput("result is required");
      serializeShort(tag, false, outputBuf);
      // Passes the same msgLenMap, so entries the nested message records are kept together with
      // this message's own entry.
      result_.serializeMessageType(outputBuf, msgLenMap); 
    }
    {
      short tag=2;
      if (!creationTokenExists_) throw new InvalidInput("creationToken is required");
      serializeShort(tag, false, outputBuf);
      serializeLong(creationToken_, true, outputBuf);
    }
    {
      short tag=3;
      // typeName=ObjectInfo
      if (!objectInfoExists_) throw new InvalidInput("objectInfo is required");
      serializeShort(tag, false, outputBuf);
      objectInfo_.serializeMessageType(outputBuf, msgLenMap); 
    }
    int msgLen = outputBuf.size()-msgLenIndx-4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);

    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize=inputBuf.available();
      if (fieldTag==1) {
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        // Decodes into the existing Result rather than a new one, so the same nested object is
        // reused across deserializations.
        Result fieldPtr = resultMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag==2) {
        creationTokenExists_ = true;
        requiredTagsSeen.add(fieldTag);
        creationToken_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag==3) {
        objectInfoExists_ = true;
        requiredTagsSeen.add(fieldTag);
        ObjectInfo fieldPtr = objectInfoMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize-inputBuf.available());
    }
    if (msgLen < 0) throw new InvalidInput();

    // All three tags must appear at least once, and a repeated tag counts only once.
    if (requiredTagsSeen.size() < 3) throw new InvalidInput();
  }
}
