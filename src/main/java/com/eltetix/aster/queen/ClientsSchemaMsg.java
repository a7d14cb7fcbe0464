package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A message sent from a JDBC driver to Queen that indicates clients want to
 * gets the schemes in the given catalog.
 */
public class ClientsSchemaMsg extends ProtocolMessage {
  /**
   * Both fields are optional; an unset field is not written and reads back with Exists false and
   * an empty string.
   */
  public ClientsSchemaMsg() {
    reset();  // called to ensure that _.*Exists_ are finally set right
  }

  public boolean catalogNameExists() {
    return catalogNameExists_;
  }

  public void catalogNameReset() {
    catalogNameExists_ = false;
    catalogName_ = "";
  }

  public String catalogName() {
    return catalogName_;
  }

  public void catalogNameIs(String catalogName) {
    catalogNameExists_ = true;
    catalogName_ = catalogName;
  }

  public boolean schemaNameExists() {
    return schemaNameExists_;
  }

  public void schemaNameReset() {
    schemaNameExists_ = false;
    schemaName_ = "";
  }

  public String schemaName() {
    return schemaName_;
  }
  
  public void schemaNameIs(String schemaName) {
    schemaNameExists_ = true;
    schemaName_ = schemaName;
  }
  
  @Override
  public void reset() {
    catalogNameExists_ = false;
    catalogName_ = "";
    schemaNameExists_ = false;
    schemaName_ = "";
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {

    // Offset of the 4-byte length placeholder; msgLenMap records the body length, excluding those
    // 4 bytes, against it.
    int msgLenIndx = outputBuf.size();
    // write 4-byte msg-field len
    for(int i=0; i< 4; i++) outputBuf.write(0);

    short tag;

    // tag= catalogName
    tag= 1;
    if (catalogNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(catalogName_, true, outputBuf);
    }
    
    // tag= schemaName
    tag= 2;
    if (schemaNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(schemaName_, true, outputBuf);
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
    // A declared length beyond the remaining buffer is rejected before parsing any field.
    if(inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    int savedDataSize;

    while (msgLen > 0) {
      // get the field-tag
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // The tag's 2 bytes are charged here; the field's own bytes are charged after parsing, via
      // the change in available().
      msgLen -= 2;

      // remember remainingBytes to determine # of bytes parsed in
      // this iteration
      savedDataSize = inputBuf.available();

      // A repeated tag overwrites the earlier value, so the last occurrence wins.
      if (fieldTag == 1) {
        catalogNameExists_ = true;
        catalogName_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 2) {
        schemaNameExists_ = true;
        schemaName_ = deSerializeString(inputBuf, true, true);
      } else {
        // skip the field by reading int-len and then skipping that
        // # of bytes in the inputBuf
        int fieldLen = deSerializeInt(inputBuf, false, false);
        // Unknown tags are skipped by their int length prefix; a negative length is rejected.
        if (fieldLen < 0)
          throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // Negative means a field overran the declared length.
    if (msgLen < 0)
      throw new InvalidInput();
    if (requiredTagsSeen.size() < 0)
      throw new InvalidInput();
  }

  // tag= catalogName
  private boolean catalogNameExists_;
  private String catalogName_;

  // tag= schemaName
  private boolean schemaNameExists_;
  private String schemaName_;
}
