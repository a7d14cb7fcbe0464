/*
 * Reply to a permission change, holding one required Result under tag 1. Encoding writes a
 * four-byte length placeholder, the tag and the nested Result, whose own length entry goes into
 * the same msgLenMap, and then records this message's length. Decoding bounds the tag loop by the
 * declared length, delegates tag 1 to Result and steps over unknown tags.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class SetPermissionsResponse extends ProtocolMessage {
  public SetPermissionsResponse() {
    reset();
  }

  private boolean resultExists_;
  private Result result_;
  public Result result() {
    return result_;
  }
  public Result resultMutable() {
    resultExists_ = true;
    if (result_ == null)
      result_ = new Result();
    return result_;
  }

  public void reset() {
    resultExists_ = false;
    // reset replaces the Result with a fresh one, so a reference obtained earlier from result() is
    // no longer the one serialized.
    result_ = new Result();
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
             HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    // placeholder for the message length, filled in later from msgLenMap
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);
    short tag;
    tag = 1;
    if (!resultExists_) {
      throw new InvalidInput("result is required");
    }
    serializeShort(tag, false, outputBuf);
    result_.serializeMessageType(outputBuf, msgLenMap);
    // After this put, msgLenMap holds one entry from Result's placeholder and one from this
    // message's, each keyed by its offset.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx,msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
             throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen = msgLen - 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        Result resultField = resultMutable();
        resultField.deSerializeMessageType(inputBuf);
      } else {
        // unknown field: skip over its payload
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen = msgLen - (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Fails when tag 1 never appeared, even if unknown tags consumed the whole declared length.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }
  }
}
