/*
 * Carries a heartbeat's service name, last known config version and a nested ConfigNodeInfo, and
 * converts them to and from the tagged layout used by ProtocolMessage. Serialization writes tags
 * 1, 2 and 3 in that order and throws on the first field not marked present. Deserialization
 * accepts the tags in any order, fills the nested message from the same stream, and requires all
 * three distinct tags before it returns.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class HeartbeatRequest extends ProtocolMessage {
  public HeartbeatRequest() {
    reset();
  }

  public String serviceName() { return serviceName_; }
  public void serviceNameIs(String serviceName) { serviceNameExists_ = true; serviceName_ = serviceName; }

  public long lastKnownConfigVersion() { return lastKnownConfigVersion_; }
  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) { lastKnownConfigVersionExists_ = true; lastKnownConfigVersion_ = lastKnownConfigVersion; }

  /**
   * This getter does not mark nodeInfo present; changes made only through it still leave
   * serializeMessageType throwing "nodeInfo is required", so use nodeInfoMutable to build the
   * field.
   */
  public ConfigNodeInfo nodeInfo() { return nodeInfo_; }
  public ConfigNodeInfo nodeInfoMutable() { nodeInfoExists_ = true; if (nodeInfo_ == null) nodeInfo_ = new ConfigNodeInfo(); return nodeInfo_; }
  public void reset() {
    serviceNameExists_ = false;
    serviceName_ = "";
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    nodeInfoExists_ = false;
    // A fresh ConfigNodeInfo replaces any earlier one, so a message reused after reset never
    // shares the old nested object.
    nodeInfo_ = new ConfigNodeInfo();
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
    HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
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
    if (!nodeInfoExists_) {
      throw new InvalidInput("nodeInfo is required");
    }
    serializeShort(tag, false, outputBuf);
    // The nested message writes into the same buffer and map, so its bytes, including any header
    // it writes, fall inside this message's length computed just below.
    nodeInfo_.serializeMessageType(outputBuf, msgLenMap);
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);

    // Rejects a declared length larger than the bytes still buffered before any field is read.
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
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
        nodeInfoExists_ = true;
        requiredTagsSeen.add(fieldTag);
        // Parsing goes into the object held by this message; the bytes the nested call consumes
        // are charged to msgLen by the available() difference.
        ConfigNodeInfo fieldPtr = nodeInfoMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A negative remainder means a field ran past the declared end of this message.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Three distinct tags are needed; a repeated tag adds nothing to the set.
    if (requiredTagsSeen.size() < 3) {
      throw new InvalidInput();
    }
  }
  private String serviceName_;
  private boolean serviceNameExists_;
  private long lastKnownConfigVersion_;
  private boolean lastKnownConfigVersionExists_;
  private ConfigNodeInfo nodeInfo_;
  private boolean nodeInfoExists_;
}
