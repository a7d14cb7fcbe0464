/*
 * Holds the fields of a delete request for one object and converts them to and from a tagged
 * binary form through the ProtocolMessage helpers. Callers fill fields through the ...Is setters,
 * which also mark them present. serializeMessageType then writes a four-byte length placeholder,
 * followed by each present field as a tag and its value in ascending tag order.
 * deSerializeMessageType accepts the fields in any order, skips tags it does not know by their
 * length prefix, and rejects input that lacks any of the three required fields.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class DeleteObjectRequest extends ProtocolMessage {

        // required int64 lastKnownConfigVersion = 1;
  private boolean lastKnownConfigVersionExists_;
  private long lastKnownConfigVersion_;

  public long lastKnownConfigVersion() { return lastKnownConfigVersion_; }
  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = lastKnownConfigVersion;
  }
  // required string affinityGroupId = 2;
  private boolean affinityGroupIdExists_;
  private String affinityGroupId_;

  public String affinityGroupId() { return affinityGroupId_; }
  public void affinityGroupIdIs(String affinityGroupId) {
    affinityGroupIdExists_ = true;
    affinityGroupId_ = affinityGroupId;
  }
  // required string objectId = 3;
  private boolean objectIdExists_;
  private String objectId_;

  public String objectId() { return objectId_; }
  public void objectIdIs(String objectId) {
    objectIdExists_ = true;
    objectId_ = objectId;
  }
  // optional int64 version = 4;
  private boolean versionExists_;
  private long version_;

  public boolean versionExists() { return versionExists_; }
  /**
   * Clearing the flag drops version from the next encoding; the value goes back to 0 so version()
   * matches a freshly reset request.
   */
  public void versionReset() {
    versionExists_ = false;
    version_ = 0;
  }
  public long version() { return version_; }
  public void versionIs(long version) {
    versionExists_ = true;
    version_ = version;
  }
  // optional string fromReplicaId = 100;
  private boolean fromReplicaIdExists_;
  private String fromReplicaId_;

  public boolean fromReplicaIdExists() { return fromReplicaIdExists_; }
  public void fromReplicaIdReset() {
    fromReplicaIdExists_ = false;
    fromReplicaId_ = "";
  }
  public String fromReplicaId() { return fromReplicaId_; }
  public void fromReplicaIdIs(String fromReplicaId) {
    fromReplicaIdExists_ = true;
    fromReplicaId_ = fromReplicaId;
  }

  /**
   * Starting from reset gives every string field "" rather than null and every flag false, so a
   * new request fails serialization until all three required fields are set.
   */
  public DeleteObjectRequest() {
    reset();
  }

  public void reset() {
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    affinityGroupIdExists_ = false;
    affinityGroupId_ = "";
    objectIdExists_ = false;
    objectId_ = "";
    versionExists_ = false;
    version_ = 0;
    fromReplicaIdExists_ = false;
    fromReplicaId_ = "";
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // Remembers where this message begins; the four zero bytes written next reserve room for its
    // length, which is known only after every field is written.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write(0);
    }
    short tag = 1;
    // A missing required field throws before any of its bytes are written, but the placeholder and
    // earlier fields stay in outputBuf.
    if (!lastKnownConfigVersionExists_) { throw new InvalidInput("lastKnownConfigVersion is required"); }
    serializeShort(tag, false, outputBuf);
    serializeLong(lastKnownConfigVersion_, true, outputBuf);
    tag = 2;
    if (!affinityGroupIdExists_) { throw new InvalidInput("affinityGroupId is required"); }
    serializeShort(tag, false, outputBuf);
    serializeString(affinityGroupId_, true, outputBuf);
    tag = 3;
    if (!objectIdExists_) { throw new InvalidInput("objectId is required"); }
    serializeShort(tag, false, outputBuf);
    serializeString(objectId_, true, outputBuf);
    tag = 4;
    if (versionExists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(version_, true, outputBuf);
    }
    tag = 100;
    if (fromReplicaIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(fromReplicaId_, true, outputBuf);
    }
    // Length counts only the bytes after the placeholder: a placeholder at offset 10 with the
    // buffer ending at 50 gives 50 - 10 - 4 = 36. The offset and length go into msgLenMap; the
    // placeholder bytes are left as zeros here.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

    @SuppressWarnings("unchecked")
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    // Records which required tags appeared. As a set it ignores repeats, so tag 1 sent three times
    // counts once and leaves the last value read.
    HashSet<Short> requiredTagsSeen = new HashSet();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Rejects a declared body longer than what remains in the stream before any field is read.
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      int savedDataSize;
      // The two tag bytes are charged against msgLen, then available() is sampled so the bytes the
      // value consumes can be measured whatever its encoding.
      msgLen -= 2;
      savedDataSize = inputBuf.available();

        if (fieldTag == 1) {
          lastKnownConfigVersionExists_ = true;
          requiredTagsSeen.add(fieldTag);
          lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 2) {
          affinityGroupIdExists_ = true;
          requiredTagsSeen.add(fieldTag);
          affinityGroupId_ = deSerializeString(inputBuf, true, true);
        } else if (fieldTag == 3) {
          objectIdExists_ = true;
          requiredTagsSeen.add(fieldTag);
          objectId_ = deSerializeString(inputBuf, true, true);
        } else if (fieldTag == 4) {
          versionExists_ = true;
          version_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 100) {
          fromReplicaIdExists_ = true;
          fromReplicaId_ = deSerializeString(inputBuf, true, true);
        } else {
          // Tags this class does not know carry an int length and are passed over instead of
          // failing the message; the length int itself is included in the consumed count below.
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0) { throw new InvalidInput(); }
          inputBuf.skip(fieldLen);
        }
      // Example: msgLen 30, the tag takes 2 (28 left), and the value consumes 12 (16 left). The
      // loop stops at zero or below.
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A negative remainder means the last field ran past the declared body length.
    if (msgLen < 0) { throw new InvalidInput(); }

    // Tags 1, 2 and 3 must all have been seen. reset is not called here, so fields absent from the
    // input keep whatever this object held before.
    if (requiredTagsSeen.size() < 3) { throw new InvalidInput(); }
  }
      
}
