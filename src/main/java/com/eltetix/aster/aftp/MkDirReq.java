/*
 * Holds a make-directory request: a required request header and path, and an optional recursive
 * flag that defaults to true. serializeMessageType writes tags 1, 2 and 4, since no tag 3 is
 * defined here, and records a four-byte length slot in the caller's map. deSerializeMessageType
 * reads the fields back, passes over unknown tags by their length prefix, and requires tags 1 and
 * 2.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class MkDirReq extends ProtocolMessage {
  public MkDirReq() {
    reset();
  }

  public RequestHeader header() { return header_; }
  public RequestHeader headerMutable() {
    headerExists_ = true;
    if (header_ == null) {
      header_ = new RequestHeader();
    }
    return header_;
  }

  public String path() { return path_; }
  public void pathIs(String path) {
    pathExists_ = true;
    path_ = path;
  }

  public boolean recursiveExists() { return recursiveExists_; }
  /**
   * Restores the default of true and marks the flag absent, so tag 4 is left out of the output.
   */
  public void recursiveReset() { recursiveExists_ = false; recursive_ = true; }
  public boolean recursive() { return recursive_; }
  public void recursiveIs(boolean recursive) {
    recursiveExists_ = true;
    recursive_ = recursive;
  }
  public void reset() {
    headerExists_ = false;
    header_ = new RequestHeader();
    pathExists_ = false;
    path_ = "";
    recursiveExists_ = false;
    recursive_ = true;
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer,Integer> msgLenMap)
                                      throws InvalidInput  {
    int msgLenIndx = outputBuf.size();
    // placeholder for the message length, recorded in msgLenMap below
    for (int i = 0; i < 4; i++) {
      outputBuf.write(0);
    }
    {
      short tag = 1;
      if (!headerExists_) {
        throw new InvalidInput("header is required");
      }
      serializeShort(tag, false, outputBuf);
      header_.serializeMessageType(outputBuf, msgLenMap);
    }
    {
      short tag = 2;
      if (!pathExists_) {
        throw new InvalidInput("path is required");
      }
      serializeShort(tag, false, outputBuf);
      serializeString(path_, true, outputBuf);
    }
    {
      short tag = 4;
      // Written only after recursiveIs. A request that never set it sends no tag 4, even though
      // recursive() returns true.
      if (recursiveExists_) {
        serializeShort(tag, false, outputBuf);
        serializeBoolean(recursive_, true, outputBuf);
      }
    }
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
                                        throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Guards against a length that claims more bytes than remain.
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    // Each iteration charges the 2-byte tag and then the body's consumed bytes to msgLen. For
    // example, a declared 10 with one 8-byte field body ends at 0.
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == (short) 1) {
        headerExists_ = true;
        requiredTagsSeen.add(fieldTag);
        RequestHeader fieldPtr = headerMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == (short) 2) {
        pathExists_ = true;
        requiredTagsSeen.add(fieldTag);
        path_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == (short) 4) {
        recursiveExists_ = true;
        recursive_ = deSerializeBoolean(inputBuf, true, true);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Tags 1 and 2 must both appear; tag 4 is optional and not counted.
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }
  }
  private boolean headerExists_;
  private RequestHeader header_;
  private boolean pathExists_;
  private String path_;
  private boolean recursiveExists_;
  private boolean recursive_;
}
