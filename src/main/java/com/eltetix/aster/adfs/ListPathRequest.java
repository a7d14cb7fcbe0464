/*
 * Holds a request naming a path along with a config version number, an optional flag that defaults
 * to true, and an optional session id. It converts the request to and from a tag-and-length wire
 * form using the ProtocolMessage helpers. Each field pairs a value with an exists flag that its
 * setter turns on. serializeMessageType refuses to write unless the version and the path were both
 * set, and it writes an optional field only when its flag is on. deSerializeMessageType accepts
 * tags in any order, skips unknown ones, and fails unless both required tags appeared.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ListPathRequest extends com.eltetix.aster.net.ProtocolMessage {
   /**
    * Starting from reset() leaves every exists flag false, so the defaults hold until a setter
    * runs.
    */
   public ListPathRequest() {
       reset();
   }
   
   public long lastKnownConfigVersion() {
       return lastKnownConfigVersion_;
   }
   public void lastKnownConfigVersionIs(long lastKnownConfigVersion) {
       lastKnownConfigVersionExists_ = true;
       lastKnownConfigVersion_ = lastKnownConfigVersion;
   }
   private boolean lastKnownConfigVersionExists_;
   private long lastKnownConfigVersion_;
   
   public String path() {
       return path_;
   }
   public void pathIs(String path) {
       pathExists_ = true;
       path_ = path;
   }
   private boolean pathExists_;
   private String path_;

   public boolean listContentsExists() {
       return listContentsExists_;
   }
   /**
    * Puts the default of true back and clears the flag, so tag 3 is left out of the output.
    */
   public void listContentsReset() {
       listContentsExists_ = false;
       listContents_ = true;
   }
   public boolean listContents() {
       return listContents_;
   }
   public void listContentsIs(boolean listContents) {
       listContentsExists_ = true;
       listContents_ = listContents;
   }
   private boolean listContentsExists_;
   private boolean listContents_;

   public boolean sessionIdExists() {
       return sessionIdExists_;
   }
   public void sessionIdReset() {
       sessionIdExists_ = false;
       sessionId_ = "";
   }
   public String sessionId() {
       return sessionId_;
   }
   public void sessionIdIs(String sessionId) {
       sessionIdExists_ = true;
       sessionId_ = sessionId;
   }
   private boolean sessionIdExists_;
   private String sessionId_;
   
   @Override
   public void reset() {
       // Clears every exists flag, so a reused request needs its version and path set again before
       // it can be serialized.
       lastKnownConfigVersionExists_ = false;
       lastKnownConfigVersion_ = 0L;
       pathExists_ = false;
       path_ = "";
       listContentsExists_ = false;
       listContents_ = true;

       sessionIdExists_ = false;
       sessionId_ = "";
   }

   @Override
   protected void serializeMessageType(ByteArrayOutputStream outputBuf, 
                                       HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
       // Marks the offset of four placeholder bytes for the body length; msgLenMap stores the
       // measured length under this offset.
       int msgLenIndx = outputBuf.size();
       for (int i = 0; i < 4; ++i) outputBuf.write(0); // Reserve 4 bytes. 
                
       final short LASTKNOWNCONFIGVERSION_TAG = 1;
       if (!lastKnownConfigVersionExists_) {
           throw new ProtocolMessage.InvalidInput("lastKnownConfigVersion is required");
       }
       // Tags are written in ascending order, but the reader accepts them in any order.
       ProtocolMessage.serializeShort(LASTKNOWNCONFIGVERSION_TAG, false, outputBuf);
       ProtocolMessage.serializeLong(lastKnownConfigVersion_, true, outputBuf);

       final short PATH_TAG = 2;
       if (!pathExists_) {
           throw new ProtocolMessage.InvalidInput("path is required");
       }
       ProtocolMessage.serializeShort(PATH_TAG, false, outputBuf);
       ProtocolMessage.serializeUtf8String(path_, true, outputBuf);

       final short LISTCONTENTS_TAG = 3;
       // Written only after listContentsIs, so a value left at its default of true never reaches
       // the wire.
       if (listContentsExists_) {
           ProtocolMessage.serializeShort(LISTCONTENTS_TAG, false, outputBuf);
           ProtocolMessage.serializeBoolean(listContents_, true, outputBuf);
       }

       final short SESSIONID_TAG = 4;
       if (sessionIdExists_) {
           ProtocolMessage.serializeShort(SESSIONID_TAG, false, outputBuf);
           // The session id goes through serializeString while the path uses serializeUtf8String,
           // and the reader pairs each field with the matching decoder; change both sides
           // together.
           ProtocolMessage.serializeString(sessionId_, true, outputBuf);
       }
       // The body length leaves out the 4 reserved bytes: with the offset at 10 and the buffer
       // ending at 40, msgLen is 40 - 10 - 4 = 26.
       int msgLen = outputBuf.size() - msgLenIndx - 4;
       msgLenMap.put(msgLenIndx, msgLen);
   }
   /**
    * Reads into the current object without calling reset(), so fields missing from the input keep
    * their earlier values, and a repeated tag overwrites the earlier one.
    */
   protected void deSerializeMessageType(ByteArrayInputStream inputBuf) 
      throws ProtocolMessage.InvalidInput {
       // Because this is a set, a repeated tag 1 counts once and cannot make up for a missing tag
       // 2.
       HashSet<Short> requiredTagsSeen = new HashSet<Short>();
       int msgLen = ProtocolMessage.deSerializeInt(inputBuf, false, true);
       // Rejects a declared length larger than the bytes still in the stream before any field is
       // read.
       if (inputBuf.available() < msgLen) {
           throw new ProtocolMessage.InvalidInput();
       }

       while (msgLen > 0) {
           final short tag = ProtocolMessage.deSerializeShort(inputBuf, false, false);
           msgLen -= 2;
           // Measures the bytes a field consumes as the drop in available(), whatever the field's
           // encoding.
           int savedDataSize = inputBuf.available();
           if (tag == 1) { // LASTKNOWNCONFIGVERSION
               lastKnownConfigVersionExists_ = true;
               requiredTagsSeen.add(tag);
               
               lastKnownConfigVersion_ = ProtocolMessage.deSerializeLong(inputBuf, true, true);
               
           } else if (tag == 2) { // PATH
               pathExists_ = true;
               requiredTagsSeen.add(tag);
               
               path_ = ProtocolMessage.deSerializeUtf8String(inputBuf, true, true);
               
           } else if (tag == 3) { // LISTCONTENTS
               listContentsExists_ = true;
               
               listContents_ = ProtocolMessage.deSerializeBoolean(inputBuf, true, true);
               
           } else if (tag == 4) { // SESSIONID
               sessionIdExists_ = true;
               
               sessionId_ = ProtocolMessage.deSerializeString(inputBuf, true, true);
               
           } else {
               // An unknown tag is followed by an int length, and its payload is skipped so the
               // loop can go on to the next tag.
               int fieldLen = ProtocolMessage.deSerializeInt(inputBuf, false, false);
               if (fieldLen < 0) throw new ProtocolMessage.InvalidInput();
               inputBuf.skip(fieldLen);
           }
           // Example: msgLen 12 drops to 10 after the tag, and a 10-byte field brings it to 0,
           // ending the loop; an 11-byte field would leave -1, and the check below throws.
           msgLen -= (savedDataSize - inputBuf.available());
       }
       if (msgLen < 0) {
           throw new ProtocolMessage.InvalidInput();
       }
       // Fewer than two distinct required tags means the version or the path never arrived.
       if (requiredTagsSeen.size() < 2) {
           throw new ProtocolMessage.InvalidInput();
       }
   }
}
