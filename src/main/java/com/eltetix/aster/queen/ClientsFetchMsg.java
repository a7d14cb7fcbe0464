/*
 * Carries two optional settings, a row count defaulting to 1 and a result encoding defaulting to
 * PG_TEXT, each with a presence flag. Serialization writes a four-byte length placeholder, then
 * tag 1 with the count and tag 2 with the encoding's ordinal for whichever are set, and stores the
 * body length in the shared map. Deserialization reads tags until the declared length is consumed.
 * Neither field is required, so an empty body is accepted and leaves the current values in place.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsFetchMsg extends ProtocolMessage {
    private boolean rowsExists_;
    private int rows_;
    private boolean encTypeExists_;
    private ResultEncodingType encType_;
        

    public ClientsFetchMsg() {
        reset();
    }
    

    public boolean rowsExists() {
        return rowsExists_;
    }
    
    /**
     * Clearing restores 1, which is also what rows() reports when the count was never set.
     */
    public void rowsReset() {
        rowsExists_ = false;
        rows_ = 1;
    }
    
    public int rows() {
        return rows_;
    }
    
    /**
     * Accepts any int; a negative count is only rejected later, when serializing.
     */
    public void rowsIs(int rows) {
        rowsExists_ = true;
        rows_ = rows;
    } 

    public boolean encTypeExists() {
        return encTypeExists_;
    }
    
    public void encTypeReset() {
        encTypeExists_ = false;
        encType_ = ResultEncodingType.PG_TEXT;
    }
    
    public ResultEncodingType encType() {
        return encType_;
    }
    
    public void encTypeIs(ResultEncodingType enc_type) {
        encTypeExists_ = true;
        encType_ = enc_type;
    } 


    
    public void reset() {
        rowsExists_ = false;
        rows_ = 1;
        
        encTypeExists_ = false;
        encType_ = ResultEncodingType.PG_TEXT;
        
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
      if (rowsExists_) {
        serializeShort(tag, false, outputBuf);
        // The tag is already in outputBuf when a negative count throws here.
        if (rows_ < 0)
          throw new InvalidInput("rows_ is negative");
        serializeInt(rows_, true, outputBuf);
      }
      };
      
      {
      tag = 2;
      if (encTypeExists_) {
        serializeShort(tag, false, outputBuf);
        serializeInt(encType_.ordinal(), true, outputBuf);
      }
      };
      // For example, with both fields set (two tags plus two ints), the body length is what the
      // buffer grew by after the four placeholder bytes.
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
        rowsExists_ = true;
        rows_ = deSerializeInt(inputBuf, true, false);
      }
      else if (tag == 2) {
        encTypeExists_ = true;
        int intValueOfencType_ = deSerializeInt(inputBuf, true, false);
        // The encoding comes from its ordinal, and a value equal to or above values().length is
        // rejected.
        if (intValueOfencType_ >= ResultEncodingType.values().length)
        	throw new InvalidInput();
        encType_ = ResultEncodingType.values()[intValueOfencType_];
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
          // The fields' bytes are charged against the declared length, and a negative remainder
          // afterwards rejects the message.
          msgLen -= (savedDataSize - inputBuf.available());
        };
        if (msgLen < 0)
            throw new InvalidInput();
        if (requiredTagsSeen.size() < 0)
            throw new InvalidInput();
    }

}
