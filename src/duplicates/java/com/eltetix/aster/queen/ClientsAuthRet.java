/*
 * Holds the reply to a client authentication exchange as a set of optional fields, and converts it
 * to and from a tagged binary form. Each scalar field pairs a value with an Exists flag. The Is
 * setters raise the flag, and the Reset methods and reset() clear it and restore a default.
 * serializeMessageType writes only flagged fields, each as a short tag from 1 to 11 followed by
 * its value, plus one tag 12 entry per feature vector element. deSerializeMessageType reads a
 * length prefix, then reads tag-value pairs until that length is used up, raising the flag for
 * each known tag and skipping unknown tags by their length.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ClientsAuthRet extends ProtocolMessage {
  /**
   * Sent as its ordinal, so on the wire AUTH_SUCCESS is 0, AUTH_INPROGRESS is 1 and AUTH_FAIL is
   * 2; reordering or inserting constants changes the meaning of values already encoded.
   */
  public enum ClientsAuthStatus {
    AUTH_SUCCESS, AUTH_INPROGRESS, AUTH_FAIL };  
  /**
   * Every scalar field below uses this pair: the flag says whether the value is sent or was
   * received, while the value keeps a default when the flag is false.
   */
  private boolean expectedAuthTypeExists_;
  private AuthMsgType expectedAuthType_;

  /**
   * Returns true if expectedAuthType exists.
   */
  public boolean expectedAuthTypeExists() {
    return expectedAuthTypeExists_;
  }

  /**
   * Clears expectedAuthType.
   */
  public void expectedAuthTypeReset() {
    expectedAuthTypeExists_ = false;
    // Restores the same default that reset() uses, so a cleared field reads as CRED_NONE.
    expectedAuthType_ = AuthMsgType.CRED_NONE;
  }

  /**
   * Returns expectedAuthType.
   */
  public AuthMsgType expectedAuthType() {
    return expectedAuthType_;
  }

  /**
   * Sets expectedAuthType.
   */
  public void expectedAuthTypeIs(AuthMsgType expectedAuthType) {
    expectedAuthTypeExists_ = true;
    expectedAuthType_ = expectedAuthType;
  }
  private boolean auxAuthInfoExists_;
  private String auxAuthInfo_;

  /**
   * Returns true if auxAuthInfo exists.
   */
  public boolean auxAuthInfoExists() {
    return auxAuthInfoExists_;
  }

  /**
   * Clears auxAuthInfo.
   */
  public void auxAuthInfoReset() {
    auxAuthInfoExists_ = false;
    auxAuthInfo_ = "";
  }

  /**
   * Returns auxAuthInfo.
   */
  public String auxAuthInfo() {
    return auxAuthInfo_;
  }

  /**
   * Sets auxAuthInfo.
   */
  public void auxAuthInfoIs(String auxAuthInfo) {
    auxAuthInfoExists_ = true;
    auxAuthInfo_ = auxAuthInfo;
  }
  private boolean authStatusExists_;
  private ClientsAuthStatus authStatus_;

  /**
   * Returns true if authStatus exists.
   */
  public boolean authStatusExists() {
    return authStatusExists_;
  }

  /**
   * Clears authStatus.
   */
  public void authStatusReset() {
    authStatusExists_ = false;
    // An absent status defaults to AUTH_FAIL, so reading authStatus() without checking
    // authStatusExists() gives failure.
    authStatus_ = ClientsAuthStatus.AUTH_FAIL;
  }

  /**
   * Returns authStatus.
   */
  public ClientsAuthStatus authStatus() {
    return authStatus_;
  }

  /**
   * Sets authStatus.
   */
  public void authStatusIs(ClientsAuthStatus authStatus) {
    authStatusExists_ = true;
    authStatus_ = authStatus;
  }
  private boolean errInfoExists_;
  private ClientsErrorInfo errInfo_;

  /**
   * Returns true if errInfo exists.
   */
  public boolean errInfoExists() {
    return errInfoExists_;
  }

  /**
   * Clears errInfo.
   */
  public void errInfoReset() {
    errInfoExists_ = false;
    // errInfo() returns null until errInfoMutable() or the deserialization of tag 4 creates the
    // nested message.
    errInfo_ = null;
  }

  /**
   * Returns errInfo.
   */
  public ClientsErrorInfo errInfo() {
    return errInfo_;
  }

  /**
   * Returns mutable errInfo.
   */
  public ClientsErrorInfo errInfoMutable() {
    // The flag is raised even if the caller only reads the result, so any call here makes tag 4
    // appear in the next serialization.
    errInfoExists_ = true;
    if (errInfo_ == null) {
      errInfo_ = new ClientsErrorInfo();
    }
    return errInfo_;
  }
  private boolean muleProtocolVersionExists_;
  private String muleProtocolVersion_;

  /**
   * Returns true if muleProtocolVersion exists.
   */
  public boolean muleProtocolVersionExists() {
    return muleProtocolVersionExists_;
  }

  /**
   * Clears muleProtocolVersion.
   */
  public void muleProtocolVersionReset() {
    muleProtocolVersionExists_ = false;
    // The defaults of 1.1, and of 1 and 1 for the major and minor numbers, are only local values;
    // while the flags are false none of them is serialized.
    muleProtocolVersion_ = "1.1";
  }

  /**
   * Returns muleProtocolVersion.
   */
  public String muleProtocolVersion() {
    return muleProtocolVersion_;
  }

  /**
   * Sets muleProtocolVersion.
   */
  public void muleProtocolVersionIs(String muleProtocolVersion) {
    muleProtocolVersionExists_ = true;
    muleProtocolVersion_ = muleProtocolVersion;
  }
  private boolean muleProtocolVersionMajorExists_;
  private long muleProtocolVersionMajor_;

  /**
   * Returns true if muleProtocolVersionMajor exists.
   */
  public boolean muleProtocolVersionMajorExists() {
    return muleProtocolVersionMajorExists_;
  }

  /**
   * Clears muleProtocolVersionMajor.
   */
  public void muleProtocolVersionMajorReset() {
    muleProtocolVersionMajorExists_ = false;
    muleProtocolVersionMajor_ = 1;
  }

  /**
   * Returns muleProtocolVersionMajor.
   */
  public long muleProtocolVersionMajor() {
    return muleProtocolVersionMajor_;
  }

  /**
   * Sets muleProtocolVersionMajor.
   */
  public void muleProtocolVersionMajorIs(long muleProtocolVersionMajor) {
    muleProtocolVersionMajorExists_ = true;
    muleProtocolVersionMajor_ = muleProtocolVersionMajor;
  }
  private boolean muleProtocolVersionMinorExists_;
  private long muleProtocolVersionMinor_;

  /**
   * Returns true if muleProtocolVersionMinor exists.
   */
  public boolean muleProtocolVersionMinorExists() {
    return muleProtocolVersionMinorExists_;
  }

  /**
   * Clears muleProtocolVersionMinor.
   */
  public void muleProtocolVersionMinorReset() {
    muleProtocolVersionMinorExists_ = false;
    muleProtocolVersionMinor_ = 1;
  }

  /**
   * Returns muleProtocolVersionMinor.
   */
  public long muleProtocolVersionMinor() {
    return muleProtocolVersionMinor_;
  }

  /**
   * Sets muleProtocolVersionMinor.
   */
  public void muleProtocolVersionMinorIs(long muleProtocolVersionMinor) {
    muleProtocolVersionMinorExists_ = true;
    muleProtocolVersionMinor_ = muleProtocolVersionMinor;
  }
  private boolean muleReleaseNumberMajorExists_;
  private long muleReleaseNumberMajor_;

  /**
   * Returns true if muleReleaseNumberMajor exists.
   */
  public boolean muleReleaseNumberMajorExists() {
    return muleReleaseNumberMajorExists_;
  }

  /**
   * Clears muleReleaseNumberMajor.
   */
  public void muleReleaseNumberMajorReset() {
    muleReleaseNumberMajorExists_ = false;
    muleReleaseNumberMajor_ = 0;
  }

  /**
   * Returns muleReleaseNumberMajor.
   */
  public long muleReleaseNumberMajor() {
    return muleReleaseNumberMajor_;
  }

  /**
   * Sets muleReleaseNumberMajor.
   */
  public void muleReleaseNumberMajorIs(long muleReleaseNumberMajor) {
    muleReleaseNumberMajorExists_ = true;
    muleReleaseNumberMajor_ = muleReleaseNumberMajor;
  }
  private boolean muleReleaseNumberMinorExists_;
  private long muleReleaseNumberMinor_;

  /**
   * Returns true if muleReleaseNumberMinor exists.
   */
  public boolean muleReleaseNumberMinorExists() {
    return muleReleaseNumberMinorExists_;
  }

  /**
   * Clears muleReleaseNumberMinor.
   */
  public void muleReleaseNumberMinorReset() {
    muleReleaseNumberMinorExists_ = false;
    muleReleaseNumberMinor_ = 0;
  }

  /**
   * Returns muleReleaseNumberMinor.
   */
  public long muleReleaseNumberMinor() {
    return muleReleaseNumberMinor_;
  }

  /**
   * Sets muleReleaseNumberMinor.
   */
  public void muleReleaseNumberMinorIs(long muleReleaseNumberMinor) {
    muleReleaseNumberMinorExists_ = true;
    muleReleaseNumberMinor_ = muleReleaseNumberMinor;
  }
  private boolean muleReleaseNumberSubMinorExists_;
  private long muleReleaseNumberSubMinor_;

  /**
   * Returns true if muleReleaseNumberSubMinor exists.
   */
  public boolean muleReleaseNumberSubMinorExists() {
    return muleReleaseNumberSubMinorExists_;
  }

  /**
   * Clears muleReleaseNumberSubMinor.
   */
  public void muleReleaseNumberSubMinorReset() {
    muleReleaseNumberSubMinorExists_ = false;
    muleReleaseNumberSubMinor_ = 0;
  }

  /**
   * Returns muleReleaseNumberSubMinor.
   */
  public long muleReleaseNumberSubMinor() {
    return muleReleaseNumberSubMinor_;
  }

  /**
   * Sets muleReleaseNumberSubMinor.
   */
  public void muleReleaseNumberSubMinorIs(long muleReleaseNumberSubMinor) {
    muleReleaseNumberSubMinorExists_ = true;
    muleReleaseNumberSubMinor_ = muleReleaseNumberSubMinor;
  }
  private boolean muleReleaseRevNumberExists_;
  private long muleReleaseRevNumber_;

  /**
   * Returns true if muleReleaseRevNumber exists.
   */
  public boolean muleReleaseRevNumberExists() {
    return muleReleaseRevNumberExists_;
  }

  /**
   * Clears muleReleaseRevNumber.
   */
  public void muleReleaseRevNumberReset() {
    muleReleaseRevNumberExists_ = false;
    muleReleaseRevNumber_ = 0;
  }

  /**
   * Returns muleReleaseRevNumber.
   */
  public long muleReleaseRevNumber() {
    return muleReleaseRevNumber_;
  }

  /**
   * Sets muleReleaseRevNumber.
   */
  public void muleReleaseRevNumberIs(long muleReleaseRevNumber) {
    muleReleaseRevNumberExists_ = true;
    muleReleaseRevNumber_ = muleReleaseRevNumber;
  }
  /**
   * Unlike the other fields, this one has no Exists flag: it is sent exactly when it is non-empty,
   * and after reset() it is never null.
   */
  private Vector<Integer> muleFeatureVector_;

  /**
   * Returns muleFeatureVector.
   */
  public Vector<Integer> muleFeatureVector() {
    return muleFeatureVector_;
  }

  /**
   * Returns mutable muleFeatureVector.
   */
  public Vector<Integer> muleFeatureVectorMutable() {
    // Returns the very vector that muleFeatureVector() returns, so edits through either reference
    // change what serializeMessageType writes.
    return muleFeatureVector_;
  }

  /**
   * All fields start at their defaults, with no Exists flags set and an empty feature vector.
   */
  public ClientsAuthRet() {
    reset();
  }

  @Override
  public void reset() {
    expectedAuthTypeExists_ = false;
    expectedAuthType_ = AuthMsgType.CRED_NONE;
    auxAuthInfoExists_ = false;
    auxAuthInfo_ = "";
    authStatusExists_ = false;
    authStatus_ = ClientsAuthStatus.AUTH_FAIL;
    errInfoExists_ = false;
    errInfo_ = null;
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
    // A fresh vector replaces the old one, so references obtained earlier no longer affect this
    // message.
    muleFeatureVector_ = new Vector<Integer>();
  }

  @Override
  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    // Offset of the length placeholder within the shared buffer, which may already hold the bytes
    // of an enclosing message.
    int msgLenIndx = outputBuf.size();

    // Write 4 byte placeholder for length
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);

    // Serialize fields
    short tag = 1;
    // Tags are fixed per field (1 for expectedAuthType through 11 for muleReleaseRevNumber, and 12
    // for feature entries) and must match the branches in deSerializeMessageType; a field whose
    // flag is false writes nothing.
    if (expectedAuthTypeExists_) {
      serializeShort(tag, false, outputBuf);
      // The enum travels as its ordinal index, which deSerializeMessageType maps back through
      // values().
      serializeInt(expectedAuthType_.ordinal(), true, outputBuf);
    }
    tag = 2;
    if (auxAuthInfoExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(auxAuthInfo_, true, outputBuf);
    }
    tag = 3;
    if (authStatusExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(authStatus_.ordinal(), true, outputBuf);
    }
    tag = 4;
    if (errInfoExists_) {
      serializeShort(tag, false, outputBuf);
      // The nested message writes into the same buffer and length map as this one, so its bytes
      // fall inside this message's counted length.
      errInfo_.serializeMessageType(outputBuf, msgLenMap);
    }
    tag = 5;
    if (muleProtocolVersionExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(muleProtocolVersion_, true, outputBuf);
    }
    tag = 6;
    if (muleProtocolVersionMajorExists_) {
      serializeShort(tag, false, outputBuf);
      // Values are held in a long but must be non-negative to be written; tags 7 to 11 follow the
      // same rule.
      if (muleProtocolVersionMajor_ < 0)
        throw new InvalidInput("muleProtocolVersionMajor_ is negative");
      serializeLong(muleProtocolVersionMajor_, true, outputBuf);
    }
    tag = 7;
    if (muleProtocolVersionMinorExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleProtocolVersionMinor_ < 0)
        throw new InvalidInput("muleProtocolVersionMinor_ is negative");
      serializeLong(muleProtocolVersionMinor_, true, outputBuf);
    }
    tag = 8;
    if (muleReleaseNumberMajorExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleReleaseNumberMajor_ < 0)
        throw new InvalidInput("muleReleaseNumberMajor_ is negative");
      serializeLong(muleReleaseNumberMajor_, true, outputBuf);
    }
    tag = 9;
    if (muleReleaseNumberMinorExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleReleaseNumberMinor_ < 0)
        throw new InvalidInput("muleReleaseNumberMinor_ is negative");
      serializeLong(muleReleaseNumberMinor_, true, outputBuf);
    }
    tag = 10;
    if (muleReleaseNumberSubMinorExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleReleaseNumberSubMinor_ < 0)
        throw new InvalidInput("muleReleaseNumberSubMinor_ is negative");
      serializeLong(muleReleaseNumberSubMinor_, true, outputBuf);
    }
    tag = 11;
    if (muleReleaseRevNumberExists_) {
      serializeShort(tag, false, outputBuf);
      if (muleReleaseRevNumber_ < 0)
        throw new InvalidInput("muleReleaseRevNumber_ is negative");
      serializeLong(muleReleaseRevNumber_, true, outputBuf);
    }
    tag = 12;
    // Each element gets its own tag 12 followed by its value, so [3, 5] becomes tag 12, 3, tag 12,
    // 5; an empty vector writes nothing.
    if (muleFeatureVector_.size() > 0) {
      for (int i = 0; i < muleFeatureVector_.size(); i++) {
        serializeShort(tag, false, outputBuf);
        if (muleFeatureVector_.get(i) < 0)
          throw new InvalidInput("muleFeatureVector_.get(i) is negative");
        serializeInt(muleFeatureVector_.get(i), true, outputBuf);
        
      }
    }


    // Map message length
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // If the placeholder starts at offset 8 and the buffer ends at 30 after the fields, msgLen is
    // 30 - 8 - 4 = 18, which counts only field bytes; the map keys that length by the offset where
    // the four zero bytes sit.
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // The first four bytes give the byte count of the fields that follow, the same figure the
    // serializer computed, with the prefix itself excluded.
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Rejects a prefix that claims more bytes than the buffer still holds, before any field is
    // parsed.
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // The tag's two bytes are taken off here because savedDataSize is measured only after them.
      msgLen -= 2;
      // Remaining input before reading the field, to measure its size
      int savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        expectedAuthTypeExists_ = true;
        int intValueOfexpectedAuthType_ = deSerializeInt(inputBuf, true, false);
        // Any index at or above the number of AuthMsgType constants is rejected as malformed.
        if (intValueOfexpectedAuthType_ >= AuthMsgType.values().length)
          throw new InvalidInput();
        expectedAuthType_ = AuthMsgType.values()[intValueOfexpectedAuthType_];
      }
      else if (fieldTag == 2) {
        auxAuthInfoExists_ = true;
        auxAuthInfo_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 3) {
        authStatusExists_ = true;
        int intValueOfauthStatus_ = deSerializeInt(inputBuf, true, false);
        // With three constants, 0 to 2 map to AUTH_SUCCESS, AUTH_INPROGRESS and AUTH_FAIL, and 3
        // or more throws.
        if (intValueOfauthStatus_ >= ClientsAuthStatus.values().length)
          throw new InvalidInput();
        authStatus_ = ClientsAuthStatus.values()[intValueOfauthStatus_];
      }
      else if (fieldTag == 4) {
        errInfoExists_ = true;
        // errInfoMutable creates the nested message on first use and otherwise returns the
        // existing one, so the fields are read into it in place; the bytes that the nested reader
        // consumes are counted by the available() difference below.
        ClientsErrorInfo fieldPtr = errInfoMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      }
      else if (fieldTag == 5) {
        muleProtocolVersionExists_ = true;
        muleProtocolVersion_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 6) {
        muleProtocolVersionMajorExists_ = true;
        muleProtocolVersionMajor_ = deSerializeLong(inputBuf, true, false);
      }
      else if (fieldTag == 7) {
        muleProtocolVersionMinorExists_ = true;
        muleProtocolVersionMinor_ = deSerializeLong(inputBuf, true, false);
      }
      else if (fieldTag == 8) {
        muleReleaseNumberMajorExists_ = true;
        muleReleaseNumberMajor_ = deSerializeLong(inputBuf, true, false);
      }
      else if (fieldTag == 9) {
        muleReleaseNumberMinorExists_ = true;
        muleReleaseNumberMinor_ = deSerializeLong(inputBuf, true, false);
      }
      else if (fieldTag == 10) {
        muleReleaseNumberSubMinorExists_ = true;
        muleReleaseNumberSubMinor_ = deSerializeLong(inputBuf, true, false);
      }
      else if (fieldTag == 11) {
        muleReleaseRevNumberExists_ = true;
        muleReleaseRevNumber_ = deSerializeLong(inputBuf, true, false);
      }
      else if (fieldTag == 12) {
        // Each tag 12 entry is appended to whatever the vector already holds, so the elements keep
        // their wire order.
        int val = deSerializeInt(inputBuf, true, false);
        muleFeatureVector_.add(val);
      } else {
        // Skip unknown field
        int fieldLen = deSerializeInt(inputBuf, false, false);
        // A negative length cannot be skipped, so it is treated as malformed input.
        if (fieldLen < 0)
          throw new InvalidInput();
        // Passing over tags this class does not know lets messages with extra fields still parse;
        // the bytes moved, including the length int, are charged by the line below.
        inputBuf.skip(fieldLen);
      }
      // If savedDataSize was 40 and the field left 34, msgLen drops by 6; together with the 2 tag
      // bytes, each field costs its full encoded size, whatever its type.
      msgLen -= savedDataSize - inputBuf.available();
    }
    // The remainder goes negative only when the last field ran past the declared length, and such
    // input is rejected.
    if (msgLen < 0)
      throw new InvalidInput();
    if ((requiredTagsSeen.size() >= 0) == false)
      throw new InvalidInput();
  }
}
