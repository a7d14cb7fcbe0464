/*
 * Carries two identifiers, a statement id and a process id, and converts them to and from the
 * tagged binary form of ProtocolMessage. Setters mark each field as present, and
 * serializeMessageType refuses to write unless both are present. deSerializeMessageType fills the
 * fields from a length-prefixed run of tag/value pairs and fails unless both tags arrive.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Fields:
 * - curStatementId (required)
 * - queenProcessId (required)
 */

public class CancelQueryMsg extends ProtocolMessage {
  public CancelQueryMsg() {
    reset();
  }

  
  public long curStatementId() {
    return curStatementId_;
  }
  
  public void curStatementIdIs(long curStatementId) {
    this.curStatementIdExists_ = true;
    this.curStatementId_ = curStatementId;
  }
  
  public long queenProcessId() {
    return queenProcessId_;
  }
  
  public void queenProcessIdIs(long queenProcessId) {
    this.queenProcessIdExists_ = true;
    this.queenProcessId_ = queenProcessId;
  }
  
  
  public void reset() {
    curStatementIdExists_ = false;
    curStatementId_ = 0;
    queenProcessIdExists_ = false;
    queenProcessId_ = 0;
  }


  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer,Integer> msgLenMap) throws InvalidInput {
    // Four zero bytes reserve room for the message length at offset msgLenIndx; the real length is
    // known only after both fields are written, so it goes into msgLenMap at the end.
    final int msgLenIndx = outputBuf.size();
    for (int i=0; i<4; ++i) {
      outputBuf.write(0);
    }
    short tag;
    
    // curStatementId (required).
    tag = 1;
    if (!curStatementIdExists_) {
      throw new InvalidInput("curStatementId is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeLong(curStatementId_, true, outputBuf);
    
    // queenProcessId (required).
    tag = 2;
    if (!queenProcessIdExists_) {
      throw new InvalidInput("queenProcessId is required");
    }
    serializeShort(tag, false, outputBuf);
    // Only queenProcessId is checked for sign; a negative curStatementId is written as is.
    if (queenProcessId_ < 0) {
      throw new InvalidInput("queenProcessId_ is negative");
    }
    serializeLong(queenProcessId_, true, outputBuf);

    final int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // Fields are not cleared first, so decoding into a used object keeps earlier values for tags
    // that do not appear.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // Consumption is measured from available() rather than from assumed sizes, so it also covers
      // the length prefix of an unknown field and a skip that moves fewer bytes than asked.
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        curStatementIdExists_ = true;
        requiredTagsSeen.add(fieldTag); 
        curStatementId_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 2) {
        queenProcessIdExists_ = true;
        requiredTagsSeen.add(fieldTag); 
        queenProcessId_ = deSerializeLong(inputBuf, true, false);
      } else {
        // Skip unknown fields.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());  // Bytes consumed.
    }
    // A negative remainder means the last field ran past the declared length, e.g. 10 declared
    // bytes where the tag takes 2 and the value 9, leaving -1.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Check required fields.
    if (requiredTagsSeen.size() < 2) {
      // Tags go into a set, so tag 1 seen twice without tag 2 still counts as one and fails.
      throw new InvalidInput();
    }
  }
  
  private boolean curStatementIdExists_;
  private long curStatementId_;
  private boolean queenProcessIdExists_;
  private long queenProcessId_;
}
