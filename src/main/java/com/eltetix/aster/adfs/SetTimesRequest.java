/*
 * Holds a request to change a file's times and converts it to and from a tagged binary form. Each
 * field pairs a value with an Exists flag: setters raise the flag, reset clears every flag, and
 * only flagged fields are written. serializeMessageType reserves a four-byte length slot, writes
 * tag/value pairs in tag order 1 to 5, and records the slot's offset and body length in msgLenMap.
 * deSerializeMessageType reads a length, then tag/value pairs in any order, skips unknown tags and
 * rejects input lacking tag 1 or tag 2.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Sets the access/modification times for a file.
 */
public class SetTimesRequest extends ProtocolMessage {

    /**
     * Because reset leaves every flag false, a new request cannot be serialized until
     * lastKnownConfigVersionIs and pathIs have both been called.
     */
    public SetTimesRequest() {
        reset();
    }

    // The version number of the config that the worker has.
    public long lastKnownConfigVersion() {
        // Returns 0 when never set, and no Exists getter is offered, so an unset version cannot be
        // told apart from an explicit 0.
        return lastKnownConfigVersion_;
    }

    public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
        lastKnownConfigVersionExists_ = true;
        this.lastKnownConfigVersion_ = lastKnownConfigVersion;
    }

    // The file whose times need to be reset.
    public String path() {
        return path_;
    }

    public void pathIs(String path) {
        pathExists_ = true;
        this.path_ = path;
    }

    // The desired modification time (unset: leave unchanged).
    public boolean lastModificationTimeUsecExists() {
        return lastModificationTimeUsecExists_;
    }

    public long lastModificationTimeUsec() {
        return lastModificationTimeUsec_;
    }

    /**
     * Serialization checks only the flag, so tag 3 appears on the wire after this call even if the
     * value is 0.
     */
    public void lastModificationTimeUsecIs(long lastModificationTimeUsec) {
        lastModificationTimeUsecExists_ = true;
        this.lastModificationTimeUsec_ = lastModificationTimeUsec;
    }

    // The desired access time (unset: leave unchanged).
    public boolean accessTimeUsecExists() {
        return accessTimeUsecExists_;
    }

    public long accessTimeUsec() {
        return accessTimeUsec_;
    }

    public void accessTimeUsecIs(long accessTimeUsec) {
        accessTimeUsecExists_ = true;
        this.accessTimeUsec_ = accessTimeUsec;
    }

    // Optional session id.
    public boolean sessionIdExists() {
        return sessionIdExists_;
    }

    public void sessionIdReset() {
        sessionIdExists_ = false;
        sessionId_ = "";
    }

    public String sessionId() {
        return sessionId_;
    }

    public void sessionIdIs(String sessionId) {
        sessionIdExists_ = true;
        this.sessionId_ = sessionId;
    }

    @Override
    public void reset() {
        // Deserialization never calls this, so fields absent from the input keep whatever values
        // the object already held.
        lastKnownConfigVersionExists_ = false;
        lastKnownConfigVersion_ = (long) 0;
        pathExists_ = false;
        path_ = "";
        lastModificationTimeUsecExists_ = false;
        lastModificationTimeUsec_ = (long) 0;
        accessTimeUsecExists_ = false;
        accessTimeUsec_ = (long) 0;
        sessionIdExists_ = false;
        sessionId_ = "";
    }

    // Implementation of ProtocolMessage's abstract method.
    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
            throws ProtocolMessage.InvalidInput  {
        int tag;        // Temporary for tag of the current field.
        // Earlier data may already sit in outputBuf, so this message's slot starts at the current
        // size rather than at 0.
        int msgLenIndx = outputBuf.size();      // save index for message length
        for (int i = 0; i < 4; ++i) {
            // Add bytes for setting msg len later
            outputBuf.write(0);
        }
        // Serialize Required Field: lastKnownConfigVersion
        tag = 1;
        // A missing required field throws after the length slot and any earlier fields are already
        // in outputBuf, and those bytes stay there.
        if (!lastKnownConfigVersionExists_) {
            throw new ProtocolMessage.InvalidInput("lastKnownConfigVersion is required");
        }
        serializeShort((short) tag, false, outputBuf);
        serializeLong(lastKnownConfigVersion_, true, outputBuf);
        // Serialize Required Field: path
        tag = 2;
        if (!pathExists_) {
            throw new ProtocolMessage.InvalidInput("path is required");
        }
        serializeShort((short) tag, false, outputBuf);
        // Tag 2 is written with the UTF-8 variant and read back with deSerializeUtf8String, while
        // tag 5 uses the plain string pair; each write call must keep matching its read call.
        serializeUtf8String(path_, true, outputBuf);
        // Serialize Optional Field (unset: leave unchanged): lastModificationTimeUsec
        tag = 3;
        if (lastModificationTimeUsecExists_) {
            serializeShort((short) tag, false, outputBuf);
            serializeLong(lastModificationTimeUsec_, true, outputBuf);
        }
        // Serialize Optional Field (unset: leave unchanged): accessTimeUsec
        tag = 4;
        if (accessTimeUsecExists_) {
            serializeShort((short) tag, false, outputBuf);
            serializeLong(accessTimeUsec_, true, outputBuf);
        }
        // serialize optional fields if any
        tag = 5;
        if (sessionIdExists_) {
            serializeShort((short) tag, false, outputBuf);
            serializeString(sessionId_, true, outputBuf);
        }
        // set message length
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        // The length excludes the slot itself: with msgLenIndx 10 and outputBuf grown to 40 bytes,
        // msgLen is 40 - 10 - 4 = 26. The zeros are not overwritten here; msgLenMap carries the
        // offset and length.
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
        // A declared length of 0 skips the loop and then fails the required-field check.
        while (msgLen > 0) {
            fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            savedDataSize = inputBuf.available();
            if ( fieldTag == 1 ) {
                 lastKnownConfigVersionExists_ = true;
                 // The HashSet counts each required tag once, so a repeated tag 1 cannot stand in
                 // for a missing tag 2; the later value overwrites the earlier one.
                 requiredTagsSeen.add(fieldTag);
                 lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
            } else if ( fieldTag == 2 ) {
                 pathExists_ = true;
                 requiredTagsSeen.add(fieldTag);
                 path_ = deSerializeUtf8String(inputBuf, true, true);
            } else if ( fieldTag == 3 ) {
                 lastModificationTimeUsecExists_ = true;
                 lastModificationTimeUsec_ = deSerializeLong(inputBuf, true, true);
            } else if ( fieldTag == 4 ) {
                 accessTimeUsecExists_ = true;
                 accessTimeUsec_ = deSerializeLong(inputBuf, true, true);
            } else if ( fieldTag == 5 ) {
                 sessionIdExists_ = true;
                 sessionId_ = deSerializeString(inputBuf, true, true);
            } else {
                // We will ignore this field
                int fieldLen = deSerializeInt(inputBuf, false, false);
                // An unknown tag is followed by a length and that many bytes; a negative length is
                // rejected instead of being passed to skip.
                if (fieldLen < 0) {
                     throw new ProtocolMessage.InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            // The tag was charged as two bytes above; this charges the field's bytes, prefix
            // included, from the drop in available(): 100 before and 84 after an unknown field
            // takes 16 off msgLen.
            msgLen -= (savedDataSize - inputBuf.available());
        }
        if (msgLen < 0) {
            throw new ProtocolMessage.InvalidInput();
        }
        // Only tags 1 and 2 ever enter the set, so a size below 2 means one required field never
        // appeared.
        if (requiredTagsSeen.size() < 2) {
            throw new ProtocolMessage.InvalidInput();
        }
    }


    private boolean lastKnownConfigVersionExists_;
    private long lastKnownConfigVersion_;
    private boolean pathExists_;
    private String path_;
    private boolean lastModificationTimeUsecExists_;
    private long lastModificationTimeUsec_;
    private boolean accessTimeUsecExists_;
    private long accessTimeUsec_;
    private boolean sessionIdExists_;
    private String sessionId_;
}
