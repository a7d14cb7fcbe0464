/*
 * Holds a session-start request, with a required config version and user name and an optional
 * password, token and session id, and converts it to and from a tagged binary form. Setters raise
 * a per-field Exists flag and the Reset methods and reset clear them; serializeMessageType writes
 * a length slot and then only the flagged fields as tag/value pairs in tag order.
 * deSerializeMessageType walks the tagged fields against the declared length, skipping unknown
 * tags and failing if tag 1 or tag 2 is absent.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Start a Session.
 */
public class StartSessionRequest extends ProtocolMessage {

    /**
     * Calling reset here leaves every flag false, so lastKnownConfigVersionIs and authUserIs must
     * be called before serializing.
     */
    public StartSessionRequest() {
        reset();
    }

    // The version number of the config that the worker has.
    public long lastKnownConfigVersion() {
        return lastKnownConfigVersion_;
    }

    public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
        lastKnownConfigVersionExists_ = true;
        this.lastKnownConfigVersion_ = lastKnownConfigVersion;
    }

    // User for which the connection needs to be authorized.
    public String authUser() {
        // Returns the empty string when unset; there is no Exists getter for this required field.
        return authUser_;
    }

    public void authUserIs(String authUser) {
        authUserExists_ = true;
        this.authUser_ = authUser;
    }

    // password with which user can be authenticated.
    public boolean passwordExists() {
        return passwordExists_;
    }

    /**
     * Clears the flag as well as the value, so tag 3 is left out of the next serialization.
     */
    public void passwordReset() {
        passwordExists_ = false;
        password_ = "";
    }

    public String password() {
        return password_;
    }

    public void passwordIs(String password) {
        passwordExists_ = true;
        this.password_ = password;
    }

    // Optional token.
    public boolean tokenExists() {
        return tokenExists_;
    }

    public void tokenReset() {
        tokenExists_ = false;
        token_ = "";
    }

    public String token() {
        return token_;
    }

    public void tokenIs(String token) {
        tokenExists_ = true;
        this.token_ = token;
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
        // Deserialization does not call this, so reusing one object keeps values from an earlier
        // message for tags the new input lacks.
        lastKnownConfigVersionExists_ = false;
        lastKnownConfigVersion_ = (long) 0;
        authUserExists_ = false;
        authUser_ = "";
        passwordExists_ = false;
        password_ = "";
        tokenExists_ = false;
        token_ = "";
        sessionIdExists_ = false;
        sessionId_ = "";
    }

    // Implementation of ProtocolMessage's abstract method.
    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
            throws ProtocolMessage.InvalidInput  {
        int tag;        // Temporary for tag of the current field.
        // The slot begins at outputBuf's current size, since earlier bytes may already be present.
        int msgLenIndx = outputBuf.size();      // save index for message length
        for (int i = 0; i < 4; ++i) {
            // Add bytes for setting msg len later
            outputBuf.write(0);
        }
        // Serialize Required Field: lastKnownConfigVersion
        tag = 1;
        if (!lastKnownConfigVersionExists_) {
            throw new ProtocolMessage.InvalidInput("lastKnownConfigVersion is required");
        }
        serializeShort((short) tag, false, outputBuf);
        serializeLong(lastKnownConfigVersion_, true, outputBuf);
        // Serialize Required Field: authUser
        tag = 2;
        // Throwing here leaves the slot and tag 1 already written in outputBuf.
        if (!authUserExists_) {
            throw new ProtocolMessage.InvalidInput("authUser is required");
        }
        serializeShort((short) tag, false, outputBuf);
        serializeUtf8String(authUser_, true, outputBuf);
        // serialize optional fields if any
        tag = 3;
        if (passwordExists_) {
            serializeShort((short) tag, false, outputBuf);
            // Password and user name use the UTF-8 writer while token and session id use
            // serializeString; the tag branches in deSerializeMessageType mirror these pairs, and
            // both sides must change together.
            serializeUtf8String(password_, true, outputBuf);
        }
        tag = 4;
        if (tokenExists_) {
            serializeShort((short) tag, false, outputBuf);
            serializeString(token_, true, outputBuf);
        }
        tag = 5;
        if (sessionIdExists_) {
            serializeShort((short) tag, false, outputBuf);
            serializeString(sessionId_, true, outputBuf);
        }
        // set message length
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        // The stored length covers only the tagged fields, not the four slot bytes: a slot at
        // offset 0 and a buffer of 30 bytes give 26.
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
        // Declared lengths larger than the remaining input are rejected before reading.
        if (inputBuf.available() < msgLen) {
            throw new ProtocolMessage.InvalidInput();
        }
        // Each pass charges two bytes for the tag and then the field's own bytes, measured by the
        // drop in available().
        while (msgLen > 0) {
            fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            savedDataSize = inputBuf.available();
            if ( fieldTag == 1 ) {
                 lastKnownConfigVersionExists_ = true;
                 // Only tags 1 and 2 are recorded, and the HashSet ignores repeats, so the size
                 // check below needs both distinct tags.
                 requiredTagsSeen.add(fieldTag);
                 lastKnownConfigVersion_ = deSerializeLong(inputBuf, true, true);
            } else if ( fieldTag == 2 ) {
                 authUserExists_ = true;
                 requiredTagsSeen.add(fieldTag);
                 authUser_ = deSerializeUtf8String(inputBuf, true, true);
            } else if ( fieldTag == 3 ) {
                 passwordExists_ = true;
                 password_ = deSerializeUtf8String(inputBuf, true, true);
            } else if ( fieldTag == 4 ) {
                 tokenExists_ = true;
                 token_ = deSerializeString(inputBuf, true, true);
            } else if ( fieldTag == 5 ) {
                 sessionIdExists_ = true;
                 sessionId_ = deSerializeString(inputBuf, true, true);
            } else {
                // We will ignore this field
                int fieldLen = deSerializeInt(inputBuf, false, false);
                // A negative skip length is rejected; otherwise the length prefix and the skipped
                // bytes are both charged against msgLen.
                if (fieldLen < 0) {
                     throw new ProtocolMessage.InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }
        // A negative remainder means the last field read past the declared length.
        if (msgLen < 0) {
            throw new ProtocolMessage.InvalidInput();
        }
        if (requiredTagsSeen.size() < 2) {
            throw new ProtocolMessage.InvalidInput();
        }
    }


    private boolean lastKnownConfigVersionExists_;
    private long lastKnownConfigVersion_;
    private boolean authUserExists_;
    private String authUser_;
    private boolean passwordExists_;
    private String password_;
    private boolean tokenExists_;
    private String token_;
    private boolean sessionIdExists_;
    private String sessionId_;
}
