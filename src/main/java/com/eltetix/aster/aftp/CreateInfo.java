/*
 * Carries three optional flags, create, exclusive and trunc, each with a presence bit, and
 * converts them to and from a tagged binary body. A setter marks its flag present, and a per-field
 * reset clears the bit and restores the default. Only present flags are written, under tags 1, 2
 * and 6 in that order. When reading, each recognized tag marks its flag present and unknown tags
 * are skipped by their length prefix. Flags absent from the input keep whatever value the object
 * already held.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CreateInfo extends ProtocolMessage {
  private boolean createExists_;
  private boolean create_;
  private boolean exclusiveExists_;
  private boolean exclusive_;
  private boolean truncExists_;
  private boolean trunc_;


  public CreateInfo() {
    reset();
  }


  /**
   * create accessor methods
   */
  public boolean createExists() {
    return createExists_;
  }

  public void createReset() {
    createExists_ = false;
    // The default for create is true, so create() returns true for a message that never carried
    // tag 1; check createExists() to tell the two cases apart.
    create_ = true;
  }

  public boolean create() {
    return create_;
  }

  public void createIs(boolean create) {
    createExists_ = true;
    create_ = create;
  }


  /**
   * exclusive accessor methods
   */
  public boolean exclusiveExists() {
    return exclusiveExists_;
  }

  public void exclusiveReset() {
    exclusiveExists_ = false;
    exclusive_ = false;
  }

  public boolean exclusive() {
    return exclusive_;
  }

  public void exclusiveIs(boolean exclusive) {
    exclusiveExists_ = true;
    exclusive_ = exclusive;
  }


  /**
   * trunc accessor methods
   */
  public boolean truncExists() {
    return truncExists_;
  }

  public void truncReset() {
    truncExists_ = false;
    trunc_ = false;
  }

  public boolean trunc() {
    return trunc_;
  }

  public void truncIs(boolean trunc) {
    truncExists_ = true;
    trunc_ = trunc;
  }


  public void reset() {
    createExists_ = false;
    create_ = true;
    exclusiveExists_ = false;
    exclusive_ = false;
    truncExists_ = false;
    trunc_ = false;
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    short tag;
    int msgLenIndx;
    int msgLen;


    // With no flag set, only the four placeholder bytes are written and the body length stored in
    // msgLenMap is 0.
    msgLenIndx = outputBuf.size();
    int i;
    for (i = 0; i < 4; i++) {
      outputBuf.write(0);
    }

    tag = 1;
    if (createExists_) {
      serializeShort(tag, false, outputBuf);
      serializeBoolean(create_, true, outputBuf);
    }

    tag = 2;
    if (exclusiveExists_) {
      serializeShort(tag, false, outputBuf);
      serializeBoolean(exclusive_, true, outputBuf);
    }

    tag = 6;
    if (truncExists_) {
      serializeShort(tag, false, outputBuf);
      serializeBoolean(trunc_, true, outputBuf);
    }

    msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    short fieldTag;
    int msgLen;
    int fieldLen;
    int savedDataSize;
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();


    msgLen = deSerializeInt(inputBuf, false, true);

    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    // Tags may arrive in any order, and a repeated tag overwrites the earlier value; the loop
    // stops once the declared length is used up, and an overrun leaves msgLen negative and is
    // rejected below.
    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        createExists_ = true;
        create_ = deSerializeBoolean(inputBuf, true, true);
      } else if (fieldTag == 2) {
        exclusiveExists_ = true;
        exclusive_ = deSerializeBoolean(inputBuf, true, true);
      } else if (fieldTag == 6) {
        truncExists_ = true;
        trunc_ = deSerializeBoolean(inputBuf, true, true);
      } else {
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }

      msgLen -= (savedDataSize - inputBuf.available());
    }

    if (msgLen < 0) {
      throw new InvalidInput();
    }

    if (requiredTagsSeen.size() < 0) {
      throw new InvalidInput();
    }
  }
}
