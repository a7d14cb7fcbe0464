/*
 * Encodes and decodes where an object lives, as two optional nested messages: a local file
 * location (tag 1) and an AFTP location (tag 2). Each has a presence flag raised by its Mutable
 * accessor and cleared by its Reset method. The two flags are independent, so either, both or
 * neither may be written. The framing matches the sibling messages: a four-byte length placeholder
 * recorded in msgLenMap, then tag-prefixed fields, with unknown tags skipped on input.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ObjectLocation
    extends ProtocolMessage {

  public ObjectLocation() {
    reset();
  }

  // Field fileLocation_
  private boolean fileLocationExists_;
  private LocalFileLocation fileLocation_;
  public boolean fileLocationExists() {
    return fileLocationExists_;
  }
  
  public void fileLocationReset() {
    fileLocationExists_ = false;
    fileLocation_ = null;
  }
  
  public LocalFileLocation fileLocation() {
    return fileLocation_;
  }
  
  /**
   * Creates the nested message on first use, which keeps a field marked present non-null for
   * serialization.
   */
  public LocalFileLocation fileLocationMutable() {
    fileLocationExists_ = true;
    if (fileLocation_ == null) fileLocation_ = new LocalFileLocation();
    return fileLocation_;
  }
  
  // Field aftpLocation_
  private boolean aftpLocationExists_;
  private AftpLocation aftpLocation_;
  public boolean aftpLocationExists() {
    return aftpLocationExists_;
  }
  
  public void aftpLocationReset() {
    aftpLocationExists_ = false;
    aftpLocation_ = null;
  }
  
  public AftpLocation aftpLocation() {
    return aftpLocation_;
  }
  
  public AftpLocation aftpLocationMutable() {
    aftpLocationExists_ = true;
    if (aftpLocation_ == null) aftpLocation_ = new AftpLocation();
    return aftpLocation_;
  }
  
  public void reset() {
    fileLocationExists_ = false;
    fileLocation_ = null;
    aftpLocationExists_ = false;
    aftpLocation_ = null;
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
    
    // Field fileLocation_
    short tag = 1;
    if (fileLocationExists_) {
      serializeShort(tag, false, outputBuf);
      // The nested message adds its own msgLenMap entry, so the map holds one entry for each
      // message level written.
      fileLocation_.serializeMessageType(outputBuf, msgLenMap);
    }
    
    // Field aftpLocation_
    tag = 2;
    if (aftpLocationExists_) {
      serializeShort(tag, false, outputBuf);
      aftpLocation_.serializeMessageType(outputBuf, msgLenMap);
    }
    
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) throw new InvalidInput();

    // Each pass reads a tag and decodes the matching nested message into the existing or a newly
    // created instance. It then subtracts the bytes consumed from the declared length. A repeated
    // tag decodes again into the same instance.
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
    
      // Field fileLocation_
      if (fieldTag == 1) {
        fileLocationExists_ = true;
        LocalFileLocation fieldPtr = fileLocationMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      
      // Field aftpLocation_
      } else if (fieldTag == 2) {
        aftpLocationExists_ = true;
        AftpLocation fieldPtr = aftpLocationMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else {

        // Unknown fields carry a length prefix; a negative length is rejected instead of being
        // passed to skip.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
    
      msgLen -= (savedDataSize - inputBuf.available());
    }

    if (msgLen < 0) throw new InvalidInput();
    if (requiredTagsSeen.size() < 0) throw new InvalidInput();
  }
}
