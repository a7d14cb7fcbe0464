package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Information about one of the split identifiers of this file split map.
 */
public class FileSplitInfo extends ProtocolMessage{

  /**
   * All five fields are required. A fresh or reset instance throws InvalidInput on serialization
   * until every setter has been called.
   */
  public FileSplitInfo() {
    super();
    reset();
  }
  
  /**
   * Group ID suggested for this split.
   * @return groupId_
   */
  public String groupId(){
    return this.groupId_;
  }
  /**
   * Group ID suggested for this split.
   * @param groupId
   */
  public void groupIdIs(String groupId){
    this.groupIdExists_ = true;
    this.groupId_ = groupId;
  }
  
  /**
   * Object data store unique object ID suggested for this split
   * @return objectId_
   */
  public String objectId(){
    return this.objectId_;
  }
  /**
   * Object data store unique object ID suggested for this split
   * @param objectId
   */
  public void objectIdIs(String objectId){
    this.objectIdExists_ = true;
    this.objectId_ = objectId;
  }
  
  /**
   * Split index in the file. The value is always within the range
   * [0, FileSplitMap.nSplits - 1)] inclusive.
   * @return splitIndex_
   */
  public long splitIndex(){
    return this.splitIndex_;
  }
  /**
   * Split index in the file. The value is always within the range
   * [0, FileSplitMap.nSplits - 1)] inclusive.
   * @param splitIndex
   */
  public void splitIndexIs(long splitIndex){
    // Stored as given; nothing here checks it against the split count.
    this.splitIndexExists_ = true;
    this.splitIndex_ = splitIndex;
  }
  
  /**
   * Size of the split
   * @return size_
   */
  public long size(){
    return this.size_;
  }
  /**
   * Size of the split
   * @param size
   */
  public void sizeIs(long size){
    this.sizeExists_ = true;
    this.size_ = size;
  }
  
  /**
   * Last modified timestamp of the split in milliseconds since Epoch
   * @return smoreVersion_
   */
  public long smoreVersion(){
    return this.smoreVersion_;
  }
  /**
   * Last modified timestamp of the split in milliseconds since Epoch
   * @param smoreVersion
   */
  public void smoreVersionIs(long smoreVersion){
    this.smoreVersionExists_ = true;
    this.smoreVersion_ = smoreVersion;
  }
  
  public void reset() {
    this.groupIdExists_ = false;
    this.groupId_ = "";
    this.objectIdExists_ = false;
    this.objectId_ = "";
    this.splitIndexExists_ = false;
    this.splitIndex_ = 0L;
    this.sizeExists_ = false;
    this.size_ = 0L;
    this.smoreVersionExists_ = false;
    this.smoreVersion_ = 0L;
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // Four zero bytes reserve room for the length. Only their position and the count of bytes
    // after them are recorded in msgLenMap.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }
    short tag = 1;
    if (!this.groupIdExists_)
      throw new InvalidInput("groupId is required");
    serializeShort(tag, false, outputBuf);
    serializeString(this.groupId_, true, outputBuf);
    tag = 2;
    if (!this.objectIdExists_)
      throw new InvalidInput("objectId is required");
    serializeShort(tag, false, outputBuf);
    serializeString(this.objectId_, true, outputBuf);
    tag = 3;
    if (!this.splitIndexExists_)
      throw new InvalidInput("splitIndex is required");
    serializeShort(tag, false, outputBuf);
    serializeLong(this.splitIndex_, true, outputBuf);
    tag = 4;
    if (!this.sizeExists_)
      throw new InvalidInput("size is required");
    serializeShort(tag, false, outputBuf);
    serializeLong(this.size_, true, outputBuf);
    tag = 5;
    if (!this.smoreVersionExists_)
      throw new InvalidInput("smoreVersion is required");
    serializeShort(tag, false, outputBuf);
    serializeLong(this.smoreVersion_, true, outputBuf);
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // A declared length larger than the remaining input is rejected before any field is read.
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      int savedDataSize;
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // The tag counts as two bytes, since savedDataSize is taken after the tag has been read.
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (fieldTag == 1){
        this.groupIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        this.groupId_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 2){
        this.objectIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        this.objectId_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 3){
        this.splitIndexExists_ = true;
        requiredTagsSeen.add(fieldTag);
        this.splitIndex_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 4){
        this.sizeExists_ = true;
        requiredTagsSeen.add(fieldTag);
        this.size_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 5){
        this.smoreVersionExists_ = true;
        requiredTagsSeen.add(fieldTag);
        this.smoreVersion_ = deSerializeLong(inputBuf, true, true);
      } else {
        // Any other tag is passed over by its length prefix. The consumed bytes, not fieldLen, are
        // subtracted below.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A negative value means a field ran past the declared message length.
    if (msgLen < 0) throw new InvalidInput();
    // Every tag from 1 to 5 must appear. Repeats count once and the last value wins.
    if (requiredTagsSeen.size() < 5) throw new InvalidInput();
  }
  
  private boolean groupIdExists_;
  private String groupId_;
  private boolean objectIdExists_;
  private String objectId_;
  private boolean splitIndexExists_;
  private long splitIndex_;
  private boolean sizeExists_;
  private long size_;
  private boolean smoreVersionExists_;
  private long smoreVersion_;
}
