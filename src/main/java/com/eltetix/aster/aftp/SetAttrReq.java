/*
 * Encodes and decodes a request that carries a RequestHeader and a path string, both required. It
 * also carries three optional values: a long size, a long mtime and an int mode under tags 3, 4
 * and 5. Each optional value pairs with an Exists flag that its setter raises, and its Reset
 * method clears the flag and zeroes the value; only flagged values are written. Serialization
 * emits a zeroed length slot, then the fields in ascending tag order, and records the body length
 * in msgLenMap. Decoding reads tagged fields in any order, skips unknown tags and requires tags 1
 * and 2.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class SetAttrReq extends ProtocolMessage {
    private boolean headerExists_;
    private RequestHeader header_;
    private boolean pathExists_;
    private String path_;
    /**
     * The Exists flag, not the value, decides whether a field goes on the wire, so a size of 0 set
     * through sizeBytesIs is still sent.
     */
    private boolean sizeBytesExists_;
    private long sizeBytes_;
    private boolean mtimeSecsExists_;
    private long mtimeSecs_;
    private boolean modeExists_;
    private int mode_;
    public SetAttrReq()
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
    public String path() {
        return path_;
    }
    public void pathIs(String path) {
        pathExists_ = true;
        path_ = path;
    }
    public boolean sizeBytesExists() {
        return sizeBytesExists_;
    }
    public void sizeBytesReset() { sizeBytesExists_ = false;  sizeBytes_ = 0;}
    public long sizeBytes() {
        return sizeBytes_;
    }
    public void sizeBytesIs(long sizeBytes) {
        sizeBytesExists_ = true;
        sizeBytes_ = sizeBytes;
    }
    public boolean mtimeSecsExists() {
        return mtimeSecsExists_;
    }
    public void mtimeSecsReset() { mtimeSecsExists_ = false;  mtimeSecs_ = 0;}
    public long mtimeSecs() {
        return mtimeSecs_;
    }
    public void mtimeSecsIs(long mtimeSecs) {
        mtimeSecsExists_ = true;
        mtimeSecs_ = mtimeSecs;
    }
    public boolean modeExists() {
        return modeExists_;
    }
    public void modeReset() { modeExists_ = false;  mode_ = 0;}
    public int mode() {
        return mode_;
    }
    public void modeIs(int mode) {
        modeExists_ = true;
        mode_ = mode;
    }
    /**
     * Returns every field to its absent state. Decoding does not call this, so fields missing from
     * the input keep whatever the object held before.
     */
    public void reset()
    {
        headerExists_ = false;
        header_ = new RequestHeader();
        pathExists_ = false;
        path_ = "";
        sizeBytesExists_ = false;
        sizeBytes_ = 0;
        mtimeSecsExists_ = false;
        mtimeSecs_ = 0;
        modeExists_ = false;
        mode_ = 0;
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
        if(!pathExists_) {
            throw new ProtocolMessage.InvalidInput("path is required");
        }
        serializeShort(tag, false, outputBuf);
        serializeString(path_, true, outputBuf);
        tag = 3;
        // Optional fields are omitted when unflagged, unlike tags 1 and 2, which throw when
        // absent.
        if(sizeBytesExists_) {
            serializeShort(tag, false, outputBuf);
            serializeLong(sizeBytes_, true, outputBuf);
        }
        tag = 4;
        if(mtimeSecsExists_) {
            serializeShort(tag, false, outputBuf);
            serializeLong(mtimeSecs_, true, outputBuf);
        }
        tag = 5;
        if(modeExists_) {
            serializeShort(tag, false, outputBuf);
            serializeInt(mode_, true, outputBuf);
        }

        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }

    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws ProtocolMessage.InvalidInput
    {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        // Declared body length. Reading fails at once if the stream holds fewer bytes than this
        // claims.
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
                pathExists_ = true;
                requiredTagsSeen.add(fieldTag);
                path_ = deSerializeString(inputBuf, true, true);
            }
            else if(fieldTag == 3) {
                sizeBytesExists_ = true;
                sizeBytes_ = deSerializeLong(inputBuf, true, true);
            }
            else if(fieldTag == 4) {
                mtimeSecsExists_ = true;
                mtimeSecs_ = deSerializeLong(inputBuf, true, true);
            }
            else if(fieldTag == 5) {
                modeExists_ = true;
                mode_ = deSerializeInt(inputBuf, true, true);
            }

            else {
                // Tags outside 1 to 5 carry an int length prefix, which is read so that the body
                // can be skipped rather than the message rejected.
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if(fieldLen < 0) {
                    throw new ProtocolMessage.InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            // msgLen drops by the tag's two bytes plus what the field consumed, and it must land
            // exactly on zero. An overrun past the declared length leaves it negative and throws
            // below.
            msgLen -= (savedDataSize - inputBuf.available());
        }
        if(msgLen < 0) throw new ProtocolMessage.InvalidInput();

        // Only tags 1 and 2 enter the set. A message with just optional fields, say tags 3 and 5,
        // leaves size 0 and is rejected.
        if(requiredTagsSeen.size() < 2) {
            throw new ProtocolMessage.InvalidInput();
        }

    }
}
