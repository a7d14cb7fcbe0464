/*
 * Holds a service name and a nested ConfigNodeInfo and converts them to and from a tagged byte
 * form, with tag 1 for the name and tag 2 for the node info. The setter and the Mutable accessor
 * raise each field's exists flag, and serializeMessageType refuses to write unless both flags are
 * up. deSerializeMessageType raises the flags as tags arrive and fails unless both tags were seen.
 * The nested node info writes and reads itself through its own serialize calls, sharing the same
 * buffer and msgLenMap.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class RegisterNodeRequest extends ProtocolMessage {

  // --- Start declaring fields.
  private boolean serviceNameExists_;
  private String serviceName_;

  private boolean nodeInfoExists_;
  private ConfigNodeInfo nodeInfo_;
  // --- End of declaring fields.

  public RegisterNodeRequest() {
    reset();
  }


  // --- Start access methods
  // --- Field definitions for serviceName_ string:
  public String serviceName() {
    return serviceName_;
  }

  public void serviceNameIs(String serviceName) {
    serviceNameExists_ = true;
    serviceName_ = serviceName;
  }

  // --- Field definitions for nodeInfo_ ConfigNodeInfo:
  public ConfigNodeInfo nodeInfo() {
    return nodeInfo_;
  }

  /**
   * Raises the exists flag even if the caller never changes the returned object, so calling it
   * alone satisfies the required check in serializeMessageType.
   */
  public ConfigNodeInfo nodeInfoMutable() {
    nodeInfoExists_ = true;
    if (nodeInfo_ == null) {
      nodeInfo_ = new ConfigNodeInfo();
    }
    return nodeInfo_;
  }

  // --- End of access methods


  public void reset() {
    // --- initialize all the member fields to their default values.
    serviceNameExists_ = false;
    serviceName_ = "";

    nodeInfoExists_ = false;
    // After reset, nodeInfo() returns an empty object rather than null, though the field still
    // counts as absent until nodeInfoMutable is called.
    nodeInfo_ = new ConfigNodeInfo();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Offset of the four-byte length placeholder. For example, a placeholder at offset 8 with the
    // buffer ending at 40 records a body length of 40 - 8 - 4 = 28.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write (0);
    }
    //--- Start serializing fields of the message.
    short fieldTag;
    fieldTag = 1;
    if (!serviceNameExists_) throw new InvalidInput ("serviceName is required");
    serializeShort(fieldTag, /*optimize*/ false, outputBuf);
    serializeString(serviceName_, /*optimize*/ true, outputBuf);
    fieldTag = 2;
    if (!nodeInfoExists_) throw new InvalidInput ("nodeInfo is required");
    serializeShort(fieldTag, /*optimize*/ false, outputBuf);
    // The nested message writes its own length placeholder and msgLenMap entry, so no length is
    // written after the tag.
    nodeInfo_.serializeMessageType(outputBuf, msgLenMap);
    // --- End serializing fields of the message.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put (msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // A declared length larger than the bytes remaining is rejected before any field is read.
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    int fieldLen;
    int savedDataSize;
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        serviceNameExists_ = true;
        // This is a set, so a tag repeated in the input counts once, and the later value
        // overwrites the earlier one.
        requiredTagsSeen.add(fieldTag);
        serviceName_ = deSerializeString(inputBuf,
           /*optimize*/ true, /*required*/ true);
      }
      else if (fieldTag == 2) {
        nodeInfoExists_ = true;
        requiredTagsSeen.add(fieldTag);
        {
          ConfigNodeInfo fieldPtr;
          // Reuses the object already held, which reset created, rather than replacing it.
          fieldPtr = nodeInfoMutable();
          fieldPtr.deSerializeMessageType(inputBuf);
        }
      }
      else {
        // An unknown tag is passed over using its int length prefix instead of being rejected.
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput ();
        inputBuf.skip(fieldLen);
      }
      // Takes off the bytes the field used, measured by the drop in available(). A field that runs
      // past the declared end leaves msgLen below zero and fails the check after the loop.
      msgLen -=  savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) throw new InvalidInput();
    // --- Check that all the required fields have come in.
    if (requiredTagsSeen.size() < 2) throw new InvalidInput();
  }
}
