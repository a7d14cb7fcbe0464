/*
 * Wraps a single required Result and converts it to and from the tagged layout. Serialization
 * writes tag 1 followed by the nested Result after a reserved length slot, and deserialization
 * fails unless tag 1 was seen.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class FlushFileResponse extends ProtocolMessage {
  private boolean resultExists_ ;
  private Result result_ ;
  public FlushFileResponse() {
    this.reset();
  }
  public Result result() {
    return result_;
  }
  /**
   * This marks the result present. reset creates a Result but leaves it absent, so this must be
   * called before serializing.
   */
  public Result resultMutable() {
    this.resultExists_ = true;
    if ( result_ == null ) {
      this.result_ = new Result();
    }
    return result_;
  }
  @Override
  public void reset() {
    this.resultExists_ = false;
    this.result_= new  Result();
  }
  @Override
  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < (Integer.SIZE/8); i++) {
      outputBuf.write(0);
    }
    short tag = 1;
    if (!this.resultExists_) {
      throw new InvalidInput("result is required");
    }
    this.serializeShort(tag, false, outputBuf);
    this.result_.serializeMessageType(outputBuf, msgLenMap);
    // Here the body is the two-byte tag plus whatever the nested Result wrote.
    int msgLen = outputBuf.size() - msgLenIndx - 4 /* length of msgLen*/;
    // We over write into the reserved field
    msgLenMap.put(msgLenIndx, msgLen);
  }
  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
  throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = this.deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = this.deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      switch(fieldTag) {
      case 1:
        this.resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        com.eltetix.aster.adfs.Result fieldPtr =
        this.resultMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
        break;
      default:
        int fieldLen = this.deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        // An unknown tag is followed by a length, and its body is skipped, so fields this class
        // does not know are passed over. A negative length is rejected first.
        inputBuf.skip(fieldLen);
        break;
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative remainder means the last field ran past the declared length.
    if (msgLen < 0) throw new InvalidInput();
    if (requiredTagsSeen.size() < 1) throw new InvalidInput();
  }
}
