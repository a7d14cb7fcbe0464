/*
 * Holds a get-attributes response: a required response header plus an optional path, size, file
 * type, modification time, mode and existence flag. Each optional field has a presence flag that
 * its ...Is setter sets and its ...Reset method clears. serializeMessageType writes the header and
 * then, in tag order 2 to 7, only the fields marked present, reserving a four-byte length slot
 * whose offset and length go into the caller's map. deSerializeMessageType reads tagged fields
 * back until the declared length is used, and requires only the header.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class GetAttrRes extends ProtocolMessage {
  public GetAttrRes() {
    reset();
  }

  public ResponseHeader header() { return header_; }
  /**
   * Sets the presence flag even when the caller leaves the header untouched, which is what lets
   * serializeMessageType pass its header check.
   */
  public ResponseHeader headerMutable() {
    headerExists_ = true;
    if (header_ == null) {
      header_ = new ResponseHeader();
    }
    return header_;
  }

  public boolean pathExists() { return pathExists_; }
  public void pathReset() { pathExists_ = false; path_ = ""; }
  public String path() { return path_; }
  public void pathIs(String path) {
    pathExists_ = true;
    path_ = path;
  }

  public boolean sizeBytesExists() { return sizeBytesExists_; }
  public void sizeBytesReset() { sizeBytesExists_ = false; sizeBytes_ = 0L; }
  public long sizeBytes() { return sizeBytes_; }
  public void sizeBytesIs(long sizeBytes) {
    sizeBytesExists_ = true;
    sizeBytes_ = sizeBytes;
  }

  public boolean typeExists() { return typeExists_; }
  /**
   * Falls back to the first FileType constant, the same value reset uses.
   */
  public void typeReset() { typeExists_ = false; type_ = FileType.values()[0]; }
  public FileType type() { return type_; }
  public void typeIs(FileType type) {
    typeExists_ = true;
    type_ = type;
  }

  public boolean mtimeSecsExists() { return mtimeSecsExists_; }
  public void mtimeSecsReset() { mtimeSecsExists_ = false; mtimeSecs_ = 0L; }
  public long mtimeSecs() { return mtimeSecs_; }
  public void mtimeSecsIs(long mtimeSecs) {
    mtimeSecsExists_ = true;
    mtimeSecs_ = mtimeSecs;
  }

  public boolean modeExists() { return modeExists_; }
  public void modeReset() { modeExists_ = false; mode_ = 0; }
  public int mode() { return mode_; }
  public void modeIs(int mode) {
    modeExists_ = true;
    mode_ = mode;
  }

  public boolean existsExists() { return existsExists_; }
  /**
   * The default is true, so a response that never calls existsIs reports existence as true locally
   * while leaving tag 7 out of the output.
   */
  public void existsReset() { existsExists_ = false; exists_ = true; }
  public boolean exists() { return exists_; }
  public void existsIs(boolean exists) {
    existsExists_ = true;
    exists_ = exists;
  }
  /**
   * header_ is replaced with a new ResponseHeader, so a header handed out earlier by headerMutable
   * is no longer part of this message.
   */
  public void reset() {
    headerExists_ = false;
    header_ = new ResponseHeader();
    pathExists_ = false;
    path_ = "";
    sizeBytesExists_ = false;
    sizeBytes_ = 0L;
    typeExists_ = false;
    type_ = FileType.values()[0];
    mtimeSecsExists_ = false;
    mtimeSecs_ = 0L;
    modeExists_ = false;
    mode_ = 0;
    existsExists_ = false;
    exists_ = true;
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer,Integer> msgLenMap)
                                      throws InvalidInput  {
    // Start of the four-byte length slot. The msgLen computed below excludes the slot itself.
    int msgLenIndx = outputBuf.size();
    // placeholder for the message length, recorded in msgLenMap below
    for (int i = 0; i < 4; i++) {
      outputBuf.write(0);
    }
    {
      short tag = 1;
      if (!headerExists_) {
        throw new InvalidInput("header is required");
      }
      serializeShort(tag, false, outputBuf);
      header_.serializeMessageType(outputBuf, msgLenMap);
    }
    {
      short tag = 2;
      if (pathExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(path_, true, outputBuf);
      }
    }
    {
      short tag = 3;
      if (sizeBytesExists_) {
        serializeShort(tag, false, outputBuf);
        serializeLong(sizeBytes_, true, outputBuf);
      }
    }
    {
      short tag = 4;
      if (typeExists_) {
        serializeShort(tag, false, outputBuf);
        // The enum is sent as its ordinal, so reordering or inserting FileType constants changes
        // what existing numbers mean on the wire.
        serializeInt(type_.ordinal(), true, outputBuf);
      }
    }
    {
      short tag = 5;
      if (mtimeSecsExists_) {
        serializeShort(tag, false, outputBuf);
        serializeLong(mtimeSecs_, true, outputBuf);
      }
    }
    {
      short tag = 6;
      if (modeExists_) {
        serializeShort(tag, false, outputBuf);
        serializeInt(mode_, true, outputBuf);
      }
    }
    {
      short tag = 7;
      if (existsExists_) {
        serializeShort(tag, false, outputBuf);
        serializeBoolean(exists_, true, outputBuf);
      }
    }
    // Includes the nested header's bytes, since they were written between the slot and here.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
                                        throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // Fields absent from the input keep their current values, because nothing here resets them.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      // The snapshot is taken after the tag, so the difference below counts the whole field body,
      // including the length prefix of an unknown field.
      int savedDataSize = inputBuf.available();
      if (fieldTag == (short) 1) {
        headerExists_ = true;
        requiredTagsSeen.add(fieldTag);
        ResponseHeader fieldPtr = headerMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      } else if (fieldTag == (short) 2) {
        pathExists_ = true;
        path_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == (short) 3) {
        sizeBytesExists_ = true;
        sizeBytes_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == (short) 4) {
        typeExists_ = true;
        int intValueOftype_ = deSerializeInt(inputBuf, true, false);
        // Rejects ordinals at or past the number of constants: with three constants, a value of 3
        // throws.
        if (intValueOftype_ >= FileType.values().length) {
          throw new InvalidInput();
        }
        type_ = FileType.values()[intValueOftype_];
      } else if (fieldTag == (short) 5) {
        mtimeSecsExists_ = true;
        mtimeSecs_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == (short) 6) {
        modeExists_ = true;
        mode_ = deSerializeInt(inputBuf, true, true);
      } else if (fieldTag == (short) 7) {
        existsExists_ = true;
        exists_ = deSerializeBoolean(inputBuf, true, true);
      } else {
        // For example, an unknown tag with length 6 consumes the length prefix plus 6 bytes, and
        // all of that is taken off msgLen at the end of the iteration.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative value means the last field ran past the declared length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Only the header is required here; every other tag is optional.
    if (requiredTagsSeen.size() < 1) {
      throw new InvalidInput();
    }
  }
  private boolean headerExists_;
  private ResponseHeader header_;
  private boolean pathExists_;
  private String path_;
  private boolean sizeBytesExists_;
  private long sizeBytes_;
  private boolean typeExists_;
  private FileType type_;
  private boolean mtimeSecsExists_;
  private long mtimeSecs_;
  private boolean modeExists_;
  private int mode_;
  private boolean existsExists_;
  private boolean exists_;
}
