/*
 * Holds an exit response whose single required field is a response header, and converts it to and
 * from a tagged binary body. Serialization writes a four-byte length placeholder, then tag 1 and
 * the header, and records the placeholder offset and body length in msgLenMap. It throws if
 * headerMutable was never called. Deserialization reads tag-value pairs up to the declared length,
 * skips unknown tags, and requires tag 1.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ExitRes extends ProtocolMessage {
  private boolean headerExists_;
  private ResponseHeader header_;


  public ExitRes() {
    reset();
  }



  /**
   * header accessor methods
   */
  public ResponseHeader header() {
    return header_;
  }

  public ResponseHeader headerMutable() {
    headerExists_ = true;
    if (header_ == null) {
      header_ = new ResponseHeader();
    }
    return header_;
  }


  public void reset() {
    headerExists_ = false;
    header_ = new ResponseHeader();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    short tag;
    int msgLenIndx;
    int msgLen;


    msgLenIndx = outputBuf.size();
    int i;
    for (i = 0; i < 4; i++) {
      outputBuf.write(0);
    }

    tag = 1;
    if (!headerExists_) {
      throw new InvalidInput("header is required");
    }

    serializeShort(tag, false, outputBuf);
    header_.serializeMessageType(outputBuf, msgLenMap);

    // The body length excludes the four placeholder bytes; for example, a header writing 8 bytes
    // gives 2 + 8 = 10.
    msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    short fieldTag;
    int msgLen;
    int fieldLen;
    int savedDataSize;
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();


    msgLen = deSerializeInt(inputBuf, false, true);

    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        headerExists_ = true;
        requiredTagsSeen.add(fieldTag);
        ResponseHeader header = headerMutable();
        header.deSerializeMessageType(inputBuf);
      } else {
        fieldLen = deSerializeInt(inputBuf, false, false);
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

    // requiredTagsSeen only collects tag 1 here, so a size below 1 means the header never arrived,
    // even if other fields were skipped.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }
  }
}
