/*
 * Encodes and decodes the header nested at tag 1 of each request: an optional short version (tag
 * 1) that defaults to 1, and a required long clientId (tag 2). Serialization writes a length slot,
 * adds version only when set, and throws if clientId was never set. Decoding reads fields in any
 * order, skips unknown tags by length, and requires tag 2.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class RequestHeader extends ProtocolMessage
{
  public RequestHeader()
  {
    reset();
  }

  private boolean               versionExists_;
  private short                 version_;
  public boolean versionExists() { return versionExists_; }
  /**
   * Clearing presence puts version_ back to 1, not 0, matching reset. version() therefore reports
   * 1 while the field is absent.
   */
  public void versionReset() { versionExists_ = false; version_ = 1; }
  public short version() { return version_; }
  public void versionIs(short val) { versionExists_ = true; version_ = val; }
  private boolean               clientIdExists_;
  private long                  clientId_;
  public long clientId() { return clientId_; }
  public void clientIdIs(long val) { clientIdExists_ = true; clientId_ = val; }

  @Override
  public void reset()
  {
    versionExists_ = false;
    version_ = 1;
    clientIdExists_ = false;
    clientId_ = 0;
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput
  {
    // reserve 4 bytes for the message length recorded in msgLenMap
    int msgLenIndx = outputBuf.size();
    // Placeholder for the body length, which is recorded in msgLenMap against this offset.
    for (int i = 0; i < 4; i++)
      outputBuf.write((byte) 0);

    short tag;

    tag = 1;
    // Version is sent only when versionIs was called. The default of 1 is never written on its
    // own.
    if (versionExists_) {
      serializeShort(tag, false, outputBuf);
      serializeShort(version_, true, outputBuf);
    }

    tag = 2;
    if (!clientIdExists_)
      throw new InvalidInput("clientId is required");
      serializeShort(tag, false, outputBuf);
      serializeLong(clientId_, true, outputBuf);

    // The length excludes the slot. A slot at 6 with the stream ending at 30 gives 20.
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
    // Rejects a declared length beyond the remaining bytes.
    if (inputBuf.available() < msgLen) throw new InvalidInput();

    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false,
        false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        // Version is optional and is not recorded in requiredTagsSeen.
        versionExists_ = true;
        version_ = deSerializeShort(inputBuf, true,
          true);
      } else if (fieldTag == 2) {
        clientIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        clientId_ = deSerializeLong(inputBuf, true,
          true);
      } else {
        // Unknown tags are skipped by their int length. A negative length is rejected.
        int fieldLen = deSerializeInt(inputBuf, false,
            false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0) throw new InvalidInput();

    // Only clientId counts, so a header that carries just a version fails here.
    if (requiredTagsSeen.size() < 1)
      throw new InvalidInput();
  }
}
