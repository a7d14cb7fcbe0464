/*
 * Wraps an optional error-state record as a tagged protocol message. Serialization reserves four
 * zero bytes for a length, writes the nested state under tag 1 only when it has been set, then
 * records in the shared map how many bytes followed the placeholder. The nested state writes its
 * own placeholder and its own entry into the same map. Deserialization reads the declared length,
 * then consumes tagged fields until it is used up, filling the nested state through
 * errStateMutable.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsErrorInfo extends ProtocolMessage {
    private boolean errStateExists_;
    private ClientsErrorState errState_;
    

    public ClientsErrorInfo() {
        reset();
    }
    

    public boolean errStateExists() {
        return errStateExists_;
    }
    
    public void errStateReset() {
        errStateExists_ = false;
        errState_ = null;
    }
    
    /**
     * Returns null until errStateMutable or deserialization creates the state, and null again
     * after reset or errStateReset.
     */
    public  ClientsErrorState errState() {
        return errState_;
    }
    
    /**
     * Marks the field present even if the caller then writes nothing into it, so the next
     * serialization emits tag 1 with whatever the state holds. An existing instance is reused
     * rather than replaced.
     */
    public ClientsErrorState errStateMutable() {
        errStateExists_ = true;
        if (errState_ == null)
            errState_ = new ClientsErrorState();
        return errState_;
    }    

    
    public void reset() {
        errStateExists_ = false;
        errState_ = null;
        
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
      if (errStateExists_) {
        serializeShort(tag, false, outputBuf);
        errState_.serializeMessageType(outputBuf,msgLenMap);
      }
      };
      msgLen = outputBuf.size() - msgLenIndx - 4;
      msgLenMap.put(msgLenIndx, msgLen);
    }

 
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
        short tag;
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
        errStateExists_ = true;
        ClientsErrorState fieldPtr;
        fieldPtr = errStateMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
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
          // The bytes counted here include the nested state's own length prefix and body, measured
          // by the drop in available().
          msgLen -= (savedDataSize - inputBuf.available());
        };
        if (msgLen < 0)
            throw new InvalidInput();
        if (requiredTagsSeen.size() < 0)
            throw new InvalidInput();
    }

}
