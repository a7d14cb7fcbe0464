/*
 * Holds an optional nested error-info message, a parameter count, a query type string and a list
 * of nested parameter messages, and encodes them as a tagged binary body. The count and query type
 * pair an exists flag with a value. The error info is created on demand by errInfoMutable, and the
 * parameter list counts as present when non-empty. serializeMessageType writes a zeroed length
 * slot, then each present field behind its tag, with nested messages written inline into the same
 * buffer and given the same msgLenMap. deSerializeMessageType decodes nested messages in place and
 * measures the bytes each consumed to keep its length count.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ClientsDescribeParams extends ProtocolMessage {
    public ClientsDescribeParams() {
        super();
        reset();
    }

    public boolean errInfoExists() {
        return errInfoExists_;
    }

    public void errInfoReset() {
        errInfoExists_ = false;
        errInfo_ = null; 
    }

    /**
     * Returns null when no error info has been set or decoded; errInfoMutable creates one instead.
     */
    public ClientsErrorInfo errInfo() {
        return errInfo_;
    }

    public ClientsErrorInfo errInfoMutable() {
		// Marks the field present even if the caller never fills it, so an empty error-info
		// message will still be serialized.
		errInfoExists_ = true;
		if (errInfo_ == null) {
			errInfo_ = new ClientsErrorInfo();
		}
		return errInfo_;
	}

    public boolean numParametersExists() {
        return numParametersExists_;
    }

    public void numParametersReset() {
        numParametersExists_ = false;
        numParameters_ = 0; 
    }

    public int numParameters() {
        return numParameters_;
    }

    public void numParametersIs(int numParameters) {
        numParametersExists_ = true;
        this.numParameters_ = numParameters;
    }

    public boolean queryTypeExists() {
        return queryTypeExists_;
    }

    public void queryTypeReset() {
        queryTypeExists_ = false;
        queryType_ = ""; 
    }

    public String queryType() {
        return queryType_;
    }

    public void queryTypeIs(String queryType) {
        queryTypeExists_ = true;
        this.queryType_ = queryType;
    }

    /**
     * Live list shared with paramsMutable; elements added through either are serialized.
     */
    public Vector<ClientsParameter> params() {
        return params_;
    }

    public Vector<ClientsParameter> paramsMutable() {
        return params_;
    }

    public void reset() {
        errInfoExists_ = false;
        errInfo_ = null;
        numParametersExists_ = false;
        numParameters_ = 0;
        queryTypeExists_ = false;
        queryType_ = "";
        // Drops the error-info object entirely and replaces the list, so references taken earlier
        // are detached from this message.
        params_ = new Vector<ClientsParameter>();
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
        if (errInfoExists_) {
            serializeShort(fieldTag, false, outputBuf);
            // The nested message is written straight into outputBuf after the tag and receives the
            // same msgLenMap.
            errInfo_.serializeMessageType(outputBuf, msgLenMap);
        }
        fieldTag = (short) 2;
        if (numParametersExists_) {
            serializeShort(fieldTag, false, outputBuf);
            // A negative count aborts with InvalidInput after the tag has already been written.
            if (numParameters_ < 0) {
                throw new InvalidInput("numParameters_ is negative");
            }
            serializeInt(numParameters_, true, outputBuf);
        }
        fieldTag = (short) 3;
        if (queryTypeExists_) {
            serializeShort(fieldTag, false, outputBuf);
            serializeString(queryType_, true, outputBuf);
        }
        fieldTag = (short) 4;
        // One tag-4 entry per element: three parameters produce three tag-4 entries, each followed
        // by its nested encoding.
        if (params_.size() > 0) {
            for (int i = 0; i < params_.size(); i++) {
                serializeShort(fieldTag, false, outputBuf);
                // Null elements are caught here only when assertions are enabled.
                assert(params_.get(i) != null);
                params_.get(i).serializeMessageType(outputBuf, msgLenMap);
            }
        }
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

        while (msgLen > 0) {
            fieldTag = deSerializeShort(inputBuf, false, false);
            msgLen -= 2;
            savedDataSize = inputBuf.available();
            // errInfoMutable reuses an existing error-info object or creates one, and the nested
            // decoder then reads its own bytes from inputBuf.
            if (fieldTag == 1) {
                errInfoExists_ = true;
                ClientsErrorInfo fieldPtr;
                fieldPtr  = errInfoMutable();
                fieldPtr.deSerializeMessageType(inputBuf);
            }
            else if (fieldTag == 2) {
                numParametersExists_ = true;
                numParameters_ = deSerializeInt(inputBuf, true, false);
            }
            else if (fieldTag == 3) {
                queryTypeExists_ = true;
                queryType_ = deSerializeString(inputBuf, true, true);
            }
            else if (fieldTag == 4) {
                // A fresh ClientsParameter is decoded for every tag-4 entry and appended, so
                // entries keep their wire order.
                ClientsParameter val;
                val = new ClientsParameter();
                val.deSerializeMessageType(inputBuf);
				params_.add(val);
            }
            else {
                /* unknown tag, skip it */
                fieldLen = deSerializeInt(inputBuf, false, false);
                // Unknown tags are skipped by their length; negative lengths are rejected.
                if (fieldLen < 0) {
                    throw new InvalidInput();
                }
                inputBuf.skip(fieldLen);
            }
            // Bytes consumed by nested messages are counted here through available(), whatever
            // their internal layout.
            msgLen -= (savedDataSize - inputBuf.available());
        }

        // A negative remainder means a field, possibly a nested message, ran past the declared
        // length.
        if (msgLen < 0) {
            throw new InvalidInput();
        }

        if (requiredTagsSeen.size() < 0) {
            throw new InvalidInput();
        }
    }

    private boolean errInfoExists_;
    private ClientsErrorInfo errInfo_;
    private boolean numParametersExists_;
    private int numParameters_;
    private boolean queryTypeExists_;
    private String queryType_;
    private Vector<ClientsParameter> params_;
}
