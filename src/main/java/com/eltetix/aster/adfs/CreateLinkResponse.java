/*
 * Wraps a single required Result as a length-prefixed message body: serialization writes a
 * four-byte zero placeholder, tag 1 and the nested Result, then records the body length against
 * the placeholder's offset. Deserialization reads the length, walks tag-prefixed fields until that
 * length is used up, and rejects the body if the fields overrun it or tag 1 never appears.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * result of create symbolic link.
 **/
public class CreateLinkResponse extends ProtocolMessage {

  public CreateLinkResponse() {
    reset();
  }

  /** result of this metadata call */
  public Result result() {
    return result_;
  }

  /** get mutable object to result */
  public Result resultMutable() {
    // Calling this is the only way to mark the result present, which serialization requires;
    // result() alone leaves the flag false.
    resultExists_ = true;
    if (result_ == null) {
      result_ = new Result();
    }
    return result_;
  }

  @Override public void reset() {
    resultExists_ = false;
    // A fresh Result even when not present, so result() after reset returns a non-null object.
    result_ = new Result();
  }

  // Required field is:
  // - result
  private boolean resultExists_;
  private Result result_;
  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // message len is not known at the moment. Pad 4 byte 0
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }
    // Serialize result
    short tag = 1;
    if (!resultExists_) {
      throw new InvalidInput("result is required");
    }
    serializeShort(tag, false, outputBuf);
    // The nested Result writes its own body and length entry into the same buffer and map.
    result_.serializeMessageType(outputBuf, msgLenMap);
    // Now fill in message length
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // The map is keyed by the offset of the zero placeholder written above.
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    // haven't seen any required fields yet.
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    // Deserialize message length
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      // not enough left
      throw new ProtocolMessage.InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int fieldLen = 0;
      // Consumption is measured from available() so nested and skipped fields are charged by the
      // bytes actually read, not by a declared length.
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        // result
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        Result fieldPtr = resultMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else {
        // Unknown tags carry a length so they can be skipped; e.g. if this length and 3 skipped
        // bytes consume 7 bytes, msgLen drops by 2 plus 7.
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      fieldLen = savedDataSize - inputBuf.available();
      msgLen -= fieldLen;
    }
    // A negative remainder means the last field ran past the declared body length.
    if (msgLen < 0) {
      throw new ProtocolMessage.InvalidInput();
    }
    if (requiredTagsSeen.size() < 1) {
      throw new ProtocolMessage.InvalidInput();
    }
  }
}
