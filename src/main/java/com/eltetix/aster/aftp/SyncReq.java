/*
 * Holds a sync request made of a required request header, an optional file handle and an optional
 * path. It encodes the request as a length-prefixed sequence of tagged fields. Setters raise each
 * field's Exists flag, and serialization emits only flagged fields after the mandatory header.
 * Deserialization raises the flag for each tag it finds and leaves untouched any field that is
 * absent.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class SyncReq extends ProtocolMessage {

  private boolean headerExists_;
  private RequestHeader header_;

  private boolean fhExists_;
  private long fh_;

  private boolean pathExists_;
  private String path_;

  public SyncReq() {
    reset();
  }

  public RequestHeader header() {
    return header_;
  }

  public RequestHeader headerMutable() {
    headerExists_ = true;
    if (header_ == null) {
      header_ = new RequestHeader();
    }
    return header_;
  }

  public boolean fhExists() {
    return fhExists_;
  }

  public void fhReset() {
    fhExists_ = false;
    fh_ = 0;
  }

  public long fh() {
    return fh_;
  }

  public void fhIs(long fh) {
    fhExists_ = true;
    fh_ = fh;
  }

  public boolean pathExists() {
    return pathExists_;
  }

  /**
   * Clears the flag and restores the same default that reset() gives, so a later serialize omits
   * tag 3.
   */
  public void pathReset() {
    pathExists_ = false;
    path_ = "";
  }

  public String path() {
    return path_;
  }

  public void pathIs(String path) {
    pathExists_ = true;
    path_ = path;
  }

  public void reset() {
    headerExists_ = false;
    header_ = new RequestHeader();
    fhExists_ = false;
    fh_ = 0;
    pathExists_ = false;
    path_ = "";
  }

  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer,Integer> msgLenMap) throws InvalidInput {

    // Writes four placeholder bytes, then the tag 1 header, then tags 2 and 3 only if they are
    // set.
    int msgLenIndx = outputBuf.size();
    for(int i=0; i<4; ++i) {
      outputBuf.write(0);
    }

    short tag;

    tag = 1;
    if (!headerExists_) {
      throw new InvalidInput("header is required");
    }
    serializeShort(tag, false, outputBuf);
    header_.serializeMessageType(outputBuf, msgLenMap);

    tag = 2;
    if (fhExists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(fh_, true, outputBuf);
    }

    tag = 3;
    if (pathExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(path_, true, outputBuf);
    }

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {

    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    // Reads the body length first. Because fh and path are optional, a body holding only the
    // header decodes successfully.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    int tag;
    while(msgLen > 0) {
      tag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (tag == 1) {
        headerExists_ = true;
        requiredTagsSeen.add((short)tag);
        RequestHeader fieldPtr = headerMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (tag == 2) {
        fhExists_ = true;
        fh_ = deSerializeLong(inputBuf, true, true);
      } else if (tag == 3) {
        pathExists_ = true;
        path_ = deSerializeString(inputBuf, true, true);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      // The tag's two bytes are taken off before savedDataSize is captured, so this subtraction
      // counts only the field value.
      msgLen -= savedDataSize - inputBuf.available();
    }

    if (msgLen < 0) {
      throw new InvalidInput();
    }

    // The header is the only required tag here, so seeing it once is enough.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }

  }
}
