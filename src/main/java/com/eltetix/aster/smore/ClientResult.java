/*
 * Carries an optional status and an optional text description, either of which may be absent on
 * the wire. The status enum is sent as its ordinal, so the order of the constants is part of the
 * encoding. Decoding maps the number back through Status.values() and rejects values past the end.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientResult extends ProtocolMessage {
  public ClientResult() {
    reset();
  }

  /**
   * Wire values follow declaration order: OK is 0, STATE_MANAGER_ERROR 1, TIMEOUT 2,
   * OBJECT_NOT_FOUND 3 and ERROR 4. Inserting or reordering constants changes what existing
   * numbers mean.
   */
  public enum Status {
  OK,
  STATE_MANAGER_ERROR,
  TIMEOUT,
  OBJECT_NOT_FOUND,
  ERROR,
  }

  public boolean statusExists() { return statusExists_; }
  public void statusReset() { statusExists_ = false; status_ = Status.OK; }
  public Status status() { return status_; }
  public void statusIs(Status status) { statusExists_ = true; status_ = status; }
  private boolean statusExists_;
  private Status status_;

  public boolean descriptionExists() { return descriptionExists_; }
  public void descriptionReset() { descriptionExists_ = false; description_ = ""; }
  public String description() { return description_; }
  public void descriptionIs(String description) { descriptionExists_ = true; description_ = description; }
  private boolean descriptionExists_;
  private String description_;

  public void reset() {
    statusExists_ = false;
    // An absent status reads back as OK, so only statusExists tells a sent OK apart from no status
    // at all.
    status_ = Status.OK;
    descriptionExists_ = false;
    description_ = "";
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx=outputBuf.size();
    for (int i=0; i<4; i++)
      outputBuf.write(0);

    {
      short tag=1;
      if (statusExists_) {
        serializeShort(tag, false, outputBuf);
        serializeInt(status_.ordinal(), true, outputBuf);
      }
    }
    {
      short tag=2;
      if (descriptionExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(description_, true, outputBuf);
      }
    }

    int msgLen = outputBuf.size()-msgLenIndx-4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);

    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize=inputBuf.available();
      if (fieldTag==1) {
        statusExists_ = true;
        int intValueOfstatus_ = deSerializeInt(inputBuf, true, false);
        // With five constants, a value of 5 or more is rejected, while 3 decodes to
        // OBJECT_NOT_FOUND.
        if (intValueOfstatus_ >= Status.values().length) throw new InvalidInput();
        status_ = Status.values()[intValueOfstatus_];
      } else if (fieldTag==2) {
        descriptionExists_ = true;
        description_ = deSerializeString(inputBuf, true, true);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        // Skipping by the field's own length keeps the loop aligned on the next tag when an
        // unknown tag arrives.
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize-inputBuf.available());
    }
    if (msgLen < 0) throw new InvalidInput();

    if (requiredTagsSeen.size() < 0) throw new InvalidInput();
  }
}
