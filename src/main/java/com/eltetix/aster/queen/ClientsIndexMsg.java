/*
 * Carries up to four optional names (catalog, schema, relation, index), each a string with its own
 * presence flag, and writes and reads them as tags 1 to 4 after a 4-byte length slot. The ...Is
 * setters set a flag, and ...Reset and reset clear it back to an empty string.
 * serializeMessageType writes only flagged names, in tag order. Parsing sets the flag of each tag
 * it meets, so a name present on the wire counts as existing even when empty, and unknown tags are
 * skipped.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsIndexMsg extends ProtocolMessage {

  /**
   * The Exists_ flags, not the string contents, decide what is sent: an empty name with its flag
   * set is still written.
   */
  private boolean catalogNameExists_;
  private String catalogName_;
  private boolean schemaNameExists_;
  private String schemaName_;
  private boolean relationNameExists_;
  private String relationName_;
  private boolean indexNameExists_;
  private String indexName_;
  
  public ClientsIndexMsg() {
    reset();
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
  public boolean relationNameExists() {
    return relationNameExists_;
  }
  public void relationNameReset() {
    relationNameExists_ = false;
    relationName_ = "";
  }
  public String relationName() {
    return relationName_;
  }
  public void relationNameIs(String relationName) {
    relationNameExists_ = true;
    relationName_ = relationName;
  }
  public boolean indexNameExists() {
    return indexNameExists_;
  }
  public void indexNameReset() {
    indexNameExists_ = false;
    indexName_ = "";
  }
  public String indexName() {
    return indexName_;
  }
  public void indexNameIs(String indexName) {
    indexNameExists_ = true;
    indexName_ = indexName;
  }
  
  @Override
  public void reset() {
    catalogNameExists_ = false;
    catalogName_ = "";
    schemaNameExists_ = false;
    schemaName_ = "";
    relationNameExists_ = false;
    relationName_ = "";
    indexNameExists_ = false;
    indexName_ = "";
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // Offset of the 4-byte length slot; the length recorded in msgLenMap counts only bytes written
    // after it.
    int msgLenIndx = outputBuf.size();
    for (int i=0; i<4; i++) {
      // This value is filled in later.
      outputBuf.write(0);
    }
    short tag = 1;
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
    if (indexNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(indexName_, true, outputBuf);
    }
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // Body length; parsing stops once the tags and fields read have used it up.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    int savedDataSize;
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      // A repeated tag overwrites the earlier value, so the last occurrence wins.
      if (fieldTag == 1) {
	catalogNameExists_ = true;
	catalogName_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 2) {
	schemaNameExists_ = true;
	schemaName_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 3) {
	relationNameExists_ = true;
	relationName_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 4) {
	indexNameExists_ = true;
	indexName_ = deSerializeString(inputBuf, true, true);
      } else {
	// Unrecognised tag: its int length is read and that many bytes are skipped.
	int fieldLen = deSerializeInt(inputBuf, false, false);
	if (fieldLen<0) {
	  throw new InvalidInput();
	}
	inputBuf.skip(fieldLen);
      }
      // Subtracts what the field consumed, measured as the drop in available() since just after
      // the tag.
      msgLen -= (savedDataSize - inputBuf.available());

    }
    // Below zero means a field extended beyond the declared body length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    if (requiredTagsSeen.size() < 0) {
      throw new InvalidInput();
    }
  }

}
