/*
 * Holds a response with one required Result and converts it to and from the shared tagged,
 * length-prefixed layout. The Result is written as tag 1 by its own serializeMessageType, which is
 * given the same msgLenMap so its length entry joins this message's.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CloseSessionResponse extends ProtocolMessage {
  public CloseSessionResponse() {
    reset();
  }

  public Result result() {
    return result_;
  }

  /**
   * Lazily builds the Result and marks it present; callers populate it through the returned
   * reference before serializing.
   */
  public Result resultMutable() {
    resultExists_ = true;
    if (null == result_) result_ = new Result();
    return result_;
  }

  private boolean resultExists_;
  private Result result_;

  @Override
  public void reset() {
    resultExists_ = false;
    // The fresh Result after reset is non-null, but serialization throws until resultMutable sets
    // the flag.
    result_ = new Result();
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);  // this will be filled in later
    }
    short tag;
    tag = 1;
    if (!resultExists_) {
      throw new InvalidInput("result is required");
    }
    serializeShort(tag, false, outputBuf);
    result_.serializeMessageType(outputBuf, msgLenMap);
    // Covers the nested Result and its placeholder: entry at 0 and size 12 here give 8.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // update the message length at reserved offset
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    short fieldTag;
    int msgLen, savedDataSize;
    msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (fieldTag == 1) {  // result
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        Result fieldPtr = resultMutable();
        // The nested Result reads its own length-prefixed body; the bytes it takes are then
        // charged to msgLen.
        fieldPtr.deSerializeMessageType(inputBuf);
      } else {  // skip all other tags that do not match
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Fails when tag 1 was never seen.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }
  }
};
