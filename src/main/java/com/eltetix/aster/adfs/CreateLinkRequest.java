package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * parameters for request to create a new symbolic link.
 **/
public class CreateLinkRequest extends ProtocolMessage {

  /**
   * Every field starts absent, so serializing before the four required setters are called throws
   * InvalidInput.
   */
  public CreateLinkRequest() {
    reset();
  }

  /** last known config version */
  public long lastKnownConfigVersion() {
    return lastKnownConfigVersion_;
  }

  /** update value of last known config version */
  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = lastKnownConfigVersion;
  }
  /** target path in the cluster */
  public String target() {
    return target_;
  }

  /** update value of target path in the cluster */
  public void targetIs(String target) {
    targetExists_ = true;
    target_ = target;
  }
  /** logical path of link to be created */
  public String link() {
    return link_;
  }

  /** update value of logical path of link to be created */
  public void linkIs(String link) {
    linkExists_ = true;
    link_ = link;
  }
  /** permissions on link */
  public int permissions() {
    return permissions_;
  }

  /** update value of permissions on link */
  public void permissionsIs(int permissions) {
    permissionsExists_ = true;
    permissions_ = permissions;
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
    targetExists_ = false;
    target_ = "";
    linkExists_ = false;
    link_ = "";
    permissionsExists_ = false;
    permissions_ = 0;
    sessionIdExists_ = false;
    sessionId_ = "";
  }

  // Required field is:
  // - lastKnownConfigVersion
  private boolean lastKnownConfigVersionExists_;
  private long lastKnownConfigVersion_;
  // Required field is:
  // - target
  private boolean targetExists_;
  private String target_;
  // Required field is:
  // - link
  private boolean linkExists_;
  private String link_;
  // Required field is:
  // - permissions
  private boolean permissionsExists_;
  private int permissions_;
  // Optional field
  private boolean sessionIdExists_;
  private String sessionId_;
  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // message len is not known at the moment. Pad 4 byte 0
    int msgLenIndx = outputBuf.size();
    // Reserves four bytes for the body length. Only this offset and the length computed at the end
    // go into msgLenMap; these zero bytes are not overwritten here.
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }
    // Serialize lastKnownConfigVersion
    short tag = 1;
    // A missing required field throws after the placeholder and any earlier fields are already in
    // outputBuf, which leaves the buffer partly written.
    if (!lastKnownConfigVersionExists_) {
      throw new InvalidInput("lastKnownConfigVersion is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(lastKnownConfigVersion_, true, outputBuf);

    // Serialize target
    tag = 2;
    if (!targetExists_) {
      throw new InvalidInput("target is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeUtf8String(target_, true, outputBuf);

    // Serialize link
    tag = 3;
    if (!linkExists_) {
      throw new InvalidInput("link is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeUtf8String(link_, true, outputBuf);

    // Serialize permissions
    tag = 4;
    if (!permissionsExists_) {
      throw new InvalidInput("permissions is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(permissions_, true, outputBuf);

    // Serialize sessionId
    tag = 5;
    // Tag 5 is written only when set. sessionId uses serializeString, not serializeUtf8String, and
    // is read back with the matching deSerializeString.
    if (sessionIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(sessionId_, true, outputBuf);
    }
    // Now fill in message length
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // The body length excludes the 4-byte prefix. With the prefix at offset 10 and size 46
    // afterwards, msgLen is 46 - 10 - 4 = 32.
    msgLenMap.put(msgLenIndx, msgLen);
  }

  /**
   * Nothing is reset first, so fields absent from the input keep their current values. A repeated
   * tag overwrites the earlier value.
   */
  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    // haven't seen any required fields yet.
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    // Deserialize message length
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      // not enough left
      throw new ProtocolMessage.InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // The 2-byte tag counts against msgLen. The bytes read for the field itself are measured
      // from available() below.
      msgLen -= 2;
      int fieldLen = 0;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        // lastKnownConfigVersion
        lastKnownConfigVersionExists_ = true;
        requiredTagsSeen.add(fieldTag);
        lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 2) {
        // target
        targetExists_ = true;
        requiredTagsSeen.add(fieldTag);
        target_ = deSerializeUtf8String(inputBuf, true, true);
      } else if (fieldTag == 3) {
        // link
        linkExists_ = true;
        requiredTagsSeen.add(fieldTag);
        link_ = deSerializeUtf8String(inputBuf, true, true);
      } else if (fieldTag == 4) {
        // permissions
        permissionsExists_ = true;
        requiredTagsSeen.add(fieldTag);
        permissions_ = deSerializeInt(inputBuf, true, true);
      } else if (fieldTag == 5) {
        // sessionId
        sessionIdExists_ = true;
        sessionId_ = deSerializeString(inputBuf, true, true);
      } else {
        // An unknown tag carries a 4-byte length and is skipped instead of rejected. A negative
        // length is refused.
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      fieldLen = savedDataSize - inputBuf.available();
      msgLen -= fieldLen;
    }
    // A negative remainder means the last field ran past the declared body length.
    if (msgLen < 0) {
      throw new ProtocolMessage.InvalidInput();
    }
    // The set counts distinct required tags 1 to 4, so a duplicate cannot stand in for a missing
    // one. Tag 5 is never added.
    if (requiredTagsSeen.size() < 4) {
      throw new ProtocolMessage.InvalidInput();
    }
  }
}
