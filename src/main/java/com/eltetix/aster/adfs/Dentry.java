/*
 * Holds one directory entry and converts it to and from a tag-prefixed binary form. Each value is
 * paired with an Exists_ flag: setters and Mutable accessors raise it, and reset and the Reset
 * methods clear it. Serialization writes only flagged values, in ascending tag order, and throws
 * InvalidInput when a required one is missing. Deserialization reads tagged fields until the
 * declared body length is used up. The nested File, Link and Dir classes, and the Permissions and
 * MetadataObject values, follow the same serialize and deSerialize pair and share one msgLenMap.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An entry in directory.
 */
public class Dentry extends ProtocolMessage{

  /**
   * All defaults come from reset, so a new entry has no fields marked present, and serializing it
   * at once fails on the missing type.
   */
  public Dentry() {
    super();
    reset();
  }
  
  /**
   * Nested message for a regular file. On the wire it needs tags 1 to 3 (size, blockSize, rf); tag
   * 4 (splitMap) is optional.
   */
  public static class File extends ProtocolMessage{

    public File() {
      super();
      reset();
    }
    
    /**
     * File size in bytes
     * @return size_
     */
    public long size(){
      return this.size_;
    }
    /**
     * File size in bytes
     * @param size
     */
    public void sizeIs(long size){
      // The flag is what makes serializeMessageType write this value, so setting it to 0 still
      // sends 0 rather than omitting it.
      this.sizeExists_ = true;
      this.size_ = size;
    }
    
    /**
     * Suggested block size for files with this split map. 
     * @return blockSize_
     */
    public long blockSize(){
      return this.blockSize_;
    }
    /**
     * Suggested block size for files with this split map. 
     * @param blockSize
     */
    public void blockSizeIs(long blockSize){
      this.blockSizeExists_ = true;
      this.blockSize_ = blockSize;
    }
    
    /**
     * File replication factor
     * @return rf_
     */
    public int rf(){
      return this.rf_;
    }
    /**
     * File replication factor
     * @param rf
     */
    public void rfIs(int rf){
      this.rfExists_ = true;
      this.rf_ = rf;
    }
    
    /**
     * Whether splitMap_ has be allocated.
     * @return splitMapExists_
     */
    public boolean splitMapExists(){
      return this.splitMapExists_;
    }
    /**
     * Clear splitMap_. splitMapExists_ becomes false.
     */
    public void splitMapReset(){
      this.splitMapExists_ = false;
      this.splitMap_ = null;
    }
    /**
     * Values of the splitMap_ field.
     * @return splitMap_
     */
    public FileSplitMap splitMap(){
      return this.splitMap_;
    }
    /**
     * Values of the splitMap_ field.
     * @return A non-null pointer for the field
     */
    public FileSplitMap splitMapMutable(){
      // Marks the field present even if the caller never fills it in, so an empty FileSplitMap is
      // still serialized under tag 4. An existing map is reused rather than replaced.
      this.splitMapExists_ = true;
      if (this.splitMap_ == null ) {
        this.splitMap_ = new FileSplitMap();
      }
      return this.splitMap_;
    }

    /**
     * Clears every presence flag and drops splitMap_, so splitMap() returns null until
     * splitMapMutable or deserialization creates one.
     */
    public void reset() {
      this.sizeExists_ = false;
      this.size_ = 0L;
      this.blockSizeExists_ = false;
      this.blockSize_ = 0L;
      this.rfExists_ = false;
      this.rf_ = 0;
      this.splitMapExists_ = false;
      this.splitMap_ = null;
    }

