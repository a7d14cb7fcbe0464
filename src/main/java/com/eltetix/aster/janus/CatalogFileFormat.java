/*
 * Encodes and decodes a catalog that lists service names, each written as its own tag 1 entry in a
 * length-prefixed body. No field is required. An empty list encodes to only the four reserved
 * bytes, recorded with length zero, and decodes back to an empty list.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Catalog format holding a list of service names.
 */
public class CatalogFileFormat extends ProtocolMessage {
  private /* repeated */ Vector<String> serviceNames_;

  public CatalogFileFormat() {
    reset();
  }
  public Vector<String> serviceNames() {
    return serviceNames_;
  }
  /**
   * Returns the same live vector as serviceNames(); there is no presence flag to set.
   */
  public Vector<String> serviceNamesMutable() {
    return serviceNames_;
  }
  public void reset() {
    serviceNames_ = new Vector<String>();
  }
  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    // reserve space for the 4-byte message length
    for (int i=0; i < 4; i++) 
      outputBuf.write(0);

    short tag;
    tag = 1;
    // Names are written in vector order, so decoding, which appends, restores that order.
    if (serviceNames_.size() > 0) {
      for (int i=0; i < serviceNames_.size(); i++) {
        serializeShort(tag, false, outputBuf);
        serializeString(serviceNames_.get(i), true, outputBuf);
      }
    }

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    short fieldTag;
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();
    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      switch (fieldTag) {
        case 1:
          // Appends to the existing list, so decoding into a message that already holds names
          // keeps them ahead of the decoded ones.
          String serviceName = deSerializeString(inputBuf, true, true);
          serviceNames_.add(serviceName);
          break;
        default:
          int fieldLen = deSerializeInt(inputBuf, false, false);
          if (fieldLen < 0)
            throw new InvalidInput();
          inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative remainder means the last field ran past the declared length.
    if (msgLen < 0)
      throw new InvalidInput();
    if (requiredTagsSeen.size() < 0)
      throw new InvalidInput();
  }

}
