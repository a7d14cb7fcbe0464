/*
 * Holds two required strings, a group id and an object id, and writes them as tags 1 and 2 inside
 * a length-prefixed body. serializeMessageType throws InvalidInput when either setter was never
 * called. deSerializeMessageType fills the fields in whatever order their tags arrive and skips
 * unknown tags by their int length. It throws unless both tags were seen and the consumed bytes
 * exactly match the declared length.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class MetadataObject extends com.eltetix.aster.net.ProtocolMessage {
   public MetadataObject() {
       reset();
   }
   
   public String groupId() {
       return groupId_;
   }
   public void groupIdIs(String groupId) {
       groupIdExists_ = true;
       groupId_ = groupId;
   }
   private boolean groupIdExists_;
   private String groupId_;

   public String objectId() {
       return objectId_;
   }
   public void objectIdIs(String objectId) {
       objectIdExists_ = true;
       objectId_ = objectId;
   }
   private boolean objectIdExists_;
   private String objectId_;
   
   /**
    * Empty strings replace the old ids and both flags go false, so both ids must be set again
    * before the object can be written.
    */
   @Override
   public void reset() {
       groupIdExists_ = false;
       groupId_ = "";
       objectIdExists_ = false;
       objectId_ = "";
   }

   @Override
   protected void serializeMessageType(ByteArrayOutputStream outputBuf, 
                                       HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
       // The body length is recorded under this offset after the fields are written.
       int msgLenIndx = outputBuf.size();
       for (int i = 0; i < 4; ++i) outputBuf.write(0); // Reserve 4 bytes. 
                
       final short GROUPID_TAG = 1;
       if (!groupIdExists_) {
           throw new ProtocolMessage.InvalidInput("groupId is required");
       }
       ProtocolMessage.serializeShort(GROUPID_TAG, false, outputBuf);
       // Both ids go through serializeString, matched by deSerializeString in the reader; changing
       // one side alone breaks the round trip.
       ProtocolMessage.serializeString(groupId_, true, outputBuf);

       final short OBJECTID_TAG = 2;
       if (!objectIdExists_) {
           throw new ProtocolMessage.InvalidInput("objectId is required");
       }
       ProtocolMessage.serializeShort(OBJECTID_TAG, false, outputBuf);
       ProtocolMessage.serializeString(objectId_, true, outputBuf);

       // Example: with the offset at 0 and the buffer at 30 bytes, the recorded length is 30 - 0 -
       // 4 = 26.
       int msgLen = outputBuf.size() - msgLenIndx - 4;
       msgLenMap.put(msgLenIndx, msgLen);
   }
   protected void deSerializeMessageType(ByteArrayInputStream inputBuf) 
      throws ProtocolMessage.InvalidInput {
       HashSet<Short> requiredTagsSeen = new HashSet<Short>();
       // Reads the int body length that comes before the fields.
       int msgLen = ProtocolMessage.deSerializeInt(inputBuf, false, true);
       if (inputBuf.available() < msgLen) {
           throw new ProtocolMessage.InvalidInput();
       }

       while (msgLen > 0) {
           final short tag = ProtocolMessage.deSerializeShort(inputBuf, false, false);
           msgLen -= 2;
           int savedDataSize = inputBuf.available();
           if (tag == 1) { // GROUPID
               groupIdExists_ = true;
               requiredTagsSeen.add(tag);
               
               // A repeated tag 1 overwrites the earlier group id, and the set still counts it
               // once.
               groupId_ = ProtocolMessage.deSerializeString(inputBuf, true, true);
               
           } else if (tag == 2) { // OBJECTID
               objectIdExists_ = true;
               requiredTagsSeen.add(tag);
               
               objectId_ = ProtocolMessage.deSerializeString(inputBuf, true, true);
               
           } else {
               // Unknown tags carry an int length; a negative one is rejected before skipping.
               int fieldLen = ProtocolMessage.deSerializeInt(inputBuf, false, false);
               if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
               inputBuf.skip(fieldLen);
           }
           // Subtracts what the field consumed; the loop stops at zero or below.
           msgLen -= (savedDataSize - inputBuf.available());
       }
       if (msgLen < 0) {
           throw new ProtocolMessage.InvalidInput();
       }
       // Both ids are required, so two distinct tags must have been seen.
       if (requiredTagsSeen.size() < 2) {
           throw new ProtocolMessage.InvalidInput();
       }
   }
}