    /**
     * Writes a 4-byte length slot, then each field as a short tag followed by its value. The
     * offset of the slot and the body length are recorded in msgLenMap; the slot bytes themselves
     * stay zero in this method.
     */
    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
        HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
      int msgLenIndx = outputBuf.size();
      for (int i = 0; i < 4; ++i) {
        outputBuf.write(0);
      }
      short tag = 1;
      // The check runs after the slot was written, so an exception leaves the slot and any earlier
      // fields already in outputBuf.
      if (!this.sizeExists_)
        throw new InvalidInput("size is required");
      serializeShort(tag, false, outputBuf);
      serializeLong(this.size_, true, outputBuf);
      tag = 2;
      if (!this.blockSizeExists_)
        throw new InvalidInput("blockSize is required");
      serializeShort(tag, false, outputBuf);
      serializeLong(this.blockSize_, true, outputBuf);
      tag = 3;
      if (!this.rfExists_)
        throw new InvalidInput("rf is required");
      serializeShort(tag, false, outputBuf);
      serializeInt(this.rf_, true, outputBuf);
      tag = 4;
      if (this.splitMapExists_){
        serializeShort(tag, false, outputBuf);
        // The nested map writes its own length slot and adds its own entry to the shared
        // msgLenMap, keyed by its offset.
        this.splitMap_.serializeMessageType(outputBuf, msgLenMap);
      }
      // The body length excludes the 4 slot bytes: a slot at offset 10 with the buffer grown to 40
      // bytes gives 40 - 10 - 4 = 26.
      int msgLen = outputBuf.size() - msgLenIndx - 4;
      msgLenMap.put(msgLenIndx, msgLen);
    }

