/*
 * Holds four optional strings (catalog, schema, procedure and column names), each with its own
 * presence flag, and converts them to and from tagged binary form via ProtocolMessage helpers.
 * Setters raise a flag, and the per-field reset methods and reset() clear it and restore an empty
 * string. serializeMessageType writes only flagged fields, as tags 1 to 4. deSerializeMessageType
 * walks the tags within the declared length, fills known fields and skips unknown ones. No field
 * is required.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsProcedureColumnMsg extends ProtocolMessage
{
  /// Method declarations...
  public ClientsProcedureColumnMsg()
  {
    reset();
  }

  public boolean catalogNameExists() {
    return catalogNameExists_;
  }
  /**
   * Clears presence as well as the value, so the field is left out of the next serialization;
   * setting an empty string instead would still send it.
   */
  public void catalogNameReset() {
    catalogNameExists_ = false;
    catalogName_ = "";
  }
  public String catalogName() {
    return catalogName_;
  }
  /**
   * Any string is stored as given, including an empty one, and marks the field present.
   */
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

  public boolean procedureNameExists() {
    return procedureNameExists_;
  }
  public void procedureNameReset() {
    procedureNameExists_ = false;
    procedureName_ = "";
  }
  public String procedureName() {
    return procedureName_;
  }
  public void procedureNameIs(String procedureName) {
    procedureNameExists_ = true;
    procedureName_ = procedureName;
  }

  public boolean procedureColumnExists() {
    return procedureColumnExists_;
  }
  public void procedureColumnReset() {
    procedureColumnExists_ = false;
    procedureColumn_ = "";
  }
  public String procedureColumn() {
    return procedureColumn_;
  }
  public void procedureColumnIs(String procedureColumn) {
    procedureColumnExists_ = true;
    procedureColumn_ = procedureColumn;
  }

  /**
   * Decoding does not call this, so fields absent from new input keep their earlier values unless
   * reset runs first.
   */
  public void reset() {
    catalogNameExists_ = false;
    catalogName_ = "";
    schemaNameExists_ = false;
    schemaName_ = "";
    procedureNameExists_ = false;
    procedureName_ = "";
    procedureColumnExists_ = false;
    procedureColumn_ = "";
  }

  /// Data members...
  private boolean catalogNameExists_;
  private String catalogName_;
  private boolean schemaNameExists_;
  private String schemaName_;
  private boolean procedureNameExists_;
  private String procedureName_;
  private boolean procedureColumnExists_;
  private String procedureColumn_;


  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput
  {
    // Placeholder for the message length, recorded in msgLenMap below.
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }

    short tag = 1;
    // Tags are fixed per field (catalog 1, schema 2, procedure 3, column 4) and written in that
    // order; unflagged fields add no bytes.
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
    if (procedureNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(procedureName_, true, outputBuf);
    }

    tag = 4;
    if (procedureColumnExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(procedureColumn_, true, outputBuf);
    }


    // With no field flagged, nothing follows the placeholder, so the recorded length is 0.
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
      // Rejects a declared length larger than the bytes still available.
      if (inputBuf.available() < msgLen) {
        throw new InvalidInput();
      }

    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // Taking available() after the tag lets the loop charge each field by the bytes it actually
      // consumed.
      savedDataSize = inputBuf.available();

      // Fields may arrive in any order; a repeated tag overwrites the earlier value.
      if (fieldTag == 1) {
        catalogNameExists_ = true;
        catalogName_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 2) {
        schemaNameExists_ = true;
        schemaName_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 3) {
        procedureNameExists_ = true;
        procedureName_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 4) {
        procedureColumnExists_ = true;
        procedureColumn_ = deSerializeString(inputBuf, true, true);
      } else {
        // Tags outside 1 to 4 are skipped via their int length prefix, so unrecognised fields do
        // not stop decoding; a negative length is rejected.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());

    }
    // A negative remainder means a field ran past the declared length; for example, msgLen 4 minus
    // a 2-byte tag leaves 2, and a string using 6 bytes drives it to -4.
    if (msgLen < 0) {
      throw new InvalidInput();
    }

    if (requiredTagsSeen.size() < 0) {
      throw new InvalidInput();
    }

  }
}
