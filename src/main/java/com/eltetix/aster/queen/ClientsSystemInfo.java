/*
 * Carries a database name and version, plus an optional nested error record, as a tagged binary
 * message built on ProtocolMessage. The setters mark each field present. serializeMessageType
 * writes tag 1 only when the error record is present, and writes tags 2 and 3 or fails if either
 * is unset. deSerializeMessageType reads tag-prefixed fields until the declared length is used up,
 * and it rejects input that lacks either required tag. reset returns the object to the empty state
 * the constructor starts from.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * message sent by Queen to the driver to send database
 * properties like database-name and version, with optional error info.
 */
public class ClientsSystemInfo extends ProtocolMessage {
  public ClientsSystemInfo() {
    reset();  // called to ensure that _.*Exists_ are finally set right
  }

  public boolean errInfoExists() {
    return errInfoExists_;
  }

  public void errInfoReset() {
    errInfoExists_ = false;
    errInfo_ = null;
  }

  public ClientsErrorInfo errInfo() {
    return errInfo_;
  }

  /**
   * Asking for the mutable record marks it present even if the caller changes nothing, so the next
   * serialization writes tag 1. The record is created on first use and reused after that.
   */
  public ClientsErrorInfo errInfoMutable() {
    errInfoExists_ = true;

    if (errInfo_ == null)
      errInfo_ = new ClientsErrorInfo();

    return errInfo_;
  }

  public String databaseName() {
    return databaseName_;
  }

  public void databaseNameIs(String databaseName) {
    databaseNameExists_ = true;

    databaseName_ = databaseName;
  }

  public String databaseVersion() {
    return databaseVersion_;
  }

  public void databaseVersionIs(String databaseVersion) {
    databaseVersionExists_ = true;

    databaseVersion_ = databaseVersion;
  }

  @Override
  public void reset() {
    errInfoExists_ = false;
    errInfo_ = null;
    databaseNameExists_ = false;
    databaseName_ = "";
    databaseVersionExists_ = false;
    databaseVersion_ = "";
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {

    // The four zero bytes reserve a length slot. Its offset goes into msgLenMap with the computed
    // length, so the length can be filled in after the body is written.
    int msgLenIndx = outputBuf.size();
    // write 4-byte msg-field len
    for(int i=0; i< 4; i++) outputBuf.write(0);

    short tag;

    // tag= errInfo
    tag= 1;
    if (errInfoExists_) {
      serializeShort(tag, false, outputBuf);
      // The nested record adds its own length slot to the same map, and its bytes count toward
      // this message's length computed below.
      errInfo_.serializeMessageType(outputBuf, msgLenMap);
    }

    // tag= databaseName
    tag= 2;
    if (databaseNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(databaseName_,
                      true /* field-not-at-end */,
                      outputBuf);
    } else {
      throw new InvalidInput("databaseName is required");
    }

    // tag= databaseVersion
    tag= 3;
    if (databaseVersionExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(databaseVersion_,
                      true /* field-not-at-end */,
                      outputBuf);
    } else {
      throw new InvalidInput("databaseVersion is required");
    }

    // len: that goes by arrIndex
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    // The declared length must fit in the bytes still available before any field is read.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if(inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    int savedDataSize;

    while (msgLen > 0) {
      // get the field-tag
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // Each field costs its 2-byte tag plus the bytes its read consumed, measured as the drop in
      // available(). For example, msgLen 20 with a field that uses 7 bytes after its tag leaves
      // 20-2-7=11.
      msgLen -= 2;

      // remember remainingBytes to determine # of bytes parsed in
      // this iteration
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        errInfoExists_ = true;
        // This creates the record if it is absent, and the nested parse then reads its own length
        // prefix.
        ClientsErrorInfo _errInfo_ = errInfoMutable();
        _errInfo_.deSerializeMessageType(inputBuf);
      }
      else if (fieldTag == 2) {
        databaseNameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        databaseName_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 3) {
        databaseVersionExists_ = true;
        requiredTagsSeen.add(fieldTag);
        databaseVersion_ = deSerializeString(inputBuf, true, true);
      } else {
        // skip the field by reading int-len and then skipping that
        // # of bytes in the inputBuf
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new InvalidInput();
        // Fields with tags this class does not handle are passed over by their int length rather
        // than rejected.
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A negative remainder means the last field ran past the declared length.
    if (msgLen < 0)
      throw new InvalidInput();
    // Tags 2 and 3 must both appear. The set counts a repeated tag once, so two copies of tag 2
    // without tag 3 still fail.
    if (requiredTagsSeen.size() < 2)
      throw new InvalidInput();
  }

  // tag= errInfo
  private boolean errInfoExists_;
  private ClientsErrorInfo errInfo_;

  // tag= databaseName
  private boolean databaseNameExists_;
  private String databaseName_;

  // tag= databaseVersion
  private boolean databaseVersionExists_;
  private String databaseVersion_;
}
