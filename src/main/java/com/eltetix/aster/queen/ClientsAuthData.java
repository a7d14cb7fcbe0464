/*
 * Holds two optional authentication parts, a nested user-info message and a string, each with a
 * presence flag. Serialization writes a length slot and then each present field under tags 1 and
 * 2. Deserialization reads tagged fields within the declared length, skips unknown tags, and
 * accepts a body that contains neither field.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsAuthData extends ProtocolMessage {
	public ClientsAuthData() { 
		reset();
	}
	public boolean userInfoExists() { 
		return userInfoExists_;
	} 
	public void userInfoReset() { 
		this.userInfoExists_ = false;
		 	this.userInfo_ = null; 
	} 
 	public ClientsUserInfo userInfo() { 
		return userInfo_;
	}
	/**
	 * Creates the user-info object on first use and marks it present. Deserialization also goes
	 * through here, so userInfo_ is non-null whenever userInfoExists_ is true, which serialization
	 * depends on.
	 */
	public ClientsUserInfo userInfoMutable() { 
		this.userInfoExists_ = true; 
		if (userInfo_ == null) { 
			userInfo_ = new ClientsUserInfo();
		} 
		return userInfo_;
	}
	public boolean auxAuthInfoExists() {
		return auxAuthInfoExists_;
	}
	public void auxAuthInfoReset() {
		this.auxAuthInfoExists_ = false;
		this.auxAuthInfo_ = "";
	}
	public String auxAuthInfo() {
		return auxAuthInfo_;
	}
	public void auxAuthInfoIs(String auxAuthInfo) {
		this.auxAuthInfoExists_ = true;
		this.auxAuthInfo_ = auxAuthInfo;
	}
	@Override
	public void reset() {
		userInfoExists_ = false;
		userInfo_ = null;
		auxAuthInfoExists_ = false;
		auxAuthInfo_ = "";
	}
	@Override
	protected void serializeMessageType(ByteArrayOutputStream outputBuf,
			HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
		// Reserve space for the message length, filled in later
		int msgLenIndx = outputBuf.size();
		for (int i=0; i<4; i++)
			outputBuf.write((byte)0);

		short tag = 1;
		// userInfo
		if (userInfoExists_) {
			serializeShort(tag, false, outputBuf);
			// The nested message reserves its own length slot and records it in the same map.
			userInfo_.serializeMessageType(outputBuf, msgLenMap);
		}
		tag = 2;
		// auxAuthInfo
		if (auxAuthInfoExists_) {
			serializeShort(tag, false, outputBuf);
			serializeString(auxAuthInfo_, true, outputBuf);
		}
		int msgLen = outputBuf.size() - msgLenIndx - 4;
		msgLenMap.put(msgLenIndx, msgLen);
	}
	@Override
	protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();
		int msgLen = deSerializeInt(inputBuf, false, true);
		if (inputBuf.available() < msgLen)
			throw new InvalidInput();
		while (msgLen > 0) {
			short fieldTag = deSerializeShort(inputBuf, false, false);
			msgLen -= 2;
			int savedDataSize = inputBuf.available();
			if (fieldTag == 1) {
				userInfoExists_ = true;
				ClientsUserInfo fieldPtr = userInfoMutable(); 
				fieldPtr.deSerializeMessageType(inputBuf);
			}
			else if (fieldTag == 2) {
				auxAuthInfoExists_ = true;
				auxAuthInfo_ = deSerializeString(inputBuf, true, true);
			}
			else {
				// Skipped bytes for unknown tags count toward the consumed total below, so the
				// declared length still balances.
				int fieldLen = deSerializeInt(inputBuf,
					false, false);
				if (fieldLen < 0)
					throw new InvalidInput();
				inputBuf.skip(fieldLen);
			}
			int bytesConsumed = savedDataSize - inputBuf.available();
			msgLen -= bytesConsumed;
		}
		if (msgLen < 0)
			throw new InvalidInput();
		// No tag is required in this message, so a body of declared length zero is accepted and
		// leaves the fields as they were.
		if (requiredTagsSeen.size() < 0)
			throw new InvalidInput();
	}
	// optional field userInfo
	private boolean userInfoExists_;
	private ClientsUserInfo userInfo_; 
	
	// optional field auxAuthInfo
	private boolean auxAuthInfoExists_;
	private String auxAuthInfo_;
}
