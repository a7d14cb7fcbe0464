/*
 * Holds an authentication reply made of optional fields and converts it to and from a tagged
 * binary form through the ProtocolMessage helpers. Each field has a presence flag: the xxxIs
 * setters store a value and set the flag, and the xxxReset methods clear the flag and restore a
 * default. reset() runs all of these and is called by the constructor. serializeMessageType writes
 * only the flagged fields, each as a tag followed by its value, in tag order 1 to 14.
 * deSerializeMessageType reads a length-prefixed run of such pairs back into the same fields and
 * skips tags it does not handle.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ClientsAuthRet extends ProtocolMessage 
{
/**
 * Values of this enum go on the wire as their ordinal, so the order of the constants is part of
 * the format, and reordering them changes how the numbers are read.
 */
public enum ClientsAuthStatus {
        AUTH_SUCCESS,
        AUTH_INPROGRESS,
        AUTH_FAIL

}

/**
 * Every scalar field below is paired with an Exists flag. Only fields whose flag is true are
 * written by serializeMessageType, so a default value that was never set is not sent.
 */
private boolean expectedAuthTypeExists_;
private AuthMsgType expectedAuthType_;
private boolean auxAuthInfoExists_;
private String auxAuthInfo_;
private boolean authStatusExists_;
private ClientsAuthStatus authStatus_;
private boolean errInfoExists_;
private ClientsErrorInfo errInfo_;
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
 * This list has no presence flag. An empty vector means nothing is written, and each element is
 * written as its own tag 12 entry.
 */
private Vector<Integer> muleFeatureVector_;
private boolean serverTypeExists_;
private String serverType_;
private boolean gssMixedModeExists_;
private boolean gssMixedMode_;
public ClientsAuthRet() { reset(); }
public boolean expectedAuthTypeExists() { return expectedAuthTypeExists_; }
public void expectedAuthTypeReset() {
	expectedAuthTypeExists_ = false;
	// While the flag is false, readers get CRED_NONE. Check expectedAuthTypeExists() to tell a
	// real value from this default.
	expectedAuthType_ = AuthMsgType.CRED_NONE;
}
public AuthMsgType expectedAuthType() { return expectedAuthType_; }
public void expectedAuthTypeIs(AuthMsgType expectedAuthType) {
	expectedAuthTypeExists_ = true;
	expectedAuthType_ = expectedAuthType;
}
public boolean auxAuthInfoExists() { return auxAuthInfoExists_; }
public void auxAuthInfoReset() {
	auxAuthInfoExists_ = false;
	auxAuthInfo_ = new String("");
}
public String auxAuthInfo() { return auxAuthInfo_; }
public void auxAuthInfoIs(String auxAuthInfo) {
	auxAuthInfoExists_ = true;
	auxAuthInfo_ = auxAuthInfo;
}
public boolean authStatusExists() { return authStatusExists_; }
public void authStatusReset() {
	authStatusExists_ = false;
	// AUTH_FAIL is only the fallback value while no status has been set or read. Use
	// authStatusExists() to tell the two cases apart.
	authStatus_ = ClientsAuthStatus.AUTH_FAIL;
}
public ClientsAuthStatus authStatus() { return authStatus_; }
public void authStatusIs(ClientsAuthStatus authStatus) {
	authStatusExists_ = true;
	authStatus_ = authStatus;
}
public boolean errInfoExists() { return errInfoExists_; }
public void errInfoReset() {
	errInfoExists_ = false;
	errInfo_ = null;
}
/**
 * Returns null after reset until errInfoMutable() or a tag 4 read creates the object.
 */
public ClientsErrorInfo errInfo() { return errInfo_; }
/**
 * Marks the field present even when the caller only wants to read it, so any call makes the next
 * serialize emit tag 4. The object is created once and reused on later calls.
 */
