/*
 * Carries a client authentication request: an optional credential kind, a required nested
 * authentication-data message, optional version and release numbers, a list of feature codes and
 * an optional compression flag. Each scalar pairs a value with a presence flag; setters raise the
 * flag, and per-field reset methods clear it and restore the same default that reset() assigns.
 * Serialization writes only present fields, in tag order, after a reserved length slot, and embeds
 * the nested message with its own slot. Deserialization dispatches on tags, skips unknown ones and
 * requires tag 2.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ClientsAuthMsg extends ProtocolMessage {
	public ClientsAuthMsg() { 
		reset();
	}

	public boolean authMsgTypeExists() { 
		return authMsgTypeExists_;
	} 
	/**
	 * Clears presence and restores CRED_USERINFO, the same default that reset() assigns.
	 */
	public void authMsgTypeReset() { 
		this.authMsgTypeExists_ = false;
		 	this.authMsgType_ = AuthMsgType.CRED_USERINFO; 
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
	 * Marks authData present and returns the live object for editing in place. It is the only
	 * public method that satisfies the required-field check in serialization, because reset()
	 * creates an object but leaves it absent.
	 */
	public ClientsAuthData authDataMutable() { 
		this.authDataExists_ = true; 
		if (authData_ == null) { 
			authData_ = new ClientsAuthData();
		} 
		return authData_;
	}
	public boolean muleProtocolVersionExists() {
		return muleProtocolVersionExists_;
	}
	public void muleProtocolVersionReset() {
		this.muleProtocolVersionExists_ = false;
		this.muleProtocolVersion_ = "1.1";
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
		this.muleProtocolVersionMajorExists_ = false;
		this.muleProtocolVersionMajor_ = 1;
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
		this.muleProtocolVersionMinorExists_ = false;
		this.muleProtocolVersionMinor_ = 1;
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
		this.muleReleaseNumberMajorExists_ = false;
		this.muleReleaseNumberMajor_ = 0;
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
		this.muleReleaseNumberMinorExists_ = false;
		this.muleReleaseNumberMinor_ = 0;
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
		this.muleReleaseNumberSubMinorExists_ = false;
		this.muleReleaseNumberSubMinor_ = 0;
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
		this.muleReleaseRevNumberExists_ = false;
		this.muleReleaseRevNumber_ = 0;
	}
	public long muleReleaseRevNumber() {
		return muleReleaseRevNumber_;
	}
	public void muleReleaseRevNumberIs(long muleReleaseRevNumber) {
		this.muleReleaseRevNumberExists_ = true;
		this.muleReleaseRevNumber_ = muleReleaseRevNumber;
	}
	/**
	 * Returns the same vector as muleFeatureVectorMutable, so changes made through either appear
	 * in the next serialization. Whether the field is sent depends only on the vector's size.
	 */
	public Vector<Integer> muleFeatureVector() {
		return muleFeatureVector_;
	}
	public Vector<Integer> muleFeatureVectorMutable() {
		return muleFeatureVector_;
	}
	public boolean compressMessageExists() { 
		return compressMessageExists_;
	} 
	public void compressMessageReset() { 
		this.compressMessageExists_ = false;
		 	this.compressMessage_ = false; 
	} 
 	public boolean compressMessage() { 
		return compressMessage_;
	}
	public void compressMessageIs(boolean compressMessage) {
		this.compressMessageExists_ = true;
		 	this.compressMessage_ = compressMessage; 
	} 
	@Override
	public void reset() {
		// Every scalar returns to absent with its default value. authData is replaced by a fresh,
		// absent instance and the feature list by an empty one, so references taken earlier no
		// longer belong to this message.
		authMsgTypeExists_ = false; authMsgType_ = AuthMsgType.CRED_USERINFO;
authDataExists_ = false; authData_ = new ClientsAuthData();
muleProtocolVersionExists_ = false; muleProtocolVersion_ = "1.1";
muleProtocolVersionMajorExists_ = false; muleProtocolVersionMajor_ = 1;
muleProtocolVersionMinorExists_ = false; muleProtocolVersionMinor_ = 1;
muleReleaseNumberMajorExists_ = false; muleReleaseNumberMajor_ = 0;
muleReleaseNumberMinorExists_ = false; muleReleaseNumberMinor_ = 0;
muleReleaseNumberSubMinorExists_ = false; muleReleaseNumberSubMinor_ = 0;
muleReleaseRevNumberExists_ = false; muleReleaseRevNumber_ = 0;
muleFeatureVector_ = new Vector<Integer>();
compressMessageExists_ = false; compressMessage_ = false;
	}
	@Override
	protected void serializeMessageType(ByteArrayOutputStream outputBuf,
			HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
		// Reserve space for the message length, filled in later
		int msgLenIndx = outputBuf.size();
		for (int i=0; i<4; i++)
			outputBuf.write((byte)0);

		short tag = 1;
		// authMsgType
		if (authMsgTypeExists_) {
			serializeShort(tag, false, outputBuf);
			// The credential kind travels as its enum ordinal, so reordering the AuthMsgType
			// constants changes what each number means on the wire; for example, CRED_GSS is sent
			// as 2.
			serializeInt(authMsgType_.ordinal(), true, outputBuf);
		}
		tag = 2;
		// authData
		if (!authDataExists_)
			throw new InvalidInput("authData is required");
		
		serializeShort(tag, false, outputBuf);
		// The nested message writes its own length slot at the current offset and adds it to the
		// same map, so one map holds every slot in this message tree.
		authData_.serializeMessageType(outputBuf, msgLenMap);
		// Tag 3 is not used by this message. If a peer sends it, the unknown-tag branch handles it
		// on decode.
		tag = 4;
		// muleProtocolVersion
		if (muleProtocolVersionExists_) {
			serializeShort(tag, false, outputBuf);
			serializeString(muleProtocolVersion_, true, outputBuf);
		}
		tag = 5;
		// muleProtocolVersionMajor
		if (muleProtocolVersionMajorExists_) {
			serializeShort(tag, false, outputBuf);
			if (muleProtocolVersionMajor_ < 0)
				throw new InvalidInput("muleProtocolVersionMajor_ is negative");
			serializeLong(muleProtocolVersionMajor_, true, outputBuf);
		}
		tag = 6;
		// muleProtocolVersionMinor
		if (muleProtocolVersionMinorExists_) {
			serializeShort(tag, false, outputBuf);
			if (muleProtocolVersionMinor_ < 0)
				throw new InvalidInput("muleProtocolVersionMinor_ is negative");
			serializeLong(muleProtocolVersionMinor_, true, outputBuf);
		}
		tag = 7;
		// muleReleaseNumberMajor
		if (muleReleaseNumberMajorExists_) {
			serializeShort(tag, false, outputBuf);
			if (muleReleaseNumberMajor_ < 0)
				throw new InvalidInput("muleReleaseNumberMajor_ is negative");
			serializeLong(muleReleaseNumberMajor_, true, outputBuf);
		}
		tag = 8;
		// muleReleaseNumberMinor
		if (muleReleaseNumberMinorExists_) {
			serializeShort(tag, false, outputBuf);
			if (muleReleaseNumberMinor_ < 0)
				throw new InvalidInput("muleReleaseNumberMinor_ is negative");
			serializeLong(muleReleaseNumberMinor_, true, outputBuf);
		}
		tag = 9;
		// muleReleaseNumberSubMinor
		if (muleReleaseNumberSubMinorExists_) {
			serializeShort(tag, false, outputBuf);
			if (muleReleaseNumberSubMinor_ < 0)
				throw new InvalidInput("muleReleaseNumberSubMinor_ is negative");
			serializeLong(muleReleaseNumberSubMinor_, true, outputBuf);
		}
		tag = 10;
		// muleReleaseRevNumber
		if (muleReleaseRevNumberExists_) {
			serializeShort(tag, false, outputBuf);
			if (muleReleaseRevNumber_ < 0)
				throw new InvalidInput("muleReleaseRevNumber_ is negative");
			serializeLong(muleReleaseRevNumber_, true, outputBuf);
		}
		tag = 11;
		// muleFeatureVector
		if (muleFeatureVector_.size() > 0) {
			for (int i=0; i<muleFeatureVector_.size(); i++) {
				serializeShort(tag, false, outputBuf);
				// A negative element throws partway through, after the earlier fields are already
				// in outputBuf.
				if (muleFeatureVector_.get(i) < 0)
					throw new InvalidInput("muleFeatureVector_.get(i) is negative");
				serializeInt(muleFeatureVector_.get(i), true, outputBuf);
			}
		}
		tag = 12;
		// compressMessage
		if (compressMessageExists_) {
			serializeShort(tag, false, outputBuf);
			serializeBoolean(compressMessage_, true, outputBuf);
		}
		// The length covers every field, including the nested authData bytes and that message's
		// own slot.
		int msgLen = outputBuf.size() - msgLenIndx - 4;
		msgLenMap.put(msgLenIndx, msgLen);
	}
	@Override
	protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();
		// The declared body length must not exceed the bytes left in the stream; the loop then
		// uses up that length field by field.
		int msgLen = deSerializeInt(inputBuf, false, true);
		if (inputBuf.available() < msgLen)
			throw new InvalidInput();
		while (msgLen > 0) {
			short fieldTag = deSerializeShort(inputBuf, false, false);
			// Two bytes are charged for the tag, matching the short that serialization writes
			// before each value.
			msgLen -= 2;
			int savedDataSize = inputBuf.available();
			if (fieldTag == 1) {
				authMsgTypeExists_ = true;
				int intValueOfauthMsgType_ = (int) deSerializeInt(inputBuf, true, false);
// Ordinals at or past the number of constants are rejected. With five constants, 5 throws while 4
// decodes to CRED_NONE.
if (intValueOfauthMsgType_ >= AuthMsgType.values().length)
throw new InvalidInput();
authMsgType_ = AuthMsgType.values()[intValueOfauthMsgType_];	
			}
			else if (fieldTag == 2) {
				authDataExists_ = true;
				requiredTagsSeen.add(fieldTag);
				// Decoding goes into the existing authData object through authDataMutable, and the
				// nested decode does not clear it first, so any of its earlier fields that the
				// input lacks are kept.
				ClientsAuthData fieldPtr = authDataMutable(); 
				fieldPtr.deSerializeMessageType(inputBuf);
			}
			else if (fieldTag == 4) {
				muleProtocolVersionExists_ = true;
				muleProtocolVersion_ = deSerializeString(inputBuf, true, true);
			}
			else if (fieldTag == 5) {
				muleProtocolVersionMajorExists_ = true;
				muleProtocolVersionMajor_ = deSerializeLong(inputBuf, true, false);
			}
			else if (fieldTag == 6) {
				muleProtocolVersionMinorExists_ = true;
				muleProtocolVersionMinor_ = deSerializeLong(inputBuf, true, false);
			}
			else if (fieldTag == 7) {
				muleReleaseNumberMajorExists_ = true;
				muleReleaseNumberMajor_ = deSerializeLong(inputBuf, true, false);
			}
			else if (fieldTag == 8) {
				muleReleaseNumberMinorExists_ = true;
				muleReleaseNumberMinor_ = deSerializeLong(inputBuf, true, false);
			}
			else if (fieldTag == 9) {
				muleReleaseNumberSubMinorExists_ = true;
				muleReleaseNumberSubMinor_ = deSerializeLong(inputBuf, true, false);
			}
			else if (fieldTag == 10) {
				muleReleaseRevNumberExists_ = true;
				muleReleaseRevNumber_ = deSerializeLong(inputBuf, true, false);
			}
			else if (fieldTag == 11) {
				// Each tag 11 occurrence appends one value. This method does not clear the vector
				// first, so entries already present stay ahead of the decoded ones.
				int val = (int) deSerializeInt(inputBuf, true, false);
				muleFeatureVector_.add(val);
			}
			else if (fieldTag == 12) {
				compressMessageExists_ = true;
				compressMessage_ = deSerializeBoolean(inputBuf, true, true);
			}
			else {
				// Unknown tags carry a length prefix, and that many bytes are skipped so the
				// stream stays aligned on the next tag.
				int fieldLen = (int) deSerializeInt(inputBuf,
					false, false);
				if (fieldLen < 0)
					throw new InvalidInput();
				inputBuf.skip(fieldLen);
			}
			// Consumption is measured through available(), which also counts the nested authData
			// message whatever its size.
			int bytesConsumed = savedDataSize - inputBuf.available();
			msgLen -= bytesConsumed;
		}
		// A negative remainder means the last field ran past the declared length.
		if (msgLen < 0)
			throw new InvalidInput();
		// Only tag 2 enters the set, so this check requires authData to appear at least once,
		// while every other field stays optional.
		if (requiredTagsSeen.size() < 1)
			throw new InvalidInput();
	}
	 	// optional field authMsgType
	private boolean authMsgTypeExists_;
	/**
	 * Holds CRED_USERINFO even when absent, so reading this value without authMsgTypeExists()
	 * cannot tell an explicit CRED_USERINFO from no value.
	 */
	private AuthMsgType authMsgType_; 
	
	// required field authData
	private boolean authDataExists_;
	private ClientsAuthData authData_; 
	
	// optional field muleProtocolVersion
	private boolean muleProtocolVersionExists_;
	private String muleProtocolVersion_;
	// optional field muleProtocolVersionMajor
	private boolean muleProtocolVersionMajorExists_;
	private long muleProtocolVersionMajor_;
	// optional field muleProtocolVersionMinor
	private boolean muleProtocolVersionMinorExists_;
	private long muleProtocolVersionMinor_;
	// optional field muleReleaseNumberMajor
	private boolean muleReleaseNumberMajorExists_;
	private long muleReleaseNumberMajor_;
	// optional field muleReleaseNumberMinor
	private boolean muleReleaseNumberMinorExists_;
	private long muleReleaseNumberMinor_;
	// optional field muleReleaseNumberSubMinor
	private boolean muleReleaseNumberSubMinorExists_;
	private long muleReleaseNumberSubMinor_;
	// optional field muleReleaseRevNumber
	private boolean muleReleaseRevNumberExists_;
	private long muleReleaseRevNumber_;
	// multi valued field muleFeatureVector
	// An exists_ field is not required for multi valued field 
		// muleFeatureVector_
	private Vector<Integer> muleFeatureVector_;
	 	// optional field compressMessage
	private boolean compressMessageExists_;
	private boolean compressMessage_; 
	
}
