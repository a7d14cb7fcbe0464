/*
 * Holds a close request for a long handle, with a required config version and an optional session
 * id and FileSplitMap, and converts it to and from a tagged binary layout. lastKnownConfigVersion
 * (tag 1) and handle (tag 2) are required. sessionId (tag 3) and splitMap (tag 4) are written only
 * when their flags are set. The split map is nested and serialized by its own
 * serializeMessageType, which shares the msgLenMap so each nested length placeholder is recorded
 * in the same map.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This message closes a file associated with the passed handle.
 */
public class CloseFileRequest extends ProtocolMessage {
  public CloseFileRequest() {
    reset();
  }

  public long lastKnownConfigVersion() {
    return lastKnownConfigVersion_;
  }

  public void lastKnownConfigVersionIs(long val) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = val;
  }

  public long handle() {
    return handle_;
  }

  public void handleIs(long val) {
    handleExists_ = true;
    handle_ = val;
  }

  /**
   * Session Id.
   */
  public boolean sessionIdExists() {
    return sessionIdExists_;
  }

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

  public boolean splitMapExists() {
    return splitMapExists_;
  }

  /**
   * After this, splitMap() returns null until splitMapMutable creates a new map.
   */
  public void splitMapReset() {
    splitMapExists_ = false;
    splitMap_ = null;
  }

  public FileSplitMap splitMap() {
    return splitMap_;
  }

  /**
   * Only this method and the tag 4 branch of deserialization set splitMapExists_, and both pass
   * through the null check here, so a split map marked present is never null when serialized. An
   * existing map is returned as is, so a repeated tag 4 reads into the same object again.
   */
  public FileSplitMap splitMapMutable() {
    splitMapExists_ = true;
    if (null == splitMap_) splitMap_ = new FileSplitMap();
    return splitMap_;
  }

  private boolean lastKnownConfigVersionExists_;
  private long lastKnownConfigVersion_;  // 8 bytes
  private boolean handleExists_;
  private long handle_;  // 8 bytes
  private boolean sessionIdExists_;
  private String sessionId_ = "";
  private boolean splitMapExists_;
  private FileSplitMap splitMap_;

  @Override
  public void reset() {
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    handleExists_ = false;
    handle_ = 0;
    sessionIdExists_ = false;
    sessionId_ = "";
    splitMapExists_ = false;
    splitMap_ = null;
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Offset of the four reserved bytes; it keys the msgLenMap entry that carries this body's
    // length.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);  // this will be filled in later
    }
    short tag;
    tag = 1;
    if (!lastKnownConfigVersionExists_) {
      throw new InvalidInput("lastKnownConfigVersion is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(lastKnownConfigVersion_, true, outputBuf);
    tag = 2;
    if (!handleExists_) {
      throw new InvalidInput("handle is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(handle_, true, outputBuf);
    tag = 3;
    if (sessionIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(sessionId_, true, outputBuf);
    }
    tag = 4;
    if (splitMapExists_) {
      serializeShort(tag, false, outputBuf);
      splitMap_.serializeMessageType(outputBuf, msgLenMap);
    }
    // The count includes any nested split map bytes with its own placeholder: entry at 0 and size
    // 60 here give 60 - 0 - 4 = 56.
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
    // Rejects a declared length that exceeds the bytes left, before any field is read.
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
      } else if (fieldTag == 2) {  // handle
        handleExists_ = true;
        requiredTagsSeen.add(fieldTag);
        handle_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 3) {  // sessionId
        sessionIdExists_ = true;
        sessionId_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 4) {  // splitMap
        splitMapExists_ = true;
        FileSplitMap fieldPtr = splitMapMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else {  // skip all other tags that do not match
        // An unknown tag's four-byte length and the skipped bytes are both subtracted from msgLen
        // through the available() difference.
        int fieldLen = deSerializeInt(inputBuf, false, false);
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
    // Both tags 1 and 2 must have appeared; optional tags 3 and 4 never enter the set.
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }
  }
};
