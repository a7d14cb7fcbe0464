/*
 * Holds a group's id and goal replication factor and converts them to and from a tagged binary
 * layout with the ProtocolMessage helpers. Each setter marks its field present.
 * serializeMessageType refuses to write unless both fields are marked. deSerializeMessageType
 * reads tagged fields until the declared length is used up, skipping unknown tags.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class GroupInfo extends ProtocolMessage {
  public GroupInfo() {
    reset();
  }

  public String id() { return id_; }
  /**
   * The present mark, not the value, is what serialization checks, so even an empty id counts as
   * set once this is called.
   */
  public void idIs(String id) { idExists_ = true; id_ = id; }

  public int goalReplicationFactor() { return goalReplicationFactor_; }
  public void goalReplicationFactorIs(int goalReplicationFactor) { goalReplicationFactorExists_ = true; goalReplicationFactor_ = goalReplicationFactor; }
  public void reset() {
    idExists_ = false;
    id_ = "";
    goalReplicationFactorExists_ = false;
    goalReplicationFactor_ = 0;
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
    HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // Four zero bytes are reserved here for the body length; the real length goes into msgLenMap
    // under this offset rather than into these bytes. Example: starting at offset 10 and ending at
    // 30 gives 30 - 10 - 4 = 16 body bytes.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write('\0');
    }
    short tag = 1;
    if (!idExists_) {
      throw new InvalidInput("id is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(id_, true, outputBuf);
    tag = 2;
    if (!goalReplicationFactorExists_) {
      throw new InvalidInput("goalReplicationFactor is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(goalReplicationFactor_, true, outputBuf);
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
      msgLen -= 2;
      // A field's width is measured as the drop in available(), so each field type is charged to
      // msgLen without knowing its size.
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        idExists_ = true;
        requiredTagsSeen.add(fieldTag);
        id_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 2) {
        goalReplicationFactorExists_ = true;
        requiredTagsSeen.add(fieldTag);
        goalReplicationFactor_ = deSerializeInt(inputBuf, true, true);
      } else {
        // An unknown tag is followed by an int length, and that many bytes are skipped so the
        // remaining fields can still be read.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // The set counts distinct tags, so tag 1 sent twice with no tag 2 gives size 1 and fails.
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }
  }
  private String id_;
  private boolean idExists_;
  private int goalReplicationFactor_;
  private boolean goalReplicationFactorExists_;
}
