/*
 * Holds a required block size and an optional NewSplitMap, encoded as tag 1 with a long and tag 2
 * with a nested message body. Serializing throws if the block size was never set. It writes the
 * split map only when splitMapMutable() or reading has turned its flag on. Reading accepts the
 * tags in any order and requires only tag 1.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class NewFileInfo extends com.eltetix.aster.net.ProtocolMessage {
   public NewFileInfo() {
       reset();
   }
   
   public long blockSize() {
       return blockSize_;
   }
   public void blockSizeIs(long blockSize) {
       blockSizeExists_ = true;
       blockSize_ = blockSize;
   }
   private boolean blockSizeExists_;
   private long blockSize_;

   public boolean splitMapExists() {
       return splitMapExists_;
   }
   public void splitMapReset() {
       splitMapExists_ = false;
       splitMap_ = null;
   }

   public NewSplitMap splitMap() {
       return splitMap_;
   }
   /**
    * Creates the split map on first use, because reset() and splitMapReset() leave it null, and
    * sets the flag so serialization includes it.
    */
   public NewSplitMap splitMapMutable() {
       splitMapExists_ = true;
       if (splitMap_ == null)
           splitMap_ = new NewSplitMap();
       return splitMap_;
   }
   private boolean splitMapExists_;
   private NewSplitMap splitMap_;
   
   @Override
   public void reset() {
       blockSizeExists_ = false;
       blockSize_ = 0L;
       // With the map dropped to null, splitMap() returns null until splitMapMutable() is called.
       splitMapExists_ = false;
       splitMap_ = null;
   }

   @Override
   protected void serializeMessageType(ByteArrayOutputStream outputBuf, 
                                       HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
       int msgLenIndx = outputBuf.size();
       for (int i = 0; i < 4; ++i) outputBuf.write(0); // Reserve 4 bytes. 
                
       final short BLOCKSIZE_TAG = 1;
       if (!blockSizeExists_) {
           throw new ProtocolMessage.InvalidInput("blockSize is required");
       }
       ProtocolMessage.serializeShort(BLOCKSIZE_TAG, false, outputBuf);
       // The block size is encoded with serializeLong and read back with deSerializeLong under the
       // same tag.
       ProtocolMessage.serializeLong(blockSize_, true, outputBuf);

       final short SPLITMAP_TAG = 2;
       // An empty NewSplitMap still writes tag 2 and a body whose recorded length is 0.
       if (splitMapExists_) {
           ProtocolMessage.serializeShort(SPLITMAP_TAG, false, outputBuf);
           // The nested writer appends its own length entry to the shared msgLenMap.
           splitMap_.serializeMessageType(outputBuf, msgLenMap);
       }
       // Covers the nested map's bytes too, since they were written after msgLenIndx.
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
           if (tag == 1) { // BLOCKSIZE
               blockSizeExists_ = true;
               requiredTagsSeen.add(tag);
               
               blockSize_ = ProtocolMessage.deSerializeLong(inputBuf, true, true);
               
           } else if (tag == 2) { // SPLITMAP
               splitMapExists_ = true;
               // splitMapMutable() reuses an existing map, and NewSplitMap's reader appends to its
               // vector, so a second tag 2 adds its splits to those already held.
               NewSplitMap fieldPtr = splitMapMutable();
               fieldPtr.deSerializeMessageType(inputBuf);
               
           } else {
               int fieldLen = ProtocolMessage.deSerializeInt(inputBuf, false, false);
               if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
               inputBuf.skip(fieldLen);
           }
           // A nested body's bytes, including its own length prefix, count against this message's
           // length.
           msgLen -= (savedDataSize - inputBuf.available());
       }
       if (msgLen < 0) {
           throw new ProtocolMessage.InvalidInput();
       }
       // Only the block size is required, so a message with no split map passes.
       if (requiredTagsSeen.size() < 1) {
           throw new ProtocolMessage.InvalidInput();
       }
   }
}
