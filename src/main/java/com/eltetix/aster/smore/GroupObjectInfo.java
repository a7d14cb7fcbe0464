/*
 * Associates a group id string with a required nested ObjectInfo and encodes them as tags 1 and 2
 * after a four-byte length placeholder. groupIdIs and objectInfoMutable mark the fields present.
 * serializeMessageType refuses to write until both are set, and deSerializeMessageType refuses
 * input lacking either. The nested ObjectInfo is written and parsed by its own methods on the same
 * buffer, length map and stream.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class GroupObjectInfo extends ProtocolMessage {

        // required string groupId = 1;
  private boolean groupIdExists_;
  private String groupId_;

  public String groupId() { return groupId_; }
  public void groupIdIs(String groupId) {
    groupIdExists_ = true;
    groupId_ = groupId;
  }
  // required .com.eltetix.aster.smore.ObjectInfo objectInfo = 2;
  private boolean objectInfoExists_;
  private ObjectInfo objectInfo_;

  public ObjectInfo objectInfo() { return objectInfo_; }
  /**
   * Marks objectInfo present and returns the held instance to be filled in place; the null check
   * only matters if the field were ever null, since reset always installs one.
   */
  public ObjectInfo objectInfoMutable() {
    objectInfoExists_ = true;
      if (objectInfo_ == null) {
          objectInfo_ = new ObjectInfo();
      }
    return objectInfo_; }

  public GroupObjectInfo() {
    reset();
  }

  public void reset() {
    groupIdExists_ = false;
    groupId_ = "";
    objectInfoExists_ = false;
    objectInfo_ = new ObjectInfo();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write(0);
    }
    short tag = 1;
    if (!groupIdExists_) { throw new InvalidInput("groupId is required"); }
    serializeShort(tag, false, outputBuf);
    serializeString(groupId_, true, outputBuf);
    tag = 2;
    if (!objectInfoExists_) { throw new InvalidInput("objectInfo is required"); }
    serializeShort(tag, false, outputBuf);
    // The nested encoding is appended to the same outputBuf and registers its own entries in
    // msgLenMap, so the size difference below includes it.
    objectInfo_.serializeMessageType(outputBuf, msgLenMap);
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

    @SuppressWarnings("unchecked")
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      int savedDataSize;
      msgLen -= 2;
      // After the two tag bytes are charged, available() is sampled to measure the value, whether
      // it is a string or a whole nested ObjectInfo.
      savedDataSize = inputBuf.available();

        if (fieldTag == 1) {
          groupIdExists_ = true;
          requiredTagsSeen.add(fieldTag);
          groupId_ = deSerializeString(inputBuf, true, true);
        } else if (fieldTag == 2) {
          objectInfoExists_ = true;
          requiredTagsSeen.add(fieldTag);
          ObjectInfo fieldPtr = objectInfoMutable();
            fieldPtr.deSerializeMessageType(inputBuf);
        } else {
          // Tags other than 1 and 2 are skipped by their int length prefix; a negative length is
          // rejected.
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0) { throw new InvalidInput(); }
          inputBuf.skip(fieldLen);
        }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) { throw new InvalidInput(); }

    // Both the group id and the nested ObjectInfo must have appeared; a duplicate tag does not
    // count twice.
    if (requiredTagsSeen.size() < 2) { throw new InvalidInput(); }
  }
      
}
