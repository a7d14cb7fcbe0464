/*
 * Carries an in-sync report of service name, last known config version, node id and group id, and
 * converts it to and from the tagged layout of ProtocolMessage. All four fields are required:
 * setters mark them present, and serialization writes tags 1 to 4 in order, stopping with
 * InvalidInput at the first unmarked one. Deserialization reads tags in any order until the
 * declared length is consumed, skips unknown tags by their int length, and rejects input that
 * lacks any of the four.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class InSyncRequest extends ProtocolMessage {
  public InSyncRequest() {
    reset();
  }

  public String serviceName() { return serviceName_; }
  public void serviceNameIs(String serviceName) { serviceNameExists_ = true; serviceName_ = serviceName; }

  public long lastKnownConfigVersion() { return lastKnownConfigVersion_; }
  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) { lastKnownConfigVersionExists_ = true; lastKnownConfigVersion_ = lastKnownConfigVersion; }

  public String nodeId() { return nodeId_; }
  public void nodeIdIs(String nodeId) { nodeIdExists_ = true; nodeId_ = nodeId; }

  public String groupId() { return groupId_; }
  public void groupIdIs(String groupId) { groupIdExists_ = true; groupId_ = groupId; }
  /**
   * Clears every present mark, so each setter must be called again before the next serialization
   * succeeds.
   */
  public void reset() {
    serviceNameExists_ = false;
    serviceName_ = "";
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    nodeIdExists_ = false;
    nodeId_ = "";
    groupIdExists_ = false;
    groupId_ = "";
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
    HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // Body length is recorded in msgLenMap under this offset. Example: a start offset of 0 and a
    // final size of 40 records 40 - 0 - 4 = 36.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write('\0');
    }
    short tag = 1;
    if (!serviceNameExists_) {
      throw new InvalidInput("serviceName is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(serviceName_, true, outputBuf);
    tag = 2;
    if (!lastKnownConfigVersionExists_) {
      throw new InvalidInput("lastKnownConfigVersion is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(lastKnownConfigVersion_, true, outputBuf);
    tag = 3;
    if (!nodeIdExists_) {
      throw new InvalidInput("nodeId is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(nodeId_, true, outputBuf);
    tag = 4;
    // By this point tags 1 to 3 are already written; a missing groupId throws with those bytes
    // left in outputBuf.
    if (!groupIdExists_) {
      throw new InvalidInput("groupId is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(groupId_, true, outputBuf);
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);

    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // The two tag bytes are read before savedDataSize is taken, so they are subtracted
      // separately.
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        serviceNameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        serviceName_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 2) {
        lastKnownConfigVersionExists_ = true;
        requiredTagsSeen.add(fieldTag);
        lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 3) {
        nodeIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        nodeId_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 4) {
        groupIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        groupId_ = deSerializeString(inputBuf, true, true);
      } else {
        // A negative length cannot be skipped and is treated as malformed input.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A field that overran the declared length leaves msgLen negative and the message is rejected.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Requires four distinct tags; with tags 1, 2, 3 and 3 again the set holds three and parsing
    // fails.
    if (requiredTagsSeen.size() < 4) {
      throw new InvalidInput();
    }
  }
  private String serviceName_;
  private boolean serviceNameExists_;
  private long lastKnownConfigVersion_;
  private boolean lastKnownConfigVersionExists_;
  private String nodeId_;
  private boolean nodeIdExists_;
  private String groupId_;
  private boolean groupIdExists_;
}
