/*
 * Holds an ordered list of NewSplitInfo entries and encodes it as a repeated field. Each entry is
 * written as tag 1 followed by its own length-prefixed body. Reading appends one new entry for
 * each tag 1, in stream order. An empty list encodes as just the length prefix, with a recorded
 * length of 0.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class NewSplitMap extends com.eltetix.aster.net.ProtocolMessage {
   public NewSplitMap() {
       reset();
   }

   
   public Vector<NewSplitInfo> splits() {
       return splits_;
   }
   /**
    * Returns the same vector as splits(); there is no exists flag, and adding to this vector is
    * how entries are put in.
    */
   public Vector<NewSplitInfo> splitsMutable() {
          return splits_;
      }
   private Vector<NewSplitInfo> splits_;
   
   @Override
   public void reset() {

      // Swaps in a new empty vector; a vector returned earlier keeps its entries but no longer
      // belongs to this map.
      splits_ = new Vector<NewSplitInfo>();
   }

   @Override
   protected void serializeMessageType(ByteArrayOutputStream outputBuf, 
                                       HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
       int msgLenIndx = outputBuf.size();
       for (int i = 0; i < 4; ++i) outputBuf.write(0); // Reserve 4 bytes. 
                
      final short SPLITS_TAG = 1;
      // An empty list writes no tags, only the reserved length bytes.
      if (splits_.size() > 0) {
          for (int i = 0; i < splits_.size(); ++i) {
              ProtocolMessage.serializeShort(SPLITS_TAG, false, outputBuf);
              // The assert runs only when assertions are enabled; otherwise a null entry throws
              // NullPointerException at the call below.
              assert(splits_.get(i) != null);
              // Each entry records its own length in msgLenMap, so one map holds a length for
              // every split.
              splits_.get(i).serializeMessageType(outputBuf, msgLenMap); 
          }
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
           if (tag == 1) { // SPLITS
               // Makes a new NewSplitInfo for each tag and appends it without clearing, so reading
               // into a map that already has splits keeps the old ones ahead of the new.
               NewSplitInfo val = new NewSplitInfo();
               val.deSerializeMessageType(inputBuf);
               splits_.add(val);
           } else {
               int fieldLen = ProtocolMessage.deSerializeInt(inputBuf, false, false);
               if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
               inputBuf.skip(fieldLen);
           }
           // The nested split's bytes, including its length prefix, count against this map's
           // length.
           msgLen -= (savedDataSize - inputBuf.available());
       }
       if (msgLen < 0) {
           throw new ProtocolMessage.InvalidInput();
       }
       if (requiredTagsSeen.size() < 0) {
           throw new ProtocolMessage.InvalidInput();
       }
   }
}
