/*
 * Request message for the stat call, carrying a config version, an affinity group id and an
 * optional replica id, encoded as tagged fields 1, 2 and 100. The first two are required in both
 * directions: serialization throws InvalidInput if either was never set, and deserialization
 * rejects input that lacks either one. The replica id uses an Exists flag in the same way as the
 * StatInfo fields and is written only when set.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class StatRequest extends ProtocolMessage {
    /**
     * Unlike fromReplicaId, the two required fields have no Exists or Reset accessors. Their flags
     * are raised only by the Is setters or by deserialization, and cleared only by reset.
     */
    private boolean lastKnownConfigVersionExists_;
    private long lastKnownConfigVersion_;
    private boolean affinityGroupIdExists_;
    private String affinityGroupId_;
    private boolean fromReplicaIdExists_;
    private String fromReplicaId_;

    public StatRequest() {
        reset();
    }
    
    
	// last known config version
    public long lastKnownConfigVersion()
    {
        return lastKnownConfigVersion_;
    }
    
    public void lastKnownConfigVersionIs(long lastKnownConfigVersion)
    {
        lastKnownConfigVersionExists_ = true;
        lastKnownConfigVersion_ = lastKnownConfigVersion;
    }
    // the id of the affinity group containing the object
    public String affinityGroupId()
    {
        return affinityGroupId_;
    }

    public void affinityGroupIdIs(String affinityGroupId)
    {
        affinityGroupIdExists_ = true;
        affinityGroupId_ = affinityGroupId;
    }

	/* 100 fromReplicaId */
    public boolean fromReplicaIdExists() 
    {
    	return fromReplicaIdExists_;
    }
    
	public void fromReplicaIdReset() 
	{
		fromReplicaIdExists_ = false;
		// Resets to the empty string rather than null, matching reset(), so after a reset
		// fromReplicaId() returns "".
		fromReplicaId_ = "";
	}
	public String fromReplicaId() 
	{
		return fromReplicaId_;
	}
	
	public void fromReplicaIdIs(String fromReplicaId) 
	{
		fromReplicaIdExists_ = true;
		fromReplicaId_ = fromReplicaId;
	}

    public void reset() {
        lastKnownConfigVersionExists_ = false;
        lastKnownConfigVersion_ = 0;
        affinityGroupIdExists_ = false;
        affinityGroupId_ = "";
        fromReplicaIdExists_ = false;
        fromReplicaId_ = "";
    }

    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
            throws ProtocolMessage.InvalidInput
    {
        int msgLenIndx = outputBuf.size();
        for (int i = 0; i < 4; i++) {
            outputBuf.write(0);
        }

        /* 1 lastKnownConfigVersion */
        short tag = 1;

        // Throws before writing the field, so the caller must set lastKnownConfigVersion, and
        // affinityGroupId below, on every request, including after each reset().
        if (!lastKnownConfigVersionExists_) {
            throw new ProtocolMessage.InvalidInput("lastKnownConfigVersion is required");
        }

        serializeShort(tag, false, outputBuf);
        serializeLong(lastKnownConfigVersion_, true, outputBuf);

        /* 2 affinityGroupId */
        tag = 2;

        if (!affinityGroupIdExists_) {
            throw new ProtocolMessage.InvalidInput("affinityGroupId is required");
        }

        serializeShort(tag, false, outputBuf);
        serializeString(affinityGroupId_, true, outputBuf);

        /* 100 fromReplicaId */
        tag = 100;

        if (fromReplicaIdExists_) {
            serializeShort(tag, false, outputBuf);
            serializeString(fromReplicaId_, true, outputBuf);
        }

        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }

    @Override
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
            throws ProtocolMessage.InvalidInput
    {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen) {
            throw new ProtocolMessage.InvalidInput();}
        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;

            int savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
                lastKnownConfigVersionExists_ = true;
                // Tags 1 and 2 are recorded in a set, so a repeated tag counts only once. For
                // input carrying tags 1 and 100 only, the set holds {1}, its size of 1 is below 2,
                // and the message is rejected at the end.
                requiredTagsSeen.add(fieldTag);

                lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
            }
            else if (fieldTag == 2) {
                affinityGroupIdExists_ = true;
                requiredTagsSeen.add(fieldTag);

                affinityGroupId_ = deSerializeString(inputBuf, true, true);
            }
            else if (fieldTag == 100) {
                fromReplicaIdExists_ = true;

                fromReplicaId_ = deSerializeString(inputBuf, true, true);
            }
            else {
                // An unknown tag is skipped by its length prefix. Tag 100 is handled above and is
                // not recorded as required, so its absence is accepted.
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) {throw new ProtocolMessage.InvalidInput();}
                inputBuf.skip(fieldLen);
            }

            // Subtract the number of bytes consumed from msgLen
            msgLen -= (savedDataSize - inputBuf.available());
        }

        // did we consume exactly the number of bytes in the buffer that was
        // specified for the struct
        if (msgLen != 0) {throw new ProtocolMessage.InvalidInput();}

        // Checked only after the whole message has been consumed; 2 is the number of required
        // tags, 1 and 2.
        if (requiredTagsSeen.size() < 2) {
            throw new ProtocolMessage.InvalidInput();}
    }
	
}
