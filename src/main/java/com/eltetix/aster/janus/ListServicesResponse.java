/*
 * Response message for listing services: a required result under tag 1 and a repeated list of
 * names under tag 2. Serializing writes a length placeholder, then the result, then one tag-2
 * entry per name, and records the body length in msgLenMap; it throws if no result was marked
 * present. Parsing reads fields until the declared length is used up, appends each name, skips
 * unknown tags, and fails if tag 1 never appeared.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ListServicesResponse extends ProtocolMessage {
  public ListServicesResponse() {
    reset();
  }

  /**
   * This flag, not result_ being null, decides presence: reset always creates a Result, so
   * result() is non-null yet the message counts as having no result until resultMutable or parsing
   * sets the flag.
   */
  private boolean resultExists_;
  private Result result_;
  public Result result() {
    return result_;
  }

  public Result resultMutable() {
    resultExists_ = true;
    if (result_ == null) {
      result_ = new Result();
    }
    return result_;
  }

  private Vector<String> names_;
  public Vector<String> names() {
    return names_;
  }

  public Vector<String> namesMutable() {
    return names_;
  }

  public void reset() {
    resultExists_ = false;
    result_ = new Result();
    names_ = new Vector<String>();
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    // Bogus message length
    for (int i = 0; i < 4; i++) {
      outputBuf.write(0);
    }

    // Required field
    short tag = 1;
    if (!resultExists_) {
      throw new InvalidInput("result is required");
    }
    serializeShort(tag, false, outputBuf);
    result_.serializeMessageType(outputBuf, msgLenMap);

    // Optional field
    tag = 2;
    // Each name gets its own tag, so ["a", "b"] becomes two tag-2 entries and an empty list writes
    // nothing.
    if (names_.size() > 0) {
      for (int i = 0; i < names_.size(); i++) {
        serializeShort(tag, false, outputBuf);
        serializeString(names_.get(i), true, outputBuf);
      }
    }

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // Set message length
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        // Parsing required field result
        resultExists_ = true;
        requiredTagsSeen.add(fieldTag);
        Result fieldPtr = resultMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 2) {
        // Parsing optional field names
        String val = deSerializeString(inputBuf, true, true);
        // Repeated tag-2 entries append in arrival order, and duplicates are kept.
        names_.add(val);
      } else {
        // Parsing field message length
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        // Default: skip this field;
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Only tag 1 is ever added to requiredTagsSeen, so this fails exactly when no result field was
    // parsed.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }
  }
}
