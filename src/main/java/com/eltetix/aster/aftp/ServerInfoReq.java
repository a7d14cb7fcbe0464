/*
 * Encodes and decodes a request message whose only field is a required RequestHeader under tag 1.
 * Callers mark the header present through headerMutable. serializeMessageType then writes a
 * four-byte length placeholder, the tag and the nested header, and records the body length in
 * msgLenMap. deSerializeMessageType reads the length and walks tagged fields until that length is
 * used up. It skips unknown tags by their length prefix and rejects input that lacks the header.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ServerInfoReq extends ProtocolMessage {
    /**
     * Set only by headerMutable or by decoding tag 1. Serializing throws while it is false, even
     * though header_ itself is non-null after reset.
     */
    private boolean headerExists_;
    private RequestHeader header_;
    public ServerInfoReq()
    {
        reset();
    }
    public RequestHeader header() {
        return header_;
    }
    public RequestHeader headerMutable() {
        headerExists_ = true;
        if(header_ == null) {
            header_ = new RequestHeader();
        }
        return header_;
    }
    public void reset()
    {
        headerExists_ = false;
        header_ = new RequestHeader();
    }
    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
            HashMap<Integer,Integer> msgLenMap)
    throws ProtocolMessage.InvalidInput
    {

        int msgLenIndx = outputBuf.size();
        for(int i = 0; i < 4; i++) {
            outputBuf.write(0);
        }

        short tag = 1;
        if(!headerExists_) {
            throw new ProtocolMessage.InvalidInput("header is required");
        }
        serializeShort(tag, false, outputBuf);
        header_.serializeMessageType(outputBuf, msgLenMap);

        // Counts every byte after the placeholder, the nested header included. A placeholder at
        // offset 10 with the buffer ending at 40 gives 40 - 10 - 4 = 26.
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }

    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws ProtocolMessage.InvalidInput
    {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        int msgLen = deSerializeInt(inputBuf, false, true);
        if(inputBuf.available() < msgLen) {
            throw new ProtocolMessage.InvalidInput();
        }
        while(msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            // The tag counts as two bytes of the declared length. Field bytes are measured
            // separately from savedDataSize.
            msgLen -=2;
            int savedDataSize = inputBuf.available();

            if(fieldTag == 1) {
                headerExists_ = true;
                requiredTagsSeen.add(fieldTag);
                RequestHeader fieldPtr = headerMutable();
                fieldPtr.deSerializeMessageType(inputBuf);
            }

            else {
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if(fieldLen < 0) {
                    throw new ProtocolMessage.InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }
        if(msgLen < 0) throw new ProtocolMessage.InvalidInput();

        if(requiredTagsSeen.size() < 1) {
            throw new ProtocolMessage.InvalidInput();
        }

    }
}
