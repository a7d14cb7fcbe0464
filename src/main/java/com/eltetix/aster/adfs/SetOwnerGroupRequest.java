/*
 * Builds and parses the request to change a path's owner and group. lastKnownConfigVersion (tag 1)
 * and path (tag 2) are required, while sessionId, owner and group (tags 3 to 5) are optional and
 * each is sent only when its setter has marked it present. Serialization writes the tags in
 * ascending order after a four-byte length placeholder and records the placeholder offset and body
 * length in msgLenMap. Deserialization reads tags until the declared length is used up and rejects
 * input that lacks either required tag.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class SetOwnerGroupRequest extends ProtocolMessage {
  public SetOwnerGroupRequest() {
    reset();
  }

  private boolean lastKnownConfigVersionExists_;
  private long lastKnownConfigVersion_;
  public long lastKnownConfigVersion() {
    return lastKnownConfigVersion_;
  }
  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = lastKnownConfigVersion;
  }

  private boolean pathExists_;
  private String path_;
  public String path() {
    return path_;
  }
  public void pathIs(String path) {
    pathExists_ = true;
    path_ = path;
  }

  private boolean sessionIdExists_;
  private String sessionId_;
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
  public void sessionIdIs(String sessionId) {
    sessionIdExists_ = true;
    sessionId_ = sessionId;
  }

  /**
   * Owner and group are separately optional, so a request may carry either, both or neither. An
   * empty string set through ownerIs still counts as present.
   */
  private boolean ownerExists_;
  private String owner_;
  public boolean ownerExists() {
    return ownerExists_;
  }
  public void ownerReset() {
    ownerExists_ = false;
    owner_ = "";
  }
  public String owner() {
    return owner_;
  }
  public void ownerIs(String owner) {
    ownerExists_ = true;
    owner_ = owner;
  }

  private boolean groupExists_;
  private String group_;
  public boolean groupExists() {
    return groupExists_;
  }
  public void groupReset() {
    groupExists_ = false;
    group_ = "";
  }
  public String group() {
    return group_;
  }
  public void groupIs(String group) {
    groupExists_ = true;
    group_ = group;
  }

  public void reset() {
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    pathExists_ = false;
    path_ = "";
    sessionIdExists_ = false;
    sessionId_ = "";
    ownerExists_ = false;
    owner_ = "";
    groupExists_ = false;
    group_ = "";
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
             HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    // placeholder for the message length, filled in later from msgLenMap
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);
    short tag;
    tag = 1;
    // Required checks run after the placeholder is written, so a throw here or at path leaves
    // partial bytes in outputBuf.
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
    // path, owner and group use the UTF-8 string helper, while sessionId uses the plain string
    // helper. Decoding mirrors each choice, so the helpers must stay paired per tag.
    serializeUtf8String(path_, true, outputBuf);
    tag = 3;
    if (sessionIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(sessionId_, true, outputBuf);
    }
    tag = 4;
    if (ownerExists_) {
      serializeShort(tag, false, outputBuf);
      serializeUtf8String(owner_, true, outputBuf);
    }
    tag = 5;
    if (groupExists_) {
      serializeShort(tag, false, outputBuf);
      serializeUtf8String(group_, true, outputBuf);
    }
    // The body length counts every tag and value written after the placeholder, whichever optional
    // fields were present.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx,msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
             throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    // Each pass subtracts 2 for the tag and then the bytes the value consumed. For example, msgLen
    // 10 with a tag plus value taking 12 bytes ends at -2, and the check below throws.
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen = msgLen - 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        lastKnownConfigVersionExists_ = true;
        requiredTagsSeen.add(fieldTag);
        lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 2) {
        pathExists_ = true;
        requiredTagsSeen.add(fieldTag);
        path_ = deSerializeUtf8String(inputBuf, true, true);
      } else if (fieldTag == 3) {
        sessionIdExists_ = true;
        sessionId_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 4) {
        ownerExists_ = true;
        owner_ = deSerializeUtf8String(inputBuf, true, true);
      } else if (fieldTag == 5) {
        groupExists_ = true;
        group_ = deSerializeUtf8String(inputBuf, true, true);
      } else {
        // unknown field: skip over its payload
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen = msgLen - (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Only tags 1 and 2 enter the set, and a set ignores repeats, so size 2 means both required
    // fields arrived at least once.
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }
  }
}
