/*
 * Encodes and decodes ownership data: an owner name under tag 1, a group name under tag 2 and an
 * int perms value under tag 3, all required. Setters flip each field's Exists flag.
 * serializeMessageType writes the three fields in tag order and throws at the first one not set.
 * deSerializeMessageType accepts them in any order but rejects a body in which any of the three
 * tags is missing.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class Permissions extends ProtocolMessage {

	/**
	 * Exists flags, not the values, decide whether a field is written; after reset perms_ is 0 yet
	 * counts as unset.
	 */
	private boolean ownerExists_;
    private String owner_;
    private boolean groupExists_;
    private String group_;
    private boolean permsExists_;
    private int perms_;
    
    public Permissions()
    {
    	reset();
    }
    
    public String owner() 
    {
    	return owner_;
    }
    
    public void ownerIs(String owner) 
    {
    	ownerExists_ = true;
    	owner_ = owner;
    }
    
    public String group() 
    {
    	return group_;
    }
    
    public void groupIs(String group) 
    {
    	groupExists_ = true;
    	group_ = group;
    }
    
    public int perms() 
    {
    	return perms_;
    }
    
    public void permsIs(int perms) 
    {
    	permsExists_ = true;
    	perms_ = perms;
    }
    
	public void reset()
	{
		ownerExists_ = false;
		owner_ = "";
		
		groupExists_ = false;
		group_ = "";
		
		permsExists_ = false;
		perms_ = 0;
	}
	
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws ProtocolMessage.InvalidInput {
		boolean mandatory = false;
		// Four zero bytes hold space at msgLenIndx; the actual body length goes into msgLenMap
		// keyed by that offset.
		int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++) {
			outputBuf.write(0);
		}
		short tag = (short)0;
		
		tag = 1;
    	if (ownerExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeUtf8String(owner_, true, outputBuf);
	    } else {
	    	// Throws before group and perms are written, with the placeholder bytes already
	    	// appended to outputBuf.
	    	throw new ProtocolMessage.InvalidInput("owner is required");
	    }
	    tag = 2;
    	if (groupExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeUtf8String(group_, true, outputBuf);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("group is required");
	    }
	    tag = 3;
    	if (permsExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeInt(perms_, true, outputBuf);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("perms is required");
	    }
	    // A placeholder at offset 0 and a final size of 30 give 30 - 0 - 4 = 26 body bytes.
	    int msgLen = outputBuf.size() - msgLenIndx - 4;
	    msgLenMap.put(msgLenIndx, msgLen);
	}
    
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws ProtocolMessage.InvalidInput {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();

        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen) throw new ProtocolMessage.InvalidInput();
        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            // The 2-byte tag is subtracted here; the value's own size is taken from how far
            // available() drops.
            msgLen -= 2;
            int savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
            	ownerExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	owner_ = deSerializeUtf8String(inputBuf, true, true);
            } else if (fieldTag == 2) {
            	groupExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	group_ = deSerializeUtf8String(inputBuf, true, true);
            } else if (fieldTag == 3) {
            	permsExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	perms_ = deSerializeInt(inputBuf, true, true);
            } else {
                // An unknown tag carries an int length; its bytes are skipped and still counted
                // through available().
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }
        if (msgLen < 0) throw new ProtocolMessage.InvalidInput();
        // All three tags must be seen; the set ignores repeats, so three owner fields still fail.
        if (requiredTagsSeen.size() < 3) throw new ProtocolMessage.InvalidInput();
    }
}
