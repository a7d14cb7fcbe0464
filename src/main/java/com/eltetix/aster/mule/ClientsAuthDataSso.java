package com.eltetix.aster.mule;

import com.eltetix.aster.net.ProtocolMessage;
import com.eltetix.aster.queen.ClientsAuthData;
import com.eltetix.aster.queen.ClientsUserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsAuthDataSso extends ClientsAuthData {
	
	/**
	 * Each char is cast to one byte, so only its low 8 bits are written. The length prefix is the
	 * char count, which equals the byte count.
	 */
	public static void serializeString2(String val, boolean hasLength, ByteArrayOutputStream outputBuf) throws ProtocolMessage.InvalidInput  {
	    // Convert the string into bytes, one byte per char
	    byte [] arr = null; 
		arr = new byte[val.length()];
		for (int i =0;  i < val.length(); i++)
			arr[i] = (byte)val.charAt(i);

	    int sz = arr.length;
	    // Serialize the array size
	    serializeInt(sz, false, outputBuf);
	    // An empty string has already had its zero length prefix written above, and no data bytes
	    // follow it.
	    if (val.length() == 0) return;
	    
	    // write the bytes into the output stream.
	    outputBuf.write(arr, 0, arr.length);
	}
	
	public boolean userInfoExists(){
		return userInfoExists_;
	}
	
	public void userInfoReset(){
		userInfoExists_ = false; 
		userInfo_ = null;
	}
	
	/**
	 * @return ClientsUserInfo
	 */
	public ClientsUserInfo userInfo(){
		return userInfo_;
	}
	/**
	 * Calling this marks the field present even if the caller never changes the returned object.
	 * The object is created only on first use.
	 */
	public ClientsUserInfo userInfoMutable(){
		userInfoExists_ = true; 
		if(userInfo_ == null){
			userInfo_ = new ClientsUserInfo();
		}
		return userInfo_;
	}
	
	public boolean auxAuthInfoExists(){
		return auxAuthInfoExists_;
	}
	
	public void auxAuthInfoReset(){
		auxAuthInfoExists_ = false; 
		auxAuthInfo_ = "";
	}
	
	/**
	 * [optional]
	 * @return String
	 */
	public String auxAuthInfo(){
		return auxAuthInfo_;
	}
	public void auxAuthInfoIs(String auxAuthInfo){
		auxAuthInfoExists_ = true; 
		auxAuthInfo_ = auxAuthInfo;
	}
	
	public void reset(){
		userInfoExists_ = false; 
		userInfo_ = null;
		auxAuthInfoExists_ = false; 
		auxAuthInfo_ = "";
	}
	
	// Default constructor for user
	public ClientsAuthDataSso() {
	}
	
	/**
	 * Four zero bytes reserve room for this message's length. The real length is recorded in
	 * msgLenMap against the placeholder's offset rather than written here.
	 */
	protected void serializeMessageType( ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws ProtocolMessage.InvalidInput  {
		int msgLenIndx = outputBuf.size();
		for(int i = 0 ; i<4; ++i){
			outputBuf.write(0);
		}
		short tag;
		
		// userInfo_ (tag 1) is not serialized
		tag = 1;
		
		// Write the auxAuthInfo_ [optional]
		tag = 2;
		if(auxAuthInfoExists_){
			serializeShort(tag, false, outputBuf);
			serializeString2(auxAuthInfo_, true, outputBuf);
		}
		
		// The length excludes the 4-byte placeholder. With no optional field set, msgLen is 0.
		int msgLen = outputBuf.size() - msgLenIndx - 4;		
		msgLenMap.put(msgLenIndx, msgLen);
	}
	
	
	protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws ProtocolMessage.InvalidInput  {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();
		int msgLen = deSerializeInt(inputBuf, false, true);
		// A declared length larger than the bytes still available is rejected before any field is
		// read.
		if(inputBuf.available() < msgLen){
			throw new ProtocolMessage.InvalidInput();
		}
		
		while(msgLen > 0){
			short fieldTag = deSerializeShort(inputBuf, false, false);
			// The 2-byte tag is subtracted here because savedDataSize is taken after the tag is
			// consumed.
			msgLen -= 2;
			int savedDataSize = inputBuf.available();
			
			// Tag 1 carries no payload here; only its presence is recorded.
			if(fieldTag == 1){
				// Only mark the ClientsUserInfo as present
				userInfoExists_ = true; 
			}else if(fieldTag == 2){
				// Deserialize the auxAuthInfo_ (String)
				auxAuthInfoExists_ = true;
				auxAuthInfo_ = deSerializeString(inputBuf, true, true);
			}else{
				// ignore the unknown field
				int fieldLen = deSerializeInt(inputBuf, false, false);
				if(fieldLen < 0){
					throw new ProtocolMessage.InvalidInput();
				}
				// Unknown fields carry a length prefix, so they are skipped whole and parsing goes
				// on with the next tag.
				inputBuf.skip(fieldLen);	// We skip the bytes as it is and total msg len will be adjusted later
			}
			
			// Consumption is measured on the stream, so length prefixes and skipped bytes all
			// count against msgLen.
			int deserializedBytes = savedDataSize - inputBuf.available();
			msgLen -= deserializedBytes;
		}		
		
		// A negative remainder means the last field ran past the declared end of the message.
		if(msgLen < 0){
			throw new ProtocolMessage.InvalidInput();
		}
		if(requiredTagsSeen.size() < 0){
			throw new ProtocolMessage.InvalidInput();
		}
	}

// Data members
	/**	ClientsUserInfo */
	private boolean userInfoExists_;
	private ClientsUserInfo userInfo_;

	/**	Authentication Information (Optional) */
	private boolean auxAuthInfoExists_;
	private String auxAuthInfo_;


}
