/*
 * Identifies a node by ip and port, both required, plus an optional hostname. It converts them to
 * and from the tagged, length-prefixed form used by the other messages.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class NodeInfo extends ProtocolMessage {
  private boolean ipExists_;
  private String ip_;

  private boolean portExists_;
  /**
   * Held as a Java short, so a port value is limited to -32768 to 32767.
   */
  private short port_;

  private boolean hostnameExists_;
  private String hostname_;

  public NodeInfo() {
    super();
    reset();
  }
  public String  ip() { return ip_; }
  public void    ipIs(String ip) {
    ipExists_ = true;
    ip_ = ip;
  }

  public short  port() { return port_; }
  public void   portIs(short port) {
    portExists_ = true;
    port_ = port;
  }

  public boolean hostnameExists() { return hostnameExists_; }
  public void    hostnameReset() {
    hostnameExists_ = false;
    hostname_ = "";
  }
  public String  hostname() { return hostname_; }
  public void    hostnameIs(String hostname) {
    hostnameExists_ = true;
    hostname_ = hostname;
  }

  /**
   * Clears all three fields, so ip and port must be set again before serializing.
   */
  public void reset() {
    ipExists_  = false;
    ip_  =  "";
    portExists_  = false;
    port_  =  0;
    hostnameExists_  = false;
    hostname_  =  "";
  }
  protected void serializeMessageType(
      ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap)
      throws ProtocolMessage.InvalidInput {
    int msgLenIndx = outputBuf.size();
		for (int i = 0; i < 4; i++)
		  outputBuf.write(0);
    short fieldId = 1;
    if (!ipExists_)
      throw new ProtocolMessage.InvalidInput("ip is required");
    serializeShort(fieldId, false, outputBuf); 
    serializeString(ip_, true, outputBuf);
    fieldId = 2;
    if (!portExists_)
      throw new ProtocolMessage.InvalidInput("port is required");
    serializeShort(fieldId, false, outputBuf); 
    // Negative ports are refused. A port such as 40000 cast to short becomes -25536 and would be
    // rejected here.
    if (port_ < 0)
      throw new ProtocolMessage.InvalidInput("port_ is negative");
    serializeShort(port_, true, outputBuf);
    fieldId = 3;
    if (hostnameExists_) {
      serializeShort(fieldId, false, outputBuf); 
      serializeString(hostname_, true, outputBuf);
    }
    // Body length covers every tag and value after the placeholder. For example, ending at 37 with
    // the placeholder at 5 gives 37 - 5 - 4 = 28.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(new Integer(msgLenIndx), new Integer(msgLen));
  }
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws
      ProtocolMessage.InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // Stops decoding when the declared length exceeds the bytes still available.
    if (inputBuf.available() < msgLen)
      throw new ProtocolMessage.InvalidInput();
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen = msgLen - 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        ipExists_ = true;
        requiredTagsSeen.add((Short) fieldTag);

        ip_ = deSerializeString(inputBuf, true, true);
      }
      else if (fieldTag == 2) {
        portExists_ = true;
        requiredTagsSeen.add((Short) fieldTag);

        // The port is read with different helper flags than the string and long fields, and the
        // value is stored as read.
        port_ = deSerializeShort(inputBuf, true, false);
      }
      else if (fieldTag == 3) {
        hostnameExists_ = true;

        hostname_ = deSerializeString(inputBuf, true, true);
      }
      else {
        // Unknown tags are skipped by their int length prefix, so newer fields can be ignored.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new ProtocolMessage.InvalidInput();
        inputBuf.skip(fieldLen);
      }
      // Subtracts the bytes this field's value used, measured through available().
      msgLen = msgLen - (savedDataSize - inputBuf.available());
    }
    // A negative remainder means a field overran the declared length.
    if (msgLen < 0)
      throw new ProtocolMessage.InvalidInput();
    // Both ip and port tags must have been seen, and repeated tags count once.
    if (requiredTagsSeen.size() < 2)
      throw new ProtocolMessage.InvalidInput();
  }
}
