/*
 * Encodes and decodes one named entry: a UTF-8 name under tag 1 and a nested Dentry under tag 2,
 * both required. Setting the name or calling dentryMutable marks a field present.
 * serializeMessageType refuses to write unless both are marked, and deSerializeMessageType refuses
 * a body missing either tag. Instances are the items of the entries list in Paths.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class PathInfo extends ProtocolMessage {

	private boolean nameExists_;
	private String name_;
	private boolean dentryExists_;
	private Dentry dentry_;
	    
	public PathInfo() 
	{
		reset();
	}
	    
	public String name() 
	{
		return name_;
	}
	    
	public void nameIs(String name) 
	{
		nameExists_ = true;
		name_ = name;
	}
	    
	public Dentry dentry() 
	{
		return dentry_;
	}
	    
	/**
	 * reset already creates a Dentry, so the null check matters only if dentry_ is otherwise null;
	 * the call's main effect is marking the field present.
	 */
	public Dentry dentryMutable() 
	{
		dentryExists_ = true;
		if (dentry_ == null) dentry_ = new Dentry();
		return dentry_ ;
	}
	    
	public void reset()
	{
		nameExists_ = false;
		name_ = "";
			
		dentryExists_ = false;
		// A fresh Dentry is allocated but not marked present, so dentry() is non-null yet
		// serializing fails until dentryMutable is called.
		dentry_ = new Dentry();
	}
	    
	protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws ProtocolMessage.InvalidInput {
		boolean mandatory = false;
		int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++) {
			outputBuf.write(0);
		}
		short tag = (short)0;
		
		tag = 1;
    	if (nameExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeUtf8String(name_, true, outputBuf);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("name is required");
	    }
	    tag = 2;
    	if (dentryExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	// The nested Dentry appends its own length placeholder and msgLenMap entry after the
	    	// tag.
	    	dentry_.serializeMessageType(outputBuf, msgLenMap);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("dentry is required");
	    }
	    int msgLen = outputBuf.size() - msgLenIndx - 4;
	    msgLenMap.put(msgLenIndx, msgLen);
	}
	    
	protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws ProtocolMessage.InvalidInput {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();

        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen) throw new ProtocolMessage.InvalidInput();
        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            int savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
            	nameExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	name_ = deSerializeUtf8String(inputBuf, true, true);
            } else if (fieldTag == 2) {
            	dentryExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	// Decoding through dentryMutable fills the Dentry left by reset or by an earlier
            	// decode rather than a new one.
            	Dentry fieldPtr = dentryMutable();
	            fieldPtr.deSerializeMessageType(inputBuf);
            } else {
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }
        if (msgLen < 0) throw new ProtocolMessage.InvalidInput();
        // Both required tags must appear; duplicates land in the set once, so two name fields
        // without a dentry still fail.
        if (requiredTagsSeen.size() < 2) throw new ProtocolMessage.InvalidInput();
    }
}
