/*
 * Carries a heartbeat reply made of a nested Result and a lease time in seconds, and converts it
 * to and from the tagged layout of ProtocolMessage. Serialization writes tag 1 with the nested
 * Result and then tag 3 with the lease time, throwing if either is unmarked. Deserialization reads
 * fields until the declared length is spent and needs both tags.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class HeartbeatResponse extends ProtocolMessage {
  public HeartbeatResponse() {
    reset();
  }

  public Result result() { return result_; }
  /**
   * Marks result present before returning it; result() alone does not, so serialization would
   * still throw.
   */
  public Result resultMutable() { resultExists_ = true; if (result_ == null) result_ = new Result(); return result_; }

  public int leaseTimeSecs() { return leaseTimeSecs_; }
  public void leaseTimeSecsIs(int leaseTimeSecs) { leaseTimeSecsExists_ = true; leaseTimeSecs_ = leaseTimeSecs; }
  public void reset() {
    resultExists_ = false;
    result_ = new Result();
    leaseTimeSecsExists_ = false;
    leaseTimeSecs_ = 0;
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
    HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write('\0');
    }
    short tag = 1;
    if (!resultExists_) {
      throw new InvalidInput("result is required");
    }
    serializeShort(tag, false, outputBuf);
    result_.serializeMessageType(outputBuf, msgLenMap);
    // Tag 2 is not used for any field here. Input carrying tag 2 falls into the skip branch below
    // like any unknown tag.
    tag = 3;
    if (!leaseTimeSecsExists_) {
      throw new InvalidInput("leaseTimeSecs is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(leaseTimeSecs_, true, outputBuf);
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // The length read here counts only the bytes after this int, matching how serializeMessageType
    // computes it.
    int msgLen = deSerializeInt(inputBuf, false, true);

    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        Result fieldPtr = resultMutable();
        // The nested Result reads from the same stream; its consumed bytes, measured by
        // available(), are subtracted from msgLen.
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 3) {
        leaseTimeSecsExists_ = true;
        requiredTagsSeen.add(fieldTag);
        leaseTimeSecs_ = deSerializeInt(inputBuf, true, true);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      // Each iteration removes exactly what was read, so msgLen reaches 0 when the fields fill the
      // declared length.
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Both tags 1 and 3 must have appeared at least once.
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }
  }
  private Result result_;
  private boolean resultExists_;
  private int leaseTimeSecs_;
  private boolean leaseTimeSecsExists_;
}
