/*
 * Holds seven optional connection attributes and converts them to and from a tagged binary body.
 * The attributes are access mode, three enable flags, auto-commit, current catalog, packet size
 * and transaction isolation. Each attribute pairs a value with an exists flag: the ...Is setters
 * set the flag, the ...Reset methods clear it and restore the default, and reset() does this for
 * all seven at once. serializeMessageType writes a zeroed length slot, then a tag and value for
 * each attribute whose flag is set, and reports the slot offset and body length through msgLenMap.
 * deSerializeMessageType walks tag/value pairs until the declared body length is used up, setting
 * flags and values as it goes.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsConnectionAttrMsg extends ProtocolMessage {
    public ClientsConnectionAttrMsg() {
        super();
        // Gives a fresh instance the same state reset() restores later: every exists flag false
        // and every value at its default.
        reset();
    }

    /**
     * Sent as its ordinal, so READ_ONLY is 0 and READ_WRITE is 1; reordering or inserting
     * constants changes the values on the wire.
     */
    public enum AccessMode {
        READ_ONLY,
        READ_WRITE
    }

    /**
     * Also sent by ordinal, from TRX_READ_UNCOMMITTED as 0 to TRX_SERIALIZABLE as 3, so the order
     * of the constants is part of the format.
     */
    public enum TransactionIsolation {
        TRX_READ_UNCOMMITTED,
        TRX_READ_COMMITTED,
        TRX_REPEATABLE_READ,
        TRX_SERIALIZABLE
    }

    public boolean accessModeExists() {
        return accessModeExists_;
    }

    /**
     * Clearing the flag keeps the attribute out of serialized output; the value goes back to
     * READ_WRITE, the same default reset() uses.
     */
    public void accessModeReset() {
        accessModeExists_ = false;
        accessMode_ = AccessMode.READ_WRITE; 
    }

    public AccessMode accessMode() {
        return accessMode_;
    }

    /**
     * Setting any value, the default included, marks the attribute present so it will be written.
     */
    public void accessModeIs(AccessMode accessMode) {
        accessModeExists_ = true;
        this.accessMode_ = accessMode;
    }

    public boolean asyncEnableExists() {
        return asyncEnableExists_;
    }

    public void asyncEnableReset() {
        asyncEnableExists_ = false;
        asyncEnable_ = true; 
    }

    public boolean asyncEnable() {
        return asyncEnable_;
    }

    public void asyncEnableIs(boolean asyncEnable) {
        asyncEnableExists_ = true;
        this.asyncEnable_ = asyncEnable;
    }

    public boolean asyncDbcFuncEnableExists() {
        return asyncDbcFuncEnableExists_;
    }

    public void asyncDbcFuncEnableReset() {
        asyncDbcFuncEnableExists_ = false;
        asyncDbcFuncEnable_ = true; 
    }

    public boolean asyncDbcFuncEnable() {
        return asyncDbcFuncEnable_;
    }

    public void asyncDbcFuncEnableIs(boolean asyncDbcFuncEnable) {
        asyncDbcFuncEnableExists_ = true;
        this.asyncDbcFuncEnable_ = asyncDbcFuncEnable;
    }

    public boolean autoCommitExists() {
        return autoCommitExists_;
    }

    public void autoCommitReset() {
        autoCommitExists_ = false;
        autoCommit_ = true; 
    }

    public boolean autoCommit() {
        return autoCommit_;
    }

    public void autoCommitIs(boolean autoCommit) {
        autoCommitExists_ = true;
        this.autoCommit_ = autoCommit;
    }

    public boolean currentCatalogExists() {
        return currentCatalogExists_;
    }

    public void currentCatalogReset() {
        currentCatalogExists_ = false;
        currentCatalog_ = ""; 
    }

    public String currentCatalog() {
        return currentCatalog_;
    }

    public void currentCatalogIs(String currentCatalog) {
        currentCatalogExists_ = true;
        this.currentCatalog_ = currentCatalog;
    }

    public boolean packetSizeExists() {
        return packetSizeExists_;
    }

    public void packetSizeReset() {
        packetSizeExists_ = false;
        packetSize_ = 5242880; 
    }

    public int packetSize() {
        return packetSize_;
    }

    public void packetSizeIs(int packetSize) {
        packetSizeExists_ = true;
        this.packetSize_ = packetSize;
    }

    public boolean transactionIsolationExists() {
        return transactionIsolationExists_;
    }

    public void transactionIsolationReset() {
        transactionIsolationExists_ = false;
        transactionIsolation_ = TransactionIsolation.TRX_SERIALIZABLE; 
    }

    public TransactionIsolation transactionIsolation() {
        return transactionIsolation_;
    }

    public void transactionIsolationIs(TransactionIsolation transactionIsolation) {
        transactionIsolationExists_ = true;
        this.transactionIsolation_ = transactionIsolation;
    }

    /**
     * Repeats the defaults of the per-attribute ...Reset methods rather than calling them, so a
     * changed default has to be changed in both places.
     */
    public void reset() {
        accessModeExists_ = false;
        accessMode_ = AccessMode.READ_WRITE;
        asyncEnableExists_ = false;
        asyncEnable_ = true;
        asyncDbcFuncEnableExists_ = false;
        asyncDbcFuncEnable_ = true;
        autoCommitExists_ = false;
        autoCommit_ = true;
        currentCatalogExists_ = false;
        currentCatalog_ = "";
        packetSizeExists_ = false;
        packetSize_ = 5242880;
        transactionIsolationExists_ = false;
        transactionIsolation_ = TransactionIsolation.TRX_SERIALIZABLE;
    }

    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                        HashMap<Integer, Integer> msgLenMap)
    throws InvalidInput {
        short fieldTag;

        // Remembers where the 4-byte length slot begins; the slot holds zeros because the body
        // length is only known after every field is written.
        int msgLenIndx = outputBuf.size();
        for (int i = 0; i < 4; i++) {
            outputBuf.write(0);
        }
        // Tags 1 to 7 are fixed per attribute and must match the branches in
        // deSerializeMessageType; an absent attribute emits nothing, not even its tag.
        fieldTag = (short) 1;
        if (accessModeExists_) {
            serializeShort(fieldTag, false, outputBuf);
            // Enums go out as their ordinal, for example READ_ONLY as 0.
            serializeInt(accessMode_.ordinal(), true, outputBuf);
        }
        fieldTag = (short) 2;
        if (asyncEnableExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeBoolean(asyncEnable_, true, outputBuf);
        }
        fieldTag = (short) 3;
        if (asyncDbcFuncEnableExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeBoolean(asyncDbcFuncEnable_, true, outputBuf);
        }
        fieldTag = (short) 4;
        if (autoCommitExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeBoolean(autoCommit_, true, outputBuf);
        }
        fieldTag = (short) 5;
        if (currentCatalogExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeString(currentCatalog_, true, outputBuf);
        }
        fieldTag = (short) 6;
        if (packetSizeExists_) {
            serializeShort(fieldTag, false, outputBuf);
            // Only packet size is range-checked here; a negative value aborts with InvalidInput
            // after its tag has already gone into outputBuf.
            if (packetSize_ < 0) {
                throw new InvalidInput("packetSize_ is negative");
            }
            serializeInt(packetSize_, true, outputBuf);
        }
        fieldTag = (short) 7;
        if (transactionIsolationExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeInt(transactionIsolation_.ordinal(), true, outputBuf);
        }
        // Body length excludes the slot itself: with the slot at offset 10 and 20 bytes written
        // after it, size is 34 and msgLen is 34 - 10 - 4 = 20.
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        // The offset and length go back through msgLenMap rather than being written into the slot
        // here.
        msgLenMap.put(msgLenIndx, msgLen);
    }

    @Override
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        @SuppressWarnings("unused")
        short fieldTag;
        // A declared body length larger than what remains in inputBuf is rejected before any field
        // is parsed.
        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen) {
            throw new InvalidInput();
        }
        @SuppressWarnings("unused")
        int fieldLen, savedDataSize;

        // Each pass consumes one tag and its value. It subtracts 2 for the tag, then the drop in
        // available() measured around the value.
        while (msgLen > 0) {
            fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            savedDataSize = inputBuf.available();
            // Fields are applied onto the current state without clearing it first, so attributes
            // absent from the input keep whatever values this object already held.
            if (fieldTag == 1) {
                accessModeExists_ = true;
                int intValueOfaccessMode_ = deSerializeInt(inputBuf, true, false);
                // An ordinal past the last constant is rejected; with two access modes, 2 and
                // above fail.
                if (intValueOfaccessMode_ >= AccessMode.values().length) {
                    throw new InvalidInput();
                }
                accessMode_ = AccessMode.values()[intValueOfaccessMode_];
            }
            else if (fieldTag == 2) {
                asyncEnableExists_ = true;
                asyncEnable_ = deSerializeBoolean(inputBuf, true, true);
            }
            else if (fieldTag == 3) {
                asyncDbcFuncEnableExists_ = true;
                asyncDbcFuncEnable_ = deSerializeBoolean(inputBuf, true, true);
            }
            else if (fieldTag == 4) {
                autoCommitExists_ = true;
                autoCommit_ = deSerializeBoolean(inputBuf, true, true);
            }
            else if (fieldTag == 5) {
                currentCatalogExists_ = true;
                currentCatalog_ = deSerializeString(inputBuf, true, true);
            }
            else if (fieldTag == 6) {
                packetSizeExists_ = true;
                packetSize_ = deSerializeInt(inputBuf, true, false);
            }
            else if (fieldTag == 7) {
                transactionIsolationExists_ = true;
                int intValueOftransactionIsolation_ = deSerializeInt(inputBuf, true, false);
                if (intValueOftransactionIsolation_ >= TransactionIsolation.values().length) {
                    throw new InvalidInput();
                }
                transactionIsolation_ = TransactionIsolation.values()[intValueOftransactionIsolation_];
            }
            else {
                /* unknown tag, skip it */
                fieldLen = deSerializeInt(inputBuf, false, false);
                // Unknown tags are followed by a length, and that many bytes are skipped so tags
                // this class does not handle are passed over; a negative length is rejected.
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }

        // Ending below zero means the fields ran past the declared length. For example, a declared
        // length of 5 with a tag and value taking 6 bytes leaves -1.
        if (msgLen < 0) {
            throw new InvalidInput();
        }

        if (requiredTagsSeen.size() < 0) {
            throw new InvalidInput();
        }
    }

    /**
     * Each value field has a matching ...Exists_ flag, and the serializer writes the value only
     * when that flag is true.
     */
    private boolean accessModeExists_;
    private AccessMode accessMode_;
    private boolean asyncEnableExists_;
    private boolean asyncEnable_;
    private boolean asyncDbcFuncEnableExists_;
    private boolean asyncDbcFuncEnable_;
    private boolean autoCommitExists_;
    private boolean autoCommit_;
    private boolean currentCatalogExists_;
    private String currentCatalog_;
    private boolean packetSizeExists_;
    private int packetSize_;
    private boolean transactionIsolationExists_;
    private TransactionIsolation transactionIsolation_;
}
