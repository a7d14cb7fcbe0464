/*
 * Represents a message with no fields: serialization writes only the 4-byte length slot and
 * records a body length of 0, and deserialization reads the declared length and steps over every
 * tag it finds.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsNodeInfoMsg extends ProtocolMessage {

  
  public ClientsNodeInfoMsg() {
    reset();
  }

  
  @Override
  public void reset() {
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i=0; i<4; i++) {
      // This value is filled in later.
      outputBuf.write(0);
    }
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    int savedDataSize;
    while (msgLen > 0) {
      // The tag is read and discarded; each field is treated as an int length followed by that
      // many bytes to skip.
      deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
	int fieldLen = deSerializeInt(inputBuf, false, false);
	if (fieldLen<0) {
	  throw new InvalidInput();
	}
	inputBuf.skip(fieldLen);
      msgLen -= (savedDataSize - inputBuf.available());

    }
    // Refused if the skipped fields overran the declared length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    if (requiredTagsSeen.size() < 0) {
      throw new InvalidInput();
    }
  }

}
