/*
 * Holds an SSO authentication message and converts it to and from a tagged binary form. Each
 * optional field has a presence flag that its setter or deserialization sets and its Reset method
 * clears while restoring a default, and serialization writes a field's tag and value only when
 * that flag is set. serializeMessageType reserves a four-byte length slot, writes each present
 * field as a two-byte tag followed by its value, and records the slot position and body length in
 * msgLenMap; the nested ClientsAuthDataSso does the same for its own slot. deSerializeMessageType
 * reads the length, then dispatches on each tag until that many bytes are used, and rejects the
 * message if tag 2 never appeared.
 */
package com.eltetix.aster.mule;

import com.eltetix.aster.net.ProtocolMessage;
import com.eltetix.aster.queen.AuthMsgType;
import com.eltetix.aster.queen.ClientsAuthMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Field tags are 1, 2 and 4 through 11; no field uses tag 3, so a 3 arriving on input falls into
 * the unknown-field branch and is skipped.
 */
public class ClientsAuthMsgSso extends ClientsAuthMsg {
	public boolean authMsgTypeExists(){
		return authMsgTypeExists_;
	}
	
	/**
	 * CRED_USERINFO is the same default that reset() assigns, so a reset field reads the same as a
	 * fresh one.
	 */
	public void authMsgTypeReset(){
		authMsgTypeExists_ = false; 
		authMsgType_ = AuthMsgType.CRED_USERINFO;
	}
	
	/**
	 * [optional]
	 * @return AuthMsgType
	 */
	public AuthMsgType authMsgType(){
		return authMsgType_;
	}
	public void authMsgTypeIs(AuthMsgType authMsgType){
		authMsgTypeExists_ = true; 
		authMsgType_ = authMsgType;
	}
	
	
	/**
	 * [required]
	 * @return ClientsAuthDataSso
	 */
	public ClientsAuthDataSso authData(){
		// Returns the object even when its presence flag is false, because reset() always creates
		// one; check the flag rather than testing for null.
		return authData_;
	}
	
	/**
	 * Apart from deserialization, this is the only method that sets authDataExists_, which
	 * serializeMessageType requires; a message built without calling it throws InvalidInput when
	 * serialized.
	 */
	public ClientsAuthDataSso authDataMutable(){
		authDataExists_ = true;
		if(authData_ == null){
			authData_ = new ClientsAuthDataSso();
		}
		return authData_;
	}
	
	public boolean muleProtocolVersionExists(){
		return muleProtocolVersionExists_;
	}
	
	public void muleProtocolVersionReset(){
		muleProtocolVersionExists_ = false; 
		// The value "1.1" is only a local default; while the flag is false it is never written
		// out.
		muleProtocolVersion_ = "1.1";
	}
	
	/**
	 * [optional]
	 * @return String
	 */
	public String muleProtocolVersion(){
		return muleProtocolVersion_;
	}
	public void muleProtocolVersionIs(String muleProtocolVersion){
		muleProtocolVersionExists_ = true; 
		muleProtocolVersion_ = muleProtocolVersion;
	}
	
	public boolean muleProtocolVersionMajorExists(){
		return muleProtocolVersionMajorExists_;
	}
	
	public void muleProtocolVersionMajorReset(){
		muleProtocolVersionMajorExists_ = false; 
		muleProtocolVersionMajor_ = 1;
	}
	
	/**
	 * [optional]
	 * @return long
	 */
	public long muleProtocolVersionMajor(){
		return muleProtocolVersionMajor_;
	}
	public void muleProtocolVersionMajorIs(long muleProtocolVersionMajor){
		muleProtocolVersionMajorExists_ = true; 
		muleProtocolVersionMajor_ = muleProtocolVersionMajor;
	}
	
	public boolean muleProtocolVersionMinorExists(){
		return muleProtocolVersionMinorExists_;
	}
	
	public void muleProtocolVersionMinorReset(){
		muleProtocolVersionMinorExists_ = false; 
		muleProtocolVersionMinor_ = 1;
	}
	
	/**
	 * [optional]
	 * @return long
	 */
	public long muleProtocolVersionMinor(){
		return muleProtocolVersionMinor_;
	}
	public void muleProtocolVersionMinorIs(long muleProtocolVersionMinor){
		muleProtocolVersionMinorExists_ = true; 
		muleProtocolVersionMinor_ = muleProtocolVersionMinor;
	}
	
	public boolean muleReleaseNumberMajorExists(){
		return muleReleaseNumberMajorExists_;
	}
	
	public void muleReleaseNumberMajorReset(){
		muleReleaseNumberMajorExists_ = false; 
		muleReleaseNumberMajor_ = 0;
	}
	
