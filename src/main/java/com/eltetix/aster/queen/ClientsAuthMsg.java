/*
 * Holds a client authentication request: an auth message type, a required nested ClientsAuthData,
 * version and release numbers, a repeated feature list, a compression flag, and an optional nested
 * SqlMrDriverFuncParent of statement, session, transaction and retry identifiers. Each scalar
 * field pairs a value with an Exists_ flag that its setter raises and its reset method clears, and
 * only flagged fields are written. Nested messages are written into the same output buffer and
 * length map, and read back by delegating to their own deSerializeMessageType. reset restores
 * every field to its default and absent state.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Fields:
 * - authMsgType
 * - authData (required)
 * - muleProtocolVersion
 * - muleProtocolVersionMajor
 * - muleProtocolVersionMinor
 * - muleReleaseNumberMajor
 * - muleReleaseNumberMinor
 * - muleReleaseNumberSubMinor
 * - muleReleaseRevNumber
 * - muleFeatureVector
 * - compressMessage
 * - sqlMrDriverFuncParent
 */
public class ClientsAuthMsg extends ProtocolMessage {
  public ClientsAuthMsg() {
    reset();
  }

  
  public boolean authMsgTypeExists() {
    return authMsgTypeExists_;
  }
  
  /**
   * Clears presence and restores CRED_USERINFO, the same default reset uses, so authMsgType()
   * still returns a value when the field was never set or received.
   */
  public void authMsgTypeReset() {
    authMsgTypeExists_ = false;
    authMsgType_ = AuthMsgType.CRED_USERINFO;
  }
  
  public AuthMsgType authMsgType() {
    return authMsgType_;
  }
  
  public void authMsgTypeIs(AuthMsgType authMsgType) {
    this.authMsgTypeExists_ = true;
    this.authMsgType_ = authMsgType;
  }
  
  public ClientsAuthData authData() {
    return authData_;
  }
  
  /**
   * Marks authData as present, which serializeMessageType requires; authData() alone never sets
   * the flag, so data filled in through it does not make the message writable. The null check
   * builds the object only when missing, keeping any data already stored.
   */
  public ClientsAuthData authDataMutable() {
    authDataExists_ = true;
    if (authData_ == null) {
      authData_ = new ClientsAuthData();
    }
    return authData_;
  }
  
  
  public boolean muleProtocolVersionExists() {
    return muleProtocolVersionExists_;
  }
  
  public void muleProtocolVersionReset() {
    muleProtocolVersionExists_ = false;
    muleProtocolVersion_ = "1.1";
  }
  
  public String muleProtocolVersion() {
    return muleProtocolVersion_;
  }
  
  public void muleProtocolVersionIs(String muleProtocolVersion) {
    this.muleProtocolVersionExists_ = true;
    this.muleProtocolVersion_ = muleProtocolVersion;
  }
  
  
  public boolean muleProtocolVersionMajorExists() {
    return muleProtocolVersionMajorExists_;
  }
  
  public void muleProtocolVersionMajorReset() {
    muleProtocolVersionMajorExists_ = false;
    muleProtocolVersionMajor_ = 1L;
  }
  
  public long muleProtocolVersionMajor() {
    return muleProtocolVersionMajor_;
  }
  
  public void muleProtocolVersionMajorIs(long muleProtocolVersionMajor) {
    this.muleProtocolVersionMajorExists_ = true;
    this.muleProtocolVersionMajor_ = muleProtocolVersionMajor;
  }
  
  
  public boolean muleProtocolVersionMinorExists() {
    return muleProtocolVersionMinorExists_;
  }
  
  public void muleProtocolVersionMinorReset() {
    muleProtocolVersionMinorExists_ = false;
    muleProtocolVersionMinor_ = 1L;
  }
  
  public long muleProtocolVersionMinor() {
    return muleProtocolVersionMinor_;
  }
  
