/*
 * Holds a copy request with a required request header and two required strings, src and dest, and
 * converts it to and from a tagged binary body. Setters and headerMutable mark each field present.
 * serializeMessageType writes a length placeholder and then each field as a short tag and its
 * value, and fails if any field is unmarked. deSerializeMessageType reads tag-value pairs in any
 * order, skips unknown tags, and fails unless all three tags appeared.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CopyReq extends ProtocolMessage {
  private boolean headerExists_;
  private RequestHeader header_;
  private boolean srcExists_;
  private String src_;
  private boolean destExists_;
  private String dest_;


  public CopyReq() {
    reset();
  }



  /**
   * header accessor methods
   */
  public RequestHeader header() {
    return header_;
  }

  /**
   * Unlike header(), this marks the header present; a header filled in only through header() is
   * not written, and serialization then fails with "header is required".
   */
  public RequestHeader headerMutable() {
    headerExists_ = true;
    if (header_ == null) {
      header_ = new RequestHeader();
    }
    return header_;
  }


  /**
   * src accessor methods
   */
  public String src() {
    return src_;
  }

  public void srcIs(String src) {
    srcExists_ = true;
    src_ = src;
  }


  /**
   * dest accessor methods
   */
  public String dest() {
    return dest_;
  }

  public void destIs(String dest) {
    destExists_ = true;
    dest_ = dest;
  }


  public void reset() {
    headerExists_ = false;
    header_ = new RequestHeader();
    srcExists_ = false;
    src_ = "";
    destExists_ = false;
    dest_ = "";
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    short tag;
    int msgLenIndx;
    int msgLen;


    // Four zero bytes reserve room for the body length; at the end, the placeholder's offset and
    // the count of bytes written after it are stored in msgLenMap.
    msgLenIndx = outputBuf.size();
    int i;
    for (i = 0; i < 4; i++) {
      outputBuf.write(0);
    }

    tag = 1;
    // If a required field is missing, the bytes already written stay in outputBuf, so a failed
    // call leaves a partial message behind.
    if (!headerExists_) {
      throw new InvalidInput("header is required");
    }

    serializeShort(tag, false, outputBuf);
    header_.serializeMessageType(outputBuf, msgLenMap);

    tag = 2;
    if (!srcExists_) {
      throw new InvalidInput("src is required");
    }

    serializeShort(tag, false, outputBuf);
    serializeString(src_, true, outputBuf);

    tag = 3;
    if (!destExists_) {
      throw new InvalidInput("dest is required");
    }

    serializeShort(tag, false, outputBuf);
    serializeString(dest_, true, outputBuf);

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

    // Each pass subtracts 2 for the tag plus the bytes the field consumed, taken from the drop in
    // available(); for example, a declared length of 12 with one field whose value uses 10 bytes
    // ends at 0.
    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        headerExists_ = true;
        requiredTagsSeen.add(fieldTag);
        RequestHeader header = headerMutable();
        header.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 2) {
        srcExists_ = true;
        requiredTagsSeen.add(fieldTag);
        src_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 3) {
        destExists_ = true;
        requiredTagsSeen.add(fieldTag);
        dest_ = deSerializeString(inputBuf, true, true);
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

    if (requiredTagsSeen.size() < 3) {
      throw new InvalidInput();
    }
  }
}
