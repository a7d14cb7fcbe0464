package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * parameters to delete a file.
 **/
public class DeletePathRequest extends ProtocolMessage {

  /**
   * Every field starts absent. lastKnownConfigVersion and path must both be set before
   * serializing.
   */
  public DeletePathRequest() {
    reset();
  }

  /** last known cluster config version */
  public long lastKnownConfigVersion() {
    return lastKnownConfigVersion_;
  }

  /** update value of last known cluster config version */
  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = lastKnownConfigVersion;
  }
  /** logical path of file to be deleted */
  public String path() {
    return path_;
  }

  /** update value of logical path of file to be deleted */
  public void pathIs(String path) {
    pathExists_ = true;
    path_ = path;
  }
  /** sessionId used for authorization */
  public boolean sessionIdExists() {
    return sessionIdExists_;
  }

  /** reset to inexisted state */
  public void sessionIdReset() {
    sessionIdExists_ = false;
    sessionId_ = "";
  }
  /** sessionId used for authorization (if exists) */
  public String sessionId() {
    return sessionId_;
  }

  /** update value of sessionId used for authorization */
  public void sessionIdIs(String sessionId) {
    sessionIdExists_ = true;
    sessionId_ = sessionId;
  }

  @Override public void reset() {
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    pathExists_ = false;
    path_ = "";
    sessionIdExists_ = false;
    sessionId_ = "";
  }

  // Required field is:
  // - lastKnownConfigVersion
  private boolean lastKnownConfigVersionExists_;
  private long lastKnownConfigVersion_;
  // Required field is:
  // - path
  private boolean pathExists_;
  private String path_;
  // Optional field
  private boolean sessionIdExists_;
  private String sessionId_;
  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // message len is not known at the moment. Pad 4 byte 0
    int msgLenIndx = outputBuf.size();
    // Placeholder for the body length. msgLenMap gets its offset and the length computed at the
    // end.
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }
    // Serialize lastKnownConfigVersion
    short tag = 1;
    if (!lastKnownConfigVersionExists_) {
      throw new InvalidInput("lastKnownConfigVersion is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(lastKnownConfigVersion_, true, outputBuf);

    // Serialize path
    tag = 2;
    if (!pathExists_) {
      throw new InvalidInput("path is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeUtf8String(path_, true, outputBuf);

    // Serialize sessionId
    tag = 3;
    // The optional sessionId takes tag 3 in this message. It is written only when set, with
    // serializeString, and matched by deSerializeString on read.
    if (sessionIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(sessionId_, true, outputBuf);
    }
    // Now fill in message length
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // Example: a prefix at offset 0 and 40 bytes in outputBuf afterwards give msgLen 36.
    msgLenMap.put(msgLenIndx, msgLen);
  }

  /**
   * Absent fields keep whatever the object held before, including sessionId.
   */
  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    // haven't seen any required fields yet.
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    // Deserialize message length
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Rejects a declared length larger than the bytes left, before any field is read.
    if (inputBuf.available() < msgLen) {
      // not enough left
      throw new ProtocolMessage.InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int fieldLen = 0;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        // lastKnownConfigVersion
        lastKnownConfigVersionExists_ = true;
        requiredTagsSeen.add(fieldTag);
        lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 2) {
        // path
        pathExists_ = true;
        requiredTagsSeen.add(fieldTag);
        path_ = deSerializeUtf8String(inputBuf, true, true);
      } else if (fieldTag == 3) {
        // sessionId
        sessionIdExists_ = true;
        sessionId_ = deSerializeString(inputBuf, true, true);
      } else {
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      // Bytes consumed are measured from available(). msgLen stays accurate even when skip()
      // covers fewer bytes than fieldLen.
      fieldLen = savedDataSize - inputBuf.available();
      msgLen -= fieldLen;
    }
    if (msgLen < 0) {
      throw new ProtocolMessage.InvalidInput();
    }
    // Tags 1 and 2 must both appear. The set ignores duplicates and never holds tag 3.
    if (requiredTagsSeen.size() < 2) {
      throw new ProtocolMessage.InvalidInput();
    }
  }
}
