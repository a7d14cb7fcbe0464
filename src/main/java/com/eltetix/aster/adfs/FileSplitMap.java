/*
 * Holds an ordered list of FileSplitInfo entries and converts it to and from the tagged wire
 * layout used by ProtocolMessage. Serialization reserves a length slot, writes one tag-1 field per
 * entry, then records the slot's offset and body length in msgLenMap. Deserialization reads that
 * length and consumes fields until it is used up, appending each decoded entry.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class FileSplitMap extends ProtocolMessage {
  /**
   * Both accessors return this same vector, so callers can edit it in place; reset replaces it
   * with an empty one.
   */
  private Vector<FileSplitInfo> splits_ ;
  public FileSplitMap() {
    this.reset();
  }
  public Vector<FileSplitInfo> splits() {
    return splits_;
  }
  public Vector<FileSplitInfo> splitsMutable() {
    return splits_;
  }
  @Override
  public void reset() {
    this.splits_= new  Vector<FileSplitInfo>();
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
    if (this.splits_.size() > 0) {
      // An empty list writes no fields, which leaves a body length of zero.
      for (int i = 0; i < this.splits_.size(); i++) {
        this.serializeShort(tag, false, outputBuf);
        assert this.splits_.get(i) != null;
        this.splits_.get(i).serializeMessageType(outputBuf, msgLenMap);
      }
    }
    // Only bytes after the four-byte slot are counted: with the slot at offset 10 and the buffer
    // grown to 30, the body length is 16.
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
        com.eltetix.aster.adfs.FileSplitInfo val =
          new com.eltetix.aster.adfs.FileSplitInfo();
        val.deSerializeMessageType(inputBuf);
        // This appends rather than replaces, so decoding into a map that already has entries keeps
        // them.
        this.splits_.add(val);
        break;
      default:
        int fieldLen = this.deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
        break;
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) throw new InvalidInput();
    if (requiredTagsSeen.size() < 0) throw new InvalidInput();
  }
}
