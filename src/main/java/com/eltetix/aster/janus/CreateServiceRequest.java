/*
 * Describes a service to create: its name plus three integer timing values in seconds, for lease
 * time, node death and grace period. All four fields are required and are written under tags 1 to
 * 4 in that order. Serialization throws on the first unset field, after the fields before it have
 * already been appended to outputBuf. Parsing accepts the tags in any order, skips unknown ones by
 * their length prefix, and throws unless all four known tags appeared.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CreateServiceRequest extends ProtocolMessage {
  public CreateServiceRequest() {
    reset();
  }

  public String serviceName() {
    return serviceName_;
  }
  public void serviceNameIs(String serviceName) {
    serviceNameExists_ = true;
    serviceName_ = serviceName;
  }
  public int leaseTimeSecs() {
    return leaseTimeSecs_;
  }
  public void leaseTimeSecsIs(int leaseTimeSecs) {
    leaseTimeSecsExists_ = true;
    leaseTimeSecs_ = leaseTimeSecs;
  }
  public int nodeDeadAfterSecs() {
    return nodeDeadAfterSecs_;
  }
  public void nodeDeadAfterSecsIs(int nodeDeadAfterSecs) {
    nodeDeadAfterSecsExists_ = true;
    nodeDeadAfterSecs_ = nodeDeadAfterSecs;
  }
  public int gracePeriodSecs() {
    return gracePeriodSecs_;
  }
  public void gracePeriodSecsIs(int gracePeriodSecs) {
    gracePeriodSecsExists_ = true;
    gracePeriodSecs_ = gracePeriodSecs;
  }

  /**
   * The zeros are fillers only; every field must be set again through its setter before
   * serialization succeeds.
   */
  public void reset() {
    serviceNameExists_ = false;
    serviceName_ = "";
    leaseTimeSecsExists_ = false;
    leaseTimeSecs_ = 0;
    nodeDeadAfterSecsExists_ = false;
    nodeDeadAfterSecs_ = 0;
    gracePeriodSecsExists_ = false;
    gracePeriodSecs_ = 0;
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Four zero bytes hold the body length's place; this method records their offset and the final
    // byte count in msgLenMap without filling them.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);

    short tag = 1;
    if (!serviceNameExists_)
      throw new InvalidInput("serviceName is required");

    serializeShort(tag, false, outputBuf);
    serializeString(serviceName_, true, outputBuf);

    tag = 2;
    // If only serviceName was set, this throws with the tag and string for field 1 already
    // appended to outputBuf.
    if (!leaseTimeSecsExists_)
      throw new InvalidInput("leaseTimeSecs is required");

    serializeShort(tag, false, outputBuf);
    serializeInt(leaseTimeSecs_, true, outputBuf);

    tag = 3;
    if (!nodeDeadAfterSecsExists_)
      throw new InvalidInput("nodeDeadAfterSecs is required");

    serializeShort(tag, false, outputBuf);
    serializeInt(nodeDeadAfterSecs_, true, outputBuf);

    tag = 4;
    if (!gracePeriodSecsExists_)
      throw new InvalidInput("gracePeriodSecs is required");

    serializeShort(tag, false, outputBuf);
    serializeInt(gracePeriodSecs_, true, outputBuf);

    // The length excludes the placeholder: a placeholder at offset 0 with the buffer ending at 40
    // gives 36.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    short fieldTag;
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // Fields absent from the input keep whatever values they held before this call.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();

    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // The drop in available() across the field is what gets charged against msgLen, whatever the
      // field's type.
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        serviceNameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        serviceName_ = deSerializeString(inputBuf, true, true);
      }
      else
      if (fieldTag == 2) {
        leaseTimeSecsExists_ = true;
        requiredTagsSeen.add(fieldTag);
        leaseTimeSecs_ = deSerializeInt(inputBuf, true, true);
      }
      else
      if (fieldTag == 3) {
        nodeDeadAfterSecsExists_ = true;
        requiredTagsSeen.add(fieldTag);
        nodeDeadAfterSecs_ = deSerializeInt(inputBuf, true, true);
      }
      else
      if (fieldTag == 4) {
        gracePeriodSecsExists_ = true;
        requiredTagsSeen.add(fieldTag);
        gracePeriodSecs_ = deSerializeInt(inputBuf, true, true);
      }
      else {
        // An unknown field's int length is read and then that many bytes are skipped; both count
        // toward msgLen through the available() difference.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new InvalidInput();

        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative remainder means a field ran past the declared body length.
    if (msgLen < 0)
      throw new InvalidInput();


    // The set holds only tags 1 to 4 and ignores repeats, so a size under 4 means at least one
    // field was absent; a field sent twice keeps its last value.
    if (requiredTagsSeen.size() < 4)
      throw new InvalidInput();

  }
  private boolean serviceNameExists_;
  private String serviceName_;
  private boolean leaseTimeSecsExists_;
  private int leaseTimeSecs_;
  private boolean nodeDeadAfterSecsExists_;
  private int nodeDeadAfterSecs_;
  private boolean gracePeriodSecsExists_;
  private int gracePeriodSecs_;
}
