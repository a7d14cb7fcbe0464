/*
 * Encodes and decodes an open-file request as a tagged, length-prefixed record: tag 1 carries a
 * long config version, tag 2 a UTF-8 path, and optional tag 3 a session id. Setters mark each
 * field present through its Exists flag. serializeMessageType writes only present fields and
 * throws when either required one is missing. deSerializeMessageType walks tag/value pairs against
 * the declared body length, skips unknown tags, and rejects a body that lacks tag 1 or tag 2.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class OpenFileRequest extends ProtocolMessage {

	/**
	 * Serialization checks each Exists flag rather than the value, since reset leaves defaults
	 * like 0 and "" in place that still count as unset.
	 */
	private boolean lastKnownConfigVersionExists_;
	private long lastKnownConfigVersion_;
	private boolean pathExists_;
	private String path_;
	private boolean sessionIdExists_;
	private String sessionId_;
	    
	public OpenFileRequest()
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
	    
	public String path() 
	{
		return path_;
	}
	    
	public void pathIs(String path) 
	{
		pathExists_ = true;
		path_ = path;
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
	 
	public void reset()
	{
		lastKnownConfigVersionExists_ = false;
		lastKnownConfigVersion_ = 0;
		
		pathExists_ = false;
		path_ = "";
		
		sessionIdExists_ = false;
		sessionId_ = "";
	}
        
	protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws ProtocolMessage.InvalidInput {
		boolean mandatory = false;
		// Four zero bytes reserve room at msgLenIndx; the body length is not written here but
		// recorded in msgLenMap under that offset.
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
    	if (pathExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeUtf8String(path_, true, outputBuf);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("path is required");
	    }
	    tag = 3;
    	if (sessionIdExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeString(sessionId_, true, outputBuf);
	    }
	    // Counts the bytes written after the placeholder: a placeholder at offset 10 and a final
	    // size of 40 give 40 - 10 - 4 = 26.
	    int msgLen = outputBuf.size() - msgLenIndx - 4;
	    msgLenMap.put(msgLenIndx, msgLen);
	}
    
	protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws ProtocolMessage.InvalidInput {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();

        int msgLen = deSerializeInt(inputBuf, false, true);
        // A declared length larger than what is left in the buffer fails before any field is read.
        if (inputBuf.available() < msgLen) throw new ProtocolMessage.InvalidInput();
        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            // The 2 bytes of the tag are taken off first; the value's size is measured afterward
            // from the drop in available().
            msgLen -= 2;
            int savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
            	lastKnownConfigVersionExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
            } else if (fieldTag == 2) {
            	pathExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	path_ = deSerializeUtf8String(inputBuf, true, true);
            } else if (fieldTag == 3) {
            	sessionIdExists_ = true;
            	sessionId_ = deSerializeString(inputBuf, true, true);
            } else {
                // An unknown tag is followed by an int length and its bytes are skipped, so a tag
                // this class doesn't know is passed over; a negative length is refused.
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }
        // A negative remainder means the last field ran past the declared body, e.g. a declared 9
        // with fields consuming 10 bytes ends at -1.
        if (msgLen < 0) throw new ProtocolMessage.InvalidInput();
        // requiredTagsSeen is a set, so a repeated tag counts once; a size under 2 means tag 1 or
        // tag 2 never appeared, while tag 3 is optional and never recorded.
        if (requiredTagsSeen.size() < 2) throw new ProtocolMessage.InvalidInput();
    }
}
