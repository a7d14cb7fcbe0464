/*
 * Carries optional catalog, schema, relation and constraint names plus a list of constraint types,
 * and encodes them as a tagged binary body. Each of the four names pairs an exists flag with a
 * value, set by the ...Is methods and cleared by the ...Reset methods. The type list has no flag
 * and counts as present whenever it is non-empty. serializeMessageType writes a zeroed length
 * slot, then one tag/value pair per present name and one tag-5 pair per list element, and reports
 * the slot offset and body length through msgLenMap. deSerializeMessageType reads pairs back until
 * the declared length is used up.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ClientsConstraintMsg extends ProtocolMessage {
    public ClientsConstraintMsg() {
        super();
        reset();
    }

    /**
     * Encoded by ordinal, PRIMARY_KEYS as 0 and FOREIGN_KEYS as 1, so constant order is part of
     * the format.
     */
    public enum ConstraintType {
        PRIMARY_KEYS,
        FOREIGN_KEYS
    }

    public boolean catalogNameExists() {
        return catalogNameExists_;
    }

    public void catalogNameReset() {
        catalogNameExists_ = false;
        catalogName_ = ""; 
    }

    public String catalogName() {
        return catalogName_;
    }

    public void catalogNameIs(String catalogName) {
        catalogNameExists_ = true;
        this.catalogName_ = catalogName;
    }

    public boolean schemaNameExists() {
        return schemaNameExists_;
    }

    public void schemaNameReset() {
        schemaNameExists_ = false;
        schemaName_ = ""; 
    }

    public String schemaName() {
        return schemaName_;
    }

    public void schemaNameIs(String schemaName) {
        schemaNameExists_ = true;
        this.schemaName_ = schemaName;
    }

    public boolean relationNameExists() {
        return relationNameExists_;
    }

    public void relationNameReset() {
        relationNameExists_ = false;
        relationName_ = ""; 
    }

    public String relationName() {
        return relationName_;
    }

    public void relationNameIs(String relationName) {
        relationNameExists_ = true;
        this.relationName_ = relationName;
    }

    public boolean constraintNameExists() {
        return constraintNameExists_;
    }

    public void constraintNameReset() {
        constraintNameExists_ = false;
        constraintName_ = ""; 
    }

    public String constraintName() {
        return constraintName_;
    }

    public void constraintNameIs(String constraintName) {
        constraintNameExists_ = true;
        this.constraintName_ = constraintName;
    }

    /**
     * Returns the live list, not a copy; constraintTypesMutable returns the same object, so
     * changes made through either reach the next serialization.
     */
    public Vector<ConstraintType> constraintTypes() {
        return constraintTypes_;
    }

    public Vector<ConstraintType> constraintTypesMutable() {
        return constraintTypes_;
    }

    public void reset() {
        catalogNameExists_ = false;
        catalogName_ = "";
        schemaNameExists_ = false;
        schemaName_ = "";
        relationNameExists_ = false;
        relationName_ = "";
        constraintNameExists_ = false;
        constraintName_ = "";
        // A new Vector replaces the old one rather than clearing it, so a list obtained earlier
        // from constraintTypes() no longer belongs to this message after reset().
        constraintTypes_ = new Vector<ConstraintType>();
    }

    @Override
    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                        HashMap<Integer, Integer> msgLenMap)
    throws InvalidInput {
        short fieldTag;

        // Offset of the 4-byte length slot, which stays zero-filled until the body length is
        // known.
        int msgLenIndx = outputBuf.size();
        for (int i = 0; i < 4; i++) {
            outputBuf.write(0);
        }
        fieldTag = (short) 1;
        if (catalogNameExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeString(catalogName_, true, outputBuf);
        }
        fieldTag = (short) 2;
        if (schemaNameExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeString(schemaName_, true, outputBuf);
        }
        fieldTag = (short) 3;
        if (relationNameExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeString(relationName_, true, outputBuf);
        }
        fieldTag = (short) 4;
        if (constraintNameExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeString(constraintName_, true, outputBuf);
        }
        fieldTag = (short) 5;
        // Repeats tag 5 once per element, so [PRIMARY_KEYS, FOREIGN_KEYS] is sent as two tag-5
        // entries with values 0 and 1; an empty list sends nothing.
        if (constraintTypes_.size() > 0) {
            for (int i = 0; i < constraintTypes_.size(); i++) {
                serializeShort(fieldTag, false, outputBuf);
                serializeInt(constraintTypes_.get(i).ordinal(), true, outputBuf);
            }
        }
        // The length covers only the bytes written after the slot.
        int msgLen = outputBuf.size() - msgLenIndx - 4;
        msgLenMap.put(msgLenIndx, msgLen);
    }

    @Override
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        @SuppressWarnings("unused")
        short fieldTag;
        // A declared body length exceeding the remaining input is rejected up front.
        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen) {
            throw new InvalidInput();
        }
        @SuppressWarnings("unused")
        int fieldLen, savedDataSize;

        // Every iteration subtracts 2 for the tag, then the number of bytes the value consumed,
        // measured by the change in available().
        while (msgLen > 0) {
            fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            savedDataSize = inputBuf.available();
            if (fieldTag == 1) {
                catalogNameExists_ = true;
                catalogName_ = deSerializeString(inputBuf, true, true);
            }
            else if (fieldTag == 2) {
                schemaNameExists_ = true;
                schemaName_ = deSerializeString(inputBuf, true, true);
            }
            else if (fieldTag == 3) {
                relationNameExists_ = true;
                relationName_ = deSerializeString(inputBuf, true, true);
            }
            else if (fieldTag == 4) {
                constraintNameExists_ = true;
                constraintName_ = deSerializeString(inputBuf, true, true);
            }
            else if (fieldTag == 5) {
                // Each tag-5 entry appends one element, so repeated entries rebuild the list in
                // order. Entries left from earlier use stay in the list unless reset() was called.
                int intValueOfval = deSerializeInt(inputBuf, true, false);
                // Ordinals of 2 or more have no constant and are rejected.
                if (intValueOfval >= ConstraintType.values().length) {
                    throw new InvalidInput();
                }
                ConstraintType val = ConstraintType.values()[intValueOfval];
                constraintTypes_.add(val);
            }
            else {
                /* unknown tag, skip it */
                fieldLen = deSerializeInt(inputBuf, false, false);
                // Unknown tags are followed by a length that is skipped; a negative length is
                // rejected.
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            msgLen -= (savedDataSize - inputBuf.available());
        }

        // A negative remainder means the last field overran the declared length.
        if (msgLen < 0) {
            throw new InvalidInput();
        }

        if (requiredTagsSeen.size() < 0) {
            throw new InvalidInput();
        }
    }

    private boolean catalogNameExists_;
    private String catalogName_;
    private boolean schemaNameExists_;
    private String schemaName_;
    private boolean relationNameExists_;
    private String relationName_;
    private boolean constraintNameExists_;
    private String constraintName_;
    private Vector<ConstraintType> constraintTypes_;
}
