/*
 * Holds the fields of a list-objects request and converts them to and from a tagged binary form
 * using the ProtocolMessage helpers. Each field pairs a value with an Exists flag, which its
 * setter or the decoder sets. serializeMessageType writes a 4-byte length placeholder, then each
 * set field as a short tag followed by its value, and records the placeholder offset and the body
 * length in msgLenMap. deSerializeMessageType reads that length, then walks tag/value pairs until
 * the length is used up, skipping unknown tags by their length prefix. Tags 1 and 2 are required
 * in both directions.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ListObjectsRequest extends ProtocolMessage {
  /**
   * Every value field below has an Exists partner, and the partner alone decides whether the field
   * is written. A field set to false or 0 is still sent if its setter was called.
   */
  private boolean lastKnownConfigVersionExists_;
  private long lastKnownConfigVersion_;

  private boolean affinityGroupIdExists_;
  private String affinityGroupId_;

  private boolean grantAccessExists_;
  private boolean grantAccess_;

  private boolean latestVersionOnlyExists_;
  private boolean latestVersionOnly_;

  private boolean fastSerializeExists_;
  private boolean fastSerialize_;

  private boolean fromReplicaIdExists_;
  private String fromReplicaId_;

  private boolean clearCacheExists_;
  private boolean clearCache_;

  public ListObjectsRequest() {
    super();
    reset();
  }
  public long  lastKnownConfigVersion() { return lastKnownConfigVersion_; }
  public void  lastKnownConfigVersionIs(long lastKnownConfigVersion) {
    lastKnownConfigVersionExists_ = true;
    lastKnownConfigVersion_ = lastKnownConfigVersion;
  }

  public String  affinityGroupId() { return affinityGroupId_; }
  public void  affinityGroupIdIs(String affinityGroupId) {
    affinityGroupIdExists_ = true;
    affinityGroupId_ = affinityGroupId;
  }

  public boolean  grantAccessExists() { return grantAccessExists_; }
  /**
   * Clears both the flag and the value, so the field is left out of the next serialization.
   */
  public void     grantAccessReset() {
    grantAccessExists_ = false;
    grantAccess_ = false;
  }
  public boolean  grantAccess() { return grantAccess_; }
  public void     grantAccessIs(boolean grantAccess) {
    grantAccessExists_ = true;
    grantAccess_ = grantAccess;
  }

  public boolean  latestVersionOnlyExists() { return latestVersionOnlyExists_; }
  public void     latestVersionOnlyReset() {
    latestVersionOnlyExists_ = false;
    latestVersionOnly_ = false;
  }
  public boolean  latestVersionOnly() { return latestVersionOnly_; }
  public void     latestVersionOnlyIs(boolean latestVersionOnly) {
    latestVersionOnlyExists_ = true;
    latestVersionOnly_ = latestVersionOnly;
  }

  public boolean  fastSerializeExists() { return fastSerializeExists_; }
  public void     fastSerializeReset() {
    fastSerializeExists_ = false;
    fastSerialize_ = false;
  }
  public boolean  fastSerialize() { return fastSerialize_; }
  public void     fastSerializeIs(boolean fastSerialize) {
    fastSerializeExists_ = true;
    fastSerialize_ = fastSerialize;
  }

  public boolean  fromReplicaIdExists() { return fromReplicaIdExists_; }
  public void     fromReplicaIdReset() {
    fromReplicaIdExists_ = false;
    // The reset value is an empty string, not null, matching what reset() assigns.
    fromReplicaId_ = "";
  }
  public String  fromReplicaId() { return fromReplicaId_; }
  public void    fromReplicaIdIs(String fromReplicaId) {
    fromReplicaIdExists_ = true;
    fromReplicaId_ = fromReplicaId;
  }

  public boolean  clearCacheExists() { return clearCacheExists_; }
  public void     clearCacheReset() {
    clearCacheExists_ = false;
    clearCache_ = false;
  }
  public boolean  clearCache() { return clearCache_; }
  public void     clearCacheIs(boolean clearCache) {
    clearCacheExists_ = true;
    clearCache_ = clearCache;
  }

  /**
   * Puts every field back to unset with a zero, false or empty value. The constructor calls this,
   * so the required fields must be set again before serializing, or serializeMessageType throws.
   */
  public void reset() {
    lastKnownConfigVersionExists_  = false;
    lastKnownConfigVersion_  =  (long) 0;
    affinityGroupIdExists_  = false;
    affinityGroupId_  =  "";
    grantAccessExists_  = false;
    grantAccess_  =  false;
    latestVersionOnlyExists_  = false;
    latestVersionOnly_  =  false;
    fastSerializeExists_  = false;
    fastSerialize_  =  false;
    fromReplicaIdExists_  = false;
    fromReplicaId_  =  "";
    clearCacheExists_  = false;
    clearCache_  =  false;
  }
  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
    // The placeholder starts at the buffer's current size. For example, if 10 bytes are already
    // written, the 4 zero bytes occupy offsets 10 to 13 and the fields follow from 14.
    int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++)
		  outputBuf.write(0);
    short fieldId = 1;
    // The required checks run after the placeholder is written, so a failure here leaves those 4
    // bytes in outputBuf.
    if (!lastKnownConfigVersionExists_)
      throw new ProtocolMessage.InvalidInput("lastKnownConfigVersion is required");
    serializeShort(fieldId, false, outputBuf); 
    serializeLong(lastKnownConfigVersion_, true, outputBuf);
    fieldId = 2;
    if (!affinityGroupIdExists_)
      throw new ProtocolMessage.InvalidInput("affinityGroupId is required");
    serializeShort(fieldId, false, outputBuf); 
    serializeString(affinityGroupId_, true, outputBuf);
    fieldId = 3;
    // Optional fields are written only when their flag is set, and the tag always goes before the
    // value.
    if (grantAccessExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeBoolean(grantAccess_, true, outputBuf);
    }
    fieldId = 4;
    if (latestVersionOnlyExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeBoolean(latestVersionOnly_, true, outputBuf);
    }
    fieldId = 5;
    if (fastSerializeExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeBoolean(fastSerialize_, true, outputBuf);
    }
    fieldId = 100;
    if (fromReplicaIdExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeString(fromReplicaId_, true, outputBuf);
    }
    fieldId = 101;
    if (clearCacheExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeBoolean(clearCache_, true, outputBuf);
    }
    // Body length excludes the 4 placeholder bytes. With the placeholder at offset 10 and the
    // buffer ending at 40, msgLen is 40 - 10 - 4 = 26.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(new Integer(msgLenIndx), new Integer(msgLen));
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws
      ProtocolMessage.InvalidInput {
    // Collects the distinct required tags met while decoding. Because it is a set, a repeated tag
    // 1 counts only once.
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Rejects a declared length larger than what is left in the stream before any field is read.
    if (inputBuf.available() < msgLen)
      throw new ProtocolMessage.InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // The tag itself uses 2 bytes of the declared length.
      msgLen = msgLen - 2;
      // The available count is recorded before the value is read, so the bytes the value used can
      // be subtracted afterwards whatever its type.
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        // Decoding does not call reset(), so fields absent from the input keep whatever values the
        // object already held.
        lastKnownConfigVersionExists_ = true;
        requiredTagsSeen.add((Short) fieldTag);

        lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
      }
      else if (fieldTag == 2) {
        affinityGroupIdExists_ = true;
        requiredTagsSeen.add((Short) fieldTag);

        affinityGroupId_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 3) {
        grantAccessExists_ = true;

        grantAccess_ = deSerializeBoolean(inputBuf, true, true);
      }
      else if (fieldTag == 4) {
        latestVersionOnlyExists_ = true;

        latestVersionOnly_ = deSerializeBoolean(inputBuf, true, true);
      }
      else if (fieldTag == 5) {
        fastSerializeExists_ = true;

        fastSerialize_ = deSerializeBoolean(inputBuf, true, true);
      }
      else if (fieldTag == 100) {
        fromReplicaIdExists_ = true;

        fromReplicaId_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 101) {
        clearCacheExists_ = true;

        clearCache_ = deSerializeBoolean(inputBuf, true, true);
      }
      else {
        // An unknown tag is expected to carry an int length and that many payload bytes, which are
        // skipped so newer fields do not break decoding.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new ProtocolMessage.InvalidInput();
        inputBuf.skip(fieldLen);
      }
      // Subtracts the bytes used by this field's value. For example, 30 left, a 2-byte tag and an
      // 8-byte long leave 30 - 2 - 8 = 20.
      msgLen = msgLen - (savedDataSize - inputBuf.available());
    }
    // A negative remainder means the last field ran past the declared message length.
    if (msgLen < 0)
      throw new ProtocolMessage.InvalidInput();
    // Both tag 1 and tag 2 must have appeared. Otherwise the message is rejected.
    if (requiredTagsSeen.size() < 2)
      throw new ProtocolMessage.InvalidInput();
  }
}