  public void muleProtocolVersionMinorIs(long muleProtocolVersionMinor) {
    this.muleProtocolVersionMinorExists_ = true;
    this.muleProtocolVersionMinor_ = muleProtocolVersionMinor;
  }
  
  
  public boolean muleReleaseNumberMajorExists() {
    return muleReleaseNumberMajorExists_;
  }
  
  public void muleReleaseNumberMajorReset() {
    muleReleaseNumberMajorExists_ = false;
    muleReleaseNumberMajor_ = 0L;
  }
  
  public long muleReleaseNumberMajor() {
    return muleReleaseNumberMajor_;
  }
  
  public void muleReleaseNumberMajorIs(long muleReleaseNumberMajor) {
    this.muleReleaseNumberMajorExists_ = true;
    this.muleReleaseNumberMajor_ = muleReleaseNumberMajor;
  }
  
  
  public boolean muleReleaseNumberMinorExists() {
    return muleReleaseNumberMinorExists_;
  }
  
  public void muleReleaseNumberMinorReset() {
    muleReleaseNumberMinorExists_ = false;
    muleReleaseNumberMinor_ = 0L;
  }
  
  public long muleReleaseNumberMinor() {
    return muleReleaseNumberMinor_;
  }
  
  public void muleReleaseNumberMinorIs(long muleReleaseNumberMinor) {
    this.muleReleaseNumberMinorExists_ = true;
    this.muleReleaseNumberMinor_ = muleReleaseNumberMinor;
  }
  
  
  public boolean muleReleaseNumberSubMinorExists() {
    return muleReleaseNumberSubMinorExists_;
  }
  
  public void muleReleaseNumberSubMinorReset() {
    muleReleaseNumberSubMinorExists_ = false;
    muleReleaseNumberSubMinor_ = 0L;
  }
  
  public long muleReleaseNumberSubMinor() {
    return muleReleaseNumberSubMinor_;
  }
  
  public void muleReleaseNumberSubMinorIs(long muleReleaseNumberSubMinor) {
    this.muleReleaseNumberSubMinorExists_ = true;
    this.muleReleaseNumberSubMinor_ = muleReleaseNumberSubMinor;
  }
  
  
  public boolean muleReleaseRevNumberExists() {
    return muleReleaseRevNumberExists_;
  }
  
  public void muleReleaseRevNumberReset() {
    muleReleaseRevNumberExists_ = false;
    muleReleaseRevNumber_ = 0L;
  }
  
  public long muleReleaseRevNumber() {
    return muleReleaseRevNumber_;
  }
  
  public void muleReleaseRevNumberIs(long muleReleaseRevNumber) {
    this.muleReleaseRevNumberExists_ = true;
    this.muleReleaseRevNumber_ = muleReleaseRevNumber;
  }
  
  
  public Vector<Integer> muleFeatureVector() {
    return muleFeatureVector_;
  }
  
  /**
   * Returns the same vector as muleFeatureVector(); there is no presence flag, as the vector's
   * size alone decides whether tag 11 is written.
   */
  public Vector<Integer> muleFeatureVectorMutable() {
    return muleFeatureVector_;
  }
  
  
  public boolean compressMessageExists() {
    return compressMessageExists_;
  }
  
  public void compressMessageReset() {
    compressMessageExists_ = false;
    compressMessage_ = false;
  }
  
  public boolean compressMessage() {
    return compressMessage_;
  }
  
  public void compressMessageIs(boolean compressMessage) {
    this.compressMessageExists_ = true;
    this.compressMessage_ = compressMessage;
  }
  
  
  public boolean sqlMrDriverFuncParentExists() {
    return sqlMrDriverFuncParentExists_;
  }
  
  public void sqlMrDriverFuncParentReset() {
    sqlMrDriverFuncParentExists_ = false;
    sqlMrDriverFuncParent_ = null;
  }
  
