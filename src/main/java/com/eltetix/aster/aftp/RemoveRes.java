/*
 * Encodes and decodes the reply to a remove: a required ResponseHeader (tag 1) and an optional int
 * numberOfFiles (tag 2). Serialization throws without a header marked present and writes
 * numberOfFiles only when it is set. Decoding accepts the two tags in any order, skips unknown
 * ones by their length, and rejects a reply that lacks tag 1.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class RemoveRes extends ProtocolMessage
{
  public RemoveRes()
  {
    reset();
  }

  private boolean                   headerExists_;
  private ResponseHeader            header_;
  public ResponseHeader header() { return header_; }
  /**
   * Only this accessor marks the header present. The object from header() can be edited without
   * setting the flag.
   */
  public ResponseHeader headerMutable() { headerExists_ = true; if (header_ == null) header_ = new ResponseHeader(); return header_; }
  private boolean                   numberOfFilesExists_;
  private int                       numberOfFiles_;
  public boolean numberOfFilesExists() { return numberOfFilesExists_; }
  /**
   * Clears presence so that tag 2 is not written, and puts the count back to 0.
   */
  public void numberOfFilesReset() { numberOfFilesExists_ = false; numberOfFiles_ = 0; }
  public int numberOfFiles() { return numberOfFiles_; }
  public void numberOfFilesIs(int val) { numberOfFilesExists_ = true; numberOfFiles_ = val; }

  @Override
  public void reset()
  {
    headerExists_ = false;
    header_ = new ResponseHeader();
    numberOfFilesExists_ = false;
    numberOfFiles_ = 0;
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput
  {
    // reserve 4 bytes for the message length recorded in msgLenMap
    int msgLenIndx = outputBuf.size();
    // Placeholder for the body length, which is recorded in msgLenMap and not written here.
    for (int i = 0; i < 4; i++)
      outputBuf.write((byte) 0);

    short tag;

    tag = 1;
    if (!headerExists_)
      throw new InvalidInput("header is required");
      serializeShort(tag, false, outputBuf);
      header_.serializeMessageType(outputBuf, msgLenMap);

    tag = 2;
    // Written only when set, so an unset count sends no tag 2 at all.
    if (numberOfFilesExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(numberOfFiles_, true, outputBuf);
    }

    // The slot's own 4 bytes are excluded. A slot at 12 with the stream ending at 30 gives 14.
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
    // The declared length must not exceed the bytes still in the buffer.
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
      } else if (fieldTag == 2) {
        // Optional, so this field is not recorded in requiredTagsSeen.
        numberOfFilesExists_ = true;
        numberOfFiles_ = deSerializeInt(inputBuf, true,
          true);
      } else {
        // An unknown tag is skipped by its int length. A negative length is rejected.
        int fieldLen = deSerializeInt(inputBuf, false,
            false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative value means the fields consumed more than the declared length.
    if (msgLen < 0) throw new InvalidInput();

    // Only the header is required.
    if (requiredTagsSeen.size() < 1)
      throw new InvalidInput();
  }
}
