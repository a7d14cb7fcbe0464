/*
 * Holds the reply to a move request, whose only field is a required ResponseHeader at tag 1.
 * Serialization writes a zeroed four-byte length slot, the tag and the header, and puts the body
 * length into msgLenMap keyed by the slot's offset. Deserialization walks tagged fields within the
 * declared length, skips any other tag by its length prefix, and fails if the header never
 * appeared.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Response to move.
 */
public class MoveRes extends ProtocolMessage {
    public MoveRes () {
        reset();
    }

    public ResponseHeader header () {
        return header_;
    }

    /**
     * Marks the header present and returns it for editing; reset already allocates one, so the
     * null branch creates a header only when header_ is null.
     */
    public ResponseHeader headerMutable () {
        headerExists_ = true;
        if (header_ == null) {
            header_ = new ResponseHeader();
        }
        return header_;
    }

    public void reset () {
        headerExists_ = false;
        header_ = new ResponseHeader();
    }

    protected void serializeMessageType (ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
        throws InvalidInput {
        int msgLenIndx = outputBuf.size();
        for (int i = 0; i < 4; ++i) {
            outputBuf.write((byte) 0);
        }
        short tag;
        tag = 1;
        if (!headerExists_) {
            throw new InvalidInput("header is required");
        }
        serializeShort(tag, false, outputBuf);
        header_.serializeMessageType(outputBuf, msgLenMap);
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }
    
    protected void deSerializeMessageType (ByteArrayInputStream inputBuf) throws InvalidInput {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen) {
            throw new InvalidInput();
        }
        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            int savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
                headerExists_ = true;
                requiredTagsSeen.add(fieldTag);
                ResponseHeader fieldPtr = headerMutable();
                fieldPtr.deSerializeMessageType(inputBuf);
            } 
            else {
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            // Subtracting the bytes consumed keeps msgLen in step with the stream: with a declared
            // length of 12, the 2 tag bytes and a header consuming 10 bring msgLen to 0 and end
            // the loop.
            msgLen -= savedDataSize - inputBuf.available();
        }
        if (msgLen < 0) {
            throw new InvalidInput();
        }
        if (requiredTagsSeen.size() < 1) {
            throw new InvalidInput();
        }
    }

    private boolean headerExists_;

    private ResponseHeader header_;
}
