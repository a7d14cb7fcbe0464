/*
 * Holds a write request with a required request header, file handle, stability mode, byte offset
 * and byte size, plus an optional compressed size. These are encoded under tag 1 and tags 3
 * through 7. Serialization checks the required fields in tag order and throws InvalidInput naming
 * the first one unset, so all five must be set before encoding. Deserialization records each
 * required tag it reads and rejects the body unless all five distinct tags appeared.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class WriteReq extends ProtocolMessage {

  private boolean headerExists_;
  private RequestHeader header_;

  private boolean fhExists_;
  private long fh_;

  private boolean stableHowExists_;
  /**
   * Travels as its ordinal, so reordering or inserting StableHow constants changes what every
   * encoded value means.
   */
  private StableHow stableHow_;

  private boolean offsetBytesExists_;
  private long offsetBytes_;

  private boolean sizeBytesExists_;
  private int sizeBytes_;

  private boolean compressedSizeBytesExists_;
  private int compressedSizeBytes_;

  public WriteReq() {
    reset();
  }

  public RequestHeader header() {
    return header_;
  }

  /**
   * Unlike the other fields, the header is flagged on access rather than through an Is setter, so
   * merely calling headerMutable() satisfies the header check.
   */
  public RequestHeader headerMutable() {
    headerExists_ = true;
    if (header_ == null) {
      header_ = new RequestHeader();
    }
    return header_;
  }

  public long fh() {
    return fh_;
  }

  public void fhIs(long fh) {
    fhExists_ = true;
    fh_ = fh;
  }

  public StableHow stableHow() {
    return stableHow_;
  }

  public void stableHowIs(StableHow stableHow) {
    stableHowExists_ = true;
    stableHow_ = stableHow;
  }

  public long offsetBytes() {
    return offsetBytes_;
  }

  public void offsetBytesIs(long offsetBytes) {
    offsetBytesExists_ = true;
    offsetBytes_ = offsetBytes;
  }

  public int sizeBytes() {
    return sizeBytes_;
  }

  public void sizeBytesIs(int sizeBytes) {
    sizeBytesExists_ = true;
    sizeBytes_ = sizeBytes;
  }

  public boolean compressedSizeBytesExists() {
    return compressedSizeBytesExists_;
  }

  public void compressedSizeBytesReset() {
    compressedSizeBytesExists_ = false;
    compressedSizeBytes_ = 0;
  }

  public int compressedSizeBytes() {
    return compressedSizeBytes_;
  }

  public void compressedSizeBytesIs(int compressedSizeBytes) {
    compressedSizeBytesExists_ = true;
    compressedSizeBytes_ = compressedSizeBytes;
  }

  public void reset() {
    headerExists_ = false;
    header_ = new RequestHeader();
    fhExists_ = false;
    fh_ = 0;
    stableHowExists_ = false;
    // Defaults to the first StableHow constant, but the flag stays false, so serialization still
    // demands an explicit stableHowIs() call.
    stableHow_ = StableHow.values()[0];
    offsetBytesExists_ = false;
    offsetBytes_ = 0;
    sizeBytesExists_ = false;
    sizeBytes_ = 0;
    compressedSizeBytesExists_ = false;
    compressedSizeBytes_ = 0;
  }

  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer,Integer> msgLenMap) throws InvalidInput {

    int msgLenIndx = outputBuf.size();
    for(int i=0; i<4; ++i) {
      outputBuf.write(0);
    }

    short tag;

    tag = 1;
    if (!headerExists_) {
      throw new InvalidInput("header is required");
    }
    serializeShort(tag, false, outputBuf);
    header_.serializeMessageType(outputBuf, msgLenMap);

    // Required fields are checked in tag order. With fh and sizeBytes both unset, the exception
    // names fh, the first one missing.
    tag = 3;
    if (!fhExists_) {
      throw new InvalidInput("fh is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(fh_, true, outputBuf);

    tag = 4;
    if (!stableHowExists_) {
      throw new InvalidInput("stableHow is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(stableHow_.ordinal(), true, outputBuf);

    tag = 5;
    if (!offsetBytesExists_) {
      throw new InvalidInput("offsetBytes is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(offsetBytes_, true, outputBuf);

    tag = 6;
    if (!sizeBytesExists_) {
      throw new InvalidInput("sizeBytes is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(sizeBytes_, true, outputBuf);

    tag = 7;
    if (compressedSizeBytesExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(compressedSizeBytes_, true, outputBuf);
    }

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {

    // Collects distinct required tags. A tag repeated in the input is counted once, so duplicates
    // cannot make up for a missing tag.
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    int tag;
    while(msgLen > 0) {
      tag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (tag == 1) {
        headerExists_ = true;
        requiredTagsSeen.add((short)tag);
        RequestHeader fieldPtr = headerMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (tag == 3) {
        fhExists_ = true;
        requiredTagsSeen.add((short)tag);
        fh_ = deSerializeLong(inputBuf, true, true);
      } else if (tag == 4) {
        stableHowExists_ = true;
        requiredTagsSeen.add((short)tag);
        // Decoded as an ordinal and checked against the number of constants. If StableHow had
        // three constants, 3 would be rejected, while 0 to 2 would select a constant.
        int intValueOfstableHow_ = deSerializeInt(inputBuf, true, false);
        if (intValueOfstableHow_ >= StableHow.values().length) {
          throw new InvalidInput();
        }
        stableHow_ = StableHow.values()[intValueOfstableHow_];
      } else if (tag == 5) {
        offsetBytesExists_ = true;
        requiredTagsSeen.add((short)tag);
        offsetBytes_ = deSerializeLong(inputBuf, true, true);
      } else if (tag == 6) {
        sizeBytesExists_ = true;
        requiredTagsSeen.add((short)tag);
        sizeBytes_ = deSerializeInt(inputBuf, true, true);
      } else if (tag == 7) {
        compressedSizeBytesExists_ = true;
        compressedSizeBytes_ = deSerializeInt(inputBuf, true, true);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      // Each branch is charged the bytes it actually consumed, so fields of different widths each
      // come off msgLen at their real size.
      msgLen -= savedDataSize - inputBuf.available();
    }

    if (msgLen < 0) {
      throw new InvalidInput();
    }

    // Five tags are required: 1, 3, 4, 5 and 6. A body carrying all but tag 5 leaves the set at
    // size 4 and fails.
    if (requiredTagsSeen.size() < 5) {
      throw new InvalidInput();
    }

  }
}
