/*
 * Holds an optional status code and an optional text description and converts them to and from a
 * tagged byte form. Tag 1 carries the status as its enum ordinal and tag 2 carries the
 * description. Each field has an exists flag that its setter raises and its reset clears, and
 * serialization writes only the fields whose flag is up. With both absent, the body is empty and
 * the recorded length is zero. Reading accepts either field in any order, skips unknown tags by
 * their length prefix, and requires neither field.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class Result extends ProtocolMessage {

  // --- Start declaring all the enums.
  public enum Status {
    /**
     * Statuses are sent by ordinal, so the order of these constants is the wire encoding.
     * Inserting or reordering constants changes which status a received number decodes to.
     */
    OK,
    BAD_CONFIG,
    STORE_ERROR,
    TRANSFER_ERROR,
    UNKNOWN_ERROR,
    PROTOCOL_ERROR,
    BAD_SERVICE;
  }

  // --- Start declaring fields.
  private boolean statusExists_;
  private Status status_;

  private boolean descriptionExists_;
  private String description_;
  // --- End of declaring fields.

  public Result() {
    reset();
  }


  // --- Start access methods
  // --- Methods to manipulate the status field.
  public boolean statusExists() {
    return statusExists_;
  }

  public void statusReset() {
    statusExists_ = false;
    // Clearing also restores OK, so status() returns OK whenever statusExists() is false.
    status_ = Status.OK;
  }

  public Status status() {
    return status_;
  }

  public void statusIs(Status status) {
    statusExists_ = true;
    status_ = status;
  }


  // --- Field definitions for description_ string:
  public boolean descriptionExists() {
    return descriptionExists_;
  }

  public void descriptionReset() {
    descriptionExists_ = false;
    description_ = "";
  }

  public String description() {
    return description_;
  }

  public void descriptionIs(String description) {
    descriptionExists_ = true;
    description_ = description;
  }

  // --- End of access methods


  public void reset() {
    // --- initialize all the member fields to their default values.
    statusExists_ = false;
    // The default status is OK, matching statusReset.
    status_ = Status.OK;

    descriptionExists_ = false;
    description_ = "";
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Offset of the four-byte length placeholder. If neither field is set, the recorded length is
    // 0.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) {
      outputBuf.write (0);
    }
    //--- Start serializing fields of the message.
    short fieldTag;
    fieldTag = 1;
    if (statusExists_) {
      serializeShort(fieldTag, /*optimize*/ false, outputBuf);
      // Writes the constant's position in Status; for example, STORE_ERROR is written as 2.
      serializeInt(status_.ordinal(), /*optimize*/ true, outputBuf);
    }
    fieldTag = 2;
    if (descriptionExists_) {
      serializeShort(fieldTag, /*optimize*/ false, outputBuf);
      serializeString(description_, /*optimize*/ true, outputBuf);
    }
    // --- End serializing fields of the message.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put (msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    int fieldLen;
    int savedDataSize;
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      int intValueOfstatus_;
      if (fieldTag == 1) {
        statusExists_ = true;
        intValueOfstatus_ = deSerializeInt(inputBuf, /*optimize*/true, /*required*/false);
        // With seven constants, any value of 7 or more is rejected, while 2 decodes to
        // STORE_ERROR.
        if (intValueOfstatus_ >= Status.values().length) throw new InvalidInput();
        status_ = Status.values()[intValueOfstatus_];
      }
      else if (fieldTag == 2) {
        // A description that arrives sets its flag, so serializing this object again writes tag 2.
        descriptionExists_ = true;
        description_ = deSerializeString(inputBuf,
           /*optimize*/ true, /*required*/ true);
      }
      else {
        // An unrecognised tag is passed over using its int length prefix.
        fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput ();
        inputBuf.skip(fieldLen);
      }
      // Takes off the bytes this field used, measured by the drop in available().
      msgLen -=  savedDataSize - inputBuf.available();
    }
    // A field that ran past the declared length leaves msgLen negative and is rejected.
    if (msgLen < 0) throw new InvalidInput();
    // --- Check that all the required fields have come in.
    if (requiredTagsSeen.size() < 0) throw new InvalidInput();
  }
}
