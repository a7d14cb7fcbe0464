/*
 * Encodes and decodes a message that carries no fields. Serialization writes only a four-byte zero
 * placeholder for the body length, then records the placeholder's position and the body length in
 * msgLenMap. Deserialization reads the declared length, then steps over every tagged field it
 * finds using that field's own length prefix, so a body that does contain fields is still
 * accepted.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class NullOpRequest
    extends ProtocolMessage {

  public NullOpRequest() {
    reset();
  }

  public void reset() {
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf, 
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int msgLenMap_serializeIter = 0; 
        msgLenMap_serializeIter < 4; msgLenMap_serializeIter++) {
      outputBuf.write(0);
    }
    
    // Nothing is written after the placeholder, so the recorded body length is always 0.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) throw new InvalidInput();

    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
    
      int fieldLen = deSerializeInt(inputBuf, false, false);
      if (fieldLen < 0) throw new InvalidInput();
      inputBuf.skip(fieldLen);
    
      msgLen -= (savedDataSize - inputBuf.available());
    }

    if (msgLen < 0) throw new InvalidInput();
    if (requiredTagsSeen.size() < 0) throw new InvalidInput();
  }
}
