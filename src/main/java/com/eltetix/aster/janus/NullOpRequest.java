/*
 * Request message for the null operation; it carries no fields. Serializing writes only a
 * four-byte zero placeholder and records a body length of 0 in msgLenMap under the placeholder's
 * offset. Parsing checks the declared length against the bytes left and skips every field it
 * finds, failing if the fields overrun that length.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class NullOpRequest extends ProtocolMessage {
  public NullOpRequest() {
    reset();
  }

  public void reset() {
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    // Bogus message length
    for (int i = 0; i < 4; i++) {
      outputBuf.write(0);
    }

    // With no fields the body is empty: a placeholder at offset 6 leaves size 10, and 10 - 6 - 4
    // gives 0.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // Set message length
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      // Parsing fieldTag
      deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      // Parsing field message length
      int fieldLen = deSerializeInt(inputBuf, false, false);
      if (fieldLen < 0) {
        throw new InvalidInput();
      }
      // Default: skip this field;
      inputBuf.skip(fieldLen);
      // Subtracts what the length and skip actually consumed, as measured by available(), so an
      // overrun drives msgLen negative and is rejected below.
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    if (requiredTagsSeen.size() < 0) {
      throw new InvalidInput();
    }
  }
}