public ClientsErrorInfo errInfoMutable() {
	errInfoExists_ = true;
	if (errInfo_ == null) {
		errInfo_ = new ClientsErrorInfo();
	}
	return errInfo_;
}
public boolean muleProtocolVersionExists() { return muleProtocolVersionExists_; }
public void muleProtocolVersionReset() {
	muleProtocolVersionExists_ = false;
	// "1.1" is returned while the flag is false, but it is not written out unless
	// muleProtocolVersionIs is called.
	muleProtocolVersion_ = new String("1.1");
}
public String muleProtocolVersion() { return muleProtocolVersion_; }
public void muleProtocolVersionIs(String muleProtocolVersion) {
	muleProtocolVersionExists_ = true;
	muleProtocolVersion_ = muleProtocolVersion;
}
public boolean muleProtocolVersionMajorExists() { return muleProtocolVersionMajorExists_; }
public void muleProtocolVersionMajorReset() {
	muleProtocolVersionMajorExists_ = false;
	muleProtocolVersionMajor_ = 1;
}
public long muleProtocolVersionMajor() { return muleProtocolVersionMajor_; }
public void muleProtocolVersionMajorIs(long muleProtocolVersionMajor) {
	muleProtocolVersionMajorExists_ = true;
	muleProtocolVersionMajor_ = muleProtocolVersionMajor;
}
public boolean muleProtocolVersionMinorExists() { return muleProtocolVersionMinorExists_; }
public void muleProtocolVersionMinorReset() {
	muleProtocolVersionMinorExists_ = false;
	muleProtocolVersionMinor_ = 1;
}
public long muleProtocolVersionMinor() { return muleProtocolVersionMinor_; }
public void muleProtocolVersionMinorIs(long muleProtocolVersionMinor) {
	muleProtocolVersionMinorExists_ = true;
	muleProtocolVersionMinor_ = muleProtocolVersionMinor;
}
public boolean muleReleaseNumberMajorExists() { return muleReleaseNumberMajorExists_; }
public void muleReleaseNumberMajorReset() {
	muleReleaseNumberMajorExists_ = false;
	muleReleaseNumberMajor_ = 0;
}
public long muleReleaseNumberMajor() { return muleReleaseNumberMajor_; }
public void muleReleaseNumberMajorIs(long muleReleaseNumberMajor) {
	muleReleaseNumberMajorExists_ = true;
	muleReleaseNumberMajor_ = muleReleaseNumberMajor;
}
public boolean muleReleaseNumberMinorExists() { return muleReleaseNumberMinorExists_; }
public void muleReleaseNumberMinorReset() {
	muleReleaseNumberMinorExists_ = false;
	muleReleaseNumberMinor_ = 0;
}
public long muleReleaseNumberMinor() { return muleReleaseNumberMinor_; }
public void muleReleaseNumberMinorIs(long muleReleaseNumberMinor) {
	muleReleaseNumberMinorExists_ = true;
	muleReleaseNumberMinor_ = muleReleaseNumberMinor;
}
public boolean muleReleaseNumberSubMinorExists() { return muleReleaseNumberSubMinorExists_; }
public void muleReleaseNumberSubMinorReset() {
	muleReleaseNumberSubMinorExists_ = false;
	muleReleaseNumberSubMinor_ = 0;
}
public long muleReleaseNumberSubMinor() { return muleReleaseNumberSubMinor_; }
public void muleReleaseNumberSubMinorIs(long muleReleaseNumberSubMinor) {
	muleReleaseNumberSubMinorExists_ = true;
	muleReleaseNumberSubMinor_ = muleReleaseNumberSubMinor;
}
public boolean muleReleaseRevNumberExists() { return muleReleaseRevNumberExists_; }
public void muleReleaseRevNumberReset() {
	muleReleaseRevNumberExists_ = false;
	muleReleaseRevNumber_ = 0;
}
public long muleReleaseRevNumber() { return muleReleaseRevNumber_; }
public void muleReleaseRevNumberIs(long muleReleaseRevNumber) {
	muleReleaseRevNumberExists_ = true;
	muleReleaseRevNumber_ = muleReleaseRevNumber;
}
public Vector<Integer> muleFeatureVector() { return muleFeatureVector_; }
/**
 * Both accessors hand out the same live Vector, so adding to it directly changes what
 * serializeMessageType writes.
 */
public Vector<Integer> muleFeatureVectorMutable() { return muleFeatureVector_; }
public boolean serverTypeExists() { return serverTypeExists_; }
public void serverTypeReset() {
	serverTypeExists_ = false;
	serverType_ = new String("Aster Database");
}
public String serverType() { return serverType_; }
public void serverTypeIs(String serverType) {
	serverTypeExists_ = true;
	serverType_ = serverType;
}
public boolean gssMixedModeExists() { return gssMixedModeExists_; }
public void gssMixedModeReset() {
	gssMixedModeExists_ = false;
	gssMixedMode_ = false;
}
public boolean gssMixedMode() { return gssMixedMode_; }
public void gssMixedModeIs(boolean gssMixedMode) {
	gssMixedModeExists_ = true;
	gssMixedMode_ = gssMixedMode;
}

