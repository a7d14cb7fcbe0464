/*
 * Holds a request with a config version, a path and an rf integer, plus an optional session id,
 * and converts it to and from a tagged, length-prefixed binary layout. Each setter stores a value
 * and marks its field present. reset clears every value and flag, so the three required fields
 * must be set again before serializing. serializeMessageType writes tags 1 to 4 after a four-byte
 * placeholder and reports the body length through msgLenMap. deSerializeMessageType accepts fields
 * in any order and skips tags it does not know.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This message contains the path to the file and the new RF for that file.
 */
public class ChangeRFRequest extends ProtocolMessage {
  public ChangeRFRequest() {
    // Starts from the reset state, so lastKnownConfigVersion, path and rf are all absent and
    // serializing at once throws InvalidInput.
    reset();
  }

  public long lastKnownConfigVersion() {
    return lastKnownConfigVersion_;
  }

  public void lastKnownConfigVersionIs(long val) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = val;
  }

  public String path() {
    return path_;
  }

  public void pathIs(String val) {
    pathExists_ = true;
    path_ = val;
  }

  public int rf() {
    return rf_;
  }

  public void rfIs(int val) {
    rfExists_ = true;
    rf_ = val;
  }

  /**
   * Session Id.
   */
  public boolean sessionIdExists() {
    return sessionIdExists_;
  }

  /**
   * Clearing the flag drops tag 4 from the next serialization; the empty string is only what
   * sessionId() returns meanwhile.
   */
  public void sessionIdReset() {
    sessionIdExists_ = false;
    sessionId_ = "";
  }

  public String sessionId() {
    return sessionId_;
  }

  public void sessionIdIs(String val) {
    sessionIdExists_ = true;
    sessionId_ = val;
  }

  private boolean lastKnownConfigVersionExists_;
  private long lastKnownConfigVersion_;  // 8 bytes
  private boolean pathExists_;
  private String path_;
  private boolean rfExists_;
  private int rf_;  // 4 bytes
  private boolean sessionIdExists_;
  private String sessionId_ = "";

  @Override
  public void reset() {
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    pathExists_ = false;
    path_ = "";
    rfExists_ = false;
    rf_ = 0;
    sessionIdExists_ = false;
    sessionId_ = "";
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Offset of the length placeholder; it becomes the msgLenMap key so the reserved bytes can be
    // filled once the body size is known.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);  // this will be filled in later
    }
    short tag;
    tag = 1;
    // Required fields are checked in tag order, so a missing path or rf throws after earlier tags
    // are already in outputBuf.
    if (!lastKnownConfigVersionExists_) {
      throw new InvalidInput("lastKnownConfigVersion is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(lastKnownConfigVersion_, true, outputBuf);
    tag = 2;
    if (!pathExists_) {
      throw new InvalidInput("path is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeUtf8String(path_, true, outputBuf);
    tag = 3;
    if (!rfExists_) {
      throw new InvalidInput("rf is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(rf_, true, outputBuf);
    tag = 4;
    if (sessionIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(sessionId_, true, outputBuf);
    }
    // Counts only the body after the placeholder: with outputBuf at 10 bytes on entry and 50 here,
    // msgLen is 50 - 10 - 4 = 36.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // update the message length at reserved offset
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    short fieldTag;
    int msgLen, savedDataSize;
    // A declared length larger than the remaining bytes is rejected before any field is parsed.
    msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (fieldTag == 1) {  // lastKnownConfigVersion
        lastKnownConfigVersionExists_ = true;
        requiredTagsSeen.add(fieldTag);
        lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 2) {  // path
        pathExists_ = true;
        requiredTagsSeen.add(fieldTag);
        path_ = deSerializeUtf8String(inputBuf, true, true);
      } else if (fieldTag == 3) {  // rf
        rfExists_ = true;
        requiredTagsSeen.add(fieldTag);
        rf_ = deSerializeInt(inputBuf, true, true);
      } else if (fieldTag == 4) {  // sessionId
        sessionIdExists_ = true;
        sessionId_ = deSerializeString(inputBuf, true, true);
      } else {  // skip all other tags that do not match
        // Unknown tags must carry a four-byte length; that prefix and the skipped bytes are both
        // charged to msgLen through the available() difference.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A negative remainder means the last field ran past the declared length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Repeated tags enter the set once, so this passes only if tags 1, 2 and 3 each appeared; a
    // repeat just overwrites the earlier value.
    if (requiredTagsSeen.size() < 3) {
      throw new InvalidInput();
    }
  }
};
