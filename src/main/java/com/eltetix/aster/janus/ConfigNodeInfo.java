/*
 * Holds a node's identifier, its network address as a nested NodeInfo record, and an optional boot
 * time in microseconds, and converts them to and from a tagged byte format using the
 * ProtocolMessage helpers. Setters mark each field present through a paired flag. Serialization
 * throws when a required flag is unset and leaves out optional fields whose flag is clear. The
 * outer message writes the nested NodeInfo inline under tag 2, and both levels share one msgLenMap
 * for their length placeholders. Deserialization reads a length prefix, then walks tagged fields
 * until that length is used up, skipping tags it does not know.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ConfigNodeInfo extends ProtocolMessage {
  public ConfigNodeInfo() {
    reset();
  }

  /**
   * Address part of the outer message: ip and port are required on the wire, and hostname is
   * optional under tag 3.
   */
  public static class NodeInfo extends ProtocolMessage {
    public NodeInfo() {
      reset();
    }

    public String ip() {
      return ip_;
    }

    public void ipIs(String ip) {
      ipExists_ = true;
      ip_ = ip;
    }

    public short port() {
      return port_;
    }

    public void portIs(short port) {
      portExists_ = true;
      port_ = port;
    }

    public boolean hostnameExists() {
      return hostnameExists_;
    }

    /**
     * Clearing the flag makes serializeMessageType leave tag 3 out entirely, not write an empty
     * string.
     */
    public void hostnameReset() {
      hostnameExists_ = false;
      hostname_ = "";
    }

    public String hostname() {
      return hostname_;
    }

    public void hostnameIs(String hostname) {
      hostnameExists_ = true;
      hostname_ = hostname;
    }

    /**
     * Clears every presence flag; the zero and empty values are only fillers, since serialization
     * checks the flags, not the values.
     */
    public void reset() {
      ipExists_ = false;
      ip_ = "";
      portExists_ = false;
      port_ = 0;
      hostnameExists_ = false;
      hostname_ = "";
    }

    protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
        throws InvalidInput {
      // Reserves four zero bytes for the body length. This method never fills them; it only
      // records in msgLenMap the placeholder's offset and the byte count written after it.
      int msgLenIndx = outputBuf.size();
      for (int i = 0; i < 4; i++)
        outputBuf.write(0);

      short tag = 1;
      // Each required check runs just before its field is written, so a failure on port leaves the
      // ip field already appended to outputBuf.
      if (!ipExists_)
        throw new InvalidInput("ip is required");

      serializeShort(tag, false, outputBuf);
      serializeString(ip_, true, outputBuf);

      tag = 2;
      if (!portExists_)
        throw new InvalidInput("port is required");

      serializeShort(tag, false, outputBuf);

      // The port is held as a signed short, so a port above 32767 set through a cast, such as
      // 40000 stored as -25536, is rejected here.
      if (port_ < 0)
        throw new InvalidInput("port_ is negative");

      serializeShort(port_, true, outputBuf);

      tag = 3;
      if (hostnameExists_) {
        serializeShort(tag, false, outputBuf);
        serializeString(hostname_, true, outputBuf);
      }

      // The length excludes the placeholder itself: a placeholder at offset 10 with the buffer
      // ending at 30 gives a length of 16.
      int msgLen = outputBuf.size() - msgLenIndx - 4;
      msgLenMap.put(msgLenIndx, msgLen);
    }

    protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
        throws InvalidInput {
      short fieldTag;
      HashSet<Short> requiredTagsSeen = new HashSet<Short>();
      // Fields absent from the input keep whatever values they held before this call.
      int msgLen = deSerializeInt(inputBuf, false, true);
      if (inputBuf.available() < msgLen)
        throw new InvalidInput();

      // Starting from msgLen 12, a tag takes 2 (10 left) and a field consuming 6 bytes leaves 4.
      // Another tag leaves 2, and a 2-byte field ends the loop at 0, while a 4-byte field there
      // would leave -2.
      while (msgLen > 0) {
        fieldTag = deSerializeShort(inputBuf, false, false);
        msgLen -= 2;
        // The bytes a field consumes are measured from the drop in available(), so string, short
        // and skipped fields are all charged the same way.
        int savedDataSize = inputBuf.available();
        if (fieldTag == 1) {
          ipExists_ = true;
          requiredTagsSeen.add(fieldTag);
          ip_ = deSerializeString(inputBuf, true, true);
        }
        else
        if (fieldTag == 2) {
          portExists_ = true;
          requiredTagsSeen.add(fieldTag);
          port_ = deSerializeShort(inputBuf, true, false);
        }
        else
        if (fieldTag == 3) {
          hostnameExists_ = true;
          hostname_ = deSerializeString(inputBuf, true, true);
        }
        else {
          // Unknown tags carry an int length. The available() difference charges both that length
          // and the skipped bytes against msgLen.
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


      // Only tags 1 and 2 enter the set, and a repeated tag adds nothing, so this fails whenever
      // ip or port is absent.
      if (requiredTagsSeen.size() < 2)
        throw new InvalidInput();

    }
    private boolean ipExists_;
    private String ip_;
    private boolean portExists_;
    private short port_;
    private boolean hostnameExists_;
    private String hostname_;
  }
  public String nodeId() {
    return nodeId_;
  }
  public void nodeIdIs(String nodeId) {
    nodeIdExists_ = true;
    nodeId_ = nodeId;
  }
  public NodeInfo nodeInfo() {
    return nodeInfo_;
  }
  /**
   * Marks the nested record present and returns it for in-place edits. nodeInfo() does not set the
   * flag, so a record filled only through that getter is still rejected by serializeMessageType.
   */
  public NodeInfo nodeInfoMutable() {
    nodeInfoExists_ = true;
    if (nodeInfo_ == null)
      nodeInfo_ = new NodeInfo();

    return nodeInfo_;
  }
  public boolean bootTimeUsecsExists() {
    return bootTimeUsecsExists_;
  }
  /**
   * -1 is the value held while the boot time is absent.
   */
  public void bootTimeUsecsReset() {
    bootTimeUsecsExists_ = false;
    bootTimeUsecs_ = -1;
  }
  public long bootTimeUsecs() {
    return bootTimeUsecs_;
  }
  public void bootTimeUsecsIs(long bootTimeUsecs) {
    bootTimeUsecsExists_ = true;
    bootTimeUsecs_ = bootTimeUsecs;
  }

  public void reset() {
    nodeIdExists_ = false;
    nodeId_ = "";
    nodeInfoExists_ = false;
    nodeInfo_ = new NodeInfo();
    bootTimeUsecsExists_ = false;
    bootTimeUsecs_ = -1;
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap)
      throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++)
      outputBuf.write(0);

    short tag = 1;
    if (!nodeIdExists_)
      throw new InvalidInput("nodeId is required");

    serializeShort(tag, false, outputBuf);
    serializeString(nodeId_, true, outputBuf);

    tag = 2;
    if (!nodeInfoExists_)
      throw new InvalidInput("nodeInfo is required");

    serializeShort(tag, false, outputBuf);
    // The nested record writes its own length placeholder and adds its own entry to the shared
    // msgLenMap, so this message's length counts the child's four-byte prefix plus its body.
    nodeInfo_.serializeMessageType(outputBuf, msgLenMap);

    tag = 3;
    if (bootTimeUsecsExists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(bootTimeUsecs_, true, outputBuf);
    }

    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    short fieldTag;
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen)
      throw new InvalidInput();

    while (msgLen > 0) {
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      int savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
        nodeIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        nodeId_ = deSerializeString(inputBuf, true, true);
      }
      else
      if (fieldTag == 2) {
        nodeInfoExists_ = true;
        requiredTagsSeen.add(fieldTag);
        // The child reads its own length prefix, and the available() difference then charges that
        // prefix and the child's body against this message's msgLen.
        NodeInfo fieldPtr = nodeInfoMutable();
        fieldPtr.deSerializeMessageType(inputBuf);
      }
      else
      if (fieldTag == 3) {
        bootTimeUsecsExists_ = true;
        bootTimeUsecs_ = deSerializeLong(inputBuf, true, true);
      }
      else {
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0)
          throw new InvalidInput();

        inputBuf.skip(fieldLen);
      }
      msgLen -= savedDataSize - inputBuf.available();
    }
    if (msgLen < 0)
      throw new InvalidInput();


    if (requiredTagsSeen.size() < 2)
      throw new InvalidInput();

  }
  private boolean nodeIdExists_;
  private String nodeId_;
  private boolean nodeInfoExists_;
  private NodeInfo nodeInfo_;
  private boolean bootTimeUsecsExists_;
  private long bootTimeUsecs_;
}