  /**
   * Null until sqlMrDriverFuncParentMutable is called or tag 13 is decoded, because reset and
   * sqlMrDriverFuncParentReset store null.
   */
  public SqlMrDriverFuncParent sqlMrDriverFuncParent() {
    return sqlMrDriverFuncParent_;
  }
  
  /**
   * Sets the flag and builds the object on first use; serializeMessageType relies on this pairing,
   * since it dereferences the object whenever the flag is set.
   */
  public SqlMrDriverFuncParent sqlMrDriverFuncParentMutable() {
    sqlMrDriverFuncParentExists_ = true;
    if (sqlMrDriverFuncParent_ == null) {
      sqlMrDriverFuncParent_ = new SqlMrDriverFuncParent();
    }
    return sqlMrDriverFuncParent_;
  }
  
  
  public void reset() {
    authMsgTypeExists_ = false;
    authMsgType_ = AuthMsgType.CRED_USERINFO;
    authDataExists_ = false;
    // authData_ gets a fresh empty object rather than null, so authData() is non-null after reset,
    // yet the flag stays false and serialization fails until authDataMutable is called.
    authData_ = new ClientsAuthData();
    muleProtocolVersionExists_ = false;
    muleProtocolVersion_ = "1.1";
    muleProtocolVersionMajorExists_ = false;
    muleProtocolVersionMajor_ = 1;
    muleProtocolVersionMinorExists_ = false;
    muleProtocolVersionMinor_ = 1;
    muleReleaseNumberMajorExists_ = false;
    muleReleaseNumberMajor_ = 0;
    muleReleaseNumberMinorExists_ = false;
    muleReleaseNumberMinor_ = 0;
    muleReleaseNumberSubMinorExists_ = false;
    muleReleaseNumberSubMinor_ = 0;
    muleReleaseRevNumberExists_ = false;
    muleReleaseRevNumber_ = 0;
    // A new vector replaces the old one, so a vector obtained earlier from
    // muleFeatureVectorMutable no longer affects this message.
    muleFeatureVector_ = new Vector<Integer>();
    compressMessageExists_ = false;
    compressMessage_ = false;
    sqlMrDriverFuncParentExists_ = false;
    sqlMrDriverFuncParent_ = null;
  }


  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer,Integer> msgLenMap) throws InvalidInput {
    // Four zero bytes reserve the length at msgLenIndx, and the count of bytes written after them
    // is stored in msgLenMap at the end, after any nested messages have added their own entries.
    final int msgLenIndx = outputBuf.size();
    for (int i=0; i<4; ++i) {
      outputBuf.write(0);
    }
    short tag;
    
    // authMsgType
    tag = 1;
    if (authMsgTypeExists_) {
      serializeShort(tag, false, outputBuf);
      // The enum is sent as its ordinal, so reordering AuthMsgType constants changes the meaning
      // of values already exchanged.
      serializeInt(authMsgType_.ordinal(), true, outputBuf);
    }
    
    // authData (required).
    tag = 2;
    if (!authDataExists_) {
      throw new InvalidInput("authData is required");
    }
    serializeShort(tag, false, outputBuf);
    // The nested message is written in place right after tag 2, using the same buffer and length
    // map as this one.
    authData_.serializeMessageType(outputBuf, msgLenMap);
    
    // muleProtocolVersion
    tag = 4;
    if (muleProtocolVersionExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(muleProtocolVersion_, true, outputBuf);
    }
    
    // muleProtocolVersionMajor
    tag = 5;
    if (muleProtocolVersionMajorExists_) {
      serializeShort(tag, false, outputBuf);
      // Version and release numbers must be non-negative, otherwise writing stops with
      // InvalidInput.
      if (muleProtocolVersionMajor_ < 0) {
        throw new InvalidInput("muleProtocolVersionMajor_ is negative");
      }
      serializeLong(muleProtocolVersionMajor_, true, outputBuf);
    }
    
    // muleProtocolVersionMinor
    tag = 6;
    if (muleProtocolVersionMinorExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleProtocolVersionMinor_ < 0) {
        throw new InvalidInput("muleProtocolVersionMinor_ is negative");
      }
      serializeLong(muleProtocolVersionMinor_, true, outputBuf);
    }
    
    // muleReleaseNumberMajor
    tag = 7;
    if (muleReleaseNumberMajorExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleReleaseNumberMajor_ < 0) {
        throw new InvalidInput("muleReleaseNumberMajor_ is negative");
      }
      serializeLong(muleReleaseNumberMajor_, true, outputBuf);
    }
    
    // muleReleaseNumberMinor
    tag = 8;
    if (muleReleaseNumberMinorExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleReleaseNumberMinor_ < 0) {
        throw new InvalidInput("muleReleaseNumberMinor_ is negative");
      }
      serializeLong(muleReleaseNumberMinor_, true, outputBuf);
    }
    
    // muleReleaseNumberSubMinor
    tag = 9;
    if (muleReleaseNumberSubMinorExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleReleaseNumberSubMinor_ < 0) {
        throw new InvalidInput("muleReleaseNumberSubMinor_ is negative");
      }
      serializeLong(muleReleaseNumberSubMinor_, true, outputBuf);
    }
    
    // muleReleaseRevNumber
    tag = 10;
    if (muleReleaseRevNumberExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleReleaseRevNumber_ < 0) {
        throw new InvalidInput("muleReleaseRevNumber_ is negative");
      }
      serializeLong(muleReleaseRevNumber_, true, outputBuf);
    }
    
    // muleFeatureVector
    tag = 11;
    // Repeated field: each element is written as its own tag 11 entry, e.g. [3, 7] becomes tag 11,
    // 3, tag 11, 7; an empty vector writes nothing.
    if (muleFeatureVector_.size() > 0) {
      for (int i = 0; i < muleFeatureVector_.size(); i++) {
        serializeShort(tag, false, outputBuf);
        if (muleFeatureVector_.get(i) < 0) {
          throw new InvalidInput("muleFeatureVector_.get(i) is negative");
        }
        serializeInt(muleFeatureVector_.get(i), true, outputBuf);
      }
    }
    
    // compressMessage
    tag = 12;
    if (compressMessageExists_) {
      serializeShort(tag, false, outputBuf);
      serializeBoolean(compressMessage_, true, outputBuf);
    }
    
    // sqlMrDriverFuncParent
    tag = 13;
    if (sqlMrDriverFuncParentExists_) {
      serializeShort(tag, false, outputBuf);
      // The nested message adds its own placeholder and msgLenMap entry, and its bytes also count
      // toward this message's length.
      sqlMrDriverFuncParent_.serializeMessageType(outputBuf, msgLenMap);
    }
    

    // Computed last so the length includes every nested message and repeated entry; e.g. if
    // msgLenIndx is 0 and the buffer ends at 30 bytes, the stored length is 26.
    final int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // Decoding does not reset first: absent tags keep their current values, and tag 11 entries are
    // appended to whatever the vector already holds.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        authMsgTypeExists_ = true;
        int intValueOfauthMsgType_ = deSerializeInt(inputBuf, true, false);
        // The ordinal is mapped back through AuthMsgType.values(); one at or past the count of
        // constants fails with InvalidInput.
        if (intValueOfauthMsgType_ >= AuthMsgType.values().length) {
          throw new InvalidInput();
        }
        authMsgType_ = AuthMsgType.values()[intValueOfauthMsgType_];
      } else if (fieldTag == 2) {
        authDataExists_ = true;
        // authData is the only required tag here, so the final check needs just one entry in the
        // set.
        requiredTagsSeen.add(fieldTag); 
        ClientsAuthData fieldPtr = authDataMutable();
        // The nested decoder reads its own length prefix; the bytes it takes, prefix included, are
        // subtracted from msgLen through the available() difference below.
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 4) {
        muleProtocolVersionExists_ = true;
        muleProtocolVersion_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 5) {
        muleProtocolVersionMajorExists_ = true;
        // Version and release numbers are read back without the sign check applied on the write
        // path.
        muleProtocolVersionMajor_ = deSerializeLong(inputBuf, true, false);
      } else if (fieldTag == 6) {
        muleProtocolVersionMinorExists_ = true;
        muleProtocolVersionMinor_ = deSerializeLong(inputBuf, true, false);
      } else if (fieldTag == 7) {
        muleReleaseNumberMajorExists_ = true;
        muleReleaseNumberMajor_ = deSerializeLong(inputBuf, true, false);
      } else if (fieldTag == 8) {
        muleReleaseNumberMinorExists_ = true;
        muleReleaseNumberMinor_ = deSerializeLong(inputBuf, true, false);
      } else if (fieldTag == 9) {
        muleReleaseNumberSubMinorExists_ = true;
        muleReleaseNumberSubMinor_ = deSerializeLong(inputBuf, true, false);
      } else if (fieldTag == 10) {
        muleReleaseRevNumberExists_ = true;
        muleReleaseRevNumber_ = deSerializeLong(inputBuf, true, false);
      } else if (fieldTag == 11) {
        // Each tag 11 occurrence adds one element, rebuilding the repeated field in arrival order.
        int val = deSerializeInt(inputBuf, true, false);
        muleFeatureVector_.add(val);
      } else if (fieldTag == 12) {
        compressMessageExists_ = true;
        compressMessage_ = deSerializeBoolean(inputBuf, true, true);
      } else if (fieldTag == 13) {
        sqlMrDriverFuncParentExists_ = true;
        SqlMrDriverFuncParent fieldPtr = sqlMrDriverFuncParentMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else {
        // Skip unknown fields.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      // Measured from available(), so nested messages, strings and skipped fields are counted by
      // what they really consumed.
      msgLen -= (savedDataSize - inputBuf.available());  // Bytes consumed.
    }
    // Below zero means a field ran past the declared length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Check required fields.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }
  }

  /**
   * Nested record of four required identifiers, written under tag 13 of the enclosing message; it
   * has setters but no presence queries, and both directions fail unless all four are present.
   */
  public static class SqlMrDriverFuncParent extends ProtocolMessage {
    public SqlMrDriverFuncParent() {
      reset();
    }

    public long statementId() {
      return statementId_;
    }

    public void statementIdIs(long statementId) {
      statementIdExists_ = true;
      this.statementId_ =  statementId;
    }

    public long sessionId() {
      return sessionId_;
    }

    public void sessionIdIs(long sessionId) {
      sessionIdExists_ = true;
      this.sessionId_ =  sessionId;
    }

    public long txId() {
      return txId_;
    }

    public void txIdIs(long txId) {
      txIdExists_ = true;
      this.txId_ =  txId;
    }

    public int retryNumber() {
      return retryNumber_;
    }

    public void retryNumberIs(int retryNumber) {
      retryNumberExists_ = true;
      this.retryNumber_ =  retryNumber;
    }

    public void reset() {
      statementIdExists_ = false;
      statementId_ = 0L;
      sessionIdExists_ = false;
      sessionId_ = 0L;
      txIdExists_ = false;
      txId_ = 0L;
      retryNumberExists_ = false;
      retryNumber_ = 0;
    }


    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
        HashMap<Integer,Integer> msgLenMap) throws InvalidInput {
      // Writes its own length placeholder and msgLenMap entry, so its length is kept apart from
      // the enclosing message's, which still counts these bytes.
      final int msgLenIndx = outputBuf.size();
      for (int i=0; i<4; ++i) {
        outputBuf.write(0);
      }
      short tag;
      
      // statementId (required).
      tag = 1;
      // Required fields are checked in tag order, so the first missing one names the exception;
      // none of the four values is checked for sign.
      if (!statementIdExists_) {
        throw new InvalidInput("statementId is required");
      }
      serializeShort(tag, false, outputBuf);
      serializeLong(statementId_, true, outputBuf);
      
      // sessionId (required).
      tag = 2;
      if (!sessionIdExists_) {
        throw new InvalidInput("sessionId is required");
      }
      serializeShort(tag, false, outputBuf);
      serializeLong(sessionId_, true, outputBuf);
      
      // txId (required).
      tag = 3;
      if (!txIdExists_) {
        throw new InvalidInput("txId is required");
      }
      serializeShort(tag, false, outputBuf);
      serializeLong(txId_, true, outputBuf);
      
      // retryNumber (required).
      tag = 4;
      if (!retryNumberExists_) {
        throw new InvalidInput("retryNumber is required");
      }
      serializeShort(tag, false, outputBuf);
      serializeInt(retryNumber_, true, outputBuf);

      final int msgLen = outputBuf.size() - msgLenIndx - 4;
      msgLenMap.put(msgLenIndx, msgLen);
    }

    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
        throws InvalidInput {
      HashSet<Short> requiredTagsSeen = new HashSet<Short>();
      // Its own length prefix bounds this loop independently of the enclosing message's remaining
      // count.
      int msgLen = deSerializeInt(inputBuf, false, true);
      if (inputBuf.available() < msgLen) {
        throw new InvalidInput();
      }
      while (msgLen > 0) {
        short fieldTag = deSerializeShort(inputBuf, false, false);
        msgLen -= 2;
        int savedDataSize = inputBuf.available();
        if (fieldTag == 1) {
          statementIdExists_ = true;
          requiredTagsSeen.add(fieldTag); 
          statementId_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 2) {
          sessionIdExists_ = true;
          requiredTagsSeen.add(fieldTag); 
          sessionId_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 3) {
          txIdExists_ = true;
          requiredTagsSeen.add(fieldTag); 
          txId_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 4) {
          retryNumberExists_ = true;
          requiredTagsSeen.add(fieldTag); 
          retryNumber_ = deSerializeInt(inputBuf, true, true);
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
      if (msgLen < 0) {
        throw new InvalidInput();
      }
      // Check required fields.
      if (requiredTagsSeen.size() < 4) {
        // All four distinct tags must appear; e.g. tags 1, 2, 2, 4 leave a set of three and fail.
        throw new InvalidInput();
      }
    }
    private boolean statementIdExists_;
    private long statementId_;
    private boolean sessionIdExists_;
    private long sessionId_;
    private boolean txIdExists_;
    private long txId_;
    private boolean retryNumberExists_;
    private int retryNumber_;
  }
  
  private boolean authMsgTypeExists_;
  private AuthMsgType authMsgType_;
  private boolean authDataExists_;
  private ClientsAuthData authData_;
  private boolean muleProtocolVersionExists_;
  private String muleProtocolVersion_;
  private boolean muleProtocolVersionMajorExists_;
  private long muleProtocolVersionMajor_;
  private boolean muleProtocolVersionMinorExists_;
  private long muleProtocolVersionMinor_;
  private boolean muleReleaseNumberMajorExists_;
  private long muleReleaseNumberMajor_;
  private boolean muleReleaseNumberMinorExists_;
  private long muleReleaseNumberMinor_;
  private boolean muleReleaseNumberSubMinorExists_;
  private long muleReleaseNumberSubMinor_;
  private boolean muleReleaseRevNumberExists_;
  private long muleReleaseRevNumber_;
  /**
   * Holds the repeated tag 11 values in order; never null, since it is assigned only in reset,
   * which the constructor calls.
   */
  private Vector<Integer> muleFeatureVector_;
  private boolean compressMessageExists_;
  private boolean compressMessage_;
  private boolean sqlMrDriverFuncParentExists_;
  /**
   * Null unless created through sqlMrDriverFuncParentMutable, directly or while decoding tag 13.
   */
  private SqlMrDriverFuncParent sqlMrDriverFuncParent_;
}
