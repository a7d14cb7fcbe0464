package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Message sent from a JDBC driver to Queen that indicates clients wants to get the tables/views of
 * a catalog, optionally filtered by catalog, schema, relation name and relation types.
 */
public class ClientsRelationMsg extends ProtocolMessage {
  public ClientsRelationMsg() {
    reset();  // called to ensure that _.*Exists_ are finally set right
  }

  /**
   * Each constant goes on the wire as its ordinal, TABLES as 0 and VIEWS as 1, so reordering or
   * inserting constants changes what a peer decodes.
   */
  public enum RelationType {
    TABLES,
    VIEWS,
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

  /**
   * Returns the live vector, not a copy; types() and typesMutable() hand out the same object, so
   * edits through either change what gets serialized.
   */
  public Vector<RelationType> types() {
    return types_;
  }

  public Vector<RelationType> typesMutable() {
    return types_;
  }

  @Override
  public void reset() {
    catalogNameExists_ = false;
    catalogName_ = "";
    schemaNameExists_ = false;
    schemaName_ = "";
    relationNameExists_ = false;
    relationName_ = "";
    // A fresh vector is allocated here, so a vector obtained from types() before reset no longer
    // belongs to this message.
    types_ = new Vector<RelationType>();
}

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    
    // Offset of the 4-byte length placeholder; msgLenMap records the body length against this
    // offset.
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

    // tag= relationName
    tag= 3;
    if (relationNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(relationName_, true, outputBuf);
    }

    // tag= types
    tag= 4;
    // An empty vector writes no tag 4 at all; each element gets its own tag, so duplicate types
    // are sent as repeated entries.
    if(types_.size()>0) {
      for(int i=0; i<types_.size(); i++) {
        serializeShort(tag, false, outputBuf);
        serializeInt(types_.get(i).ordinal(), true, outputBuf);
      }
    }

    // len: that goes by arrIndex
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // The length excludes the 4 placeholder bytes; with no field set and no types it is 0.
    msgLenMap.put(msgLenIndx, msgLen);
  }
  
  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    // check if enough data available to parse this message
    int msgLen = deSerializeInt(inputBuf, false, true);
    // A declared length larger than what the buffer still holds is rejected before any field is
    // read.
    if(inputBuf.available() < msgLen)
      throw new InvalidInput();
 
    int savedDataSize;
 
    while (msgLen > 0) {
      // get the field-tag
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // msgLen counts down the declared body: 2 for the tag here, then the bytes the field
      // consumed, measured by the drop in available(). A declared 10 with a 2-byte tag and an
      // 8-byte field ends at 0.
      msgLen -= 2;
 
      // remember remainingBytes to determine # of bytes parsed in
      // this iteration
      savedDataSize= inputBuf.available();

      // A repeated tag overwrites the earlier value, so the last occurrence wins.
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
        relationName_= deSerializeString(inputBuf, true, true); 
      } else if (fieldTag == 4) {
          // Types are appended, so decoding into a message that was not reset adds to the types
          // already present.
          int ordinal = deSerializeInt(inputBuf, true, false);
          // Ordinals past the last RelationType constant are rejected with InvalidInput.
          if (ordinal >= RelationType.values().length)
            throw new InvalidInput();
          RelationType relationType = RelationType.values()[ordinal];
          types_.add(relationType);
        } else {
        // skip the field by reading int-len and then skipping that
        // # of bytes in the inputBuf
        int fieldLen = deSerializeInt(inputBuf, false, false);
        // Unknown tags are skipped by their int length prefix, so a sender may add tags this
        // reader ignores.
        if (fieldLen < 0)
          throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }

      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A negative remainder means the last field ran past the declared message length.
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

  // tag= relationName
  private boolean relationNameExists_;
  private String relationName_;

  // tag= types
  private Vector<RelationType> types_;
}
