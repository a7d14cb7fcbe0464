/*
 * Encodes and decodes a configuration snapshot as a tagged binary message: a required config
 * version, plus optional maps from node id to Node and from group id to Group. Each Node carries a
 * required ConfigNodeInfo and NodeStatus, and each Group carries a required GroupInfo and a
 * Members message, which holds a role map and a required primary id. Every serializeMessageType
 * writes a four-byte length slot, then tag-value pairs, and records the slot's offset and the body
 * length in the shared msgLenMap; nested messages write into the same buffer and map. Every
 * deSerializeMessageType reads that length, consumes tagged fields until it is used up, skips
 * unknown tags by their own length prefix, and rejects input that lacks required tags.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Top-level message. Its fields and accessors come after the nested Node and Group types, and the
 * constructor calls reset so both maps exist before any use.
 */
public class ConfigInfo extends ProtocolMessage {
  public ConfigInfo(){
    reset();
  }
   /**
   * static class for Node
   */
  public static class Node extends ProtocolMessage {
    /**
     * reset builds a default ConfigNodeInfo and picks the first NodeStatus constant, but leaves
     * both fields flagged absent, so serializing a fresh Node throws until both are set.
     */
    public Node(){
      reset();
    }
     /**
     * required config node info
     */
    public ConfigNodeInfo configNodeInfo(){
      return configNodeInfo_;
    }
    /**
     * Marks the field present as a side effect, so fetching it for editing is enough for
     * serialization to accept it. Each call returns the same object.
     */
    public ConfigNodeInfo configNodeInfoMutable(){
      configNodeInfoExists_ = true;
      if(configNodeInfo_ == null) configNodeInfo_ = new ConfigNodeInfo();
      return configNodeInfo_;
    }
     /**
     * node current status
     */
    public NodeStatus status(){
      return status_;
    }
    /**
     * A null status is stored as is, and serializeMessageType would then fail when it calls
     * ordinal().
     */
    public void statusIs(NodeStatus status){
      statusExists_ = true;
      status_ = status;
    }
    private boolean configNodeInfoExists_;
    private ConfigNodeInfo configNodeInfo_; 
    private boolean statusExists_;
    private NodeStatus status_; 
    public void reset(){
      configNodeInfoExists_ = false;
      configNodeInfo_  = new ConfigNodeInfo();
      statusExists_ = false;
      status_  = NodeStatus.values()[0];
    }
    protected void serializeMessageType(ByteArrayOutputStream __outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput{
      // Four zero bytes are written first. The body length is only known after every field is
      // written, so it goes into msgLenMap under this offset instead of into these bytes.
      int __msgLenIndx = __outputBuf.size();  
      for (int __i = 0; __i < 4; __i++) {
        __outputBuf.write(0);
      }
      short tId;
      tId = 1;
      // Required fields are checked in tag order, so a missing field aborts with part of the
      // message already in the buffer.
      if(!configNodeInfoExists_)
        throw new InvalidInput("configNodeInfo is required");

      serializeShort(tId, false, __outputBuf);
      // The nested message writes its own length slot and msgLenMap entry after the tag, and this
      // message's length includes them.
      configNodeInfo_.serializeMessageType(__outputBuf, msgLenMap);
      tId = 2;
      if(!statusExists_)
        throw new InvalidInput("status is required");

      serializeShort(tId, false, __outputBuf);
      // The status is written as its enum ordinal, so reordering NodeStatus constants changes what
      // stored data means.
      serializeInt(status_.ordinal(), true, __outputBuf);
      // The length excludes the four slot bytes: a slot at offset 10 with the buffer now at 30
      // gives 16.
      int __msgLen = __outputBuf.size() - __msgLenIndx - 4;
      msgLenMap.put(__msgLenIndx, __msgLen);
    }
    protected void deSerializeMessageType(ByteArrayInputStream __inputBuf) throws InvalidInput{
      HashSet<Short> __requiredTagsSeen = new HashSet<Short>();
      int __msgLen = deSerializeInt(__inputBuf, false, true);
      // A declared length larger than the remaining bytes is rejected before any field is read.
      if (__inputBuf.available() < __msgLen) throw new InvalidInput();
      while (__msgLen > 0) {
        short __fieldTag = deSerializeShort(__inputBuf, false, false);
        // The two tag bytes are subtracted here. The field's own bytes are measured below through
        // the change in available().
        __msgLen -= 2;
        int __savedDataSize = __inputBuf.available(); 
        if(__fieldTag == 1){
          configNodeInfoExists_ = true;
          __requiredTagsSeen.add(__fieldTag);
          // Decodes into the ConfigNodeInfo that reset already created, not a fresh object.
          ConfigNodeInfo fieldPtr = configNodeInfoMutable();
          fieldPtr.deSerializeMessageType(__inputBuf);
        }else if(__fieldTag == 2){
          statusExists_ = true;
          __requiredTagsSeen.add(__fieldTag);
          int intValueOfstatus_ = deSerializeInt(__inputBuf, true, false);
          // Ordinals at or past the number of NodeStatus constants are rejected: if there were
          // three constants, 2 maps to the last one and 3 throws.
          if (intValueOfstatus_ >= NodeStatus.values().length) throw new InvalidInput();
          status_  = NodeStatus.values()[intValueOfstatus_];
        }else{
          // An unknown tag is followed by an int length, and that many bytes are skipped, so
          // unrecognised fields are passed over instead of failing the decode.
          int fieldLen = deSerializeInt(__inputBuf, false, false);
          if (fieldLen < 0) throw new InvalidInput();
          __inputBuf.skip(fieldLen);
        }
        // Subtracts the bytes this field consumed. For example, 10 available before and 4 after
        // means 6 taken. A field that runs past the declared length drives the remainder negative.
        __msgLen = __msgLen - (__savedDataSize - __inputBuf.available());
      }
      if(__msgLen < 0) throw new InvalidInput();
      // Tags 1 and 2 must both appear. A repeated tag counts once in the set, and its later value
      // overwrites the earlier one.
      if(__requiredTagsSeen.size() < 2) throw new InvalidInput();
    }
  };
   /**
   * static class for Group
   */
  public static class Group extends ProtocolMessage {
    public Group(){
      reset();
    }
    /**
     * static class for Members
     */
    public static class Members extends ProtocolMessage {
      public Members(){
        reset();
      }
      public HashMap<String, NodeRole> roleMap(){return roleMap_;}
      /**
       * Both accessors return the same live map. There is no presence flag because an empty map is
       * left out of the encoding entirely.
       */
      public HashMap<String, NodeRole> roleMapMutable(){return roleMap_;}
       /**
       * primary id
       */
      public String primaryId(){
        return primaryId_;
      }
      public void primaryIdIs(String primaryId){
        primaryIdExists_ = true;
        primaryId_ = primaryId;
      }
      private HashMap<String, NodeRole> roleMap_; 
      private boolean primaryIdExists_;
      private String primaryId_; 
      /**
       * primaryId starts empty and unflagged, so primaryIdIs must be called before serializing.
       */
      public void reset(){
        roleMap_  = new HashMap<String, NodeRole>();
        primaryIdExists_ = false;
        primaryId_  = "";
      }
      protected void serializeMessageType(ByteArrayOutputStream __outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput{
        int __msgLenIndx = __outputBuf.size();  
        for (int __i = 0; __i < 4; __i++) {
          __outputBuf.write(0);
        }
        short tId;
        tId = 1;
        // An empty role map writes nothing, not even its tag, so a decoder sees no tag 1 and keeps
        // its empty map.
        if(roleMap_.size() > 0){
          serializeShort(tId, false, __outputBuf);
          // The map gets its own four-byte length slot after the tag, recorded in msgLenMap the
          // same way as the message length.
          int __mapLenIndx = __outputBuf.size();
          for (int __i = 0; __i < 4; __i++) {
            __outputBuf.write(0);
          }
          // HashMap iteration order is unspecified, so equal maps may encode their entries in
          // different orders. The decoder rebuilds the map by key, so the order does not change
          // the result.
          Iterator<String> iter = roleMap_.keySet().iterator();
          while(iter.hasNext()){
            String key = iter.next();
            assert key != null;
            serializeString(key, true, __outputBuf);
            assert roleMap_.get(key) != null;
            // Each entry is a key string followed by the role's ordinal.
            serializeInt(roleMap_.get(key).ordinal(), true, __outputBuf);
          }
          int __mapLen = __outputBuf.size() - __mapLenIndx - 4;
          msgLenMap.put(__mapLenIndx, __mapLen);
        }
        tId = 2;
        if(!primaryIdExists_)
          throw new InvalidInput("primaryId is required");

        serializeShort(tId, false, __outputBuf);
        serializeString(primaryId_, true, __outputBuf);
        int __msgLen = __outputBuf.size() - __msgLenIndx - 4;
        msgLenMap.put(__msgLenIndx, __msgLen);
      }
      protected void deSerializeMessageType(ByteArrayInputStream __inputBuf) throws InvalidInput{
        HashSet<Short> __requiredTagsSeen = new HashSet<Short>();
        int __msgLen = deSerializeInt(__inputBuf, false, true);
        if (__inputBuf.available() < __msgLen) throw new InvalidInput();
        while (__msgLen > 0) {
          short __fieldTag = deSerializeShort(__inputBuf, false, false);
          __msgLen -= 2;
          int __savedDataSize = __inputBuf.available(); 
          if(__fieldTag == 1){
            int mapLen = deSerializeInt(__inputBuf, false, false);
            // Reads entries until the map length is used up, subtracting each entry's bytes as
            // measured through available().
            while(mapLen > 0){
              int __savedSize = __inputBuf.available();
              {
                String key = deSerializeString(__inputBuf, true, true);
                int intValueOfval = deSerializeInt(__inputBuf, true, false);
                if (intValueOfval >= NodeRole.values().length) throw new InvalidInput();
                NodeRole val  = NodeRole.values()[intValueOfval];
                // Entries are added to whatever roleMap_ already holds, and a repeated key keeps
                // the last value read.
                roleMap_.put(key, val);
              }
              mapLen = mapLen - (__savedSize - __inputBuf.available());
            }
            // A negative remainder means the last entry ran past the declared map length.
            if (mapLen < 0) throw new InvalidInput();
          }else if(__fieldTag == 2){
            primaryIdExists_ = true;
            __requiredTagsSeen.add(__fieldTag);
            primaryId_ = deSerializeString(__inputBuf, true, true);
          }else{
            int fieldLen = deSerializeInt(__inputBuf, false, false);
            if (fieldLen < 0) throw new InvalidInput();
            __inputBuf.skip(fieldLen);
          }
          __msgLen = __msgLen - (__savedDataSize - __inputBuf.available());
        }
        if(__msgLen < 0) throw new InvalidInput();
        // Only tag 2 is counted as required, so a Members message without a role map decodes
        // successfully.
        if(__requiredTagsSeen.size() < 1) throw new InvalidInput();
      }
    };
     /**
     * required config group info
     */
    public GroupInfo groupInfo(){
      return groupInfo_;
    }
    public GroupInfo groupInfoMutable(){
      groupInfoExists_ = true;
      if(groupInfo_ == null) groupInfo_ = new GroupInfo();
      return groupInfo_;
    }
     /**
     * required group members info
     */
    public Members members(){
      return members_;
    }
    public Members membersMutable(){
      membersExists_ = true;
      if(members_ == null) members_ = new Members();
      return members_;
    }
    private boolean groupInfoExists_;
    private GroupInfo groupInfo_; 
    private boolean membersExists_;
    private Members members_; 
    /**
     * Both sub-messages exist after reset but are flagged absent. Calling groupInfoMutable or
     * membersMutable, or decoding the matching tag, sets the flag.
     */
    public void reset(){
      groupInfoExists_ = false;
      groupInfo_  = new GroupInfo();
      membersExists_ = false;
      members_  = new Members();
    }
    protected void serializeMessageType(ByteArrayOutputStream __outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput{
      int __msgLenIndx = __outputBuf.size();  
      for (int __i = 0; __i < 4; __i++) {
        __outputBuf.write(0);
      }
      short tId;
      tId = 1;
      if(!groupInfoExists_)
        throw new InvalidInput("groupInfo is required");

      serializeShort(tId, false, __outputBuf);
      // GroupInfo and Members each write their own length slot and msgLenMap entry inside this
      // message's body.
      groupInfo_.serializeMessageType(__outputBuf, msgLenMap);
      tId = 2;
      if(!membersExists_)
        throw new InvalidInput("members is required");

      serializeShort(tId, false, __outputBuf);
      members_.serializeMessageType(__outputBuf, msgLenMap);
      int __msgLen = __outputBuf.size() - __msgLenIndx - 4;
      msgLenMap.put(__msgLenIndx, __msgLen);
    }
    protected void deSerializeMessageType(ByteArrayInputStream __inputBuf) throws InvalidInput{
      HashSet<Short> __requiredTagsSeen = new HashSet<Short>();
      int __msgLen = deSerializeInt(__inputBuf, false, true);
      if (__inputBuf.available() < __msgLen) throw new InvalidInput();
      while (__msgLen > 0) {
        short __fieldTag = deSerializeShort(__inputBuf, false, false);
        __msgLen -= 2;
        int __savedDataSize = __inputBuf.available(); 
        if(__fieldTag == 1){
          groupInfoExists_ = true;
          __requiredTagsSeen.add(__fieldTag);
          GroupInfo fieldPtr = groupInfoMutable();
          fieldPtr.deSerializeMessageType(__inputBuf);
        }else if(__fieldTag == 2){
          membersExists_ = true;
          __requiredTagsSeen.add(__fieldTag);
          Members fieldPtr = membersMutable();
          fieldPtr.deSerializeMessageType(__inputBuf);
        }else{
          int fieldLen = deSerializeInt(__inputBuf, false, false);
          if (fieldLen < 0) throw new InvalidInput();
          __inputBuf.skip(fieldLen);
        }
        __msgLen = __msgLen - (__savedDataSize - __inputBuf.available());
      }
      if(__msgLen < 0) throw new InvalidInput();
      // Both tag 1 and tag 2 must have been seen; a Group lacking either throws.
      if(__requiredTagsSeen.size() < 2) throw new InvalidInput();
    }
  };
     /**
     * version of the last known config
     */
    public long lastKnownConfigVersion(){
      return lastKnownConfigVersion_;
    }
    /**
     * Flags the version present. The field defaults to 0 but is unflagged, so serialization
     * rejects it until this is called or tag 1 is decoded.
     */
    public void lastKnownConfigVersionIs(long lastKnownConfigVersion){
      lastKnownConfigVersionExists_ = true;
      lastKnownConfigVersion_ = lastKnownConfigVersion;
    }
     /**
     * map of [node id, node config info]
     */
    public HashMap<String, Node> nodeMap(){return nodeMap_;}
    public HashMap<String, Node> nodeMapMutable(){return nodeMap_;}
     /**
     * map of [group id, group config info]
     */
    public HashMap<String, Group> groupMap(){return groupMap_;}
    public HashMap<String, Group> groupMapMutable(){return groupMap_;}
    private boolean lastKnownConfigVersionExists_;
    private long lastKnownConfigVersion_; 
    //map
    private HashMap<String, Node> nodeMap_; 
    //map
    private HashMap<String, Group> groupMap_; 
    /**
     * Replaces both maps with new empty ones, so references obtained earlier from the map
     * accessors no longer reach this message's data.
     */
    public void reset(){
      lastKnownConfigVersionExists_ = false;
      lastKnownConfigVersion_  = 0;
      nodeMap_  = new HashMap<String, Node>();
      groupMap_  = new HashMap<String, Group>();
    }
    protected void serializeMessageType(ByteArrayOutputStream __outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput{
      int __msgLenIndx = __outputBuf.size();  
      for (int __i = 0; __i < 4; __i++) {
        __outputBuf.write(0);
      }
      short tId;
      tId = 1;
      if(!lastKnownConfigVersionExists_)
        throw new InvalidInput("lastKnownConfigVersion is required");

      serializeShort(tId, false, __outputBuf);
      // The version follows tag 1 as a long. It is the only required field of this message.
      serializeLong(lastKnownConfigVersion_, true, __outputBuf);
      tId = 2;
      if(nodeMap_.size() > 0){
        serializeShort(tId, false, __outputBuf);
        int __mapLenIndx = __outputBuf.size();
        for (int __i = 0; __i < 4; __i++) {
          __outputBuf.write(0);
        }
        Iterator<String> iter = nodeMap_.keySet().iterator();
        while(iter.hasNext()){
          String key = iter.next();
          assert key != null;
          serializeString(key, true, __outputBuf);
          assert nodeMap_.get(key) != null;
          // Each value is a full Node message with its own length slot, so the map length counts
          // key strings plus these nested messages.
          nodeMap_.get(key).serializeMessageType(__outputBuf, msgLenMap);
        }
        int __mapLen = __outputBuf.size() - __mapLenIndx - 4;
        msgLenMap.put(__mapLenIndx, __mapLen);
      }
      tId = 3;
      if(groupMap_.size() > 0){
        serializeShort(tId, false, __outputBuf);
        int __mapLenIndx = __outputBuf.size();
        for (int __i = 0; __i < 4; __i++) {
          __outputBuf.write(0);
        }
        Iterator<String> iter = groupMap_.keySet().iterator();
        while(iter.hasNext()){
          String key = iter.next();
          assert key != null;
          serializeString(key, true, __outputBuf);
          assert groupMap_.get(key) != null;
          // Group values nest further: each writes its GroupInfo and Members, which add their own
          // length entries to msgLenMap.
          groupMap_.get(key).serializeMessageType(__outputBuf, msgLenMap);
        }
        int __mapLen = __outputBuf.size() - __mapLenIndx - 4;
        msgLenMap.put(__mapLenIndx, __mapLen);
      }
      int __msgLen = __outputBuf.size() - __msgLenIndx - 4;
      msgLenMap.put(__msgLenIndx, __msgLen);
    }
    protected void deSerializeMessageType(ByteArrayInputStream __inputBuf) throws InvalidInput{
      HashSet<Short> __requiredTagsSeen = new HashSet<Short>();
      int __msgLen = deSerializeInt(__inputBuf, false, true);
      if (__inputBuf.available() < __msgLen) throw new InvalidInput();
      while (__msgLen > 0) {
        short __fieldTag = deSerializeShort(__inputBuf, false, false);
        __msgLen -= 2;
        int __savedDataSize = __inputBuf.available(); 
        if(__fieldTag == 1){
          lastKnownConfigVersionExists_ = true;
          __requiredTagsSeen.add(__fieldTag);
          // A repeated tag 1 simply overwrites the version with the later value.
          lastKnownConfigVersion_ = deSerializeLong(__inputBuf, true, true);
        }else if(__fieldTag == 2){
          int mapLen = deSerializeInt(__inputBuf, false, false);
          while(mapLen > 0){
            int __savedSize = __inputBuf.available();
            {
              String key = deSerializeString(__inputBuf, true, true);
              // A fresh Node is decoded for each entry and stored under its key. A Node missing
              // either required tag throws and fails the whole decode.
              Node val = new Node();
              val.deSerializeMessageType(__inputBuf);
              nodeMap_.put(key, val);
            }
            mapLen = mapLen - (__savedSize - __inputBuf.available());
          }
          if (mapLen < 0) throw new InvalidInput();
        }else if(__fieldTag == 3){
          int mapLen = deSerializeInt(__inputBuf, false, false);
          while(mapLen > 0){
            int __savedSize = __inputBuf.available();
            {
              String key = deSerializeString(__inputBuf, true, true);
              // Decoding a Group also decodes its Members, so a missing primary id anywhere in the
              // map fails the outer decode.
              Group val = new Group();
              val.deSerializeMessageType(__inputBuf);
              groupMap_.put(key, val);
            }
            mapLen = mapLen - (__savedSize - __inputBuf.available());
          }
          if (mapLen < 0) throw new InvalidInput();
        }else{
          int fieldLen = deSerializeInt(__inputBuf, false, false);
          if (fieldLen < 0) throw new InvalidInput();
          __inputBuf.skip(fieldLen);
        }
        __msgLen = __msgLen - (__savedDataSize - __inputBuf.available());
      }
      if(__msgLen < 0) throw new InvalidInput();
      // Only the version tag is required. Empty node and group maps are encoded as absent tags and
      // decode to empty maps.
      if(__requiredTagsSeen.size() < 1) throw new InvalidInput();
    }
  };