/**
 * The feature vector is replaced by a new object rather than cleared. A Vector obtained earlier
 * from muleFeatureVectorMutable() no longer affects this message.
 */
public void reset() {
	expectedAuthTypeReset();
	auxAuthInfoReset();
	authStatusReset();
	errInfoReset();
	muleProtocolVersionReset();
	muleProtocolVersionMajorReset();
	muleProtocolVersionMinorReset();
	muleReleaseNumberMajorReset();
	muleReleaseNumberMinorReset();
	muleReleaseNumberSubMinorReset();
	muleReleaseRevNumberReset();
	muleFeatureVector_ = new Vector<Integer>();
	serverTypeReset();
	gssMixedModeReset();
}
protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
	// Records the offset of a four-byte length slot. This method leaves the slot as zeros and
	// reports the real length through msgLenMap under this offset.
	int msgLenIndx = outputBuf.size();
	// Used to store msg len byte count in msgLenMap...
	for (int i=0;i<4;i++) {
		outputBuf.write(0);
	}

	short tag;

	tag = 1;;
	if (expectedAuthTypeExists_) {
		serializeShort(tag, false, outputBuf);
		// The enum is written as its ordinal, matching the index lookup in deSerializeMessageType.
		serializeInt(expectedAuthType_.ordinal(), true, outputBuf);
	}

	tag = 2;;
	if (auxAuthInfoExists_) {
		serializeShort(tag, false, outputBuf);
		serializeString(auxAuthInfo_, true, outputBuf);
	}

	tag = 3;;
	if (authStatusExists_) {
		serializeShort(tag, false, outputBuf);
		serializeInt(authStatus_.ordinal(), true, outputBuf);
	}

	tag = 4;;
	if (errInfoExists_) {
		serializeShort(tag, false, outputBuf);
		// The nested message reserves its own four-byte slot and adds its own msgLenMap entry, so
		// one call can add several entries. Its bytes also count toward this message's length.
		errInfo_.serializeMessageType(outputBuf, msgLenMap);
	}

	tag = 5;;
	if (muleProtocolVersionExists_) {
		serializeShort(tag, false, outputBuf);
		serializeString(muleProtocolVersion_, true, outputBuf);
	}

	tag = 6;;
	if (muleProtocolVersionMajorExists_) {
		serializeShort(tag, false, outputBuf);
		// The tag is already written when this check throws, so outputBuf is left holding a
		// partial message.
		if (muleProtocolVersionMajor_ < 0) {
			throw new InvalidInput("muleProtocolVersionMajor_ is negative");
		}
		serializeLong(muleProtocolVersionMajor_, true, outputBuf);
	}

	tag = 7;;
	if (muleProtocolVersionMinorExists_) {
		serializeShort(tag, false, outputBuf);
		if (muleProtocolVersionMinor_ < 0) {
			throw new InvalidInput("muleProtocolVersionMinor_ is negative");
		}
		serializeLong(muleProtocolVersionMinor_, true, outputBuf);
	}

	tag = 8;;
	if (muleReleaseNumberMajorExists_) {
		serializeShort(tag, false, outputBuf);
		if (muleReleaseNumberMajor_ < 0) {
			throw new InvalidInput("muleReleaseNumberMajor_ is negative");
		}
		serializeLong(muleReleaseNumberMajor_, true, outputBuf);
	}

	tag = 9;;
	if (muleReleaseNumberMinorExists_) {
		serializeShort(tag, false, outputBuf);
		if (muleReleaseNumberMinor_ < 0) {
			throw new InvalidInput("muleReleaseNumberMinor_ is negative");
		}
		serializeLong(muleReleaseNumberMinor_, true, outputBuf);
	}

	tag = 10;;
	if (muleReleaseNumberSubMinorExists_) {
		serializeShort(tag, false, outputBuf);
		if (muleReleaseNumberSubMinor_ < 0) {
			throw new InvalidInput("muleReleaseNumberSubMinor_ is negative");
		}
		serializeLong(muleReleaseNumberSubMinor_, true, outputBuf);
	}

	tag = 11;;
	if (muleReleaseRevNumberExists_) {
		serializeShort(tag, false, outputBuf);
		if (muleReleaseRevNumber_ < 0) {
			throw new InvalidInput("muleReleaseRevNumber_ is negative");
		}
		serializeLong(muleReleaseRevNumber_, true, outputBuf);
	}

	tag = 12;;
	// The tag is repeated once per element. For example, the vector [3, 5] produces tag 12 then 3,
	// followed by tag 12 then 5. A negative element stops serialization with InvalidInput.
	if (muleFeatureVector_.size() > 0) {
		for(int i=0; i < muleFeatureVector_.size(); ++i) {
			serializeShort(tag, false, outputBuf);
			if (muleFeatureVector_.get(i) < 0) {
				throw new InvalidInput("muleFeatureVector_.get(i) is negative");
			}
			serializeInt(muleFeatureVector_.get(i), true, outputBuf);
		}
	}

	tag = 13;;
	if (serverTypeExists_) {
		serializeShort(tag, false, outputBuf);
		serializeString(serverType_, true, outputBuf);
	}

	tag = 14;;
	if (gssMixedModeExists_) {
		serializeShort(tag, false, outputBuf);
		serializeBoolean(gssMixedMode_, true, outputBuf);
	}

	// Finally record the length for its reserved location
	int msgLen = outputBuf.size() - msgLenIndx - 4;
	// The length excludes the four-byte slot itself. For example, a slot at offset 10 with the
	// buffer ending at 40 gives 40 - 10 - 4 = 26.
	msgLenMap.put(msgLenIndx, msgLen);
}
protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
	HashSet<Short> requiredTagsSeen = new HashSet<Short>();
	int fieldLen;
	// The declared body length must fit in the bytes that remain, or the message is rejected
	// before any field is touched.
	int msgLen = deSerializeInt(inputBuf, false, true);
	if (inputBuf.available() < msgLen) {
		throw new InvalidInput();
	}
	while (msgLen > 0) {
		// The two tag bytes are subtracted right away. The value bytes are measured afterward by
		// comparing available() before and after the branch.
		short fieldTag = deSerializeShort(inputBuf, false, false);
		msgLen -= 2;
		int savedDataSize = inputBuf.available();
		if (fieldTag == 1) {
			expectedAuthTypeExists_ = true;
			int intValueOfexpectedAuthType_ = deSerializeInt(inputBuf, true, false);
			// Ordinals at or beyond the number of AuthMsgType constants are rejected rather than
			// mapped.
			if (intValueOfexpectedAuthType_ >= AuthMsgType.values().length) {
				throw new InvalidInput();
			}
			expectedAuthType_ = AuthMsgType.values()[intValueOfexpectedAuthType_];
		}
		else if (fieldTag == 2) {
			auxAuthInfoExists_ = true;
			auxAuthInfo_ = deSerializeString(inputBuf, true, true);
		}
		else if (fieldTag == 3) {
			authStatusExists_ = true;
			int intValueOfauthStatus_ = deSerializeInt(inputBuf, true, false);
			if (intValueOfauthStatus_ >= ClientsAuthStatus.values().length) {
				throw new InvalidInput();
			}
			authStatus_ = ClientsAuthStatus.values()[intValueOfauthStatus_];
		}
		else if (fieldTag == 4) {
			errInfoExists_ = true;
			// Reuses an existing error object if one is present, so the nested fields are read
			// into it.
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
			// Entries are appended to whatever the vector already holds. Reading into a message
			// that was not reset therefore accumulates feature values.
			int val = deSerializeInt(inputBuf, true, false);
			muleFeatureVector_.add(val);
		}
		else if (fieldTag == 13) {
			serverTypeExists_ = true;
			serverType_ = deSerializeString(inputBuf, true, true);
		}
		else if (fieldTag == 14) {
			gssMixedModeExists_ = true;
			gssMixedMode_ = deSerializeBoolean(inputBuf, true, true);
		}
		else {
			// For an unhandled tag, an int length is read and that many bytes are skipped, so the
			// loop can continue with the next tag.
			fieldLen = deSerializeInt(inputBuf, false, false);
			if (fieldLen < 0) {
				throw new InvalidInput();
			}
			inputBuf.skip(fieldLen);
		}
		// Subtracts the value bytes just consumed, including any length prefix, nested message or
		// skipped bytes.
		msgLen -= (savedDataSize - inputBuf.available());
	}
	// A negative remainder means the last field ran past the declared message length.
	if (msgLen < 0) {
		throw new InvalidInput();
	}
	if (requiredTagsSeen.size() < 0) {
		throw new InvalidInput();
	}
}
}
