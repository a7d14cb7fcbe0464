/*
 * Holds a session-start response: a required response header plus an optional client id and
 * optional maximum read and write sizes. It converts the response to and from a length-prefixed
 * body of tagged fields. Each optional field pairs a value with an Exists flag that its setter
 * raises and its Reset method clears. Serialization writes a field only when its flag is set, and
 * deserialization raises the flag for each tag it reads. The header counts as present only after
 * headerMutable() or a decoded tag 1; otherwise serializing throws InvalidInput.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class StartSessionRes extends ProtocolMessage {

  private boolean headerExists_;
  private ResponseHeader header_;

  private boolean clientIdExists_;
  private long clientId_;

  private boolean maxReadSizeBytesExists_;
  private int maxReadSizeBytes_;

  private boolean maxWriteSizeBytesExists_;
  private int maxWriteSizeBytes_;

  public StartSessionRes() {
    reset();
  }

  public ResponseHeader header() {
    return header_;
  }

  /**
   * Marks the header present and returns it for in-place editing. The null check is a fallback
   * only, since reset() always installs a fresh header.
   */
  public ResponseHeader headerMutable() {
    headerExists_ = true;
    if (header_ == null) {
      header_ = new ResponseHeader();
    }
    return header_;
  }

  public boolean clientIdExists() {
    return clientIdExists_;
  }

  public void clientIdReset() {
    clientIdExists_ = false;
    clientId_ = 0;
  }

  public long clientId() {
    return clientId_;
  }

  public void clientIdIs(long clientId) {
    clientIdExists_ = true;
    clientId_ = clientId;
  }

  public boolean maxReadSizeBytesExists() {
    return maxReadSizeBytesExists_;
  }

  public void maxReadSizeBytesReset() {
    maxReadSizeBytesExists_ = false;
    maxReadSizeBytes_ = 0;
  }

  public int maxReadSizeBytes() {
    return maxReadSizeBytes_;
  }

  public void maxReadSizeBytesIs(int maxReadSizeBytes) {
    maxReadSizeBytesExists_ = true;
    maxReadSizeBytes_ = maxReadSizeBytes;
  }

  public boolean maxWriteSizeBytesExists() {
    return maxWriteSizeBytesExists_;
  }

  public void maxWriteSizeBytesReset() {
    maxWriteSizeBytesExists_ = false;
    maxWriteSizeBytes_ = 0;
  }

  public int maxWriteSizeBytes() {
    return maxWriteSizeBytes_;
  }

  public void maxWriteSizeBytesIs(int maxWriteSizeBytes) {
    maxWriteSizeBytesExists_ = true;
    maxWriteSizeBytes_ = maxWriteSizeBytes;
  }

  /**
   * Clears every flag and zeroes every value. It also replaces the header with a new instance, so
   * edits made through a reference taken earlier no longer reach this message.
   */
  public void reset() {
    headerExists_ = false;
    header_ = new ResponseHeader();
    clientIdExists_ = false;
    clientId_ = 0;
    maxReadSizeBytesExists_ = false;
    maxReadSizeBytes_ = 0;
    maxWriteSizeBytesExists_ = false;
    maxWriteSizeBytes_ = 0;
  }

  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer,Integer> msgLenMap) throws InvalidInput {

    // Reserves four zero bytes for the body length and keeps their offset, because the real length
    // is known only after every field is written.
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

    tag = 2;
    if (clientIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(clientId_, true, outputBuf);
    }

    tag = 3;
    if (maxReadSizeBytesExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(maxReadSizeBytes_, true, outputBuf);
    }

    tag = 4;
    if (maxWriteSizeBytesExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(maxWriteSizeBytes_, true, outputBuf);
    }

    // The length excludes the four placeholder bytes. Starting at offset 10 and ending at 40 gives
    // 40 - 10 - 4 = 26, which is stored in msgLenMap under key 10.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  /**
   * Fields absent from the input keep whatever value and flag they had before this call, because
   * nothing here resets them.
   */
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {

    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    int tag;
    while(msgLen > 0) {
      tag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // Each field's size is measured as the drop in available(). This charges every field type
      // against msgLen, including the nested header.
      int savedDataSize = inputBuf.available();
      if (tag == 1) {
        headerExists_ = true;
        requiredTagsSeen.add((short)tag);
        ResponseHeader fieldPtr = headerMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (tag == 2) {
        clientIdExists_ = true;
        clientId_ = deSerializeLong(inputBuf, true, true);
      } else if (tag == 3) {
        maxReadSizeBytesExists_ = true;
        maxReadSizeBytes_ = deSerializeInt(inputBuf, true, true);
      } else if (tag == 4) {
        maxWriteSizeBytesExists_ = true;
        maxWriteSizeBytes_ = deSerializeInt(inputBuf, true, true);
      } else {
        // Tags not recognised here are read as a length followed by that many bytes, which are
        // skipped.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }

    // A negative remainder means the last field ran past the declared body length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }

    // Only tag 1 is recorded as required, so an empty set means the header never arrived.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }

  }
}
