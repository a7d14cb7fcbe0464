/*
 * Writes and reads a message that has no fields of its own. Writing reserves the four-byte length
 * slot and records an empty body in msgLenMap. Reading takes the declared length, rejects it if it
 * exceeds what remains, and passes over whatever tagged fields arrive until that length is spent.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class NullOpResponse extends ProtocolMessage {
  public NullOpResponse() {
    reset();
  }

  /**
   * Nothing to clear, since the message holds no state.
   */
  public void reset() {
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Offset of the four zero bytes; it is the key under which the body length is stored in
    // msgLenMap.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write (0);
    }
    // Always zero here, since nothing is written after the placeholder.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put (msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // A declared length larger than the bytes still in the buffer is rejected before anything is
    // read. When the declared length is zero, the loop is never entered.
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    int fieldLen;
    int savedDataSize;
    while (msgLen > 0) {
      // This message has no fields; every incoming field is skipped.
      deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      fieldLen = deSerializeInt(inputBuf, false, false);
      if (fieldLen < 0) throw new InvalidInput ();
      inputBuf.skip(fieldLen);
      // Takes off the bytes the length prefix and skipped body used, found from the drop in
      // available().
      msgLen -=  savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) throw new InvalidInput();
    // --- Check that all the required fields have come in.
    if (requiredTagsSeen.size() < 0) throw new InvalidInput();
  }
}
