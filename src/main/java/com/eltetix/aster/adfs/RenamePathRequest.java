/*
 * Encodes and decodes a rename request: a long config version under tag 1, source and destination
 * UTF-8 paths under tags 2 and 3, and an optional session id under tag 4. The first three must be
 * set through their Is setters before serializeMessageType, which writes present fields in tag
 * order and throws at the first missing required one. deSerializeMessageType reads tag/value pairs
 * until the declared body length is used up, skips unknown tags by their int length, and fails
 * unless tags 1 to 3 all appeared.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class RenamePathRequest extends ProtocolMessage {

	private boolean lastKnownConfigVersionExists_;
	private long lastKnownConfigVersion_;
	private boolean srcPathExists_;
	private String srcPath_;
	private boolean dstPathExists_;
	private String dstPath_;
	/**
	 * sessionId is the one optional field; sessionIdReset returns it to absent so it is left out
	 * of the encoding.
	 */
	private boolean sessionIdExists_;
	private String sessionId_;
    
	public RenamePathRequest()
	{
		reset();
	}
	    
	public long lastKnownConfigVersion() 
	{
		return lastKnownConfigVersion_;
	}
	    
	public void lastKnownConfigVersionIs(long lastKnownConfigVersion) 
	{
		lastKnownConfigVersionExists_ = true;
		lastKnownConfigVersion_ = lastKnownConfigVersion;
	}
	    
	public String srcPath() 
	{
		return srcPath_;
	}
	    
	public void srcPathIs(String srcPath) 
	{
		srcPathExists_ = true;
		srcPath_ = srcPath;
	}
	    
	public String dstPath() 
	{
		return dstPath_;
	}
	    
	public void dstPathIs(String dstPath) 
	{
		dstPathExists_ = true;
		dstPath_ = dstPath;
	}
	    
	public boolean sessionIdExists() 
	{
		return sessionIdExists_;
	}
	    
	public void sessionIdReset() 
	{
		sessionIdExists_ = false;
		sessionId_ = "";
	}
	    
	public String sessionId() 
	{
		return sessionId_;
	}
	    
	public void sessionIdIs(String sessionId) 
	{
		sessionIdExists_ = true;
		sessionId_ = sessionId;
	}
	    
	/**
	 * Clears every flag and value, so a message decoded after reset starts from these defaults.
	 */
	public void reset()
	{
		lastKnownConfigVersionExists_ = false;
		lastKnownConfigVersion_ = 0;
		
		srcPathExists_ = false;
		srcPath_ = "";
		
		dstPathExists_ = false;
		dstPath_ = "";
		
		sessionIdExists_ = false;
		sessionId_ = "";
	}
    
	protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws ProtocolMessage.InvalidInput {
		boolean mandatory = false;
		// The placeholder reserves four bytes at msgLenIndx; the body size computed at the end is
		// stored in msgLenMap under that offset instead of being written back here.
		int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++) {
			outputBuf.write(0);
		}
		short tag = (short)0;
		
		tag = 1;
    	if (lastKnownConfigVersionExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeLong(lastKnownConfigVersion_, true, outputBuf);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("lastKnownConfigVersion is required");
	    }
	    tag = 2;
    	if (srcPathExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeUtf8String(srcPath_, true, outputBuf);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("srcPath is required");
	    }
	    tag = 3;
    	if (dstPathExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeUtf8String(dstPath_, true, outputBuf);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("dstPath is required");
	    }
	    tag = 4;
    	if (sessionIdExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	// The session id goes through serializeString, unlike the paths, which use
	    	// serializeUtf8String; the decoder mirrors this with deSerializeString.
	    	serializeString(sessionId_, true, outputBuf);
	    }
	    // With the placeholder at offset 12 and 60 bytes in the buffer at the end, msgLen is 60 -
	    // 12 - 4 = 44.
	    int msgLen = outputBuf.size() - msgLenIndx - 4;
	    msgLenMap.put(msgLenIndx, msgLen);
	}
	
	protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws ProtocolMessage.InvalidInput {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();

        int msgLen = deSerializeInt(inputBuf, false, true);
        // A declared length larger than the remaining input fails before any field is read.
        if (inputBuf.available() < msgLen) throw new ProtocolMessage.InvalidInput();
        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            // A snapshot of available(), so the bytes each value consumes, fixed or variable, can
            // be subtracted from msgLen after it is read.
            int savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
            	lastKnownConfigVersionExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
            } else if (fieldTag == 2) {
            	srcPathExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	srcPath_ = deSerializeUtf8String(inputBuf, true, true);
            } else if (fieldTag == 3) {
            	dstPathExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	dstPath_ = deSerializeUtf8String(inputBuf, true, true);
            } else if (fieldTag == 4) {
            	sessionIdExists_ = true;
            	// Tag 4 is not added to requiredTagsSeen, so its absence never fails decoding.
            	sessionId_ = deSerializeString(inputBuf, true, true);
            } else {
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }
        // A negative remainder means the last value ran past the declared body, such as a declared
        // 20 with 22 bytes consumed ending at -2.
        if (msgLen < 0) throw new ProtocolMessage.InvalidInput();
        // Three distinct required tags must have appeared; the set counts a repeated srcPath only
        // once.
        if (requiredTagsSeen.size() < 3) throw new ProtocolMessage.InvalidInput();
    }
}
