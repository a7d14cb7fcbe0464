/*
 * Holds up to three optional fields: a nested error-info message, a statement id and a process id.
 * Each field has a presence flag, and the class converts them to and from a tagged binary form
 * through helpers inherited from ProtocolMessage. Setters and errInfoMutable raise a flag, and the
 * reset methods clear it. serializeMessageType writes only flagged fields, as tag 1, 2 or 3
 * followed by the value. deSerializeMessageType reads tags until the declared message length is
 * used up, raising flags for the fields it finds.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsQueenStatementInfo extends ProtocolMessage
{
  /// Method declarations...
  public ClientsQueenStatementInfo()
  {
    reset();
  }

  public boolean errInfoExists() {
    return errInfoExists_;
  }
  public void errInfoReset() {
    errInfoExists_ = false;
    errInfo_ = null;
  }
  /**
   * Returns null when no error info has been set or decoded, since reset and errInfoReset drop the
   * instance.
   */
  public ClientsErrorInfo errInfo() {
    return errInfo_;
  }
  /**
   * Raises the presence flag and creates the nested message on first use, so later calls return
   * the same instance; decoding tag 1 fills the field through this method.
   */
  public ClientsErrorInfo errInfoMutable() {
    errInfoExists_ = true;
    if (errInfo_ == null) {
      errInfo_ = new ClientsErrorInfo();
    }
    return errInfo_;
  }

  public boolean statementIdExists() {
    return statementIdExists_;
  }
  public void statementIdReset() {
    statementIdExists_ = false;
    statementId_ = 0L;
  }
  public long statementId() {
    return statementId_;
  }
  public void statementIdIs(long statementId) {
    statementIdExists_ = true;
    statementId_ = statementId;
  }

  public boolean queenProcessIdExists() {
    return queenProcessIdExists_;
  }
  public void queenProcessIdReset() {
    queenProcessIdExists_ = false;
    queenProcessId_ = 0L;
  }
  public long queenProcessId() {
    return queenProcessId_;
  }
  public void queenProcessIdIs(long queenProcessId) {
    queenProcessIdExists_ = true;
    queenProcessId_ = queenProcessId;
  }

  /**
   * Deserialization does not call this, so decode into a reset object if fields from an earlier
   * message must not linger.
   */
  public void reset() {
    errInfoExists_ = false;
    errInfo_ = null;
    statementIdExists_ = false;
    statementId_ = 0L;
    queenProcessIdExists_ = false;
    queenProcessId_ = 0L;
  }

  /// Data members...
  private boolean errInfoExists_;
  private ClientsErrorInfo errInfo_;
  private boolean statementIdExists_;
  private long statementId_;
  private boolean queenProcessIdExists_;
  private long queenProcessId_;


  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput
  {
    // Placeholder for the message length, recorded in msgLenMap below.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }

    short tag = 1;
    // Fields are written in tag order and only when flagged; the nested message goes inline right
    // after its tag and shares outputBuf and msgLenMap.
    if (errInfoExists_) {
      serializeShort(tag, false, outputBuf);
      errInfo_.serializeMessageType(outputBuf, msgLenMap);
    }

    tag = 2;
    if (statementIdExists_) {
      serializeShort(tag, false, outputBuf);
      // Ids must be non-negative; the tag is already in outputBuf when InvalidInput is thrown.
      if (statementId_ < 0) {
        throw new InvalidInput("statementId_ is negative");
      }
      serializeLong(statementId_, true, outputBuf);
    }

    tag = 3;
    if (queenProcessIdExists_) {
      serializeShort(tag, false, outputBuf);
      if (queenProcessId_ < 0) {
        throw new InvalidInput("queenProcessId_ is negative");
      }
      serializeLong(queenProcessId_, true, outputBuf);
    }


    // Counts only the bytes after the 4-byte placeholder: a placeholder at offset 10 and a buffer
    // size of 30 give 30 - 10 - 4 = 16.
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
      // The tag's 2 bytes come off here; the value's size is measured afterwards as the drop in
      // available(), whatever its encoding width.
      msgLen -= 2;
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        errInfoExists_ = true;
        ClientsErrorInfo fieldPtr = errInfoMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 2) {
        statementIdExists_ = true;
        statementId_ = deSerializeLong(inputBuf, true, false);
      } else if (fieldTag == 3) {
        queenProcessIdExists_ = true;
        queenProcessId_ = deSerializeLong(inputBuf, true, false);
      } else {
        // Unknown tags carry an int length prefix; the prefix and the skipped data are both
        // deducted from msgLen through the available() difference.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());

    }
    // A negative remainder means the last field ran past the declared length; for example, 3 bytes
    // left after a tag and a value that consumes 8 give -5.
    if (msgLen < 0) {
      throw new InvalidInput();
    }

    if (requiredTagsSeen.size() < 0) {
      throw new InvalidInput();
    }

  }
}
