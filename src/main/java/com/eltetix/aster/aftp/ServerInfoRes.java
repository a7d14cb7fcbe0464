/*
 * Encodes and decodes a response carrying a required ResponseHeader (tag 1) and a required
 * exportDir string (tag 2). Both fields must be marked present, through headerMutable and
 * exportDirIs, before serializeMessageType runs, or it throws naming the missing field. The output
 * is a zeroed four-byte length slot, then each tag followed by its value in tag order, with the
 * body length noted in msgLenMap against the slot's offset. Decoding accepts tags in any order,
 * skips unknown ones and fails unless both required tags appeared.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ServerInfoRes extends ProtocolMessage {
    private boolean headerExists_;
    private ResponseHeader header_;
    private boolean exportDirExists_;
    private String exportDir_;
    public ServerInfoRes()
    {
        reset();
    }
    public ResponseHeader header() {
        return header_;
    }
    public ResponseHeader headerMutable() {
        headerExists_ = true;
        if(header_ == null) {
            header_ = new ResponseHeader();
        }
        return header_;
    }
    public String exportDir() {
        return exportDir_;
    }
    /**
     * Marks the field present, so storing even the default empty string satisfies the serializer's
     * requirement.
     */
    public void exportDirIs(String exportDir) {
        exportDirExists_ = true;
        exportDir_ = exportDir;
    }
    public void reset()
    {
        headerExists_ = false;
        header_ = new ResponseHeader();
        exportDirExists_ = false;
        exportDir_ = "";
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
        tag = 2;
        if(!exportDirExists_) {
            throw new ProtocolMessage.InvalidInput("exportDir is required");
        }
        serializeShort(tag, false, outputBuf);
        serializeString(exportDir_, true, outputBuf);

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
                ResponseHeader fieldPtr = headerMutable();
                fieldPtr.deSerializeMessageType(inputBuf);
            }
            else if(fieldTag == 2) {
                exportDirExists_ = true;
                requiredTagsSeen.add(fieldTag);
                exportDir_ = deSerializeString(inputBuf, true, true);
            }

            else {
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if(fieldLen < 0) {
                    throw new ProtocolMessage.InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            // Subtracts what the field consumed. For an unknown tag this includes its int length
            // prefix as well as the skipped body.
            msgLen -= (savedDataSize - inputBuf.available());
        }
        if(msgLen < 0) throw new ProtocolMessage.InvalidInput();

        // The set holds distinct tags, so a repeated tag 1 with no tag 2 still leaves size 1 and
        // fails.
        if(requiredTagsSeen.size() < 2) {
            throw new ProtocolMessage.InvalidInput();
        }

    }
}
