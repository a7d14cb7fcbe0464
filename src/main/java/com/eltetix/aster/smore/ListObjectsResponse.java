/*
 * Carries the reply to a list-objects request: a required Result, a repeated list of ObjectInfo
 * entries and an optional string, in the same tagged, length-prefixed form as the other messages.
 * Nested Result and ObjectInfo messages are written and read through their own
 * serializeMessageType and deSerializeMessageType on the same buffer. They therefore share
 * msgLenMap, and each records its own length placeholder.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ListObjectsResponse extends ProtocolMessage {
  private boolean resultExists_;
  private Result result_;

  /**
   * The list has no Exists flag. An empty list means the field is simply not written.
   */
  private Vector<ObjectInfo> objectInfos_;

  private boolean objectInfosStringExists_;
  private String objectInfosString_;

  public ListObjectsResponse() {
    super();
    reset();
  }
  public Result  result() { return result_; }
  /**
   * Marks result as present and creates it if it is null, so callers can fill it in place. reset()
   * already assigns a new Result, so the null branch matters only if result_ was cleared some
   * other way.
   */
  public Result  resultMutable() {
    resultExists_ = true;
    if (result_ == null)
      result_ = new Result();
    return result_;
  }

  public Vector<ObjectInfo>  objectInfos() { return objectInfos_; }
  /**
   * Returns the same Vector as objectInfos(), and entries added to it are serialized directly.
   */
  public Vector<ObjectInfo>  objectInfosMutable() { return objectInfos_; }

  public boolean objectInfosStringExists() { return objectInfosStringExists_; }
  public void    objectInfosStringReset() {
    objectInfosStringExists_ = false;
    objectInfosString_ = "";
  }
  public String  objectInfosString() { return objectInfosString_; }
  public void    objectInfosStringIs(String objectInfosString) {
    objectInfosStringExists_ = true;
    objectInfosString_ = objectInfosString;
  }

  public void reset() {
    resultExists_  = false;
    result_  =  new Result();
    objectInfos_  = new Vector<ObjectInfo>();
    objectInfosStringExists_  = false;
    objectInfosString_  =  "";
  }
  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
    int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++)
		  outputBuf.write(0);
    short fieldId = 1;
    if (!resultExists_)
      throw new ProtocolMessage.InvalidInput("result is required");
    serializeShort(fieldId, false, outputBuf); 
    // The nested message writes its own 4-byte placeholder and adds its own msgLenMap entry, which
    // all counts toward this message's body length.
    result_.serializeMessageType(outputBuf, msgLenMap);
    fieldId = 2;
    if (objectInfos_.size() > 0) {
      // A repeated field is written as one tag-2 entry per element, each followed by that
      // element's nested message.
      for (int i = 0; i < objectInfos_.size(); i++) {
        serializeShort(fieldId, false, outputBuf); 
        assert(objectInfos_.get(i) != null);
        objectInfos_.get(i).serializeMessageType(outputBuf, msgLenMap);
      }
    }
    fieldId = 3;
    if (objectInfosStringExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeString(objectInfosString_, true, outputBuf);
    }
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(new Integer(msgLenIndx), new Integer(msgLen));
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws
      ProtocolMessage.InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen)
      throw new ProtocolMessage.InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen = msgLen - 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        resultExists_ = true;
        requiredTagsSeen.add((Short) fieldTag);

        // Goes through resultMutable() so the existing Result object is filled rather than
        // replaced.
        Result fieldPtr = resultMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      }
      else if (fieldTag == 2) {

        ObjectInfo val = new ObjectInfo();
        val.deSerializeMessageType(inputBuf);
        // Entries are appended, so decoding into an object that already holds entries, without
        // reset(), adds to them.
        objectInfos_.add(val);
      }
      else if (fieldTag == 3) {
        objectInfosStringExists_ = true;

        objectInfosString_ = deSerializeString(inputBuf, true, true);
      }
      else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new ProtocolMessage.InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen = msgLen - (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0)
      throw new ProtocolMessage.InvalidInput();
    // Only tag 1 is required, and the list and string may be absent.
    if (requiredTagsSeen.size() < 1)
      throw new ProtocolMessage.InvalidInput();
  }
}
