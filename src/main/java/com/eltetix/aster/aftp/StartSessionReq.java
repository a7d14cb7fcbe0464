/*
 * Encodes and decodes a request carrying a required RequestHeader under tag 1 and a required
 * clientDesc string under tag 2. Setting the header through headerMutable and the description
 * through clientDescIs marks each as present. serializeMessageType throws on whichever is missing,
 * checking the header first. The wire form is a zeroed four-byte length slot followed by each tag
 * and its value, with the body length recorded in msgLenMap keyed by the slot's offset. Decoding
 * tolerates any tag order and unknown tags but needs both required tags.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class StartSessionReq extends ProtocolMessage {
    private boolean headerExists_;
    private RequestHeader header_;
    private boolean clientDescExists_;
    private String clientDesc_;
    public StartSessionReq()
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
    public String clientDesc() {
        return clientDesc_;
    }
    public void clientDescIs(String clientDesc) {
        clientDescExists_ = true;
        clientDesc_ = clientDesc;
    }
    public void reset()
    {
        headerExists_ = false;
        header_ = new RequestHeader();
        // Leaves clientDesc_ as an empty string but unflagged. Serializing right after reset
        // therefore throws for the header before it reaches this field.
        clientDescExists_ = false;
        clientDesc_ = "";
    }
    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
            HashMap<Integer,Integer> msgLenMap)
    throws ProtocolMessage.InvalidInput
    {

        // Offset of the length slot. The four zero bytes stay as written here, and the real length
        // goes into msgLenMap instead.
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
        tag = 2;
        if(!clientDescExists_) {
            throw new ProtocolMessage.InvalidInput("clientDesc is required");
        }
        serializeShort(tag, false, outputBuf);
        serializeString(clientDesc_, true, outputBuf);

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
            msgLen -=2;
            int savedDataSize = inputBuf.available();

            if(fieldTag == 1) {
                headerExists_ = true;
                requiredTagsSeen.add(fieldTag);
                RequestHeader fieldPtr = headerMutable();
                fieldPtr.deSerializeMessageType(inputBuf);
            }
            else if(fieldTag == 2) {
                clientDescExists_ = true;
                requiredTagsSeen.add(fieldTag);
                clientDesc_ = deSerializeString(inputBuf, true, true);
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

        // Two distinct required tags must have been seen. Duplicates of one tag count only once.
        if(requiredTagsSeen.size() < 2) {
            throw new ProtocolMessage.InvalidInput();
        }

    }
}
