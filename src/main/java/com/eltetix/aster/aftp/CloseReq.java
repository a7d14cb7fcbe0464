/*
 * Protocol message requesting a close. It carries a required RequestHeader (tag 1), a required
 * file handle as a long (tag 2) and an optional sync flag (tag 3). Encoding uses a 4-byte length
 * slot followed by tagged fields. The header is written by its own serializeMessageType into the
 * same buffer and the same msgLenMap. Decoding fills the fields back in, skips unknown tags and
 * requires only tags 1 and 2.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CloseReq extends ProtocolMessage {
    private boolean headerExists_;
    private RequestHeader header_;
    private boolean fhExists_;
    private long fh_;
    private boolean syncExists_;
    private boolean sync_;

    public CloseReq() {
        reset();
    }

    public RequestHeader header() {
        return header_;
    }

    /**
     * Marks the header present so serialization accepts it; the caller fills the returned object
     * in place.
     */
    public RequestHeader headerMutable() {
        headerExists_ = true;
        if (header_ == null) {
            header_ = new RequestHeader();
        }
        return header_;
    }

    public long fh() {
        return fh_;
    }

    public void fhIs(long fh) {
        fhExists_ = true;
        fh_ = fh;
    }

    public boolean syncExists() {
        return syncExists_;
    }

    public void syncReset() {
        syncExists_ = false;
        sync_ = false;
    }

    public boolean sync() {
        return sync_;
    }

    public void syncIs(boolean sync) {
        syncExists_ = true;
        sync_ = sync;
    }

    @Override
    public void reset() {
        headerExists_ = false;
        // A fresh header keeps header() from returning null, but it still counts as absent until
        // headerMutable is called.
        header_ = new RequestHeader();
        fhExists_ = false;
        fh_ = 0;
        syncExists_ = false;
        sync_ = false;
    }

    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
            HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
        int msgLenIndx = outputBuf.size();
        // Placeholder for the message length, filled in later from msgLenMap
        for (int i = 0; i < 4; i++) {
            outputBuf.write(0);
        }
        short tag;

        tag = 1;
        if (!headerExists_) {
            throw new InvalidInput("header is required");
        }
        serializeShort(tag, false, outputBuf);
        header_.serializeMessageType(outputBuf, msgLenMap);

        tag = 2;
        if (!fhExists_) {
            throw new InvalidInput("fh is required");
        }
        serializeShort(tag, false, outputBuf);
        serializeLong(fh_, true, outputBuf);

        tag = 3;
        // The optional flag is omitted entirely when unset: no tag and no value.
        if (syncExists_) {
            serializeShort(tag, false, outputBuf);
            serializeBoolean(sync_, true, outputBuf);
        }

        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }

    @Override
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
            throws InvalidInput {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        int savedDataSize;
        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen) {
            throw new InvalidInput();
        }

        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            savedDataSize = inputBuf.available();

            if (fieldTag == 1) {
                headerExists_ = true;
                requiredTagsSeen.add(fieldTag);
                // The nested header reads from the same stream, and the bytes it consumes are
                // charged to msgLen through available().
                RequestHeader fieldPtr = headerMutable();
                fieldPtr.deSerializeMessageType(inputBuf);
            } else if (fieldTag == 2) {
                fhExists_ = true;
                requiredTagsSeen.add(fieldTag);
                fh_ = deSerializeLong(inputBuf, true, true);
            } else if (fieldTag == 3) {
                // Sync is optional and is never added to requiredTagsSeen, so the count check
                // below covers only the header and fh.
                syncExists_ = true;
                sync_ = deSerializeBoolean(inputBuf, true, true);
            }

            else {
                // Unknown field: skip over its length-prefixed payload
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }

            int totalDataSize = savedDataSize - inputBuf.available();
            msgLen -= totalDataSize;
        }

        // Below zero means the last field read past the declared length.
        if (msgLen < 0) {
            throw new InvalidInput();
        }

        // A size of 2 means both tag 1 and tag 2 were seen at least once.
        if (requiredTagsSeen.size() < 2) {
            throw new InvalidInput();
        }
    }
}
