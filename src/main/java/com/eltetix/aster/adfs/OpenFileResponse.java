/*
 * Encodes and decodes the reply to an open-file request: a required nested Result under tag 1, an
 * optional long handle under tag 2, and an optional nested Dentry under tag 3. Nested messages
 * write themselves through their own serializeMessageType into the same buffer and msgLenMap, so
 * each carries its own length placeholder inside this one. Decoding routes tags 1 and 3 through
 * the Mutable accessors, which create or reuse the nested object and then let it read its own
 * bytes.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class OpenFileResponse extends ProtocolMessage {

	private boolean resultExists_;
    private Result result_;
    private boolean handleExists_;
    private long handle_;
    private boolean dentryExists_;
    private Dentry dentry_;
    
    public OpenFileResponse()
    {
    	reset();
    }

    public Result result() 
    {
    	return result_;
    }
    
    /**
     * Marks result present and creates it only if null; after reset result_ already exists but
     * stays absent until this is called, so serializing without calling it throws.
     */
    public Result resultMutable() 
    {
    	resultExists_ = true;
    	if (result_ == null) result_ = new Result();
    	return result_;
    }
    
    public boolean handleExists() 
    {
    	return handleExists_;
    }
    
    public void handleReset() 
    {
    	handleExists_ = false;
    	handle_ = 0;
    }
    
    public long handle() 
    {
    	return handle_;
    }
    
    public void handleIs(long handle) 
    {
    	handleExists_ = true;
    	handle_ = handle;
    }
    
    public boolean dentryExists() 
    {
    	return dentryExists_;
    }
    
    public void dentryReset() 
    {
    	dentryExists_ = false;
    	dentry_ = null;
    }
    
    public Dentry dentry() 
    {
    	return dentry_;
    }
    
    /**
     * dentry_ is null after reset or dentryReset, so dentry() returns null until this creates one.
     */
    public Dentry dentryMutable() 
    {
    	dentryExists_ = true;
    	if (dentry_ == null) dentry_ = new Dentry();
    	return dentry_;
    }
    
    public void reset()
	{
    	resultExists_ = false;
    	result_ = new Result();
    	
    	handleExists_ = false;
    	handle_ = 0;
    	
    	dentryExists_ = false;
    	dentry_ = null;
	}
    
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws ProtocolMessage.InvalidInput {
		boolean mandatory = false;
		int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++) {
			outputBuf.write(0);
		}
		short tag = (short)0;
		
		tag = 1;
    	if (resultExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	// Result writes its own length placeholder and msgLenMap entry, nested inside this
	    	// message's body.
	    	result_.serializeMessageType(outputBuf, msgLenMap);
	    } else {
	    	throw new ProtocolMessage.InvalidInput("result is required");
	    }
	    tag = 2;
    	if (handleExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	serializeLong(handle_, true, outputBuf);
	    }
	    tag = 3;
    	if (dentryExists_) {
    		serializeShort(tag, mandatory, outputBuf);
	    	dentry_.serializeMessageType(outputBuf, msgLenMap);
	    }
	    // The count includes the nested messages' bytes, so it covers the whole encoded Result and
	    // Dentry as well.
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
            	resultExists_ = true;
            	requiredTagsSeen.add(fieldTag);
            	// Reuses the Result made by reset; its own decoder reads the nested length and
            	// fields, and the bytes it consumes are charged to msgLen below through
            	// available().
            	Result fieldPtr = resultMutable();
	            fieldPtr.deSerializeMessageType(inputBuf);
            } else if (fieldTag == 2) {
            	handleExists_ = true;
            	handle_ = deSerializeLong(inputBuf, true, true);
            } else if (fieldTag == 3) {
            	dentryExists_ = true;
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
        // Only tag 1 is recorded as required, so a body holding just a Result passes.
        if (requiredTagsSeen.size() < 1) throw new ProtocolMessage.InvalidInput();
    }
}
