/*
 * Pairs a NodeInfo with a LocalFileLocation, tags 1 and 2, both required. It encodes and decodes
 * them as one length-prefixed message whose body nests each part's own encoding. The part's
 * serializers share msgLenMap, so each nested length slot is registered alongside this one's.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class AftpLocation extends ProtocolMessage {
  private boolean nodeInfoExists_;
  private NodeInfo nodeInfo_;
  private boolean fileLocationExists_;
  private LocalFileLocation fileLocation_;

  public AftpLocation() {
    reset();
  }

  public NodeInfo nodeInfo() {
    return nodeInfo_;
  }
  /**
   * Raises the exists flag on every call, so a caller that fetches the node info to fill it in
   * also marks it for serialization.
   */
  public NodeInfo nodeInfoMutable() {
    nodeInfoExists_ = true;
    if (nodeInfo_ == null) {
      nodeInfo_ = new NodeInfo();
    }
    return nodeInfo_;
  }

  public LocalFileLocation fileLocation() {
    return fileLocation_;
  }
  public LocalFileLocation fileLocationMutable() {
    fileLocationExists_ = true;
    if (fileLocation_ == null) {
      fileLocation_ = new LocalFileLocation();
    }
    return fileLocation_;
  }

  /**
   * Installs empty nested instances and clears both flags, so serialization throws until both
   * parts are marked present.
   */
  public void reset() {
    nodeInfoExists_ = false;
    nodeInfo_ = new NodeInfo();
    fileLocationExists_ = false;
    fileLocation_ = new LocalFileLocation();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
    throws InvalidInput {

    // reserve room for the message length, filled in later from msgLenMap
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) { outputBuf.write(0); }

    short tag = 1;
    if (!nodeInfoExists_) {
      throw new InvalidInput("nodeInfo is required");
    }
    serializeShort(tag, false, outputBuf);
    // The NodeInfo body follows tag 1 directly, with its own length slot at the front.
    nodeInfo_.serializeMessageType(outputBuf, msgLenMap);

    tag = 2;
    if (!fileLocationExists_) {
      throw new InvalidInput("fileLocation is required");
    }
    serializeShort(tag, false, outputBuf);
    fileLocation_.serializeMessageType(outputBuf, msgLenMap);

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {

    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    int savedDataSize;
    short fieldTag;
    int fieldLen;
    int msgLen = deSerializeInt(inputBuf, false, true);

    // A declared length beyond the remaining input is rejected before any nested part is decoded.
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        nodeInfoExists_ = true;
        requiredTagsSeen.add(fieldTag);
        // The nested object decodes in place into the instance returned by nodeInfoMutable().
        NodeInfo nodeInfo = nodeInfoMutable();
        nodeInfo.deSerializeMessageType(inputBuf);
      } else  if (fieldTag == 2) {
        fileLocationExists_ = true;
        requiredTagsSeen.add(fieldTag);
        LocalFileLocation fileLocation = fileLocationMutable();
        fileLocation.deSerializeMessageType(inputBuf);
      } else {
        // unknown field: skip it by its length prefix
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) { throw new InvalidInput(); }
        inputBuf.skip(fieldLen);
      }
      // Subtracts the bytes consumed by the nested part, measured by the drop in available().
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Both parts are required, so seeing only tag 1 or only tag 2 fails here.
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }
  }
}
