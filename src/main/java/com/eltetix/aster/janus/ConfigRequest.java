/*
 * Carries an optional node identifier and an optional service name, each written under its own tag
 * only when its presence flag is set. Because both are optional, a request with neither set
 * serializes to a zero-length body, and parsing a zero length skips the loop at once. Parsing
 * follows the same tagged walk as the other messages, skipping unknown tags by their int length
 * prefix.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ConfigRequest extends ProtocolMessage {
  public ConfigRequest() {
    reset();
  }

  public boolean nodeIdExists() {
    return nodeIdExists_;
  }
  /**
   * Clearing the flag leaves tag 1 out of the serialized body.
   */
  public void nodeIdReset() {
    nodeIdExists_ = false;
    nodeId_ = "";
  }
  public String nodeId() {
    return nodeId_;
  }
  public void nodeIdIs(String nodeId) {
    nodeIdExists_ = true;
    nodeId_ = nodeId;
  }
  public boolean serviceNameExists() {
    return serviceNameExists_;
  }
  public void serviceNameReset() {
    serviceNameExists_ = false;
    serviceName_ = "";
  }
  public String serviceName() {
    return serviceName_;
  }
  public void serviceNameIs(String serviceName) {
    serviceNameExists_ = true;
    serviceName_ = serviceName;
  }

  public void reset() {
    nodeIdExists_ = false;
    nodeId_ = "";
    serviceNameExists_ = false;
    serviceName_ = "";
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Four zero bytes hold the body length's place; only the offset and the length go into
    // msgLenMap.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);

    short tag = 1;
    if (nodeIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(nodeId_, true, outputBuf);
    }

    tag = 2;
    if (serviceNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(serviceName_, true, outputBuf);
    }

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    short fieldTag;
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();

    // msgLen is charged 2 bytes per tag plus whatever each field consumed, so the loop stops once
    // the declared body is used up.
    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      // A repeated tag overwrites the earlier value, so the last occurrence wins.
      if (fieldTag == 1) {
        nodeIdExists_ = true;
        nodeId_ = deSerializeString(inputBuf, true, true);
      }
      else
      if (fieldTag == 2) {
        serviceNameExists_ = true;
        serviceName_ = deSerializeString(inputBuf, true, true);
      }
      else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new InvalidInput();

        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0)
      throw new InvalidInput();


    if (requiredTagsSeen.size() < 0)
      throw new InvalidInput();

  }
  private boolean nodeIdExists_;
  private String nodeId_;
  private boolean serviceNameExists_;
  private String serviceName_;
}
