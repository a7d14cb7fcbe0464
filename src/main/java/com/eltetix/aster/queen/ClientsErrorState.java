/*
 * Holds one error report: a required message and SQL state code, plus optional severity, detail,
 * hint and position text, each paired with a flag that records whether it was set. Serialization
 * writes a four-byte length placeholder, then each set field as a tag (1 to 6 in declaration
 * order) followed by its string, and records the body length in the shared map. It refuses to
 * write when either required field is unset. Deserialization walks tags until the declared length
 * is consumed and rejects input lacking tag 1 or tag 2.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsErrorState extends ProtocolMessage {
    private boolean errorMsgExists_;
    private String errorMsg_;
    private boolean sqlStateCodeExists_;
    private String sqlStateCode_;
    private boolean severityExists_;
    private String severity_;
    private boolean detailExists_;
    private String detail_;
    private boolean hintExists_;
    private String hint_;
    private boolean positionExists_;
    private String position_;
        

    public ClientsErrorState() {
        reset();
    }
    

    public String errorMsg() {
        return errorMsg_;
    }
    
    /**
     * Must be set before serialization. This field has no per-field reset, so only reset() clears
     * its flag.
     */
    public void errorMsgIs(String error_msg) {
        errorMsgExists_ = true;
        errorMsg_ = error_msg;
    } 

    public String sqlStateCode() {
        return sqlStateCode_;
    }
    
    public void sqlStateCodeIs(String sql_state_code) {
        sqlStateCodeExists_ = true;
        sqlStateCode_ = sql_state_code;
    } 

    public boolean severityExists() {
        return severityExists_;
    }
    
    /**
     * The optional-field resets clear the flag, so the field is left out of the output, and
     * restore the empty-string default.
     */
    public void severityReset() {
        severityExists_ = false;
        severity_ = "";
    }
    
    public String severity() {
        return severity_;
    }
    
    public void severityIs(String severity) {
        severityExists_ = true;
        severity_ = severity;
    } 

    public boolean detailExists() {
        return detailExists_;
    }
    
    public void detailReset() {
        detailExists_ = false;
        detail_ = "";
    }
    
    public String detail() {
        return detail_;
    }
    
    public void detailIs(String detail) {
        detailExists_ = true;
        detail_ = detail;
    } 

    public boolean hintExists() {
        return hintExists_;
    }
    
    public void hintReset() {
        hintExists_ = false;
        hint_ = "";
    }
    
    public String hint() {
        return hint_;
    }
    
    public void hintIs(String hint) {
        hintExists_ = true;
        hint_ = hint;
    } 

    public boolean positionExists() {
        return positionExists_;
    }
    
    public void positionReset() {
        positionExists_ = false;
        position_ = "";
    }
    
    public String position() {
        return position_;
    }
    
    public void positionIs(String position) {
        positionExists_ = true;
        position_ = position;
    } 


    
    /**
     * Every flag goes false and every string becomes "", so serialization throws until errorMsg
     * and sqlStateCode are set again.
     */
    public void reset() {
        errorMsgExists_ = false;
        errorMsg_ = "";
        
        sqlStateCodeExists_ = false;
        sqlStateCode_ = "";
        
        severityExists_ = false;
        severity_ = "";
        
        detailExists_ = false;
        detail_ = "";
        
        hintExists_ = false;
        hint_ = "";
        
        positionExists_ = false;
        position_ = "";
        
    }
    
    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer,Integer> msgLenMap) throws InvalidInput {
        int msgLen;
        short tag;
        int i;
        // The placeholder's offset is the map key for the body length. For example, a placeholder
        // at 10 and a buffer of 40 bytes after the last field gives 40 - 10 - 4 = 26.
        int msgLenIndx = outputBuf.size();
        byte zeroB = (byte) 0;
        // placeholder for the message length, filled in later
        for (i = 0; i < 4; i++) {
            outputBuf.write(zeroB);
        };
        
      {
      tag = 1;
      if (errorMsgExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(errorMsg_, true, outputBuf);
      }
      else {
        // Throwing leaves the placeholder and any bytes already written in outputBuf.
        throw new InvalidInput("errorMsg is required");
      }
      };
      
      {
      tag = 2;
      if (sqlStateCodeExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(sqlStateCode_, true, outputBuf);
      }
      else {
        throw new InvalidInput("sqlStateCode is required");
      }
      };
      
      {
      tag = 3;
      if (severityExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(severity_, true, outputBuf);
      }
      };
      
      {
      tag = 4;
      if (detailExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(detail_, true, outputBuf);
      }
      };
      
      {
      tag = 5;
      if (hintExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(hint_, true, outputBuf);
      }
      };
      
      {
      tag = 6;
      if (positionExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(position_, true, outputBuf);
      }
      };
      msgLen = outputBuf.size() - msgLenIndx - 4;
      msgLenMap.put(msgLenIndx, msgLen);
    }

 
    /**
     * Nothing is reset first, so fields absent from the input keep the values this object already
     * held.
     */
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
        short tag;
        HashSet<Short> requiredTagsSeen = new HashSet<Short>();
        int savedDataSize;
        int msgLen = deSerializeInt(inputBuf, false, true);
        // Rejects a declared length larger than the bytes still in the buffer.
        if (inputBuf.available() < msgLen)
            throw new InvalidInput();

        while (msgLen > 0) {
          tag = deSerializeShort(inputBuf,false, false);
          msgLen -= 2;
          savedDataSize = inputBuf.available();

      {
      if (tag == 1) {
        errorMsgExists_ = true;
        // Only tags 1 and 2 go into this set. Because it is a set, receiving tag 1 twice and no
        // tag 2 leaves its size at 1, and the final check throws.
        requiredTagsSeen.add(tag);
        errorMsg_ = deSerializeString(inputBuf, true, true);
      }
      else if (tag == 2) {
        sqlStateCodeExists_ = true;
        requiredTagsSeen.add(tag);
        sqlStateCode_ = deSerializeString(inputBuf, true, true);
      }
      else if (tag == 3) {
        severityExists_ = true;
        severity_ = deSerializeString(inputBuf, true, true);
      }
      else if (tag == 4) {
        detailExists_ = true;
        detail_ = deSerializeString(inputBuf, true, true);
      }
      else if (tag == 5) {
        hintExists_ = true;
        hint_ = deSerializeString(inputBuf, true, true);
      }
      else if (tag == 6) {
        positionExists_ = true;
        position_ = deSerializeString(inputBuf, true, true);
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
          // Subtracts the bytes this field consumed, measured by the drop in available(), so
          // skipped unknown fields are charged too.
          msgLen -= (savedDataSize - inputBuf.available());
        };
        // A negative remainder means the last field ran past the declared message length.
        if (msgLen < 0)
            throw new InvalidInput();
        if (requiredTagsSeen.size() < 2)
            throw new InvalidInput();
    }

}
