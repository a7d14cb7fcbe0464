package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Response to a request to set the access/modification times of a file.
 */
public class SetTimesResponse extends ProtocolMessage {

    /**
     * Starts from reset(), so result is absent and serializing throws until resultMutable() is
     * called or the message is decoded.
     */
    public SetTimesResponse() {
        reset();
    }

    // Result of the request.
    public Result result() {
        return result_;
    }

    /**
     * Besides decoding, this is the only way to mark result present. The flag is set even if the
     * returned Result is left unchanged.
     */
    public Result resultMutable() {
        resultExists_ = true;
        if (result_ == null) {
            result_ = new Result();
        }
        return result_;
    }

    @Override
    public void reset() {
        resultExists_ = false;
        result_ = new Result();
    }

    // Implementation of ProtocolMessage's abstract method.
    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
            throws ProtocolMessage.InvalidInput  {
        int tag;        // Temporary for tag of the current field.
        // Four zero bytes reserve room for the length, which is known only after the fields are
        // written. The real value is then stored in msgLenMap under this offset.
        int msgLenIndx = outputBuf.size();      // save index for message length
        for (int i = 0; i < 4; ++i) {
            // Add bytes for setting msg len later
            outputBuf.write(0);
        }
        // Serialize Required Field: result
        tag = 1;
        if (!resultExists_) {
            throw new ProtocolMessage.InvalidInput("result is required");
        }
        serializeShort((short) tag, false, outputBuf);
        result_.serializeMessageType(outputBuf, msgLenMap);
        // set message length
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        // The length excludes the four placeholder bytes: a placeholder at offset 0 with the
        // buffer ending at 30 gives 26.
        msgLenMap.put(msgLenIndx, msgLen);
    }

    // Implementation of ProtocolMessage's abstract method.
    @Override
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
            throws ProtocolMessage.InvalidInput {
        short fieldTag;                        // fieldTag of the field being processed.
        HashSet<Short> requiredTagsSeen = new HashSet<>();  // tags of required fields seen
        int savedDataSize = 0;                 // Temporary for data size before reading a field.
        int msgLen = deSerializeInt(inputBuf, false, true);
        // A declared length larger than the bytes left is rejected before any field is read.
        if (inputBuf.available() < msgLen) {
            throw new ProtocolMessage.InvalidInput();
        }
        while (msgLen > 0) {
            fieldTag = deSerializeShort(inputBuf, false, false);
            // The 2-byte tag is counted here. The field's own bytes are measured from the drop in
            // available() below.
            msgLen -= 2;
            savedDataSize = inputBuf.available();
            if ( fieldTag == 1 ) {
                 resultExists_ = true;
                 requiredTagsSeen.add(fieldTag);
                 Result fieldPtr = resultMutable();
                 fieldPtr.deSerializeMessageType(inputBuf);
            } else {
                // We will ignore this field
                int fieldLen = deSerializeInt(inputBuf, false, false);
                if (fieldLen < 0) {
                     throw new ProtocolMessage.InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }
        // A negative value means the last field ran past the declared length.
        if (msgLen < 0) {
            throw new ProtocolMessage.InvalidInput();
        }
        // The set counts a repeated tag once, so this checks only that tag 1 appeared.
        if (requiredTagsSeen.size() < 1) {
            throw new ProtocolMessage.InvalidInput();
        }
    }


    private boolean resultExists_;
    private Result result_;
}
