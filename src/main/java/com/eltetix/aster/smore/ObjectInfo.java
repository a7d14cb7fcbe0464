/*
 * Encodes and decodes object metadata: a required string id (tag 1), an optional version (tag 2),
 * an optional nested ObjectLocation (tag 3) and an optional crc32 (tag 4). Each field has a
 * presence flag that the setters and Mutable accessors raise and the Reset methods clear.
 * Serialization writes only flagged fields, in tag order, after a four-byte length placeholder
 * logged in msgLenMap. Deserialization accepts fields in any order, skips unknown tags and fails
 * if the id never arrives.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ObjectInfo
    extends ProtocolMessage {

  public ObjectInfo() {
    reset();
  }

  // Field objectId_
  private boolean objectIdExists_;
  private String objectId_;
  public String objectId() {
    return objectId_;
  }
  
  public void objectIdIs(String objectId) {
    objectIdExists_ = true;
    this.objectId_ = objectId;
  }
  
  // Field version_
  private boolean versionExists_;
  private long version_;
  public boolean versionExists() {
    return versionExists_;
  }
  
  public void versionReset() {
    versionExists_ = false;
    version_ = 0;
  }
  
  public long version() {
    return version_;
  }
  
  public void versionIs(long version) {
    versionExists_ = true;
    this.version_ = version;
  }
  
  // Field location_
  private boolean locationExists_;
  private ObjectLocation location_;
  public boolean locationExists() {
    return locationExists_;
  }
  
  public void locationReset() {
    locationExists_ = false;
    location_ = null;
  }
  
  public ObjectLocation location() {
    return location_;
  }
  
  /**
   * Raises the presence flag and creates an empty location on first use, so a location marked
   * present is never null when serialized.
   */
  public ObjectLocation locationMutable() {
    locationExists_ = true;
    if (location_ == null) location_ = new ObjectLocation();
    return location_;
  }
  
  // Field crc32_
  private boolean crc32Exists_;
  private long crc32_;
  public boolean crc32Exists() {
    return crc32Exists_;
  }
  
  public void crc32Reset() {
    crc32Exists_ = false;
    crc32_ = 0;
  }
  
  public long crc32() {
    return crc32_;
  }
  
  public void crc32Is(long crc32) {
    crc32Exists_ = true;
    this.crc32_ = crc32;
  }
  
  /**
   * After reset the id reads as an empty string but is marked absent, so serialize throws until
   * objectIdIs is called.
   */
  public void reset() {
    objectIdExists_ = false;
    objectId_ = "";
    versionExists_ = false;
    version_ = 0;
    locationExists_ = false;
    location_ = null;
    crc32Exists_ = false;
    crc32_ = 0;
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf, 
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int msgLenMap_serializeIter = 0; 
        msgLenMap_serializeIter < 4; msgLenMap_serializeIter++) {
      outputBuf.write(0);
    }
    
    // Field objectId_
    short tag = 1;
    // The id is mandatory: a message built without objectIdIs cannot be encoded.
    if (objectIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(objectId_, true, outputBuf);
    } else throw new InvalidInput("objectId is required");
    
    // Field version_
    tag = 2;
    if (versionExists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(version_, true, outputBuf);
    }
    
    // Field location_
    tag = 3;
    if (locationExists_) {
      serializeShort(tag, false, outputBuf);
      location_.serializeMessageType(outputBuf, msgLenMap);
    }
    
    // Field crc32_
    tag = 4;
    if (crc32Exists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(crc32_, true, outputBuf);
    }
    
    // The body length counts every byte written after the placeholder, nested location included.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // A declared length larger than the bytes left in the buffer is rejected before any field is
    // read.
    if (inputBuf.available() < msgLen) throw new InvalidInput();

    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
    
      // Field objectId_
      if (fieldTag == 1) {
        objectIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        objectId_ = deSerializeString(inputBuf, true, true);
      
      // Field version_
      } else if (fieldTag == 2) {
        versionExists_ = true;
        version_ = deSerializeLong(inputBuf, true, true);
      
      // Field location_
      } else if (fieldTag == 3) {
        locationExists_ = true;
        ObjectLocation fieldPtr = locationMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      
      // Field crc32_
      } else if (fieldTag == 4) {
        crc32Exists_ = true;
        crc32_ = deSerializeLong(inputBuf, true, true);
      } else {

        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
    
      // Example: with a declared length of 20, one id field whose data consumes 18 bytes after its
      // 2-byte tag brings the count to 0 and ends the loop. A field that runs past the declared
      // length leaves the count negative, which is rejected below.
      msgLen -= (savedDataSize - inputBuf.available());
    }

    if (msgLen < 0) throw new InvalidInput();
    // Only tag 1 is added to the set, so this fails when no id field was seen.
    if (requiredTagsSeen.size() < 1) throw new InvalidInput();
  }
}
