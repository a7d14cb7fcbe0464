/*
 * Base for binary messages that subclasses encode and decode by calling the static helpers from
 * serializeMessageType and deSerializeMessageType. serialize writes a version byte of 1, lets the
 * subclass append its fields while recording the offsets of any length slots to fill in later,
 * then overwrites each recorded 4-byte slot with its final value. deSerialize clears the object
 * with reset, rejects any version other than 1, lets the subclass read its fields, and returns how
 * many bytes were consumed. Strings go through a shared UTF-8 encoder and decoder that are locked
 * around each use, because a single CharsetEncoder or CharsetDecoder must not be used by several
 * threads at once.
 */
package com.eltetix.aster.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * ProtocolMessage class API supports both serialization and de-serialization
 * of messages. Primitive types are fixed sized and little-endian.
 *
 * For all variable sized members (strings, byte[]), we use a 4 byte tag
 * prior to the data to denote the number of elements.
 */
public abstract class ProtocolMessage {
  
  /**
   * Thrown for malformed, truncated or unencodable input, usually without a message.
   */
  public static class InvalidInput extends Exception {
    public InvalidInput() {
    }

    public InvalidInput(String msg) {
      super(msg);
    }
  }

  /**
   * Serializes the message, prefixed with a one byte version.
   * For fixed size datatypes, length is only encoded when requested.
   */
  public byte[] serialize()
  throws InvalidInput {
    ByteArrayOutputStream outputBuf = new ByteArrayOutputStream();
    
    byte version = 1;
    // Written without a length tag, so the version occupies exactly byte 0 and every subclass
    // offset counts from there.
    serializeByte(version, false, outputBuf);

    /**
     * Maps the offset of each 4 byte length tag to the length value that
     * is patched in once the message is fully serialized.
     */
    HashMap<Integer, Integer> msgLenMap = new HashMap<Integer, Integer>();

    // Subclass fields follow the version byte; each key the subclass puts in msgLenMap must be the
    // offset of a 4-byte slot it has already written to outputBuf.
    serializeMessageType(outputBuf, msgLenMap);

    byte[] ret = outputBuf.toByteArray();

    /**
     * For all the fields which had a length tag recorded, patch
     * them with the real length values.
     */
    Set<Integer> keySet = msgLenMap.keySet();
    Iterator<Integer> iter = keySet.iterator();
    while (iter.hasNext()) {
      // Example: offset 5 mapped to 12 writes 0C 00 00 00 into ret[5] through ret[8], replacing
      // whatever placeholder the subclass wrote there.
      int offset = iter.next();
      int msgLen = msgLenMap.get(offset);

      ByteArrayOutputStream patchBuf = new ByteArrayOutputStream();
      serializeInt(msgLen, false, patchBuf);
      byte[] patchBytes = patchBuf.toByteArray();

      for (int i=0; i<4; i++) {
        ret[offset+i] = patchBytes[i];
      }
    }

    return ret;
  }
  
  /**
   * Requires the buffer to hold exactly one message; any trailing bytes throw InvalidInput.
   */
  public int deSerialize(byte[] inputBytes)
  throws InvalidInput {
    return deSerialize(inputBytes, true);
  }

  public int deSerialize(byte[] inputBytes,
                         boolean consumeAll)
  throws InvalidInput {
    // Clears values left over from any earlier message before reading.
    reset();

    int inputSize = inputBytes.length;
    ByteArrayInputStream inputBuf = new ByteArrayInputStream(inputBytes);
    
    byte version = deSerializeByte(inputBuf, false, true);
    if (version != 1) {
      throw new InvalidInput();
    }
    deSerializeMessageType(inputBuf);

    // With consumeAll false, the caller may pass a buffer that holds further data after this
    // message.
    if (consumeAll && inputBuf.available()!=0) {
      throw new InvalidInput();
    }

    // Bytes consumed: for 20 input bytes with 3 left unread, the result is 17.
    return (inputSize-inputBuf.available());
  }
  
