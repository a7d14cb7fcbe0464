/*
 * Carries an operation outcome, a required Status and an optional description, used as the nested
 * result of the response messages. Each field has a presence flag that its setter raises and reset
 * clears, and only fields marked present are written. Status travels as its enum ordinal and is
 * range-checked on decode, while description travels as tag 2. Decoding uses the same
 * length-bounded tag loop as the enclosing messages and skips unknown tags.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class Result extends ProtocolMessage {
  public Result() {
    reset();
  }

/**
 * Values are sent by ordinal, so reordering or inserting constants changes what existing encodings
 * mean; new values belong at the end.
 */
public enum Status {
  OK,
  BAD_CONFIG,
  INVALID_INPUT,
  OP_TIMEOUT,
  PATH_EXISTS,
  DIR_NOT_EMPTY,
  PATH_NOT_FOUND,
  NOT_PRIMARY,
  OP_NOT_ALLOWED,
  PERMISSION_ERROR,
  AUTHENTICATION_ERROR,
  INTERNAL_ERROR,
  SESSIONID_NOT_FOUND,
  SERVICE_UNAVAILABLE,
}

  private boolean statusExists_;
  private Status status_;
  public Status status() {
    return status_;
  }
  public void statusIs(Status status) {
    statusExists_ = true;
    status_ = status;
  }

  private boolean descriptionExists_;
  private String description_;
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

  public void reset() {
    statusExists_ = false;
    // Defaults status to the first constant, OK, but leaves it marked absent, so serialization
    // still throws until statusIs is called.
    status_ = Status.values()[0];
    descriptionExists_ = false;
    description_ = "";
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
             HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    // placeholder for the message length, filled in later from msgLenMap
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);
    short tag;
    tag = 1;
    if (!statusExists_) {
      throw new InvalidInput("status is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(status_.ordinal(), true, outputBuf);
    tag = 2;
    if (descriptionExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(description_, true, outputBuf);
    }
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx,msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
             throws InvalidInput {
    // Decoding does not reset first, so a field missing from the input keeps whatever value the
    // object already held, and a repeated tag overwrites the earlier value.
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen = msgLen - 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        statusExists_ = true;
        requiredTagsSeen.add(fieldTag);
        int statusIndex = deSerializeInt(inputBuf, true, false);
        // With 14 constants, indexes 0 to 13 are accepted, and 14 or any negative value is
        // rejected.
        if (statusIndex < 0 || statusIndex >= Status.values().length) {
          throw new InvalidInput();
        }
        status_ = Status.values()[statusIndex];
      } else if (fieldTag == 2) {
        descriptionExists_ = true;
        description_ = deSerializeString(inputBuf, true, true);
      } else {
        // unknown field: skip over its payload
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen = msgLen - (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }
  }
}
