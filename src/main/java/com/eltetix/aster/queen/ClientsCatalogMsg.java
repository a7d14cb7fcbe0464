/*
 * Carries one optional catalog name and converts it to and from the same tagged form as the other
 * messages here. The output is a four-byte length placeholder, followed by tag 1 and the string
 * only when the flag is set. On input, tag 1 is read as the name and any other tag is skipped by
 * its length.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsCatalogMsg extends ProtocolMessage {
  // Identifying catalog name
  private boolean catalogNameExists_;
  private String catalogName_;

  /**
   * Returns true if catalogName exists.
   */
  public boolean catalogNameExists() {
    return catalogNameExists_;
  }

  /**
   * Clears catalogName.
   */
  public void catalogNameReset() {
    catalogNameExists_ = false;
    catalogName_ = "";
  }

  /**
   * Returns catalogName.
   */
  public String catalogName() {
    return catalogName_;
  }

  /**
   * Sets catalogName.
   */
  public void catalogNameIs(String catalogName) {
    catalogNameExists_ = true;
    catalogName_ = catalogName;
  }

  public ClientsCatalogMsg() {
    reset();
  }

  @Override
  public void reset() {
    catalogNameExists_ = false;
    catalogName_ = "";
  }

  @Override
  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    int msgLenIndx = outputBuf.size();

    // Write 4 byte placeholder for length
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);

    // Serialize fields
    short tag = 1;
    // After reset() or catalogNameReset() the body is empty: msgLen comes out as 0 and only the
    // placeholder is written.
    if (catalogNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(catalogName_, true, outputBuf);
    }
    

    // Map message length
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // Remaining input before reading the field, to measure its size
      int savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        catalogNameExists_ = true;
        // A repeated tag 1 overwrites the earlier name, and the last one read wins.
        catalogName_ = deSerializeString(inputBuf, true, true);
      }
      else {
        // Skip unknown field
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      // For example, a msgLen of 11 with a tag and a string field taking 9 bytes falls to 0 (2 for
      // the tag, 9 here), which ends the loop.
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0)
      throw new InvalidInput();
    if ((requiredTagsSeen.size() >= 0) == false)
      throw new InvalidInput();
  }
}
