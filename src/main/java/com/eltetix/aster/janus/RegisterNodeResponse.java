package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Carries one required Result. Serializing throws InvalidInput unless resultMutable has been
 * called since the last reset.
 */
public class RegisterNodeResponse extends ProtocolMessage {

  // --- Start declaring fields.
  private boolean resultExists_;
  private Result result_;
  // --- End of declaring fields.

  public RegisterNodeResponse() {
    reset();
  }


  // --- Start access methods
  // --- Field definitions for result_ Result:
  public Result result() {
    return result_;
  }

  public Result resultMutable() {
    resultExists_ = true;
    if (result_ == null) {
      result_ = new Result();
    }
    return result_;
  }

  // --- End of access methods


  public void reset() {
    // --- initialize all the member fields to their default values.
    resultExists_ = false;
    result_ = new Result();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write (0);
    }
    //--- Start serializing fields of the message.
    short fieldTag;
    fieldTag = 1;
    if (!resultExists_) throw new InvalidInput ("result is required");
    serializeShort(fieldTag, /*optimize*/ false, outputBuf);
    // Example: with a Result body of B bytes, this message's length is 2 tag bytes plus 4
    // placeholder bytes plus B, which is 6 + B.
    result_.serializeMessageType(outputBuf, msgLenMap);
    // --- End serializing fields of the message.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put (msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    int fieldLen;
    int savedDataSize;
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        {
          Result fieldPtr;
          fieldPtr = resultMutable();
          fieldPtr.deSerializeMessageType(inputBuf);
        }
      }
      else {
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput ();
        inputBuf.skip(fieldLen);
      }
      // The bytes the field consumed, including the nested Result's own length prefix, are
      // measured through available().
      msgLen -=  savedDataSize - inputBuf.available();
    }
    // A field that runs past the declared length drives msgLen below zero.
    if (msgLen < 0) throw new InvalidInput();
    // --- Check that all the required fields have come in.
    if (requiredTagsSeen.size() < 1) throw new InvalidInput();
  }
}
