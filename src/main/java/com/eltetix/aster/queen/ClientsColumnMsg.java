/*
 * Identifies a column by optional catalog, schema, relation and column names, and converts them to
 * and from a tagged binary form. Each name pairs a string with an Exists flag that its Is setter
 * raises and its Reset method or reset() clears, restoring an empty string. serializeMessageType
 * writes a four-byte length placeholder, then tags 1 to 4 in that order for the names that are
 * set, and records the field byte count against the placeholder offset. deSerializeMessageType
 * reads that count and consumes tag-value pairs until it is used up.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsColumnMsg extends ProtocolMessage {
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
  // Identifying schema name
  private boolean schemaNameExists_;
  private String schemaName_;

  /**
   * Returns true if schemaName exists.
   */
  public boolean schemaNameExists() {
    return schemaNameExists_;
  }

  /**
   * Clears schemaName.
   */
  public void schemaNameReset() {
    schemaNameExists_ = false;
    schemaName_ = "";
  }

  /**
   * Returns schemaName.
   */
  public String schemaName() {
    return schemaName_;
  }

  /**
   * Sets schemaName.
   */
  public void schemaNameIs(String schemaName) {
    schemaNameExists_ = true;
    schemaName_ = schemaName;
  }
  // Identifying relation name
  private boolean relationNameExists_;
  private String relationName_;

  /**
   * Returns true if relationName exists.
   */
  public boolean relationNameExists() {
    return relationNameExists_;
  }

  /**
   * Clears relationName.
   */
  public void relationNameReset() {
    relationNameExists_ = false;
    relationName_ = "";
  }

  /**
   * Returns relationName.
   */
  public String relationName() {
    return relationName_;
  }

  /**
   * Sets relationName.
   */
  public void relationNameIs(String relationName) {
    relationNameExists_ = true;
    relationName_ = relationName;
  }
  // Column name
  private boolean columnNameExists_;
  private String columnName_;

  /**
   * Returns true if columnName exists.
   */
  public boolean columnNameExists() {
    return columnNameExists_;
  }

  /**
   * Clears columnName.
   */
  public void columnNameReset() {
    columnNameExists_ = false;
    columnName_ = "";
  }

  /**
   * Returns columnName.
   */
  public String columnName() {
    return columnName_;
  }

  /**
   * Sets columnName.
   */
  public void columnNameIs(String columnName) {
    columnNameExists_ = true;
    columnName_ = columnName;
  }

  public ClientsColumnMsg() {
    reset();
  }

  @Override
  public void reset() {
    // Clearing the flags is what matters for output: only flagged names are written, so a reused
    // message sends none of its earlier names.
    catalogNameExists_ = false;
    catalogName_ = "";
    schemaNameExists_ = false;
    schemaName_ = "";
    relationNameExists_ = false;
    relationName_ = "";
    columnNameExists_ = false;
    columnName_ = "";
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
    // Tags 1 to 4 must stay aligned with the branches in deSerializeMessageType; a name that is
    // set but empty is still written, since only the flag is checked.
    if (catalogNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(catalogName_, true, outputBuf);
    }
    tag = 2;
    if (schemaNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(schemaName_, true, outputBuf);
    }
    tag = 3;
    if (relationNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(relationName_, true, outputBuf);
    }
    tag = 4;
    if (columnNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(columnName_, true, outputBuf);
    }
    

    // Map message length
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // With only catalogName set, msgLen counts 2 tag bytes plus the encoded size of that string;
    // the subtraction excludes the four placeholder bytes.
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Rejects a declared length larger than the remaining input, before any field is read.
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // Remaining input before reading the field, to measure its size
      int savedDataSize = inputBuf.available();

      // Tags may arrive in any order and each one found raises its flag; a name whose tag never
      // appears keeps whatever value it held before this call.
      if (fieldTag == 1) {
        catalogNameExists_ = true;
        catalogName_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 2) {
        schemaNameExists_ = true;
        schemaName_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 3) {
        relationNameExists_ = true;
        relationName_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 4) {
        columnNameExists_ = true;
        columnName_ = deSerializeString(inputBuf, true, true);
      }
      else {
        // Skip unknown field
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      // Charges the bytes this field consumed, whether a name was read or an unknown field
      // skipped, so the loop stops when the declared length is spent.
      msgLen -= savedDataSize - inputBuf.available();
    }
    // The remainder falls below zero only when the last field ran past the declared length, and
    // that input is rejected.
    if (msgLen < 0)
      throw new InvalidInput();
    if ((requiredTagsSeen.size() >= 0) == false)
      throw new InvalidInput();
  }
}
