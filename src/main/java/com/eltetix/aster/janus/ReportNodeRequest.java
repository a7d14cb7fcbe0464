/*
 * Carries a report about a node for a named service. The service name, last known config version,
 * node info and group id are required (tags 1 to 4), while a description and a reporter's node
 * info are optional (tags 5 and 6). Setters and Mutable accessors raise per-field exists flags.
 * serializeMessageType throws InvalidInput naming the first required field whose flag is down, and
 * writes optional fields only when their flag is up. deSerializeMessageType reads tagged fields in
 * any order until the declared length is spent, skips unknown tags, and fails unless all four
 * required tags were seen.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ReportNodeRequest extends ProtocolMessage {

  // --- Start declaring fields.
  private boolean serviceNameExists_;
  private String serviceName_;

  private boolean lastKnownConfigVersionExists_;
  /**
   * Defaults to 0 after reset. Only the exists flag tells an explicit zero from an unset field.
   */
  private long lastKnownConfigVersion_;

  private boolean nodeInfoExists_;
  private ConfigNodeInfo nodeInfo_;

  private boolean groupIdExists_;
  private String groupId_;

  private boolean descriptionExists_;
  private String description_;

  private boolean reporterNodeInfoExists_;
  /**
   * Unlike nodeInfo_, this stays null until reporterNodeInfoMutable is called or tag 6 is read, so
   * reporterNodeInfo() returns null until then.
   */
  private ConfigNodeInfo reporterNodeInfo_;
  // --- End of declaring fields.

  public ReportNodeRequest() {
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

  // --- Field definitions for lastKnownConfigVersion_ long:
  public long lastKnownConfigVersion() {
    return lastKnownConfigVersion_;
  }

  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = lastKnownConfigVersion;
  }

  // --- Field definitions for nodeInfo_ ConfigNodeInfo:
  public ConfigNodeInfo nodeInfo() {
    return nodeInfo_;
  }

  /**
   * Marks the field present and returns the held object, creating one only when nodeInfo_ is null.
   */
  public ConfigNodeInfo nodeInfoMutable() {
    nodeInfoExists_ = true;
    if (nodeInfo_ == null) {
      nodeInfo_ = new ConfigNodeInfo();
    }
    return nodeInfo_;
  }

  // --- Field definitions for groupId_ string:
  public String groupId() {
    return groupId_;
  }

  public void groupIdIs(String groupId) {
    groupIdExists_ = true;
    groupId_ = groupId;
  }

  // --- Field definitions for description_ string:
  public boolean descriptionExists() {
    return descriptionExists_;
  }

  /**
   * Clearing the flag makes serializeMessageType omit tag 5 entirely.
   */
  public void descriptionReset() {
    descriptionExists_ = false;
    description_ = "";
  }

  public String description() {
    return description_;
  }

  public void descriptionIs(String description) {
    descriptionExists_ = true;
    description_ = description;
  }

  // --- Field definitions for reporterNodeInfo_ ConfigNodeInfo:
  public boolean reporterNodeInfoExists() {
    return reporterNodeInfoExists_;
  }

  /**
   * Drops the object as well as the flag, so reporterNodeInfo() returns null afterwards.
   */
  public void reporterNodeInfoReset() {
    reporterNodeInfoExists_ = false;
    reporterNodeInfo_ = null;
  }

  public ConfigNodeInfo reporterNodeInfo() {
    return reporterNodeInfo_;
  }

  public ConfigNodeInfo reporterNodeInfoMutable() {
    reporterNodeInfoExists_ = true;
    if (reporterNodeInfo_ == null) {
      reporterNodeInfo_ = new ConfigNodeInfo();
    }
    return reporterNodeInfo_;
  }

  // --- End of access methods


  public void reset() {
    // --- initialize all the member fields to their default values.
    serviceNameExists_ = false;
    serviceName_ = "";

    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0L;

    nodeInfoExists_ = false;
    nodeInfo_ = new ConfigNodeInfo();

    groupIdExists_ = false;
    groupId_ = "";

    descriptionExists_ = false;
    description_ = "";

    reporterNodeInfoExists_ = false;
    reporterNodeInfo_ = null;
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Offset of the four zero bytes reserved for the body length; the computed length is later
    // stored under this key.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write (0);
    }
    //--- Start serializing fields of the message.
    short fieldTag;
    fieldTag = 1;
    // Required fields are checked in tag order, so the first missing one aborts the write. Bytes
    // already written for earlier fields stay in outputBuf.
    if (!serviceNameExists_) throw new InvalidInput ("serviceName is required");
    serializeShort(fieldTag, /*optimize*/ false, outputBuf);
    serializeString(serviceName_, /*optimize*/ true, outputBuf);
    fieldTag = 2;
    if (!lastKnownConfigVersionExists_) throw new InvalidInput ("lastKnownConfigVersion is required");
    serializeShort(fieldTag, /*optimize*/ false, outputBuf);
    serializeLong(lastKnownConfigVersion_, /*optimize*/ true, outputBuf);
    fieldTag = 3;
    if (!nodeInfoExists_) throw new InvalidInput ("nodeInfo is required");
    serializeShort(fieldTag, /*optimize*/ false, outputBuf);
    nodeInfo_.serializeMessageType(outputBuf, msgLenMap);
    fieldTag = 4;
    if (!groupIdExists_) throw new InvalidInput ("groupId is required");
    serializeShort(fieldTag, /*optimize*/ false, outputBuf);
    serializeString(groupId_, /*optimize*/ true, outputBuf);
    fieldTag = 5;
    // When an optional field's flag is down, nothing is written for it, not even the tag.
    if (descriptionExists_) {
      serializeShort(fieldTag, /*optimize*/ false, outputBuf);
      serializeString(description_, /*optimize*/ true, outputBuf);
    }

    fieldTag = 6;
    if (reporterNodeInfoExists_) {
      serializeShort(fieldTag, /*optimize*/ false, outputBuf);
      // The flag is raised only together with reporterNodeInfoMutable, which creates the object,
      // so it is non-null here.
      reporterNodeInfo_.serializeMessageType(outputBuf, msgLenMap);
    }
    // --- End serializing fields of the message.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put (msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Rejects a declared length larger than the bytes remaining in the buffer.
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    int fieldLen;
    int savedDataSize;
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // The tag is counted as two bytes, while each field body is measured below from available().
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        serviceNameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        serviceName_ = deSerializeString(inputBuf,
           /*optimize*/ true, /*required*/ true);
      }
      else if (fieldTag == 2) {
        lastKnownConfigVersionExists_ = true;
        // Only tags 1 to 4 are added to requiredTagsSeen, which is why the final count is compared
        // with 4. Because it is a set, a repeated tag counts once and its later value wins.
        requiredTagsSeen.add(fieldTag);
        lastKnownConfigVersion_ = deSerializeLong(inputBuf,
          /*optimize*/ true, /*required*/ true);
      }
      else if (fieldTag == 3) {
        nodeInfoExists_ = true;
        requiredTagsSeen.add(fieldTag);
        {
          ConfigNodeInfo fieldPtr;
          // Reuses the node info that reset created rather than replacing it.
          fieldPtr = nodeInfoMutable();
          fieldPtr.deSerializeMessageType(inputBuf);
        }
      }
      else if (fieldTag == 4) {
        groupIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        groupId_ = deSerializeString(inputBuf,
           /*optimize*/ true, /*required*/ true);
      }
      else if (fieldTag == 5) {
        // This optional field sets its flag and value but leaves requiredTagsSeen untouched, and
        // so does tag 6 below.
        descriptionExists_ = true;
        description_ = deSerializeString(inputBuf,
           /*optimize*/ true, /*required*/ true);
      }
      else if (fieldTag == 6) {
        reporterNodeInfoExists_ = true;
        {
          ConfigNodeInfo fieldPtr;
          // Creates the reporter object on first use, since reset leaves it null.
          fieldPtr = reporterNodeInfoMutable();
          fieldPtr.deSerializeMessageType(inputBuf);
        }
      }
      else {
        // An unrecognised tag is passed over using its int length prefix instead of being
        // rejected.
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput ();
        inputBuf.skip(fieldLen);
      }
      // Example: with a declared length of 30, the tag leaves 28. If the field then consumes 9
      // bytes, available() drops by 9, leaving 19 for the next field.
      msgLen -=  savedDataSize - inputBuf.available();
    }
    // A field that read past the declared end leaves msgLen negative.
    if (msgLen < 0) throw new InvalidInput();
    // --- Check that all the required fields have come in.
    if (requiredTagsSeen.size() < 4) throw new InvalidInput();
  }
}
