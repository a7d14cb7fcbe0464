/*
 * Holds a list of PathInfo entries and encodes it as one tag-1 field per entry, in list order.
 * entries and entriesMutable return the same Vector, so callers add entries in place before
 * serializing. Decoding appends each tag-1 field as a new PathInfo, so entries pile onto whatever
 * the list already holds unless reset is called first.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class Paths extends ProtocolMessage {

	private Vector<PathInfo> entries_;
	
	public Paths()
	{
		reset();
	}
	
	public Vector<PathInfo> entries()
	{
		return entries_;
	}
	
	public Vector<PathInfo> entriesMutable()
	{
		return entries_;
	}
	
	public void reset()
	{	
		// Replaces the list instead of clearing it, so a Vector obtained earlier keeps its old
		// contents and is no longer the one this message encodes.
		entries_ = new Vector<PathInfo>();
	}
	
	protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws ProtocolMessage.InvalidInput  {
		boolean mandatory = false;
		int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++) {
			outputBuf.write(0);
		}
		short tag = (short)0;
		
		tag = 1;
    	// An empty list writes no fields, leaving only the placeholder and a recorded length of 0.
    	if (entries_.size() > 0) {
    		for (int i = 0; i < entries_.size(); i++) {
	    		// The tag is repeated before every entry, and each entry's encoding brings its own
	    		// length prefix, which lets the decoder tell them apart.
	    		serializeShort(tag, mandatory, outputBuf);
	    		assert (entries_.get(i) != null);
	    		entries_.get(i).serializeMessageType(outputBuf, msgLenMap);
	    	}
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
            	// Each entry is decoded into a new PathInfo rather than a reused one, since the
            	// list keeps every instance.
            	PathInfo val = new PathInfo();
	            val.deSerializeMessageType(inputBuf);
            	entries_.add(val);
            } else {
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }
        if (msgLen < 0) throw new ProtocolMessage.InvalidInput();
        if (requiredTagsSeen.size() < 0) throw new ProtocolMessage.InvalidInput();
    }
	
}
