/*
 * Holds a link request: a request header, source and destination paths and a hard-link flag, all
 * four required. Each ...Is setter marks its field present. There are no per-field presence
 * getters or reset methods, only reset for the whole message. serializeMessageType throws
 * InvalidInput on the first missing field in tag order 1 to 4, and records its length slot in the
 * caller's map. deSerializeMessageType reads the tagged fields and rejects input unless all four
 * tags appear.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class LinkReq extends ProtocolMessage {
  public LinkReq() {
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

  public String srcPath() { return srcPath_; }
  public void srcPathIs(String srcPath) {
    srcPathExists_ = true;
    srcPath_ = srcPath;
  }

  public String destPath() { return destPath_; }
  public void destPathIs(String destPath) {
    destPathExists_ = true;
    destPath_ = destPath;
  }

  public boolean hardLink() { return hardLink_; }
  public void hardLinkIs(boolean hardLink) {
    hardLinkExists_ = true;
    hardLink_ = hardLink;
  }
  public void reset() {
    headerExists_ = false;
    header_ = new RequestHeader();
    srcPathExists_ = false;
    srcPath_ = "";
    destPathExists_ = false;
    destPath_ = "";
    hardLinkExists_ = false;
    hardLink_ = false;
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
      if (!srcPathExists_) {
        throw new InvalidInput("srcPath is required");
      }
      serializeShort(tag, false, outputBuf);
      serializeString(srcPath_, true, outputBuf);
    }
    {
      short tag = 3;
      if (!destPathExists_) {
        throw new InvalidInput("destPath is required");
      }
      serializeShort(tag, false, outputBuf);
      serializeString(destPath_, true, outputBuf);
    }
    {
      short tag = 4;
      // Required even though a boolean always has a value. hardLink_ counts as missing after
      // reset, so a caller wanting a soft link must still call hardLinkIs(false).
      if (!hardLinkExists_) {
        throw new InvalidInput("hardLink is required");
      }
      serializeShort(tag, false, outputBuf);
      serializeBoolean(hardLink_, true, outputBuf);
    }
    // Counts the header, both paths and the flag, but not the four-byte slot itself.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
                                        throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // Rejected at once if it claims more bytes than the buffer holds.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // The snapshot is taken after the tag, so the difference below charges the field body,
      // including an unknown field's length prefix, against msgLen.
      int savedDataSize = inputBuf.available();
      if (fieldTag == (short) 1) {
        headerExists_ = true;
        requiredTagsSeen.add(fieldTag);
        RequestHeader fieldPtr = headerMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == (short) 2) {
        srcPathExists_ = true;
        requiredTagsSeen.add(fieldTag);
        srcPath_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == (short) 3) {
        destPathExists_ = true;
        requiredTagsSeen.add(fieldTag);
        destPath_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == (short) 4) {
        hardLinkExists_ = true;
        requiredTagsSeen.add(fieldTag);
        hardLink_ = deSerializeBoolean(inputBuf, true, true);
      } else {
        // Unknown tag: a length is read and that many bytes are skipped, and a negative length is
        // rejected before the skip.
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
    // All four required tags must appear. Repeats of one tag count once in the set, so they cannot
    // make up for a missing one.
    if (requiredTagsSeen.size() < 4) {
      throw new InvalidInput();
    }
  }
  private boolean headerExists_;
  private RequestHeader header_;
  private boolean srcPathExists_;
  private String srcPath_;
  private boolean destPathExists_;
  private String destPath_;
  private boolean hardLinkExists_;
  private boolean hardLink_;
}