  public abstract void reset();
  
  /**
   * Copies by round-tripping src through its byte form, so src must produce bytes this subclass
   * can read, and only fields written by serializeMessageType carry over.
   */
  public void cloneFrom(ProtocolMessage src)
  throws InvalidInput {
    byte[] clone = src.serialize();
    deSerialize(clone);
  }
  
  public static void serializeBoolean(
      boolean val,
      boolean hasLength,
      ByteArrayOutputStream outputBuf) {
    // true becomes 1 and false becomes 0; deSerializeBoolean treats any nonzero byte as true.
    byte convertedVal = val?(byte)1:0;
    serializeByte(convertedVal, hasLength, outputBuf);
  }
  
  public static void serializeByte(
      byte val,
      boolean hasLength,
      ByteArrayOutputStream outputBuf) {
    final int len=1;
    if (hasLength) {
      serializeInt(len, false, outputBuf);
    }
    ByteBuffer buf = ByteBuffer.allocate(len);
    buf = buf.order(ByteOrder.LITTLE_ENDIAN);
    buf.put(val);
    outputBuf.write(buf.array(), 0, len);
  }

  public static void serializeShort(
      short val,
      boolean hasLength,
      ByteArrayOutputStream outputBuf) {
    final int len=2;
    if (hasLength) {
      serializeInt(len, false, outputBuf);
    }
    ByteBuffer buf = ByteBuffer.allocate(len);
    buf = buf.order(ByteOrder.LITTLE_ENDIAN);
    buf.putShort(val);
    outputBuf.write(buf.array(), 0, len);
  }

  public static void serializeInt(
      int val,
      boolean hasLength,
      ByteArrayOutputStream outputBuf) {
    final int len=4;
    if (hasLength) {
      // With hasLength set, an int takes 8 bytes: a tag of 04 00 00 00 followed by the value.
      serializeInt(len, false, outputBuf);
    }
    ByteBuffer buf = ByteBuffer.allocate(len);
    buf = buf.order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(val);
    outputBuf.write(buf.array(), 0, len);
  }

  public static void serializeLong(
      long val, 
      boolean hasLength, 
      ByteArrayOutputStream outputBuf) {
    final int len=8;
    if (hasLength) {
      serializeInt(len, false, outputBuf); 
    }
    ByteBuffer buf = ByteBuffer.allocate(len);
    buf = buf.order(ByteOrder.LITTLE_ENDIAN);
    buf.putLong(val);
    outputBuf.write(buf.array(), 0, len);
  }
  
  public static void serializeDouble(
      double val,
      boolean hasLength,
      ByteArrayOutputStream outputBuf) {
    final int len = 8;
    if (hasLength) {
      serializeInt(len, false, outputBuf);
    }
    ByteBuffer buf = ByteBuffer.allocate(len);
    buf = buf.order(ByteOrder.LITTLE_ENDIAN);
    buf.putDouble(val);
    outputBuf.write(buf.array(), 0, len);    
  }
  
  public static void serializeString(
      String val,
      boolean hasLength,
      ByteArrayOutputStream outputBuf) 
  throws InvalidInput {
    byte[] arr = null;
    try {
      // The tag is the UTF-8 byte count, not the char count: "é" has length 1 but writes a tag of
      // 2 and then 2 bytes. hasLength is ignored, and the tag is always written.
      arr = val.getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new InvalidInput(e.getMessage());
    }
    int sz = arr.length;
    serializeInt(sz, false, outputBuf);

    if (val.length() == 0) {
      // Empty string is encoded as its length only.
      return;
    }

    outputBuf.write(arr, 0, sz);
  }

