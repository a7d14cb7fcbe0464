/*
 * Holds four optional storage statistics (object count, total bytes, total blocks and free blocks)
 * and converts them to and from a tagged binary form. Each value is paired with an Exists flag:
 * the Is setters raise the flag, the Reset methods and reset clear both, and only flagged fields
 * are written. serializeMessageType writes a length-prefixed run of tag and value pairs using tags
 * 1 to 4, and deSerializeMessageType reads that run back, skipping any tag it does not know.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class StatInfo extends ProtocolMessage {
    private boolean numOfObjectsExists_;
    private int numOfObjects_;
    private boolean sizeBytesExists_;
    private long sizeBytes_;
    private boolean totalBlocksExists_;
    private long totalBlocks_;
    private boolean freeBlocksExists_;
    private long freeBlocks_;

    public StatInfo() {
        reset();
    }
    
    /* 1 numOfObjects */
    public boolean numOfObjectsExists()
    {
        return numOfObjectsExists_;
    }

    /**
     * Clears the flag and zeroes the value, so the field is left out of the next serialization and
     * numOfObjects() returns 0, the same as for a field never set.
     */
    public void numOfObjectsReset()
    {
        numOfObjectsExists_ = false;
        numOfObjects_ = 0;
    }

    public int numOfObjects()
    {
        return numOfObjects_;
    }

    public void numOfObjectsIs(int numOfObjects)
    {
        numOfObjectsExists_ = true;
        numOfObjects_ = numOfObjects;
    }

    /* 2 sizeBytes */
    public boolean sizeBytesExists()
    {
        return sizeBytesExists_;
    }

    public void sizeBytesReset()
    {
        sizeBytesExists_ = false;
        sizeBytes_ = 0;
    }

    public long sizeBytes()
    {
        return sizeBytes_;
    }

    public void sizeBytesIs(long sizeBytes)
    {
        sizeBytesExists_ = true;
        sizeBytes_ = sizeBytes;
    }

    /* 3 totalBlocks */
    public boolean totalBlocksExists()
    {
        return totalBlocksExists_;
    }

    public void totalBlocksReset()
    {
        totalBlocksExists_ = false;
        totalBlocks_ = 0;
    }

    public long totalBlocks()
    {
        return totalBlocks_;
    }

    public void totalBlocksIs(long totalBlocks)
    {
        totalBlocksExists_ = true;
        totalBlocks_ = totalBlocks;
    }

    /* 4 freeBlocks */
    public boolean freeBlocksExists()
    {
        return freeBlocksExists_;
    }

    public void freeBlocksReset()
    {
        freeBlocksExists_ = false;
        freeBlocks_ = 0;
    }

    public long freeBlocks()
    {
        return freeBlocks_;
    }

    public void freeBlocksIs(long freeBlocks)
    {
        freeBlocksExists_ = true;
        freeBlocks_ = freeBlocks;
    }

    public void reset() {
        numOfObjectsExists_ = false;
        numOfObjects_ = 0;
        sizeBytesExists_ = false;
        sizeBytes_ = 0;
        totalBlocksExists_ = false;
        totalBlocks_ = 0;
        freeBlocksExists_ = false;
        freeBlocks_ = 0;
    }

    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
            throws ProtocolMessage.InvalidInput
    {
        // Reserves four zero bytes at offset msgLenIndx for the message length, because the length
        // is known only after the fields are written.
        int msgLenIndx = outputBuf.size();
        for (int i = 0; i < 4; i++) {
            outputBuf.write(0);
        }

        /* 1 numOfObjects */
        short tag = 1;

        // A field whose flag is unset is omitted entirely, tag included, so a reader cannot tell a
        // reset field from one that was never set.
        if (numOfObjectsExists_) {
            serializeShort(tag, false, outputBuf);
            serializeInt(numOfObjects_, true, outputBuf);
        }

        /* 2 sizeBytes */
        tag = 2;

        if (sizeBytesExists_) {
            serializeShort(tag, false, outputBuf);
            serializeLong(sizeBytes_, true, outputBuf);
        }

        /* 3 totalBlocks */
        tag = 3;

        if (totalBlocksExists_) {
            serializeShort(tag, false, outputBuf);
            serializeLong(totalBlocks_, true, outputBuf);
        }

        /* 4 freeBlocks */
        tag = 4;

        if (freeBlocksExists_) {
            serializeShort(tag, false, outputBuf);
            serializeLong(freeBlocks_, true, outputBuf);
        }

        // The length counts only the bytes after the four-byte placeholder; with no field set,
        // nothing follows it and msgLen is 0. The offset and length pair goes into msgLenMap, and
        // the placeholder bytes are left as zeros here.
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }

    @Override
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
            throws ProtocolMessage.InvalidInput
    {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        int msgLen = deSerializeInt(inputBuf, false, true);
        // Rejects a declared length larger than the bytes that remain, before any field is read.
        if (inputBuf.available() < msgLen) {
            throw new ProtocolMessage.InvalidInput();}
        while (msgLen > 0) {
            short fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;

            // The bytes each field consumes are measured from available() before and after reading
            // it, so the running count does not depend on how each value is encoded.
            int savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
                // Fields present in the input get their flag set. This method does not call reset,
                // so fields absent from the input keep their earlier values, and a repeated tag
                // overwrites the earlier value.
                numOfObjectsExists_ = true;

                numOfObjects_ = deSerializeInt(inputBuf, true, true);
            }
            else if (fieldTag == 2) {
                sizeBytesExists_ = true;

                sizeBytes_ = deSerializeLong(inputBuf, true, true);
            }
            else if (fieldTag == 3) {
                totalBlocksExists_ = true;

                totalBlocks_ = deSerializeLong(inputBuf, true, true);
            }
            else if (fieldTag == 4) {
                freeBlocksExists_ = true;

                freeBlocks_ = deSerializeLong(inputBuf, true, true);
            }
            else {
                // An unknown tag is followed by its own length, which lets the reader skip fields
                // with tags it does not handle; a negative length is rejected.
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) {throw new ProtocolMessage.InvalidInput();}
                inputBuf.skip(fieldLen);
            }

            // Subtract the number of bytes consumed from msgLen
            msgLen -= (savedDataSize - inputBuf.available());
        }

        // did we consume exactly the number of bytes in the buffer that was
        // specified for the struct
        if (msgLen != 0) {throw new ProtocolMessage.InvalidInput();}

        if (requiredTagsSeen.size() < 0) {
            throw new ProtocolMessage.InvalidInput();}
    }

}
