/*
 * Encodes and decodes the header nested at tag 1 of each response: an optional short version (tag
 * 1, default 1), a required int instance (tag 3) and an optional int maxSlots (tag 6).
 * Serialization writes a length slot, writes the optional fields only when set, and throws if
 * instance is missing. Decoding reads fields in any order, skips unknown tags by length, and
 * requires tag 3.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ResponseHeader extends ProtocolMessage
{
  public ResponseHeader()
  {
    reset();
  }

  private boolean               versionExists_;
  private short                 version_;
  public boolean versionExists() { return versionExists_; }
  /**
   * Clearing presence restores the default of 1, not 0.
   */
  public void versionReset() { versionExists_ = false; version_ = 1; }
  public short version() { return version_; }
  public void versionIs(short val) { versionExists_ = true; version_ = val; }
  private boolean               instanceExists_;
  private int                   instance_;
  public int instance() { return instance_; }
  /**
   * instance is required, so it has no Exists getter or Reset. Only reset clears it.
   */
  public void instanceIs(int val) { instanceExists_ = true; instance_ = val; }
  private boolean               maxSlotsExists_;
  private int                   maxSlots_;
  public boolean maxSlotsExists() { return maxSlotsExists_; }
  public void maxSlotsReset() { maxSlotsExists_ = false; maxSlots_ = 0; }
  public int maxSlots() { return maxSlots_; }
  public void maxSlotsIs(int val) { maxSlotsExists_ = true; maxSlots_ = val; }

  @Override
  public void reset()
  {
    versionExists_ = false;
    version_ = 1;
    instanceExists_ = false;
    instance_ = 0;
    maxSlotsExists_ = false;
    maxSlots_ = 0;
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput
  {
    // reserve 4 bytes for the message length recorded in msgLenMap
    int msgLenIndx = outputBuf.size();
    // Placeholder for the body length. The real value goes only into msgLenMap.
    for (int i = 0; i < 4; i++)
      outputBuf.write((byte) 0);

    short tag;

    tag = 1;
    if (versionExists_) {
      serializeShort(tag, false, outputBuf);
      serializeShort(version_, true, outputBuf);
    }

    // Tags 2, 4 and 5 are not used here. On decode they fall into the unknown-field branch.
    tag = 3;
    if (!instanceExists_)
      throw new InvalidInput("instance is required");
      serializeShort(tag, false, outputBuf);
      serializeInt(instance_, true, outputBuf);

    tag = 6;
    // Written only when set. If tag 6 is absent on decode, maxSlotsExists_ and maxSlots_ keep
    // whatever they held before.
    if (maxSlotsExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(maxSlots_, true, outputBuf);
    }

    // The slot's 4 bytes are excluded. A slot at 4 with the stream ending at 24 gives 16.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput
  {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    int msgLen = deSerializeInt(inputBuf, false,
      true);
    // The declared length must fit in the remaining buffer.
    if (inputBuf.available() < msgLen) throw new InvalidInput();

    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false,
        false);
      msgLen -= 2;
      // Taken after the 2-byte tag, so only this field's bytes are charged below.
      int savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        versionExists_ = true;
        version_ = deSerializeShort(inputBuf, true,
          true);
      } else if (fieldTag == 3) {
        // instance is the only field added to requiredTagsSeen.
        instanceExists_ = true;
        requiredTagsSeen.add(fieldTag);
        instance_ = deSerializeInt(inputBuf, true,
          true);
      } else if (fieldTag == 6) {
        maxSlotsExists_ = true;
        maxSlots_ = deSerializeInt(inputBuf, true,
          true);
      } else {
        // Skips an unknown field by its int length. A negative length is rejected.
        int fieldLen = deSerializeInt(inputBuf, false,
            false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative value means the last field overran the declared length.
    if (msgLen < 0) throw new InvalidInput();

    // A header without tag 3 is rejected, even if version or maxSlots arrived.
    if (requiredTagsSeen.size() < 1)
      throw new InvalidInput();
  }
}
