/*
 * Requests that a path be opened, with a required RequestHeader (tag 1) and path string (tag 2),
 * plus an optional CreateInfo (tag 3) and an optional Mode (tag 4). Each field pairs a value with
 * an exists flag: setters and mutable accessors raise the flag, the reset methods lower it, and
 * serializeMessageType writes optional fields only when their flag is set. deSerializeMessageType
 * reads tagged fields in any order into the same flags, skips unknown tags, and requires only the
 * header and path. Absent optional fields keep their reset values, a null createHow and AFTP_RW.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * open request.
 */
public class OpenReq extends ProtocolMessage {
    public OpenReq () {
        reset();
    }

    public RequestHeader header () {
        return header_;
    }

    public RequestHeader headerMutable () {
        headerExists_ = true;
        if (header_ == null) {
            header_ = new RequestHeader();
        }
        return header_;
    }

    public String path () {
        return path_;
    }

    public void pathIs (String path) {
        pathExists_ = true;
        path_ = path;
    }

    public boolean createHowExists () {
        return createHowExists_;
    }

    /**
     * Drops the create info entirely, so createHow() returns null until createHowMutable allocates
     * a new one.
     */
    public void createHowReset () {
        createHowExists_ = false;
        createHow_ = null;
    }

    public CreateInfo createHow () {
        return createHow_;
    }

    public CreateInfo createHowMutable () {
        createHowExists_ = true;
        if (createHow_ == null) {
            createHow_ = new CreateInfo();
        }
        return createHow_;
    }

    /**
     * Distinguishes an explicit mode from the default: mode() returns AFTP_RW both when AFTP_RW
     * was set and when no mode was sent, and only this flag tells them apart.
     */
    public boolean modeExists () {
        return modeExists_;
    }

    public void modeReset () {
        modeExists_ = false;
        mode_ = Mode.AFTP_RW;
    }

    public Mode mode () {
        return mode_;
    }

    public void modeIs (Mode mode) {
        modeExists_ = true;
        mode_ = mode;
    }

    public void reset () {
        headerExists_ = false;
        header_ = new RequestHeader();
        pathExists_ = false;
        path_ = "";
        createHowExists_ = false;
        createHow_ = null;
        modeExists_ = false;
        mode_ = Mode.AFTP_RW;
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
        tag = 2;
        if (!pathExists_) {
            throw new InvalidInput("path is required");
        }
        serializeShort(tag, false, outputBuf);
        serializeString(path_, true, outputBuf);
        tag = 3;
        if (createHowExists_) {
            serializeShort(tag, false, outputBuf);
            createHow_.serializeMessageType(outputBuf, msgLenMap);
        }
        tag = 4;
        if (modeExists_) {
            serializeShort(tag, false, outputBuf);
            // The mode travels as its enum ordinal, so AFTP_WO is written as 1; reordering or
            // inserting constants in Mode changes what each number means on the wire.
            serializeInt(mode_.ordinal(), true, outputBuf);
        }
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
                RequestHeader fieldPtr = headerMutable();
                fieldPtr.deSerializeMessageType(inputBuf);
            } 
            else if (fieldTag == 2) {
                pathExists_ = true;
                requiredTagsSeen.add(fieldTag);
                path_ = deSerializeString(inputBuf, true, true);
            } 
            else if (fieldTag == 3) {
                createHowExists_ = true;
                CreateInfo fieldPtr = createHowMutable();
                fieldPtr.deSerializeMessageType(inputBuf);
            } 
            else if (fieldTag == 4) {
                modeExists_ = true;
                int intValueOfmode_ = deSerializeInt(inputBuf, true, false);
                // Only ordinals 0 through Mode.values().length - 1 map to a constant; with three
                // modes, a value of 3 or -1 is rejected rather than indexing out of range.
                if (intValueOfmode_ < 0 || intValueOfmode_ >= Mode.values().length) {
                    throw new InvalidInput();
                }
                mode_ = Mode.values()[intValueOfmode_];
            } 
            else {
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            msgLen -= savedDataSize - inputBuf.available();
        }
        if (msgLen < 0) {
            throw new InvalidInput();
        }
        // Only tags 1 and 2 are added to the set, so both are required; a message with createHow
        // and mode but no path still fails.
        if (requiredTagsSeen.size() < 2) {
            throw new InvalidInput();
        }
    }

    private boolean headerExists_;

    private RequestHeader header_;

    private boolean pathExists_;

    private String path_;

    private boolean createHowExists_;

    private CreateInfo createHow_;

    private boolean modeExists_;

    private Mode mode_;
}
