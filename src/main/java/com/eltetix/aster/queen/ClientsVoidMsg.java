package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A message with no fields: it serializes as only a zero length and, when read, skips every field
 * it is given.
 */
public class ClientsVoidMsg extends ProtocolMessage {
  public ClientsVoidMsg() {
    reset();  // called to ensure that _.*Exists_ are finally set right
  }

  @Override
  public void reset() {
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {

    int msgLenIndx = outputBuf.size();
    // write 4-byte msg-field len
    for(int i=0; i< 4; i++) outputBuf.write(0);

    // len: that goes by arrIndex
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // Nothing follows the placeholder, so the recorded length is always 0.
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    int msgLen = deSerializeInt(inputBuf, false, true);
    if(inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    int savedDataSize;

    while (msgLen > 0) {
      // get the field-tag
      deSerializeShort(inputBuf, false, false);
      msgLen -= 2;

      // remember remainingBytes to determine # of bytes parsed in
      // this iteration
      savedDataSize = inputBuf.available();

      // skip the field by reading int-len and then skipping that
      // # of bytes in the inputBuf
      int fieldLen = deSerializeInt(inputBuf, false, false);
      if (fieldLen < 0)
        throw new InvalidInput();
      inputBuf.skip(fieldLen);
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0)
      throw new InvalidInput();
    if (requiredTagsSeen.size() < 0)
      throw new InvalidInput();
  }
}
