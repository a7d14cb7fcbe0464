/*
 * Encodes and decodes the reply to a read: a required ResponseHeader (tag 1) plus an optional int
 * sizeBytes (tag 3) and an optional boolean eof (tag 4). The optional fields have Exists getters
 * and Reset methods, and they are written only when set. serializeMessageType throws if the header
 * was never marked present. Decoding accepts fields in any order, skips unknown tags by their
 * length, and fails if tag 1 never appeared.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ReadRes extends ProtocolMessage
{
  public ReadRes()
  {
    reset();
  }

  private boolean                   headerExists_;
  private ResponseHeader            header_;
  public ResponseHeader header() { return header_; }
  /**
   * Only this accessor marks the header present. Changes made through header() alone leave
   * serialization throwing for a missing header.
   */
  public ResponseHeader headerMutable() { headerExists_ = true; if (header_ == null) header_ = new ResponseHeader(); return header_; }
  private boolean                   sizeBytesExists_;
  private int                       sizeBytes_;
  public boolean sizeBytesExists() { return sizeBytesExists_; }
  /**
   * Clears presence so that tag 3 is omitted on the next serialize, and puts the value back to 0.
   */
  public void sizeBytesReset() { sizeBytesExists_ = false; sizeBytes_ = 0; }
  public int sizeBytes() { return sizeBytes_; }
  public void sizeBytesIs(int val) { sizeBytesExists_ = true; sizeBytes_ = val; }
  private boolean                   eofExists_;
  private boolean                   eof_;
  public boolean eofExists() { return eofExists_; }
  public void eofReset() { eofExists_ = false; eof_ = false; }
  public boolean eof() { return eof_; }
  public void eofIs(boolean val) { eofExists_ = true; eof_ = val; }

  /**
   * Clears both optional fields and replaces the header with an empty one that is not marked
   * present.
   */
  @Override
  public void reset()
  {
    headerExists_ = false;
    header_ = new ResponseHeader();
    sizeBytesExists_ = false;
    sizeBytes_ = 0;
    eofExists_ = false;
    eof_ = false;
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput
  {
    // reserve 4 bytes for the message length recorded in msgLenMap
    int msgLenIndx = outputBuf.size();
    // Placeholder for the body length. The real length is only recorded in msgLenMap against this
    // offset.
    for (int i = 0; i < 4; i++)
      outputBuf.write((byte) 0);

    short tag;

    tag = 1;
    if (!headerExists_)
      throw new InvalidInput("header is required");
      serializeShort(tag, false, outputBuf);
      header_.serializeMessageType(outputBuf, msgLenMap);

    // Tag 2 is not used by this message. A stream carrying it goes through the unknown-field
    // branch on decode.
    tag = 3;
    if (sizeBytesExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(sizeBytes_, true, outputBuf);
    }

    tag = 4;
    if (eofExists_) {
      serializeShort(tag, false, outputBuf);
      serializeBoolean(eof_, true, outputBuf);
    }

    // The length excludes the 4-byte slot. A slot at 0 with the stream ending at 20 gives 16.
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
    // The declared length must fit in what remains of the buffer.
    if (inputBuf.available() < msgLen) throw new InvalidInput();

    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false,
        false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        headerExists_ = true;
        requiredTagsSeen.add(fieldTag);
        ResponseHeader fieldPtr = headerMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 3) {
        // Optional fields are not added to requiredTagsSeen, so only the header counts toward the
        // final check.
        sizeBytesExists_ = true;
        sizeBytes_ = deSerializeInt(inputBuf, true,
          true);
      } else if (fieldTag == 4) {
        eofExists_ = true;
        eof_ = deSerializeBoolean(inputBuf, true,
          true);
      } else {
        // An unknown tag is skipped by the int length that follows it, and a negative length is
        // rejected.
        int fieldLen = deSerializeInt(inputBuf, false,
            false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative value means the last field ran past the declared length.
    if (msgLen < 0) throw new InvalidInput();

    // Tag 1 is the only required tag, so a reply with no header fails here even when sizeBytes or
    // eof was read.
    if (requiredTagsSeen.size() < 1)
      throw new InvalidInput();
  }
}