  public static void serializeUtf8String(
      String val,
      boolean hasLength,
      ByteArrayOutputStream outputBuf)
  throws InvalidInput {
    byte[] arr = null;
    try {
      synchronized (_encoder) {
        // The encode result is discarded because it serves only as a check: the encoder reports
        // unpaired surrogates as CharacterCodingException, which becomes InvalidInput, whereas
        // getBytes would quietly substitute a replacement byte.
        _encoder.encode(CharBuffer.wrap(val));
      }
      arr = val.getBytes("UTF-8");
    } catch (CharacterCodingException e) {
      throw new InvalidInput(e.getMessage());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 encoding not found.");
    }
    int sz = arr.length;
    serializeInt(sz, false, outputBuf);
    if (val.length() == 0) {
      // Empty string is encoded as its length only.
      return;
    }
    outputBuf.write(arr, 0, sz);
  }

  public static void serializeByteArray(
      byte[] val,
      boolean hasLength,
      ByteArrayOutputStream outputBuf)
  throws InvalidInput {
    // always has length
    assert hasLength;

    int sz = val.length;
    serializeInt(sz, false, outputBuf);
    if (sz == 0) {
      // Empty array is encoded as its length only.
      return;
    }
    outputBuf.write(val, 0, sz);
  }

  public static boolean deSerializeBoolean(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk)
  throws InvalidInput {
    // negativeOk is forced to true so that bytes above 127 read as true instead of throwing.
    final byte val = deSerializeByte(inputBuf, hasLength, true);
    return val != 0;
  }

  public static byte deSerializeByte(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk)
  throws InvalidInput {
    final int len=1;
    if (hasLength) {
      // The tag is read with negativeOk false, so a negative tag throws, and any tag other than
      // the field's fixed size is rejected.
      int sz = deSerializeInt(inputBuf, false, false);
      if (sz != len) {
        throw new InvalidInput();
      }
    }
    // Checked up front so a truncated buffer throws InvalidInput instead of a short read leaving
    // zeros in arr.
    if (inputBuf.available() < len) {
      throw new InvalidInput();
    }
    byte[] arr = new byte[len];
    inputBuf.read(arr, 0, len);
    // With negativeOk false, bytes are limited to 0 through 127; the wider types apply the same
    // check and reject any value whose top bit is set.
    if (!negativeOk && arr[0] < 0) {
      throw new InvalidInput();
    }
    return arr[0];
  }

  public static short deSerializeShort(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk)
  throws InvalidInput {
    final int len=2;
    if (hasLength) {
      int sz = deSerializeInt(inputBuf, false, false);
      if (sz != len) {
        throw new InvalidInput();
      }
    }
    if (inputBuf.available() < len) {
      throw new InvalidInput();
    }
    byte[] arr = new byte[len];
    inputBuf.read(arr, 0, len);
    ByteBuffer buf = ByteBuffer.wrap(arr);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    short ret = buf.getShort();
    if (!negativeOk && ret < 0) {
      throw new InvalidInput();
    }
    return ret;
  }

  public static int deSerializeInt(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk)
  throws InvalidInput {
    final int len = 4;
    if (hasLength) {
      int sz = deSerializeInt(inputBuf, false, false);
      if (sz != len) {
        throw new InvalidInput();
      }
    }
    if (inputBuf.available() < len) {
      throw new InvalidInput();
    }
    byte[] arr = new byte[len];
    inputBuf.read(arr, 0, len);
    ByteBuffer buf = ByteBuffer.wrap(arr);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    int ret = buf.getInt();
    if (!negativeOk && ret < 0) {
      throw new InvalidInput();
    }
    return ret;
  }

  public static long deSerializeLong(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk) 
  throws InvalidInput {
    final int len=8;
    if (hasLength) {
      int sz = deSerializeInt(inputBuf, false, false);
      if (sz != len) {
        throw new InvalidInput();
      }
    }
    if (inputBuf.available() < len) {
      throw new InvalidInput();
    }
    byte[] arr = new byte[len];
    inputBuf.read(arr, 0, len);
    ByteBuffer buf = ByteBuffer.wrap(arr);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    long ret = buf.getLong();
    if (!negativeOk && ret < 0) {
      throw new InvalidInput();
    }
    return ret;
  }

