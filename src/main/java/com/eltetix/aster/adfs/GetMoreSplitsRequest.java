/*
 * Carries a request for more splits: a required config version and handle, plus an optional
 * session id and an optional byte estimate, each with a presence flag. Setters mark a field
 * present, and the Reset methods clear the flag for the optional ones, which decides whether
 * serialization writes that tag. Serialization throws if tag 1 or 2 was never set, and otherwise
 * writes tags 1 to 4 in order after a reserved length slot. Deserialization reads fields in any
 * order and requires both required tags.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class GetMoreSplitsRequest extends ProtocolMessage {
  /**
   * The required fields have no Exists getter and no Reset method, so only reset() clears them.
   */
  private boolean lastKnownConfigVersionExists_ ;
  private long lastKnownConfigVersion_ ;
  private boolean handleExists_ ;
  private long handle_ ;
  private boolean sessionIdExists_ ;
  private String sessionId_ ;
  private boolean estimatedBytesToWriteExists_ ;
  private long estimatedBytesToWrite_ ;
  public GetMoreSplitsRequest() {
    this.reset();
  }
  public long lastKnownConfigVersion() {
    return lastKnownConfigVersion_;
  }
  public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
    this.lastKnownConfigVersionExists_ = true;
    this.lastKnownConfigVersion_ = lastKnownConfigVersion;
  }
  public long handle() {
    return handle_;
  }
  public void handleIs(long handle) {
    this.handleExists_ = true;
    this.handle_ = handle;
  }
  public boolean sessionIdExists() {
    return sessionIdExists_;
  }
  public void sessionIdReset() {
    this.sessionIdExists_ = false;
    this.sessionId_ = "";
  }
  public String sessionId() {
    return sessionId_;
  }
  public void sessionIdIs(String sessionId) {
    this.sessionIdExists_ = true;
    this.sessionId_ = sessionId;
  }
  public boolean estimatedBytesToWriteExists() {
    return estimatedBytesToWriteExists_;
  }
  /**
   * Clearing the flag drops tag 4 from the next serialization, and the getter then returns 0.
   */
  public void estimatedBytesToWriteReset() {
    this.estimatedBytesToWriteExists_ = false;
    this.estimatedBytesToWrite_ = 0;
  }
  public long estimatedBytesToWrite() {
    return estimatedBytesToWrite_;
  }
  public void estimatedBytesToWriteIs(long estimatedBytesToWrite) {
    this.estimatedBytesToWriteExists_ = true;
    this.estimatedBytesToWrite_ = estimatedBytesToWrite;
  }
  @Override
  public void reset() {
    this.lastKnownConfigVersionExists_ = false;
    this.lastKnownConfigVersion_= 0;
    this.handleExists_ = false;
    this.handle_= 0;
    this.sessionIdExists_ = false;
    this.sessionId_= "";
    this.estimatedBytesToWriteExists_ = false;
    this.estimatedBytesToWrite_= 0;
  }
  @Override
  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // This records where the length slot starts, so the body length can be computed after the
    // fields are written.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < (Integer.SIZE/8); i++) {
      outputBuf.write(0);
    }
    short tag = 1;
    if (!this.lastKnownConfigVersionExists_) {
      throw new InvalidInput("lastKnownConfigVersion is required");
    }
    this.serializeShort(tag, false, outputBuf);
    this.serializeLong(this.lastKnownConfigVersion_, true, outputBuf);
    
    tag = 2;
    if (!this.handleExists_) {
      throw new InvalidInput("handle is required");
    }
    this.serializeShort(tag, false, outputBuf);
    this.serializeLong(this.handle_, true, outputBuf);
    
    tag = 3;
    // Optional fields are written only when flagged, so an unset session id produces no bytes at
    // all.
    if (this.sessionIdExists_) {
      this.serializeShort(tag, false, outputBuf);
      this.serializeString(this.sessionId_ , true, outputBuf);
    }
    
    tag = 4;
    if (this.estimatedBytesToWriteExists_) {
      this.serializeShort(tag, false, outputBuf);
      this.serializeLong(this.estimatedBytesToWrite_, true, outputBuf);
    }
    // The body length excludes the slot itself, so for a slot at offset 0 and a final size of 40
    // it is 36.
    int msgLen = outputBuf.size() - msgLenIndx - 4 /* length of msgLen*/;
    // We over write into the reserved field
    msgLenMap.put(msgLenIndx, msgLen);
  }
  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
  throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = this.deSerializeInt(inputBuf, false, true);
    // A declared length longer than the remaining input is rejected here.
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = this.deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // This is a snapshot of the remaining bytes before the field body; the difference after the
      // switch is that body's size.
      int savedDataSize = inputBuf.available();
      switch(fieldTag) {
      case 1:
        this.lastKnownConfigVersionExists_ = true;
        requiredTagsSeen.add(fieldTag);
        this.lastKnownConfigVersion_ = this.deSerializeLong(inputBuf, true, true);
        break;
      case 2:
        this.handleExists_ = true;
        requiredTagsSeen.add(fieldTag);
        this.handle_ = this.deSerializeLong(inputBuf, true, true);
        break;
      case 3:
        this.sessionIdExists_ = true;
        this.sessionId_ = this.deSerializeString(inputBuf, true, true);
        break;
      case 4:
        this.estimatedBytesToWriteExists_ = true;
        this.estimatedBytesToWrite_ = this.deSerializeLong(inputBuf, true, true);
        break;
      default:
        // An unknown tag is followed by a length, and a negative length is rejected before the
        // skip.
        int fieldLen = this.deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
        break;
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) throw new InvalidInput();
    // Only tags 1 and 2 are added to the set, so optional fields cannot make up for a missing
    // required one; two distinct required tags are needed.
    if (requiredTagsSeen.size() < 2) throw new InvalidInput();
  }
}
