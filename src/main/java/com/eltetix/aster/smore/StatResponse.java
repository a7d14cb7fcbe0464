/*
 * Holds a two-field protocol reply, a Result under tag 1 and a StatInfo under tag 2, and both are
 * required. Serialization writes a four-byte length placeholder, then each field as a two-byte tag
 * followed by the field's own encoding, and records the placeholder position and body length in
 * the shared map. Deserialization reads the declared length and walks tagged fields until it is
 * used up, skipping unknown tags by their length prefix. It rejects the message unless both tags
 * appeared.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class StatResponse extends ProtocolMessage {
  private boolean resultExists_;
  private Result result_;
  private boolean statInfoExists_;
  private StatInfo statInfo_;
  public StatResponse() {
    reset();
  }
  public Result result() {
    return result_;
  }
  /**
   * Marks the result present; after reset a caller must go through this accessor, or through
   * deserialization, before serializing, because reset clears the flag.
   */
  public Result resultMutable() {
    resultExists_ = true;
    if (result_ == null) {
      result_ = new Result();
    }
    return result_;
  }
  public StatInfo statInfo() {
    return statInfo_;
  }
  public StatInfo statInfoMutable() {
    statInfoExists_ = true;
    if (statInfo_ == null) {
      statInfo_ = new StatInfo();
    }
    return statInfo_;
  }
  /**
   * Allocates fresh empty fields but clears both presence flags, so result() and statInfo() never
   * return null, yet serialization throws until each Mutable accessor has been called.
   */
  public void reset() {
    resultExists_ = false;
    result_ = new Result();
    statInfoExists_ = false;
    statInfo_ = new StatInfo();
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
    throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i)
      outputBuf.write(0);
    /* @required */
    /* @net_field */
    {
      final short tag = 1;
      if (!resultExists_) {
        throw new InvalidInput("result is required");
      }
      serializeShort(tag, false, outputBuf);
      result_.serializeMessageType(outputBuf, msgLenMap);
    }
    /* @required */
    /* @net_field */
    {
      final short tag = 2;
      if (!statInfoExists_) {
        throw new InvalidInput("statInfo is required");
      }
      serializeShort(tag, false, outputBuf);
      statInfo_.serializeMessageType(outputBuf, msgLenMap);
    }
    // The body length excludes the placeholder itself: a placeholder at 10 with a buffer size of
    // 40 gives 40 - 10 - 4 = 26.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf,
          false, false);
      msgLen -= 2;
      final int savedDataSize = inputBuf.available();
      switch (fieldTag) {
        case 1:
          {
            resultExists_ = true;
            requiredTagsSeen.add(fieldTag);
            Result fieldPtr = resultMutable();
            fieldPtr.deSerializeMessageType(inputBuf);
          }
          break;
        case 2:
          {
            statInfoExists_ = true;
            requiredTagsSeen.add(fieldTag);
            StatInfo fieldPtr = statInfoMutable();
            fieldPtr.deSerializeMessageType(inputBuf);
          }
          break;
        default:
          {
            int fieldLen = deSerializeInt(inputBuf, false, false);
            if (fieldLen < 0) throw new InvalidInput();
            inputBuf.skip(fieldLen);
          }
          break;
      }
      // Charges the bytes the field consumed, measured by the drop in available(); e.g. a declared
      // 10 less a 2-byte tag and an 8-byte field ends at 0.
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) throw new InvalidInput();
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }
  }
}
