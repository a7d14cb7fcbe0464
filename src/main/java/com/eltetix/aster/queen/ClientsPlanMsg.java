/*
 * Carries a single required plan name and converts it to and from tagged binary form using
 * ProtocolMessage helpers. Both directions enforce the field: serializeMessageType refuses to
 * write a message without the name, and deSerializeMessageType refuses input that lacks tag 1.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsPlanMsg extends ProtocolMessage
{
  /// Method declarations...
  public ClientsPlanMsg()
  {
    reset();
  }

  public String planName() {
    return planName_;
  }
  public void planNameIs(String planName) {
    planNameExists_ = true;
    planName_ = planName;
  }

  public void reset() {
    planNameExists_ = false;
    // planName() returns this empty string until a name is set or decoded; the flag, not the
    // value, decides presence.
    planName_ = "";
  }

  /// Data members...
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
    // By this point only the 4-byte length placeholder has been written, so a missing name leaves
    // just those bytes in outputBuf.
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
      // Rejects a declared length larger than the input that remains.
      if (inputBuf.available() < msgLen) {
        throw new InvalidInput();
      }

    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        planNameExists_ = true;
        // Recording tag 1 lets the final check see whether the required name was present; a
        // repeated tag 1 counts once, and its later value wins.
        requiredTagsSeen.add(fieldTag);
        planName_ = deSerializeString(inputBuf, true, true);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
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

    // One tag is required, so an empty message (msgLen 0) skips the loop and fails here.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }

  }
}
