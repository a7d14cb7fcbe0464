/*
 * Holds four required fields and two optional ones (crc32 and fromReplicaId) and converts them to
 * and from the tagged binary form of ProtocolMessage. Setters store each value and mark it
 * present. serializeMessageType writes a four-byte length placeholder and then a tag and value for
 * each present field in ascending tag order, throwing InvalidInput if a required field is unset.
 * deSerializeMessageType accepts fields in any order, skips tags it does not know by their int
 * length prefix, and demands all four required tags.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class EndWriteObjectRequest extends ProtocolMessage {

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
  // required int64 creationToken = 3;
  private boolean creationTokenExists_;
  private long creationToken_;

  public long creationToken() { return creationToken_; }
  public void creationTokenIs(long creationToken) {
    creationTokenExists_ = true;
    creationToken_ = creationToken;
  }
  // required int64 sizeBytes = 4;
  private boolean sizeBytesExists_;
  private long sizeBytes_;

  public long sizeBytes() { return sizeBytes_; }
  public void sizeBytesIs(long sizeBytes) {
    sizeBytesExists_ = true;
    sizeBytes_ = sizeBytes;
  }
  // optional int64 crc32 = 5;
  private boolean crc32Exists_;
  private long crc32_;

  public boolean crc32Exists() { return crc32Exists_; }
  /**
   * Clears the flag and zeroes crc32_, so the next encoding carries no tag 5 at all.
   */
  public void crc32Reset() {
    crc32Exists_ = false;
    crc32_ = 0;
  }
  public long crc32() { return crc32_; }
  public void crc32Is(long crc32) {
    crc32Exists_ = true;
    crc32_ = crc32;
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
   * reset leaves strings as "" and numbers as 0 with every flag false, so serialization throws
   * until all four required setters have been called.
   */
  public EndWriteObjectRequest() {
    reset();
  }

  public void reset() {
    lastKnownConfigVersionExists_ = false;
    lastKnownConfigVersion_ = 0;
    affinityGroupIdExists_ = false;
    affinityGroupId_ = "";
    creationTokenExists_ = false;
    creationToken_ = 0;
    sizeBytesExists_ = false;
    sizeBytes_ = 0;
    crc32Exists_ = false;
    crc32_ = 0;
    fromReplicaIdExists_ = false;
    fromReplicaId_ = "";
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // The offset of the four-byte placeholder is kept so the body length can be recorded against
    // it once every field is written.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write(0);
    }
    short tag = 1;
    // A missing required field throws before its tag is written, but the placeholder and any
    // earlier fields remain in outputBuf.
    if (!lastKnownConfigVersionExists_) { throw new InvalidInput("lastKnownConfigVersion is required"); }
    serializeShort(tag, false, outputBuf);
    serializeLong(lastKnownConfigVersion_, true, outputBuf);
    tag = 2;
    if (!affinityGroupIdExists_) { throw new InvalidInput("affinityGroupId is required"); }
    serializeShort(tag, false, outputBuf);
    serializeString(affinityGroupId_, true, outputBuf);
    tag = 3;
    if (!creationTokenExists_) { throw new InvalidInput("creationToken is required"); }
    serializeShort(tag, false, outputBuf);
    serializeLong(creationToken_, true, outputBuf);
    tag = 4;
    if (!sizeBytesExists_) { throw new InvalidInput("sizeBytes is required"); }
    serializeShort(tag, false, outputBuf);
    serializeLong(sizeBytes_, true, outputBuf);
    tag = 5;
    // Optional fields are written only when flagged; an unset crc32 or fromReplicaId produces no
    // tag, and the reader then leaves its flag untouched.
    if (crc32Exists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(crc32_, true, outputBuf);
    }
    tag = 100;
    if (fromReplicaIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(fromReplicaId_, true, outputBuf);
    }
    // Example: a placeholder at offset 0 with the buffer ending at 60 gives 60 - 0 - 4 = 56 body
    // bytes, stored in msgLenMap under offset 0.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

    @SuppressWarnings("unchecked")
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    // Collects the required tags seen. Repeats are absorbed, so a duplicated tag cannot stand in
    // for a missing one.
    HashSet<Short> requiredTagsSeen = new HashSet();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Refuses a declared length larger than the bytes left in the stream before any field is
    // parsed.
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      int savedDataSize;
      // Two bytes are charged for the tag, then available() is sampled so that whatever the value
      // consumes is subtracted after the branch.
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
          creationTokenExists_ = true;
          requiredTagsSeen.add(fieldTag);
          creationToken_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 4) {
          sizeBytesExists_ = true;
          requiredTagsSeen.add(fieldTag);
          sizeBytes_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 5) {
          crc32Exists_ = true;
          crc32_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 100) {
          fromReplicaIdExists_ = true;
          fromReplicaId_ = deSerializeString(inputBuf, true, true);
        } else {
          // A tag this class does not know is followed by an int length. That many bytes are
          // skipped, and a negative length is rejected before skipping.
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0) { throw new InvalidInput(); }
          inputBuf.skip(fieldLen);
        }
      // Example: msgLen 40, the tag takes 2 (38 left), and a value consuming 9 leaves 29. The loop
      // repeats while anything remains.
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // Going below zero means a field overran the declared body.
    if (msgLen < 0) { throw new InvalidInput(); }

    // All of tags 1–4 must have appeared. Fields not in the input are not cleared here and keep
    // their earlier values.
    if (requiredTagsSeen.size() < 4) { throw new InvalidInput(); }
  }
      
}
