package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * message sent by Queen to the driver to send user 
 * and database name properties
 */
public class ClientsUserInfo extends ProtocolMessage {
  /**
   * userName and dbName are both required; there are no Exists accessors, so an unset field reads
   * as an empty string.
   */
  public ClientsUserInfo() {
    reset();  // called to ensure that _.*Exists_ are finally set right
  }

  public String userName() {
    return userName_;
  }

  public void userNameIs(String userName) {
    userNameExists_ = true;

    userName_ = userName;
  }

  public String dbName() {
    return dbName_;
  }

  public void dbNameIs(String dbName) {
    dbNameExists_ = true;

    dbName_ = dbName;
  }

  @Override
  public void reset() {
    userNameExists_ = false;
    userName_ = "";
    dbNameExists_ = false;
    dbName_ = "";
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {

    // Offset of the 4-byte length placeholder; the body length stored against it excludes those 4
    // bytes.
    int msgLenIndx = outputBuf.size();
    // write 4-byte msg-field len
    for(int i=0; i< 4; i++) outputBuf.write(0);

    short tag;

    // tag= userName
    tag= 1;
    // A missing userName or dbName throws after the placeholder and any earlier field are already
    // in outputBuf, and before msgLenMap gets an entry.
    if (userNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(userName_,
                      true /* field-not-at-end */,
                      outputBuf);
    } else {
      throw new InvalidInput("userName is required");
    }

    // tag= dbName
    tag= 2;
    if (dbNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(dbName_,
                      true /* field-not-at-end */,
                      outputBuf);
    } else {
      throw new InvalidInput("dbName is required");
    }

    // len: that goes by arrIndex
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    int msgLen = deSerializeInt(inputBuf, false, true);
    if(inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    int savedDataSize;

    while (msgLen > 0) {
      // get the field-tag
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;

      // remember remainingBytes to determine # of bytes parsed in
      // this iteration
      savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        userNameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        userName_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 2) {
        dbNameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        dbName_ = deSerializeString(inputBuf, true, true);
      } else {
        // skip the field by reading int-len and then skipping that
        // # of bytes in the inputBuf
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      // Bytes consumed by the field, measured by the drop in available(), are charged against the
      // declared length.
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0)
      throw new InvalidInput();
    // Needs both tag 1 and tag 2; the set counts each distinct tag once, so two copies of one tag
    // do not pass.
    if (requiredTagsSeen.size() < 2)
      throw new InvalidInput();
  }

  // tag= userName
  private boolean userNameExists_;
  private String userName_;

  // tag= dbName
  private boolean dbNameExists_;
  private String dbName_;
}
