/*
 * Carries a statement to run: required statement text, an optional statement type and execution
 * mode, and a list of parameter strings. Serialization writes a four-byte length placeholder, then
 * tag 1 with the statement, tag 2 with the type, one tag-3 entry per parameter, and tag 4 with the
 * mode, and records the body length in the shared map. Deserialization reads tags until the
 * declared length is used up and requires tag 1. Both enums travel as their ordinals.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ClientsExecMsg extends ProtocolMessage {
    private boolean statementExists_;
    private String statement_;
    private boolean typeExists_;
    private StatementType type_;
    private Vector<String> params_;
    private boolean execModeExists_;
    private ExecutionMode execMode_;
        
    /**
     * Sent by ordinal (Sql 0, PlanName 1, PortalName 2), so reordering constants changes what
     * existing encodings mean.
     */
    public enum StatementType {
    	Sql,
    	PlanName,
    	PortalName,
    }
    public enum ExecutionMode {
        Complete,
        MetadataOnly,
    }

    public ClientsExecMsg() {
        reset();
    }
      
    public String statement() {
        return statement_;
    }
    
    public void statementIs(String statement) {
        statementExists_ = true;
        statement_ = statement;
    } 

    public boolean typeExists() {
        return typeExists_;
    }
    
    public void typeReset() {
        typeExists_ = false;
        type_ = StatementType.Sql;
    }
    
    public StatementType type() {
        return type_;
    }
    
    public void typeIs(StatementType type) {
        typeExists_ = true;
        type_ = type;
    } 

    public Vector<String> params() {
    	return params_;
    }
    
    /**
     * Returns the same vector as params(), and serialization writes whatever it holds. reset()
     * replaces it with a new empty vector, so a reference taken before no longer reflects this
     * message.
     */
    public Vector<String> paramsMutable() {
    	return params_;
    }
    
    public boolean execModeExists() {
        return execModeExists_;
    }
    
    public void execModeReset() {
        execModeExists_ = false;
        execMode_ = ExecutionMode.Complete;
    }
    
    public ExecutionMode execMode() {
        return execMode_;
    }
    
    public void execModeIs(ExecutionMode mode) {
        execModeExists_ = true;
        execMode_ = mode;
    } 

    public void reset() {
        statementExists_ = false;
        statement_ = "";
        
        typeExists_ = false;
        type_ = StatementType.Sql;
        
        params_ = new Vector<String>();
        
        execModeExists_ = false;
        execMode_ = ExecutionMode.Complete;
        
    }
    
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer,Integer> msgLenMap) throws InvalidInput {
        int msgLen;
        short tag;
        int i;
        int msgLenIndx = outputBuf.size();
        byte zeroB = (byte) 0;
        // placeholder for the message length, filled in later
        for (i = 0; i < 4; i++) {
            outputBuf.write(zeroB);
        };
        
      {
      tag = 1;
      if (statementExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(statement_, true, outputBuf);
      }
      else {
        throw new InvalidInput("statement is required");
      }
      };
      
      {
      tag = 2;
      if (typeExists_) {
        serializeShort(tag, false, outputBuf);
        serializeInt(type_.ordinal(), true, outputBuf);
      }
      };
      
      {
      tag = 3;
      // Each parameter gets its own tag 3, written in list order. An empty list writes nothing at
      // all.
      if (params_.size() > 0) {
      	for (i = 0; i < params_.size(); i++) {
      		serializeShort(tag, false, outputBuf);
      		serializeString(params_.get(i), true, outputBuf);
      	}
      }
      };
      
      {
      tag = 4;
      if (execModeExists_) {
        serializeShort(tag, false, outputBuf);
        // Sent by ordinal: Complete is 0 and MetadataOnly is 1.
        serializeInt(execMode_.ordinal(), true, outputBuf);
      }
      };
      msgLen = outputBuf.size() - msgLenIndx - 4;
      msgLenMap.put(msgLenIndx, msgLen);
    }

 
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
        short tag;
        int intValue;
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        int savedDataSize;
        int msgLen = deSerializeInt(inputBuf, false, true);
        if (inputBuf.available() < msgLen)
            throw new InvalidInput();

        while (msgLen > 0) {
          tag = deSerializeShort(inputBuf,false, false);
          msgLen -= 2;
          savedDataSize = inputBuf.available();

      {
      if (tag == 1) {
        statementExists_ = true;
        requiredTagsSeen.add(tag);
        statement_ = deSerializeString(inputBuf, true, true);
      }
      else if (tag == 2) {
        typeExists_ = true;
        intValue = deSerializeInt(inputBuf, true, false);
        // Bounded by the constant count: with three StatementType values, 2 maps to PortalName and
        // 3 throws.
        if (intValue >= StatementType.values().length)
            throw new InvalidInput();
        type_ = StatementType.values()[intValue];
      }
      else if (tag == 3) {
        String val = deSerializeString(inputBuf, true, true);
        // Each tag-3 field appends in arrival order, and parameters already in the list are kept.
        params_.add(val);
      }
      else if (tag == 4) {
        execModeExists_ = true;
        intValue = deSerializeInt(inputBuf, true, false);
        // With two ExecutionMode constants, only 0 and 1 pass this check.
        if (intValue >= ExecutionMode.values().length)
            throw new InvalidInput();
        execMode_ = ExecutionMode.values()[intValue];
      }
      else {
        // unknown field: skip its payload
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
            throw new InvalidInput();
        else
            inputBuf.skip(fieldLen);
      }
      };
          msgLen -= (savedDataSize - inputBuf.available());
        };
        if (msgLen < 0)
            throw new InvalidInput();
        // Only tag 1 is recorded, so a message without a statement is rejected.
        if (requiredTagsSeen.size() < 1)
            throw new InvalidInput();
    }

}
