/*
 * Pairs a Result with a ConfigInfo record, both required, and writes each one inline under its own
 * tag by delegating to that record's serializeMessageType with the shared msgLenMap. When parsing,
 * each tag hands the stream to the matching record, which consumes its own length prefix and body.
 * The bytes that record takes are charged against this message's remaining length. The Mutable
 * accessors are the way to mark either record present, because the plain getters leave the flags
 * unset.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ConfigResponse extends ProtocolMessage {
  public ConfigResponse() {
    reset();
  }

  public Result result() {
    return result_;
  }
  /**
   * Sets the presence flag as a side effect, so even reading through this accessor makes result
   * count as present for serialization.
   */
  public Result resultMutable() {
    resultExists_ = true;
    if (result_ == null)
      result_ = new Result();

    return result_;
  }
  public ConfigInfo configInfo() {
    return configInfo_;
  }
  public ConfigInfo configInfoMutable() {
    configInfoExists_ = true;
    if (configInfo_ == null)
      configInfo_ = new ConfigInfo();

    return configInfo_;
  }

  public void reset() {
    resultExists_ = false;
    result_ = new Result();
    configInfoExists_ = false;
    configInfo_ = new ConfigInfo();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);

    short tag = 1;
    // The result record is written before configInfo is checked, so a missing configInfo throws
    // with tag 1 and its record already in outputBuf.
    if (!resultExists_)
      throw new InvalidInput("result is required");

    serializeShort(tag, false, outputBuf);
    result_.serializeMessageType(outputBuf, msgLenMap);

    tag = 2;
    if (!configInfoExists_)
      throw new InvalidInput("configInfo is required");

    serializeShort(tag, false, outputBuf);
    configInfo_.serializeMessageType(outputBuf, msgLenMap);

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    short fieldTag;
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();

    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        // resultMutable returns the existing record, so parsed fields are written into it in
        // place, and fields absent from the input keep their earlier values.
        Result fieldPtr = resultMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      }
      else
      if (fieldTag == 2) {
        configInfoExists_ = true;
        requiredTagsSeen.add(fieldTag);
        ConfigInfo fieldPtr = configInfoMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      }
      else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new InvalidInput();

        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0)
      throw new InvalidInput();


    // Only tags 1 and 2 enter the set, and repeats add nothing, so a size under 2 means one of the
    // records never appeared.
    if (requiredTagsSeen.size() < 2)
      throw new InvalidInput();

  }
  private boolean resultExists_;
  private Result result_;
  private boolean configInfoExists_;
  private ConfigInfo configInfo_;
}