	/**
	 * [optional]
	 * @return long
	 */
	public long muleReleaseNumberMajor(){
		return muleReleaseNumberMajor_;
	}
	public void muleReleaseNumberMajorIs(long muleReleaseNumberMajor){
		muleReleaseNumberMajorExists_ = true; 
		muleReleaseNumberMajor_ = muleReleaseNumberMajor;
	}
	
	public boolean muleReleaseNumberMinorExists(){
		return muleReleaseNumberMinorExists_;
	}
	
	public void muleReleaseNumberMinorReset(){
		muleReleaseNumberMinorExists_ = false; 
		muleReleaseNumberMinor_ = 0;
	}
	
	/**
	 * [optional]
	 * @return long
	 */
	public long muleReleaseNumberMinor(){
		return muleReleaseNumberMinor_;
	}
	public void muleReleaseNumberMinorIs(long muleReleaseNumberMinor){
		muleReleaseNumberMinorExists_ = true; 
		muleReleaseNumberMinor_ = muleReleaseNumberMinor;
	}
	
	public boolean muleReleaseNumberSubMinorExists(){
		return muleReleaseNumberSubMinorExists_;
	}
	
	public void muleReleaseNumberSubMinorReset(){
		muleReleaseNumberSubMinorExists_ = false; 
		muleReleaseNumberSubMinor_ = 0;
	}
	
	/**
	 * [optional]
	 * @return long
	 */
	public long muleReleaseNumberSubMinor(){
		return muleReleaseNumberSubMinor_;
	}
	public void muleReleaseNumberSubMinorIs(long muleReleaseNumberSubMinor){
		muleReleaseNumberSubMinorExists_ = true; 
		muleReleaseNumberSubMinor_ = muleReleaseNumberSubMinor;
	}
	
	public boolean muleReleaseRevNumberExists(){
		return muleReleaseRevNumberExists_;
	}
	
	public void muleReleaseRevNumberReset(){
		muleReleaseRevNumberExists_ = false; 
		muleReleaseRevNumber_ = 0;
	}
	
	/**
	 * [optional]
	 * @return long
	 */
	public long muleReleaseRevNumber(){
		return muleReleaseRevNumber_;
	}
	public void muleReleaseRevNumberIs(long muleReleaseRevNumber){
		muleReleaseRevNumberExists_ = true; 
		muleReleaseRevNumber_ = muleReleaseRevNumber;
	}
	
	/**
	 * Cardinality can be zero or more.
	 * @return vector<int>
	 */
	public Vector<Integer> muleFeatureVector(){
		return muleFeatureVector_;
	}
	
	/**
	 * Returns the same live Vector as muleFeatureVector; the vector has no presence flag, and it
	 * is serialized only when it is non-empty.
	 */
	public Vector<Integer> muleFeatureVectorMutable(){
		return muleFeatureVector_;
	}
	
	/**
	 * authData_ and the vector are replaced with new objects, not cleared, so references a caller
	 * got earlier stop affecting this message.
	 */
	public void reset(){
		authMsgTypeExists_ = false; 
		authMsgType_ = AuthMsgType.CRED_USERINFO;
		authDataExists_ = false; 
		authData_ = new ClientsAuthDataSso();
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
		muleFeatureVector_ = new Vector<Integer>();
	}
    
	
	// Default Constructor
	public ClientsAuthMsgSso() {
		// Calling reset() here gives every field its default and guarantees authData_ and
		// muleFeatureVector_ are non-null before any other call.
		this.reset();
	}
	
	protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws ProtocolMessage.InvalidInput  {
		// The slot position is taken before the four placeholder bytes are written, so msgLenMap
		// points at the slot itself.
		int msgLenIndx = outputBuf.size();
		for(int i = 0 ; i<4; ++i){
			outputBuf.write(0);
		}
		short tag;
		
		// Write the authMsgType_
		tag = 1;
		if(authMsgTypeExists_){
			serializeShort(tag, false, outputBuf);
			// The enum goes out as its ordinal, and deserialization maps it back through
			// AuthMsgType.values(), so reordering the enum constants changes the meaning of values
			// on the wire.
			serializeInt(authMsgType_.ordinal(), true, outputBuf);
		}
		
		// Write the authData_ [required]
		tag = 2;
		// The required check comes before tag 2 is written.
		if(!authDataExists_){
			throw new ProtocolMessage.InvalidInput();
		}
		serializeShort(tag, false, outputBuf);
		// The nested message writes its own length slot right after tag 2 and adds its own entry
		// to msgLenMap alongside this message's entry.
		authData_.serializeMessageType(outputBuf, msgLenMap);
		
		// Write the muleProtocolVersion_ [optional]
		tag = 4;
		if(muleProtocolVersionExists_){
			serializeShort(tag, false, outputBuf);
			serializeString(muleProtocolVersion_, true, outputBuf);
		}
		
		// Write the muleProtocolVersionMajor_ [optional]
		tag = 5;
		if(muleProtocolVersionMajorExists_){
			serializeShort(tag, false, outputBuf);
			// Negative values are rejected with InvalidInput; the same check guards each of the
			// long fields below.
			if(muleProtocolVersionMajor_ < 0){
				throw new ProtocolMessage.InvalidInput();
			}
			serializeLong(muleProtocolVersionMajor_, true, outputBuf);
		}
		
		// Write the muleProtocolVersionMinor_ [optional]
		tag = 6;
		if(muleProtocolVersionMinorExists_){
			serializeShort(tag, false, outputBuf);
			if(muleProtocolVersionMinor_ < 0){
				throw new ProtocolMessage.InvalidInput();
			}
			serializeLong(muleProtocolVersionMinor_, true, outputBuf);
		}
		
		// Write the muleReleaseNumberMajor_ [optional]
		tag = 7;
		if(muleReleaseNumberMajorExists_){
			serializeShort(tag, false, outputBuf);
			if(muleReleaseNumberMajor_ < 0){
				throw new ProtocolMessage.InvalidInput();
			}
			serializeLong(muleReleaseNumberMajor_, true, outputBuf);
		}
		
		// Write the muleReleaseNumberMinor_ [optional]
		tag = 8;
		if(muleReleaseNumberMinorExists_){
			serializeShort(tag, false, outputBuf);
			if(muleReleaseNumberMinor_ < 0){
				throw new ProtocolMessage.InvalidInput();
			}
			serializeLong(muleReleaseNumberMinor_, true, outputBuf);
		}
		
		// Write the muleReleaseNumberSubMinor_ [optional]
		tag = 9;
		if(muleReleaseNumberSubMinorExists_){
			serializeShort(tag, false, outputBuf);
			if(muleReleaseNumberSubMinor_ < 0){
				throw new ProtocolMessage.InvalidInput();
			}
			serializeLong(muleReleaseNumberSubMinor_, true, outputBuf);
		}
		
		// Write the muleReleaseRevNumber_ [optional]
		tag = 10;
		if(muleReleaseRevNumberExists_){
			serializeShort(tag, false, outputBuf);
			if(muleReleaseRevNumber_ < 0){
				throw new ProtocolMessage.InvalidInput();
			}
			serializeLong(muleReleaseRevNumber_, true, outputBuf);
		}
		
		// Write the muleFeatureVector_ [Repeated]
		tag = 11;
		// Each element is written as its own tag-11 entry, so a vector holding three values
		// produces three tag and value pairs in order.
		if(muleFeatureVector_.size() > 0){
			for(int i = 0; i < muleFeatureVector_.size(); ++i){
				serializeShort(tag, false, outputBuf);
				if(muleFeatureVector_.get(i) < 0){
					throw new ProtocolMessage.InvalidInput();
				}
				serializeInt(muleFeatureVector_.get(i), true, outputBuf);
			}
		}
		
		// The length counts only the body after the slot; for example, a slot at offset 10 with
		// the buffer ending at size 30 gives 30 - 10 - 4 = 16.
		int msgLen = outputBuf.size() - msgLenIndx - 4;		
		msgLenMap.put(msgLenIndx, msgLen);
	}

	
	protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws ProtocolMessage.InvalidInput  {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();
		int msgLen = deSerializeInt(inputBuf, false, true);
		// Rejects a declared length larger than the bytes left in the buffer before any field is
		// read.
		if(inputBuf.available() < msgLen){
			throw new ProtocolMessage.InvalidInput();
		}
		
		while(msgLen > 0){
			short fieldTag = deSerializeShort(inputBuf, false, false);
			// The two tag bytes are subtracted here because savedDataSize is taken after the tag
			// has been read.
			msgLen -= 2;
			// Measuring available() before and after lets every branch, including the nested
			// message and a skip, report how many bytes it used.
			int savedDataSize = inputBuf.available();
			
			if(fieldTag == 1){
				// Deserialize the authMsgType_
				authMsgTypeExists_ = true;
				int authMsgTypeOrdinal = deSerializeInt(inputBuf, true, false);
				// Ordinals at or beyond the number of enum constants are rejected here.
				if(authMsgTypeOrdinal >= AuthMsgType.values().length){
					throw new ProtocolMessage.InvalidInput();
				}
				this.authMsgType_ = AuthMsgType.values()[authMsgTypeOrdinal];
			}else if(fieldTag == 2){
				// Deserialize the authData_ [required]
				authDataExists_ = true;
				// Recording tag 2 lets the check after the loop require that the auth data
				// appeared.
				requiredTagsSeen.add(fieldTag);
				// authDataMutable reuses the existing auth data object, so the nested fields are
				// read into the object this message already holds.
				ClientsAuthDataSso authDataSso = authDataMutable();
				authDataSso.deSerializeMessageType(inputBuf);
			}else if(fieldTag == 4){
				// Deserialize the muleProtocolVersion_ (String)
				muleProtocolVersionExists_ = true;
				muleProtocolVersion_ = deSerializeString(inputBuf, true, true);
			}else if(fieldTag == 5){
				// Deserialize the muleProtocolVersionMajor_ (long)
				muleProtocolVersionMajorExists_ = true;
				muleProtocolVersionMajor_ = deSerializeLong(inputBuf, true, false);
			}else if(fieldTag == 6){
				// Deserialize the muleProtocolVersionMinor_ (long)
				muleProtocolVersionMinorExists_ = true;
				muleProtocolVersionMinor_ = deSerializeLong(inputBuf, true, false);
			}else if(fieldTag == 7){
				// Deserialize the muleReleaseNumberMajor_ (long)
				muleReleaseNumberMajorExists_ = true;
				muleReleaseNumberMajor_ = deSerializeLong(inputBuf, true, false);
			}else if(fieldTag == 8){
				// Deserialize the muleReleaseNumberMinor_ (long)
				muleReleaseNumberMinorExists_ = true;
				muleReleaseNumberMinor_ = deSerializeLong(inputBuf, true, false);
			}else if(fieldTag == 9){
				// Deserialize the muleReleaseNumberSubMinor_ (long)
				muleReleaseNumberSubMinorExists_ = true;
				muleReleaseNumberSubMinor_ = deSerializeLong(inputBuf, true, false);
			}else if(fieldTag == 10){
				// Deserialize the muleReleaseRevNumber_ (long)
				muleReleaseRevNumberExists_ = true;
				muleReleaseRevNumber_ = deSerializeLong(inputBuf, true, false);
			}else if(fieldTag == 11){
				// Deserialize the muleFeatureVector_ (int)
				int val = deSerializeInt(inputBuf, true, false);
				// Each tag-11 entry is appended; the vector is not cleared first, so entries
				// already in it are kept.
				muleFeatureVector_.add(val);
			}else{
				// ignore the unknown field
				int fieldLen = deSerializeInt(inputBuf, false, false);
				if(fieldLen < 0){
					throw new ProtocolMessage.InvalidInput();
				}
				inputBuf.skip(fieldLen);	// We skip the bytes as it is and total msg len will be adjusted later
			}
			
			int deserializedBytes = savedDataSize - inputBuf.available();
			msgLen -= deserializedBytes;
		}		
		
		// If the last field read past the declared length, msgLen ends below zero and the message
		// is rejected.
		if(msgLen < 0){
			throw new ProtocolMessage.InvalidInput();
		}
		// Tag 2 is the only required tag, so the set must hold one entry.
		if(requiredTagsSeen.size() < 1){
			throw new ProtocolMessage.InvalidInput();
		}
	}
	
// Data members
	/**	Authentication Message Type */
	private boolean authMsgTypeExists_;
	private AuthMsgType authMsgType_;
	/**	Authentication Data */
	private boolean authDataExists_;
	/**
	 * Never null after construction, since reset() always assigns a new ClientsAuthDataSso.
	 */
	private ClientsAuthDataSso authData_;
	/**	Mule Protocol Version */
	private boolean muleProtocolVersionExists_;
	private String muleProtocolVersion_;
	private boolean muleProtocolVersionMajorExists_;
	/**
	 * Each long field is paired with the boolean flag above it, which decides whether the value is
	 * serialized.
	 */
	private long muleProtocolVersionMajor_;
	private boolean muleProtocolVersionMinorExists_;
	private long muleProtocolVersionMinor_;
	/**	Mule Release */
	private boolean muleReleaseNumberMajorExists_;
	private long muleReleaseNumberMajor_;
	private boolean muleReleaseNumberMinorExists_;
	private long muleReleaseNumberMinor_;
	private boolean muleReleaseNumberSubMinorExists_;
	private long muleReleaseNumberSubMinor_;
	private boolean muleReleaseRevNumberExists_;
	private long muleReleaseRevNumber_;
	/**	Mule Features - list of features supported by mule*/
	private Vector<Integer> muleFeatureVector_;
	

}
