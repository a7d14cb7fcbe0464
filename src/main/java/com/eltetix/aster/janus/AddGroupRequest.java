/*
 * Encodes and decodes the add-group request. It has a required service name, a last known
 * configuration version and group info, plus any number of node hints, and each is sent as a
 * two-byte tag followed by its value. The setters and groupInfoMutable mark required fields
 * present, and serializeMessageType refuses to encode until all three are marked. Decoding skips
 * unknown tags by their length prefix and rejects input that lacks a required tag.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/** 
 * This introduces a new group and specifies initial configuration.
 * The ordered list of nodes in nodeHints is optional
 * and only needs to be specified if it is non-empty.
 */
public class AddGroupRequest extends ProtocolMessage {
  private boolean serviceNameExists_;
  private /* required */ String serviceName_;
  private boolean lastKnownConfigVersionExists_;
  private /* required */ long lastKnownConfigVersion_;
  private boolean groupInfoExists_;
  private /* required */ GroupInfo groupInfo_;
  /**
   * This is a repeated field with no presence flag, so an empty vector means the field is left out
   * of the encoding.
   */
  private /* repeated */ Vector<ConfigNodeInfo> nodeHints_;

  public AddGroupRequest() {
    reset();
  }
  public String serviceName() {
    return serviceName_;
  }
  public void serviceNameIs(String serviceName) {
    serviceNameExists_ = true;
    serviceName_ = serviceName;
  }
  public long lastKnownConfigVersion() {
    return lastKnownConfigVersion_;
  }
  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = lastKnownConfigVersion;
  }
  public GroupInfo groupInfo() {
    return groupInfo_;
  }
  /**
   * Only this accessor marks groupInfo present when building a message. Editing the object
   * returned by groupInfo() leaves the flag unset, so serialization still throws.
   */
  public GroupInfo groupInfoMutable() {
    groupInfoExists_ = true;
    if (groupInfo_ == null)
      groupInfo_ = new GroupInfo();
    return groupInfo_;
  }
  public Vector<ConfigNodeInfo> nodeHints() {
    return nodeHints_;
  }
  public Vector<ConfigNodeInfo> nodeHintsMutable() {
    return nodeHints_;
  }
  public void reset() {
    serviceNameExists_ = false;
    serviceName_ = "";
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    groupInfoExists_ = false;
    groupInfo_ = new GroupInfo();
    nodeHints_ = new Vector<ConfigNodeInfo>();
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    // reserve space for the 4-byte message length
    for (int i=0; i < 4; i++) 
      outputBuf.write(0);

    short tag;
    tag = 1;
    // A missing required field throws after the placeholder and any earlier fields have already
    // been written to outputBuf.
    if (!serviceNameExists_)
      throw new InvalidInput("serviceName is required");
    serializeShort(tag, false, outputBuf);
    serializeString(serviceName_, true, outputBuf);

    tag = 2;
    if (!lastKnownConfigVersionExists_)
      throw new InvalidInput("lastKnownConfigVersion is required");
    serializeShort(tag, false, outputBuf);
    serializeLong(lastKnownConfigVersion_, true, outputBuf);

    tag = 3;
    if (!groupInfoExists_)
      throw new InvalidInput("groupInfo is required");
    serializeShort(tag, false, outputBuf);
    groupInfo_.serializeMessageType(outputBuf, msgLenMap);

    tag = 5;
    if (nodeHints_.size() > 0) {
      for (int i=0; i < nodeHints_.size(); i++) {
        serializeShort(tag, false, outputBuf);
        assert(nodeHints_.get(i) != null);
        nodeHints_.get(i).serializeMessageType(outputBuf, msgLenMap);
      }
    }

    // The body length leaves out the four reserved bytes: if they start at offset 10 and output
    // ends at 40, msgLen is 26.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    short fieldTag;
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();
    // Each pass subtracts 2 for the tag, then the bytes the field consumed, measured as the drop
    // in available(). With msgLen 20 and a field taking 18 bytes, the loop ends at 0. A field
    // taking 19 bytes ends at -1 and is rejected below.
    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      switch (fieldTag) {
        case 1:
          serviceNameExists_ = true;
          requiredTagsSeen.add(fieldTag);
          serviceName_ = deSerializeString(inputBuf, true, true);
          break;
        case 2:
          lastKnownConfigVersionExists_ = true;
          requiredTagsSeen.add(fieldTag);
          lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
          break;
        case 3:
          groupInfoExists_ = true;
          requiredTagsSeen.add(fieldTag);
          GroupInfo groupInfo = groupInfoMutable();
          groupInfo.deSerializeMessageType(inputBuf);
          break;
        case 5:
          ConfigNodeInfo nodeHint = new ConfigNodeInfo();
          nodeHint.deSerializeMessageType(inputBuf);
          // Decoded hints are appended, so any hints already in the list stay ahead of them.
          nodeHints_.add(nodeHint);
          break;
        default:
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0)
            throw new InvalidInput();
          inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0)
      throw new InvalidInput();
    // The set counts each required tag once. A repeated tag 1 keeps its last value but cannot
    // stand in for a missing tag 2 or 3.
    if (requiredTagsSeen.size() < 3)
      throw new InvalidInput();
  }

}
