/*
 * Protocol message answering a close, with one required ResponseHeader under tag 1. Serialization
 * reserves a 4-byte length slot, writes the tag and lets the header encode itself into the same
 * buffer and msgLenMap. Decoding reads the length, decodes tag 1 into the existing header and
 * skips other tags by their length prefix. It rejects input that overruns the length or lacks the
 * header.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CloseRes extends ProtocolMessage {
    private boolean headerExists_;
    private ResponseHeader header_;

    public CloseRes() {
        reset();
    }

    public ResponseHeader header() {
        return header_;
    }

    /**
     * Marks the header present; without this call serialization throws, even though reset leaves a
     * non-null header.
     */
    public ResponseHeader headerMutable() {
        headerExists_ = true;
        if (header_ == null) {
            header_ = new ResponseHeader();
        }
        return header_;
    }

    @Override
    public void reset() {
        headerExists_ = false;
        // The header is replaced rather than nulled, so header() stays non-null but the message
        // serializes only after headerMutable.
        header_ = new ResponseHeader();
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
                ResponseHeader fieldPtr = headerMutable();
                // The header decodes from the shared stream, and what it consumes is charged to
                // msgLen below through available().
                fieldPtr.deSerializeMessageType(inputBuf);
            }

            else {
                // Unknown field: skip over its length-prefixed payload
                int fieldLen = deSerializeInt(inputBuf, false, false);
                // A negative field length is malformed, so decoding stops instead of skipping.
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }

            int totalDataSize = savedDataSize - inputBuf.available();
            msgLen -= totalDataSize;
        }

        // A negative remainder means a field extended past the declared message length.
        if (msgLen < 0) {
            throw new InvalidInput();
        }

        // Tag 1 is the only tag tracked, so this check fails exactly when no header was present.
        if (requiredTagsSeen.size() < 1) {
            throw new InvalidInput();
        }
    }
}
