/*
 * Carries a required nested Result and a required version number. serializeMessageType writes a
 * length placeholder, then tag 1 with the Result encoded by its own serializeMessageType into the
 * same buffer and length map, then tag 2 with the version. deSerializeMessageType reads the two
 * fields back in any order and rejects input missing either.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class DeleteObjectResponse extends ProtocolMessage {

        // required .com.eltetix.aster.smore.Result result = 1;
  private boolean resultExists_;
  private Result result_;

  public Result result() { return result_; }
  /**
   * Outside deserialization, this is the only way to mark result present, and callers edit the
   * returned object in place. The null check creates an instance on demand, although reset already
   * installs a fresh one.
   */
  public Result resultMutable() {
    resultExists_ = true;
      if (result_ == null) {
          result_ = new Result();
      }
    return result_; }
  // required int64 version = 2;
  private boolean versionExists_;
  private long version_;

  public long version() { return version_; }
  public void versionIs(long version) {
    versionExists_ = true;
    version_ = version;
  }

  public DeleteObjectResponse() {
    reset();
  }

  public void reset() {
    resultExists_ = false;
    result_ = new Result();
    versionExists_ = false;
    version_ = 0;
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write(0);
    }
    short tag = 1;
    if (!resultExists_) { throw new InvalidInput("result is required"); }
    serializeShort(tag, false, outputBuf);
    // The nested message's bytes land in outputBuf before msgLen is computed below, so they count
    // toward this message's length.
    result_.serializeMessageType(outputBuf, msgLenMap);
    tag = 2;
    if (!versionExists_) { throw new InvalidInput("version is required"); }
    serializeShort(tag, false, outputBuf);
    serializeLong(version_, true, outputBuf);
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

    @SuppressWarnings("unchecked")
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      int savedDataSize;
      msgLen -= 2;
      savedDataSize = inputBuf.available();

        if (fieldTag == 1) {
          resultExists_ = true;
          requiredTagsSeen.add(fieldTag);
          // The nested Result parses its own body from the same stream. The bytes it consumes are
          // measured by the available() difference, like any other field.
          Result fieldPtr = resultMutable();
            fieldPtr.deSerializeMessageType(inputBuf);
        } else if (fieldTag == 2) {
          versionExists_ = true;
          requiredTagsSeen.add(fieldTag);
          version_ = deSerializeLong(inputBuf, true, true);
        } else {
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0) { throw new InvalidInput(); }
          inputBuf.skip(fieldLen);
        }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) { throw new InvalidInput(); }

    // Both tag 1 and tag 2 must have been seen; a repeated tag counts only once.
    if (requiredTagsSeen.size() < 2) { throw new InvalidInput(); }
  }
      
}
