/*
 * Protocol message with three required fields: compressed size (int, tag 1), uncompressed size
 * (int, tag 2) and byte offset (long, tag 3). Each setter marks its field present, and reset
 * clears all of them. Serializing reserves a 4-byte length slot, writes each field as a short tag
 * and then its value, and records the slot position and body length in msgLenMap. Decoding reads
 * the length, walks the tagged fields until it is used up and skips fields with unknown tags. It
 * fails if the fields overrun the length or if any required tag is absent.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ArchiveFormat extends ProtocolMessage {
    private boolean compressedSizeBytesExists_;
    private int compressedSizeBytes_;
    private boolean uncompressedSizeBytesExists_;
    private int uncompressedSizeBytes_;
    private boolean offsetBytesExists_;
    private long offsetBytes_;

    public ArchiveFormat() {
        reset();
    }

    public int compressedSizeBytes() {
        return compressedSizeBytes_;
    }

    public void compressedSizeBytesIs(int compressedSizeBytes) {
        compressedSizeBytesExists_ = true;
        compressedSizeBytes_ = compressedSizeBytes;
    }

    public int uncompressedSizeBytes() {
        return uncompressedSizeBytes_;
    }

    public void uncompressedSizeBytesIs(int uncompressedSizeBytes) {
        uncompressedSizeBytesExists_ = true;
        uncompressedSizeBytes_ = uncompressedSizeBytes;
    }

    public long offsetBytes() {
        return offsetBytes_;
    }

    public void offsetBytesIs(long offsetBytes) {
        offsetBytesExists_ = true;
        offsetBytes_ = offsetBytes;
    }

    @Override
    public void reset() {
        compressedSizeBytesExists_ = false;
        compressedSizeBytes_ = 0;
        uncompressedSizeBytesExists_ = false;
        uncompressedSizeBytes_ = 0;
        offsetBytesExists_ = false;
        offsetBytes_ = 0;
    }

    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
            HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
        // Where this message starts in the buffer, which is the key for its length entry; nested
        // messages record their own keys.
        int msgLenIndx = outputBuf.size();
        // Placeholder for the message length, filled in later from msgLenMap
        for (int i = 0; i < 4; i++) {
            outputBuf.write(0);
        }
        short tag;

        // A missing required field throws after the earlier fields were already written, so the
        // output buffer is left partly filled.
        tag = 1;
        if (!compressedSizeBytesExists_) {
            throw new InvalidInput("compressedSizeBytes is required");
        }
        serializeShort(tag, false, outputBuf);
        serializeInt(compressedSizeBytes_, true, outputBuf);

        tag = 2;
        if (!uncompressedSizeBytesExists_) {
            throw new InvalidInput("uncompressedSizeBytes is required");
        }
        serializeShort(tag, false, outputBuf);
        serializeInt(uncompressedSizeBytes_, true, outputBuf);

        tag = 3;
        if (!offsetBytesExists_) {
            throw new InvalidInput("offsetBytes is required");
        }
        serializeShort(tag, false, outputBuf);
        serializeLong(offsetBytes_, true, outputBuf);

        // The body length excludes the 4-byte slot itself.
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }

    @Override
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
            throws InvalidInput {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        int savedDataSize;
        int msgLen = deSerializeInt(inputBuf, false, true);
        // A declared length longer than the remaining input is rejected before any field is read.
        if (inputBuf.available() < msgLen) {
            throw new InvalidInput();
        }

        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            // The tag counts as 2 bytes. A value's size is measured below as the drop in
            // available(), so fields of any width are counted.
            msgLen -= 2;
            savedDataSize = inputBuf.available();

            if (fieldTag == 1) {
                compressedSizeBytesExists_ = true;
                requiredTagsSeen.add(fieldTag);
                compressedSizeBytes_ = deSerializeInt(inputBuf, true, true);
            } else if (fieldTag == 2) {
                uncompressedSizeBytesExists_ = true;
                requiredTagsSeen.add(fieldTag);
                uncompressedSizeBytes_ = deSerializeInt(inputBuf, true, true);
            } else if (fieldTag == 3) {
                offsetBytesExists_ = true;
                requiredTagsSeen.add(fieldTag);
                offsetBytes_ = deSerializeLong(inputBuf, true, true);
            }

            else {
                // Unknown field: skip over its length-prefixed payload
                int fieldLen = deSerializeInt(inputBuf, false, false);
                // A negative length can't be skipped, so it is treated as malformed input.
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }

            // For example, if 20 bytes were available before the value and 12 remain after it, 8
            // bytes are charged against msgLen.
            int totalDataSize = savedDataSize - inputBuf.available();
            msgLen -= totalDataSize;
        }

        // A negative remainder means the last field ran past the declared message length.
        if (msgLen < 0) {
            throw new InvalidInput();
        }

        // The set counts each tag once, and only tags 1 to 3 are added, so a size of 3 means each
        // required field appeared; a repeated tag keeps its last value.
        if (requiredTagsSeen.size() < 3) {
            throw new InvalidInput();
        }
    }
}
