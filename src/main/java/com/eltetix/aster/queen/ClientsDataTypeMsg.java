/*
 * Wraps a single optional integer data type code and encodes it as a tagged binary body: a 4-byte
 * zeroed length slot, then tag 1 and the value once dataTypeIs has marked it present. Decoding
 * reads tag/value pairs until the declared length is used up, taking tag 1 as the data type and
 * skipping other tags by their length.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsDataTypeMsg extends ProtocolMessage {
    public ClientsDataTypeMsg() {
        super();
        reset();
    }

    public boolean dataTypeExists() {
        return dataTypeExists_;
    }

    public void dataTypeReset() {
        dataTypeExists_ = false;
        // 0 is only the default value; nothing is written unless dataTypeIs sets the exists flag
        // again.
        dataType_ = 0; 
    }

    public int dataType() {
        return dataType_;
    }

    public void dataTypeIs(int dataType) {
        dataTypeExists_ = true;
        this.dataType_ = dataType;
    }

    public void reset() {
        dataTypeExists_ = false;
        dataType_ = 0;
    }

    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                        HashMap<Integer, Integer> msgLenMap)
    throws InvalidInput {
        short fieldTag;

        int msgLenIndx = outputBuf.size();
        for (int i = 0; i < 4; i++) {
            outputBuf.write(0);
        }
        fieldTag = (short) 1;
        if (dataTypeExists_) {
            serializeShort(fieldTag, false, outputBuf);
            // Any int value, negatives included, is written as given.
            serializeInt(dataType_, true, outputBuf);
        }
        // The body length is everything after the slot: with tag 1 present it is the tag plus the
        // encoded int, otherwise 0.
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }

    @Override
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        @SuppressWarnings("unused")
        short fieldTag;
        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen) {
            throw new InvalidInput();
        }
        @SuppressWarnings("unused")
        int fieldLen, savedDataSize;

        // Each pass deducts the 2 tag bytes, then the bytes the value consumed, so the loop ends
        // once the declared length reaches zero.
        while (msgLen > 0) {
            fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
                dataTypeExists_ = true;
                dataType_ = deSerializeInt(inputBuf, true, true);
            }
            else {
                /* unknown tag, skip it */
                fieldLen = deSerializeInt(inputBuf, false, false);
                // Unknown tags are passed over by their length; a negative length is rejected.
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }

        // A negative remainder means a field was read past the declared body length.
        if (msgLen < 0) {
            throw new InvalidInput();
        }

        if (requiredTagsSeen.size() < 0) {
            throw new InvalidInput();
        }
    }

    private boolean dataTypeExists_;
    private int dataType_;
}
