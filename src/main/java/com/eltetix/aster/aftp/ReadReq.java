/*
 * Encodes and decodes a read request made of a RequestHeader (tag 1), a long fh (tag 2), a long
 * offsetBytes (tag 3) and an int sizeBytes (tag 4), all four of them required. Each setter raises
 * a per-field Exists flag. serializeMessageType throws unless every flag is set, then writes a
 * 4-byte length slot followed by tag/value pairs in tag order. deSerializeMessageType reads the
 * declared length, decodes tagged fields in whatever order they arrive, skips unknown tags, and
 * fails unless all four tags appeared.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ReadReq extends ProtocolMessage
{
  public ReadReq()
  {
    reset();
  }

  private boolean               headerExists_;
  private RequestHeader         header_;
  public RequestHeader header() { return header_; }
  /**
   * Only this accessor marks the header present. Editing the object returned by header() leaves
   * headerExists_ false, so serializeMessageType would still throw.
   */
  public RequestHeader headerMutable() { headerExists_ = true; if (header_ == null) header_ = new RequestHeader(); return header_; }
  private boolean               fhExists_;
  private long                  fh_;
  public long fh() { return fh_; }
  public void fhIs(long val) { fhExists_ = true; fh_ = val; }
  private boolean               offsetBytesExists_;
  private long                  offsetBytes_;
  public long offsetBytes() { return offsetBytes_; }
  public void offsetBytesIs(long val) { offsetBytesExists_ = true; offsetBytes_ = val; }
  private boolean               sizeBytesExists_;
  private int                   sizeBytes_;
  public int sizeBytes() { return sizeBytes_; }
  public void sizeBytesIs(int val) { sizeBytesExists_ = true; sizeBytes_ = val; }

  /**
   * Returns every field to absent with zero values and a fresh empty RequestHeader. The
   * constructor calls it, so header_ starts non-null.
   */
  @Override
  public void reset()
  {
    headerExists_ = false;
    header_ = new RequestHeader();
    fhExists_ = false;
    fh_ = 0;
    offsetBytesExists_ = false;
    offsetBytes_ = 0;
    sizeBytesExists_ = false;
    sizeBytes_ = 0;
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput
  {
    // reserve 4 bytes for the message length recorded in msgLenMap
    int msgLenIndx = outputBuf.size();
    // These zero bytes only hold the place of the body length. This method never overwrites them;
    // it records the slot offset and the length in msgLenMap instead.
    for (int i = 0; i < 4; i++)
      outputBuf.write((byte) 0);

    short tag;

    tag = 1;
    if (!headerExists_)
      throw new InvalidInput("header is required");
      serializeShort(tag, false, outputBuf);
      // The nested header writes its own 4-byte slot and msgLenMap entry inside this body, so its
      // bytes count toward this message's length.
      header_.serializeMessageType(outputBuf, msgLenMap);

    tag = 2;
    if (!fhExists_)
      throw new InvalidInput("fh is required");
      serializeShort(tag, false, outputBuf);
      serializeLong(fh_, true, outputBuf);

    tag = 3;
    if (!offsetBytesExists_)
      throw new InvalidInput("offsetBytes is required");
      serializeShort(tag, false, outputBuf);
      serializeLong(offsetBytes_, true, outputBuf);

    tag = 4;
    if (!sizeBytesExists_)
      throw new InvalidInput("sizeBytes is required");
      serializeShort(tag, false, outputBuf);
      serializeInt(sizeBytes_, true, outputBuf);

    // The body length excludes the slot itself. A slot at offset 10 with the stream ending at 50
    // gives 50 - 10 - 4 = 36.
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
    // A declared length larger than the bytes left in the buffer is rejected before any field is
    // decoded.
    if (inputBuf.available() < msgLen) throw new InvalidInput();

    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false,
        false);
      msgLen -= 2;
      // This is measured after the 2-byte tag, so the subtraction below charges every byte the
      // field decoder consumed, including the length read for an unknown field.
      int savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        headerExists_ = true;
        requiredTagsSeen.add(fieldTag);
        RequestHeader fieldPtr = headerMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 2) {
        fhExists_ = true;
        requiredTagsSeen.add(fieldTag);
        fh_ = deSerializeLong(inputBuf, true,
          true);
      } else if (fieldTag == 3) {
        offsetBytesExists_ = true;
        requiredTagsSeen.add(fieldTag);
        offsetBytes_ = deSerializeLong(inputBuf, true,
          true);
      } else if (fieldTag == 4) {
        sizeBytesExists_ = true;
        requiredTagsSeen.add(fieldTag);
        sizeBytes_ = deSerializeInt(inputBuf, true,
          true);
      } else {
        // An unknown tag is followed by an int length and skipped by that many bytes, which lets
        // extra fields pass through. A negative length is rejected.
        int fieldLen = deSerializeInt(inputBuf, false,
            false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative value means the fields overran the declared length. For example, a last field
    // that ends 4 bytes past the declared length leaves -4.
    if (msgLen < 0) throw new InvalidInput();

    // The set holds distinct tags, so a repeated field does not count twice. Tags 1, 2, 2, 3 give
    // size 3, and the message is rejected for the missing tag 4; the later fh value overwrites the
    // earlier one.
    if (requiredTagsSeen.size() < 4)
      throw new InvalidInput();
  }
}
