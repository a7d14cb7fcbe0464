/*
 * Carries two required strings, a statement (tag 1) and a plan name (tag 2), and encodes and
 * decodes them with ProtocolMessage helpers. Serialization writes both in tag order and stops with
 * InvalidInput if either was never set. Decoding accepts the tags in any order, skips unknown ones
 * and fails unless both tags appeared.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsPrepareMsg extends ProtocolMessage
{
  /// Method declarations...
  public ClientsPrepareMsg()
  {
    reset();
  }

  public String statement() {
    return statement_;
  }
  public void statementIs(String statement) {
    statementExists_ = true;
    statement_ = statement;
  }

  public String planName() {
    return planName_;
  }
  public void planNameIs(String planName) {
    planNameExists_ = true;
    planName_ = planName;
  }

  public void reset() {
    statementExists_ = false;
    // The empty strings are only defaults; the Exists flags, which have no public getters, decide
    // whether serialization succeeds.
    statement_ = "";
    planNameExists_ = false;
    planName_ = "";
  }

  /// Data members...
  private boolean statementExists_;
  private String statement_;
  private boolean planNameExists_;
  private String planName_;


  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput
  {
    // Placeholder for the message length, recorded in msgLenMap below.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }

    short tag = 1;
    // The statement is checked first, so when both fields are missing the error names the
    // statement.
    if ( ! statementExists_) {
      throw new InvalidInput("statement" + " is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(statement_, true, outputBuf);

    tag = 2;
    // Tag 1 and the statement are already in outputBuf here, so a missing plan name leaves a
    // partial message behind.
    if ( ! planNameExists_) {
      throw new InvalidInput("planName" + " is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(planName_, true, outputBuf);


    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
    return;
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput
  {

    /// Needed for checking that required fields are seen...
    HashSet<Short> requiredTagsSeen =
      new HashSet<Short>();



    int msgLen = deSerializeInt(inputBuf, false, true);
    int savedDataSize;
    {
      if (inputBuf.available() < msgLen) {
        throw new InvalidInput();
      }

    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        statementExists_ = true;
        requiredTagsSeen.add(fieldTag);
        statement_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 2) {
        planNameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        planName_ = deSerializeString(inputBuf, true, true);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      // Charges the tag's value by the bytes it actually consumed, measured as the drop in
      // available() since the tag was read.
      msgLen -= (savedDataSize - inputBuf.available());

    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }

    // Both required tags must have been seen; since the set ignores duplicates, input with tag 1
    // twice and no tag 2 gives size 1 and is rejected.
    if (requiredTagsSeen.size() < 2) {
      throw new InvalidInput();
    }

  }
}