    /**
     * Reads the body length, then consumes tag-and-value pairs until that length is used up.
     * Fields absent from the input keep whatever values this object already held, because nothing
     * here calls reset.
     */
    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
        throws InvalidInput {
      // Only required tags go in this set, and a repeated tag counts once, so the size check at
      // the end counts distinct required fields.
      HashSet<Short> requiredTagsSeen = new HashSet<Short>();
      int msgLen = deSerializeInt(inputBuf, false, true);
      // Rejects a declared length longer than the bytes left in the buffer before any field is
      // read.
      if (inputBuf.available() < msgLen) throw new InvalidInput();
      while (msgLen > 0) {
        int savedDataSize;
        short fieldTag = deSerializeShort(inputBuf, false, false);
        msgLen -= 2;
        // Each field's size is measured as the drop in available bytes, so the loop needs no
        // per-type width: a tag (2 bytes) plus a value that consumes 9 takes a length of 20 down
        // to 9.
        savedDataSize = inputBuf.available();
        if (fieldTag == 1){
          this.sizeExists_ = true;
          requiredTagsSeen.add(fieldTag);
          this.size_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 2){
          this.blockSizeExists_ = true;
          requiredTagsSeen.add(fieldTag);
          this.blockSize_ = deSerializeLong(inputBuf, true, true);
        } else if (fieldTag == 3){
          this.rfExists_ = true;
          requiredTagsSeen.add(fieldTag);
          this.rf_ = deSerializeInt(inputBuf, true, true);
        } else if (fieldTag == 4){
          this.splitMapExists_ = true;
          // Reuses an existing split map, so its contents are read into the object already held
          // rather than into a fresh one.
          FileSplitMap fieldPtr = splitMapMutable();
          fieldPtr.deSerializeMessageType(inputBuf);
        } else {
          // Unknown tags carry an int length and are skipped by it, so fields added later can pass
          // through. A negative length is rejected.
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0) throw new InvalidInput();
          inputBuf.skip(fieldLen);
        }
        msgLen -= (savedDataSize - inputBuf.available());
      }
      // A negative remainder means the last field read past the declared end of this message.
      if (msgLen < 0) throw new InvalidInput();
      // All three of size, blockSize and rf must have appeared; one of them missing fails even if
      // the length matched.
      if (requiredTagsSeen.size() < 3) throw new InvalidInput();
    }
    
    private boolean sizeExists_;
    private long size_;
    private boolean blockSizeExists_;
    private long blockSize_;
    private boolean rfExists_;
    private int rf_;
    private boolean splitMapExists_;
    private FileSplitMap splitMap_;
  }

  /**
   * Nested message for a symbolic link, with a single required field, tag 1, the target string.
   */
  public static class Link extends ProtocolMessage{

    public Link() {
      super();
      reset();
    }
    
    /**
     * Target of the link
     * @return target_
     */
    public String target(){
      return this.target_;
    }
    /**
     * Target of the link
     * @param target
     */
    public void targetIs(String target){
      this.targetExists_ = true;
      this.target_ = target;
    }

    /**
     * The target defaults to the empty string, but serialization still fails until targetIs or
     * deserialization marks it present.
     */
    public void reset() {
      this.targetExists_ = false;
      this.target_ = "";
    }

    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
        HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
      int msgLenIndx = outputBuf.size();
      for (int i = 0; i < 4; ++i) {
        outputBuf.write(0);
      }
      short tag = 1;
      if (!this.targetExists_)
        throw new InvalidInput("target is required");
      serializeShort(tag, false, outputBuf);
      serializeUtf8String(this.target_, true, outputBuf);
      int msgLen = outputBuf.size() - msgLenIndx - 4;
      msgLenMap.put(msgLenIndx, msgLen);
    }

    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
        throws InvalidInput {
      HashSet<Short> requiredTagsSeen = new HashSet<Short>();
      int msgLen = deSerializeInt(inputBuf, false, true);
      if (inputBuf.available() < msgLen) throw new InvalidInput();
      while (msgLen > 0) {
        int savedDataSize;
        short fieldTag = deSerializeShort(inputBuf, false, false);
        msgLen -= 2;
        savedDataSize = inputBuf.available();
        if (fieldTag == 1){
          this.targetExists_ = true;
          requiredTagsSeen.add(fieldTag);
          this.target_ = deSerializeUtf8String(inputBuf, true, true);
        } else {
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0) throw new InvalidInput();
          inputBuf.skip(fieldLen);
        }
        msgLen -= (savedDataSize - inputBuf.available());
      }
      if (msgLen < 0) throw new InvalidInput();
      // Fails unless tag 1 was seen at least once in the body.
      if (requiredTagsSeen.size() < 1) throw new InvalidInput();
    }
    
    private boolean targetExists_;
    private String target_;
  }

  /**
   * Nested message for a directory, holding a map from entry name to MetadataObject. Tag 1 carries
   * the whole map and may be absent.
   */
  public static class Dir extends ProtocolMessage{

    public Dir() {
      super();
      reset();
    }
    
    /**
     * Files in the directory
     * @return entries_
     */
    public HashMap<String, MetadataObject> entries(){
      return this.entries_;
    }
    /**
     * Files in the directory
     * @return non-null pointer to the dictionary of entries_.
     */
    public HashMap<String, MetadataObject> entriesMutable(){
      // Returns the same live map as entries(); changes through either are what
      // serializeMessageType writes.
      return this.entries_;
    }

    public void reset() {
      // Swaps in a new empty map, so a reference obtained earlier from entries() no longer
      // reflects this object.
      this.entries_ = new HashMap<String, MetadataObject>();
    }

    protected void serializeMessageType(ByteArrayOutputStream outputBuf,
        HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
      int msgLenIndx = outputBuf.size();
      for (int i = 0; i < 4; ++i) {
        outputBuf.write(0);
      }
      short tag = 1;
      // An empty map is omitted entirely, and on reading, a missing tag 1 leaves the map empty, so
      // both forms read back the same.
      if (this.entries_.size() > 0){
        serializeShort(tag, false, outputBuf);
        // The map has its own 4-byte length slot, separate from the message slot, covering every
        // key and value that follows.
        int mapLenIndx = outputBuf.size();
        for (int i = 0; i < 4; ++i) {
          outputBuf.write(0);
        }
        // HashMap order is unspecified, so equal maps can produce differently ordered bytes; the
        // reader does not depend on order.
        Iterator<String> iter = this.entries_.keySet().iterator();
        while (iter.hasNext()) {
          String key = iter.next();
          // These asserts run only with assertions enabled; otherwise a null value would fail on
          // the call below instead.
          assert(key != null);
          serializeUtf8String(key, true, outputBuf);
          assert(this.entries_.get(key) != null);
          this.entries_.get(key).serializeMessageType(outputBuf, msgLenMap);
        }
        int mapLen = outputBuf.size() - mapLenIndx - 4;
        // Each MetadataObject value adds its own msgLenMap entry, so this one map collects the
        // slots of every nesting level.
        msgLenMap.put(mapLenIndx, mapLen);
      }
      int msgLen = outputBuf.size() - msgLenIndx - 4;
      msgLenMap.put(msgLenIndx, msgLen);
    }

    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
        throws InvalidInput {
      HashSet<Short> requiredTagsSeen = new HashSet<Short>();
      int msgLen = deSerializeInt(inputBuf, false, true);
      if (inputBuf.available() < msgLen) throw new InvalidInput();
      while (msgLen > 0) {
        int savedDataSize;
        short fieldTag = deSerializeShort(inputBuf, false, false);
        msgLen -= 2;
        savedDataSize = inputBuf.available();
        if (fieldTag == 1){
          // The map length is counted down by the bytes each key and value pair consumes, in the
          // same way as the message length.
          int mapLen = deSerializeInt(inputBuf, false, false);
          while (mapLen > 0) {
            int savedSize = inputBuf.available();
            String key = deSerializeUtf8String(inputBuf, true, true);
            MetadataObject val = new MetadataObject();
            val.deSerializeMessageType(inputBuf);
            // A repeated key replaces the earlier value, and entries already in the map before
            // reading are kept.
            this.entries_.put(key, val);
            mapLen -= (savedSize - inputBuf.available());
          }
          // Fails when the last pair read past the declared map length.
          if (mapLen < 0) throw new InvalidInput();
        } else {
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0) throw new InvalidInput();
          inputBuf.skip(fieldLen);
        }
        msgLen -= (savedDataSize - inputBuf.available());
      }
      if (msgLen < 0) throw new InvalidInput();
      if (requiredTagsSeen.size() < 0) throw new InvalidInput();
    }
    
    private HashMap<String, MetadataObject> entries_;
  }

  /**
   * Type of the entity in the directory.
   * @return type_
   */
  public DentryType type(){
    return this.type_;
  }
  /**
   * Type of the entity in the directory.
   * @param type
   */
  public void typeIs(DentryType type){
    this.typeExists_ = true;
    this.type_ = type;
  }
  
  /**
   * Permissions of the entry
   * @return permissions_
   */
  public Permissions permissions(){
    return this.permissions_;
  }
  /**
   * Permissions of the entry
   * @return A non-null pointer for the field
   */
  public Permissions permissionsMutable(){
    // The only way to mark permissions present besides deserialization; there is no matching
    // Exists or Reset method.
    this.permissionsExists_ = true;
    if (this.permissions_ == null ) {
      this.permissions_ = new Permissions();
    }
    return this.permissions_;
  }
  
  /**
   * Entry creation time in microseconds
   * @return creationTimeUsec_
   */
  public long creationTimeUsec(){
    return this.creationTimeUsec_;
  }
  /**
   * Entry creation time in microseconds
   * @param creationTimeUsec
   */
  public void creationTimeUsecIs(long creationTimeUsec){
    this.creationTimeUsecExists_ = true;
    this.creationTimeUsec_ = creationTimeUsec;
  }
  
  /**
   * Whether lastModificationTimeUsec_ has be allocated.
   * @return lastModificationTimeUsecExists_
   */
  public boolean lastModificationTimeUsecExists(){
    return this.lastModificationTimeUsecExists_;
  }
  /**
   * Clear lastModificationTimeUsec_. lastModificationTimeUsecExists_ becomes
   * false.
   */
  public void lastModificationTimeUsecReset(){
    this.lastModificationTimeUsecExists_ = false;
    // Clearing also zeroes the value, so lastModificationTimeUsec() returns 0 after a reset.
    this.lastModificationTimeUsec_ = 0L;
  }
  /**
   * Values of the lastModificationTimeUsec_ field.
   * @return lastModificationTimeUsec_
   */
  public long lastModificationTimeUsec(){
    return this.lastModificationTimeUsec_;
  }
  /**
   * Values of the lastModificationTimeUsec_ field.
   * @param lastModificationTimeUsec
   */
  public void lastModificationTimeUsecIs(long lastModificationTimeUsec){
    this.lastModificationTimeUsecExists_ = true;
    this.lastModificationTimeUsec_ = lastModificationTimeUsec;
  }
  
  /**
   * Whether accessTimeUsec_ has be allocated.
   * @return accessTimeUsecExists_
   */
  public boolean accessTimeUsecExists(){
    return this.accessTimeUsecExists_;
  }
  /**
   * Clear accessTimeUsec_. accessTimeUsecExists_ becomes false.
   */
  public void accessTimeUsecReset(){
    this.accessTimeUsecExists_ = false;
    this.accessTimeUsec_ = 0L;
  }
  /**
   * Values of the accessTimeUsec_ field.
   * @return accessTimeUsec_
   */
  public long accessTimeUsec(){
    return this.accessTimeUsec_;
  }
  /**
   * Values of the accessTimeUsec_ field.
   * @param accessTimeUsec
   */
  public void accessTimeUsecIs(long accessTimeUsec){
    this.accessTimeUsecExists_ = true;
    this.accessTimeUsec_ = accessTimeUsec;
  }
  
  /**
   * Whether file_ has be allocated.
   * @return fileExists_
   */
  public boolean fileExists(){
    return this.fileExists_;
  }
  /**
   * Clear file_. fileExists_ becomes false.
   */
  public void fileReset(){
    this.fileExists_ = false;
    this.file_ = null;
  }
  /**
   * Values of the file_ field.
   * @return file_
   */
  public File file(){
    return this.file_;
  }
  /**
   * Values of the file_ field.
   * @return A non-null pointer for the field
   */
  public File fileMutable(){
    // Creates the File on first use and marks it present; file() returns null until this or
    // deserialization runs.
    this.fileExists_ = true;
    if (this.file_ == null ) {
      this.file_ = new File();
    }
    return this.file_;
  }
  
  /**
   * Whether link_ has be allocated.
   * @return linkExists_
   */
  public boolean linkExists(){
    return this.linkExists_;
  }
  /**
   * Clear link_. linkExists_ becomes false.
   */
  public void linkReset(){
    this.linkExists_ = false;
    this.link_ = null;
  }
  /**
   * Values of the link_ field.
   * @return link_
   */
  public Link link(){
    return this.link_;
  }
  /**
   * Values of the link_ field.
   * @return A non-null pointer for the field
   */
  public Link linkMutable(){
    this.linkExists_ = true;
    if (this.link_ == null ) {
      this.link_ = new Link();
    }
    return this.link_;
  }
  
  /**
   * Whether dir_ has be allocated.
   * @return dirExists_
   */
  public boolean dirExists(){
    return this.dirExists_;
  }
  /**
   * Clear dir_. dirExists_ becomes false.
   */
  public void dirReset(){
    this.dirExists_ = false;
    this.dir_ = null;
  }
  /**
   * Values of the dir_ field.
   * @return dir_
   */
  public Dir dir(){
    return this.dir_;
  }
  /**
   * Values of the dir_ field.
   * @return A non-null pointer for the field
   */
  public Dir dirMutable(){
    this.dirExists_ = true;
    if (this.dir_ == null ) {
      this.dir_ = new Dir();
    }
    return this.dir_;
  }
  
  /**
   * Restores defaults for every field. A deserialize into a used object should follow a reset,
   * since deSerializeMessageType only overwrites what it reads.
   */
  public void reset() {
    this.typeExists_ = false;
    // The type defaults to the first constant, REGULAR_FILE, but stays unmarked until typeIs or
    // deserialization sets it.
    this.type_ = DentryType.values()[0];
    this.permissionsExists_ = false;
    // Unlike file_, link_ and dir_, permissions_ is never null after reset, though it is not yet
    // marked present.
    this.permissions_ = new Permissions();
    this.creationTimeUsecExists_ = false;
    this.creationTimeUsec_ = 0L;
    this.lastModificationTimeUsecExists_ = false;
    this.lastModificationTimeUsec_ = 0L;
    this.accessTimeUsecExists_ = false;
    this.accessTimeUsec_ = 0L;
    this.fileExists_ = false;
    this.file_ = null;
    this.linkExists_ = false;
    this.link_ = null;
    this.dirExists_ = false;
    this.dir_ = null;
  }

  /**
   * Writes tags 1 to 3 as required and 4 to 8 when flagged. Nested messages write their length
   * slots inline and record them in the shared msgLenMap.
   */
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }
    short tag = 1;
    if (!this.typeExists_)
      throw new InvalidInput("type is required");
    serializeShort(tag, false, outputBuf);
    // The enum travels as its ordinal, so reordering or inserting DentryType constants changes the
    // meaning of stored and sent values.
    serializeInt(this.type_.ordinal(), true, outputBuf);
    tag = 2;
    if (!this.permissionsExists_)
      throw new InvalidInput("permissions is required");
    serializeShort(tag, false, outputBuf);
    this.permissions_.serializeMessageType(outputBuf, msgLenMap);
    tag = 3;
    if (!this.creationTimeUsecExists_)
      throw new InvalidInput("creationTimeUsec is required");
    serializeShort(tag, false, outputBuf);
    serializeLong(this.creationTimeUsec_, true, outputBuf);
    tag = 4;
    if (this.lastModificationTimeUsecExists_){
      serializeShort(tag, false, outputBuf);
      serializeLong(this.lastModificationTimeUsec_, true, outputBuf);
    }
    tag = 5;
    if (this.accessTimeUsecExists_){
      serializeShort(tag, false, outputBuf);
      serializeLong(this.accessTimeUsec_, true, outputBuf);
    }
    tag = 6;
    // File, Link and Dir are written independently; nothing here ties which of them are present to
    // type_.
    if (this.fileExists_){
      serializeShort(tag, false, outputBuf);
      this.file_.serializeMessageType(outputBuf, msgLenMap);
    }
    tag = 7;
    if (this.linkExists_){
      serializeShort(tag, false, outputBuf);
      this.link_.serializeMessageType(outputBuf, msgLenMap);
    }
    tag = 8;
    if (this.dirExists_){
      serializeShort(tag, false, outputBuf);
      this.dir_.serializeMessageType(outputBuf, msgLenMap);
    }
    // The outer length covers every nested message, since their bytes lie between this slot and
    // the end of the buffer.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) throw new InvalidInput();
    while (msgLen > 0) {
      int savedDataSize;
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (fieldTag == 1){
        this.typeExists_ = true;
        requiredTagsSeen.add(fieldTag);
        int intValueOftype_ = deSerializeInt(inputBuf, true, false);
        // An ordinal at or beyond the number of DentryType constants is rejected before indexing
        // into values().
        if (intValueOftype_ >= DentryType.values().length)
          throw new InvalidInput();
        this.type_ = DentryType.values()[intValueOftype_];
      } else if (fieldTag == 2){
        this.permissionsExists_ = true;
        requiredTagsSeen.add(fieldTag);
        // Reads into the Permissions object reset allocated, or the one already held.
        Permissions fieldPtr = permissionsMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 3){
        this.creationTimeUsecExists_ = true;
        requiredTagsSeen.add(fieldTag);
        this.creationTimeUsec_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 4){
        this.lastModificationTimeUsecExists_ = true;
        this.lastModificationTimeUsec_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 5){
        this.accessTimeUsecExists_ = true;
        this.accessTimeUsec_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 6){
        this.fileExists_ = true;
        File fieldPtr = fileMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 7){
        this.linkExists_ = true;
        Link fieldPtr = linkMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 8){
        this.dirExists_ = true;
        Dir fieldPtr = dirMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      // Subtracts the bytes this field consumed, including any nested message, so a nested body
      // counts once against the outer length.
      msgLen -= (savedDataSize - inputBuf.available());
    }
    if (msgLen < 0) throw new InvalidInput();
    // Requires type, permissions and creation time; the optional tags 4 to 8 never enter the set.
    if (requiredTagsSeen.size() < 3) throw new InvalidInput();
  }
  
  /**
   * Each value has a presence flag beside it; the flag alone decides whether serializeMessageType
   * writes the value.
   */
  private boolean typeExists_;
  private DentryType type_;
  private boolean permissionsExists_;
  private Permissions permissions_;
  private boolean creationTimeUsecExists_;
  private long creationTimeUsec_;
  private boolean lastModificationTimeUsecExists_;
  private long lastModificationTimeUsec_;
  private boolean accessTimeUsecExists_;
  private long accessTimeUsec_;
  private boolean fileExists_;
  private File file_;
  private boolean linkExists_;
  private Link link_;
  private boolean dirExists_;
  private Dir dir_;
}
