/*
 * Holds a response made of a required Result and an optional Paths, each stored as a nested
 * message under its own tag. Serializing writes tag 1 followed by the nested Result body, then tag
 * 2 and the Paths body only when that flag is set. Both nested writers add entries to the same
 * msgLenMap. Reading hands each nested body to that type's own deSerializeMessageType and requires
 * tag 1 to have been seen.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ListPathResponse extends com.eltetix.aster.net.ProtocolMessage {
   public ListPathResponse() {
       reset();
   }

   
   public Result result() {
       return result_;
   }
   /**
    * Marks the result as present and returns the live object to fill in; result() alone never sets
    * the flag, so serialization would throw.
    */
   public Result resultMutable() {
       resultExists_ = true;
       if (result_ == null) {
           result_ = new Result();
       }
       return result_;
   }
   private boolean resultExists_;
   private Result result_;

   
   public boolean pathsExists() {
       return pathsExists_;
   }
   public void pathsReset() {
       pathsExists_ = false;
       paths_ = null;
   }

   public Paths paths() {
       return paths_;
   }
   /**
    * Creates Paths on first use, because reset() and pathsReset() leave it null.
    */
   public Paths pathsMutable() {
       pathsExists_ = true;
       if (paths_ == null)
           paths_ = new Paths();
       return paths_;
   }
   private boolean pathsExists_;
   private Paths paths_;

   
   @Override
   public void reset() {

       resultExists_ = false;
       // Unlike paths_, the result is allocated here, so result() returns an empty Result, never
       // null, even before resultMutable() is called.
       result_ = new Result();

       pathsExists_ = false;
       paths_ = null;
   }

   @Override
   protected void serializeMessageType(ByteArrayOutputStream outputBuf, 
                                       HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
       int msgLenIndx = outputBuf.size();
       for (int i = 0; i < 4; ++i) outputBuf.write(0); // Reserve 4 bytes. 
           
       final short RESULT_TAG = 1;
       if (!resultExists_) {
           throw new ProtocolMessage.InvalidInput("result is required");
       }
       ProtocolMessage.serializeShort(RESULT_TAG, false, outputBuf);
       // The nested writer reserves its own length bytes and records them in msgLenMap, so one map
       // collects every length in the message tree.
       result_.serializeMessageType(outputBuf, msgLenMap);
       
       final short PATHS_TAG = 2;
       if (pathsExists_) {
           ProtocolMessage.serializeShort(PATHS_TAG, false, outputBuf);
           paths_.serializeMessageType(outputBuf, msgLenMap);
       }
       int msgLen = outputBuf.size() - msgLenIndx - 4;
       msgLenMap.put(msgLenIndx, msgLen);
   }
   protected void deSerializeMessageType(ByteArrayInputStream inputBuf) 
      throws ProtocolMessage.InvalidInput {
       HashSet<Short> requiredTagsSeen = new HashSet<Short>();
       int msgLen = ProtocolMessage.deSerializeInt(inputBuf, false, true);
       if (inputBuf.available() < msgLen) {
           throw new ProtocolMessage.InvalidInput();
       }

       while (msgLen > 0) {
           final short tag = ProtocolMessage.deSerializeShort(inputBuf, false, false);
           msgLen -= 2;
           int savedDataSize = inputBuf.available();
           if (tag == 1) { // RESULT
               resultExists_ = true;
               requiredTagsSeen.add(tag);
               // resultMutable() already sets resultExists_, and the nested reader consumes its
               // own length prefix and fields from the same stream.
               Result fieldPtr = resultMutable();
               fieldPtr.deSerializeMessageType(inputBuf);
               
           } else if (tag == 2) { // PATHS
               pathsExists_ = true;
               Paths fieldPtr = pathsMutable();
               fieldPtr.deSerializeMessageType(inputBuf);
               
           } else {
               int fieldLen = ProtocolMessage.deSerializeInt(inputBuf, false, false);
               if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
               inputBuf.skip(fieldLen);
           }
           // Nested reads are measured by the same available() difference, so a whole nested body
           // counts against this message's length.
           msgLen -= (savedDataSize - inputBuf.available());
       }
       if (msgLen < 0) {
           throw new ProtocolMessage.InvalidInput();
       }
       // Only tag 1 is required, so a response without Paths is accepted.
       if (requiredTagsSeen.size() < 1) {
           throw new ProtocolMessage.InvalidInput();
       }
   }
}