  public static double deSerializeDouble(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk)
  throws InvalidInput {
    final int len = 8;
    if (hasLength) {
      int sz = deSerializeInt(inputBuf, false, false);
      if (sz != len) {
        throw new InvalidInput();
      }
    }
    if (inputBuf.available() < len) {
      throw new InvalidInput();
    }
    byte[] arr = new byte[len];
    inputBuf.read(arr, 0, len);
    ByteBuffer buf = ByteBuffer.wrap(arr);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    // negativeOk has no effect here, and negative doubles are always accepted.
    double ret = buf.getDouble();
    return ret;
  }
  
  public static String deSerializeString(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk)
  throws InvalidInput {
    // always has length
    assert hasLength;

    // The tag is read as non-negative, and that many bytes must remain; for example, a tag of 10
    // with 6 bytes left throws.
    int strSize = deSerializeInt(inputBuf, false, false);
    if (inputBuf.available() < strSize || strSize < 0) {
      throw new InvalidInput();
    }

    byte[] arr = new byte[strSize];
    inputBuf.read(arr, 0, strSize);
    try {
      synchronized (_decoder) {
        return _decoder.decode(ByteBuffer.wrap(arr)).toString();
      }
    } catch (CharacterCodingException e) {
      // Not UTF-8 text (the GSS tokens of ClientsAuthDataSso): one char per byte.
      return new String(arr, StandardCharsets.ISO_8859_1);
    }
  }

  /**
   * Same layout as deSerializeString, but bytes that are not valid UTF-8 throw InvalidInput
   * instead of falling back to one char per byte.
   */
  public static String deSerializeUtf8String(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk)
  throws InvalidInput {
    assert hasLength;

    int strSize = deSerializeInt(inputBuf, false, false);
    if (inputBuf.available() < strSize || strSize < 0) {
      throw new InvalidInput();
    }

    byte[] arr = new byte[strSize];
    inputBuf.read(arr, 0, strSize);
    try {
      CharBuffer charBufOut;
      synchronized (_decoder) {
        charBufOut = _decoder.decode(ByteBuffer.wrap(arr));
      }
      return charBufOut.toString();
    } catch (CharacterCodingException e) {
      throw new InvalidInput(e.getMessage());
    }
  }

  public static byte[] deSerializeByteArray(
      ByteArrayInputStream inputBuf,
      boolean hasLength,
      boolean negativeOk)
  throws InvalidInput {
    assert hasLength;

    // A tag of 0 yields an empty array, matching the length-only encoding that serializeByteArray
    // writes for empty input.
    int inputSz = deSerializeInt(inputBuf, false, false); 
    if (inputBuf.available() < inputSz || inputSz < 0) {
      throw new InvalidInput();
    }
    byte[] byteArr = new byte[inputSz];
    inputBuf.read(byteArr, 0, inputSz);
    return byteArr;
  }

  /**
   * Must append every field to outputBuf; to defer a length, write a 4-byte placeholder and map
   * its offset, counted from the version byte, to the real value.
   */
  protected abstract void
  serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap <Integer, Integer> msgLenMap)
  throws InvalidInput;
  
  /**
   * Must read fields in the same order serializeMessageType wrote them; inputBuf is already
   * positioned past the version byte.
   */
  protected abstract void
  deSerializeMessageType(
      ByteArrayInputStream inputBuf)
  throws InvalidInput;
  
  /**
   * Encoders and decoders from newEncoder and newDecoder report malformed input by default, which
   * is what lets the catch blocks above see CharacterCodingException.
   */
  protected static final CharsetEncoder _encoder = Charset.forName("UTF-8").newEncoder();
  protected static final CharsetDecoder _decoder = Charset.forName("UTF-8").newDecoder();
};
