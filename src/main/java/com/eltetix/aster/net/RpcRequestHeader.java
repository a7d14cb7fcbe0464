/*
 * Holds the RPC request header as a set of optional fields, each with a value and a presence flag
 * that setters raise and reset() or the per-field Reset methods clear to defaults.
 * serializeMessageType writes a 4-byte length placeholder, then each present field as a short tag
 * from 1 to 8 followed by its value, and reports the length through msgLenMap for the caller to
 * patch. deSerializeMessageType reads that length, walks tag-value pairs in any order, skips
 * unknown tags, and rejects input lacking rpcId, requestSize or methodTag.
 */
package com.eltetix.aster.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class RpcRequestHeader extends ProtocolMessage {
  public RpcRequestHeader() {
    // Starts from the reset() defaults, so every presence flag begins false.
    reset();
  }

  /* Function to get rpcId**/
  public long rpcId() {
    return rpcId_;
  }

  /* Function to set rpcId**/
  public void rpcIdIs(long rpcId) {
    rpcIdExists_ = true;
    rpcId_ = rpcId;
  }

  /* Function to get requestSize**/
  public int requestSize() {
    return requestSize_;
  }

  /* Function to set requestSize**/
  public void requestSizeIs(int requestSize) {
    requestSizeExists_ = true;
    requestSize_ = requestSize;
  }

  /* Function to check if payloadSize exists */
  public boolean payloadSizeExists() {
    return payloadSizeExists_;
  }

  /* Function to remove payloadSize */
  public void payloadSizeReset() {
    payloadSizeExists_ = false;
    payloadSize_ = 0;
  }

  /* Function to get payloadSize**/
  public int payloadSize() {
    return payloadSize_;
  }

  /* Function to set payloadSize**/
  public void payloadSizeIs(int payloadSize) {
    payloadSizeExists_ = true;
    payloadSize_ = payloadSize;
  }

  /* Function to check if deadlineUsecs exists */
  public boolean deadlineUsecsExists() {
    return deadlineUsecsExists_;
  }

  /* Function to remove deadlineUsecs */
  public void deadlineUsecsReset() {
    deadlineUsecsExists_ = false;
    deadlineUsecs_ = 0;
  }

  /* Function to get deadlineUsecs**/
  public long deadlineUsecs() {
    return deadlineUsecs_;
  }

  /* Function to set deadlineUsecs**/
  public void deadlineUsecsIs(long deadlineUsecs) {
    deadlineUsecsExists_ = true;
    deadlineUsecs_ = deadlineUsecs;
  }

  /* Function to check if rcid exists */
  public boolean rcidExists() {
    return rcidExists_;
  }

  /* Function to remove rcid */
  public void rcidReset() {
    rcidExists_ = false;
    // -1 is also the reset() default, so a cleared rcid reads the same as one never set.
    rcid_ = -1;
  }

  /* Function to get rcid**/
  public long rcid() {
    return rcid_;
  }

  /* Function to set rcid**/
  public void rcidIs(long rcid) {
    rcidExists_ = true;
    rcid_ = rcid;
  }

  /* Function to get methodTag**/
  public int methodTag() {
    return methodTag_;
  }

  /* Function to set methodTag**/
  public void methodTagIs(int methodTag) {
    methodTagExists_ = true;
    methodTag_ = methodTag;
  }

  /* Function to check if serviceName exists */
  public boolean serviceNameExists() {
    return serviceNameExists_;
  }

  /* Function to remove serviceName */
  public void serviceNameReset() {
    serviceNameExists_ = false;
    serviceName_ = "";
  }

  /* Function to get serviceName**/
  public String serviceName() {
    return serviceName_;
  }

  /* Function to set serviceName**/
  public void serviceNameIs(String serviceName) {
    serviceNameExists_ = true;
    serviceName_ = serviceName;
  }

  /* Function to check if clusterIncarnation exists */
  public boolean clusterIncarnationExists() {
    return clusterIncarnationExists_;
  }

  /* Function to remove clusterIncarnation */
  public void clusterIncarnationReset() {
    clusterIncarnationExists_ = false;
    clusterIncarnation_ = 0;
  }

  /* Function to get clusterIncarnation**/
  public int clusterIncarnation() {
    return clusterIncarnation_;
  }

  /* Function to set clusterIncarnation**/
  public void clusterIncarnationIs(int clusterIncarnation) {
    clusterIncarnationExists_ = true;
    clusterIncarnation_ = clusterIncarnation;
  }

  @Override
  public void reset() {
    rpcIdExists_ = false;
    rpcId_ = 0;
    requestSizeExists_ = false;
    requestSize_ = 0;
    payloadSizeExists_ = false;
    payloadSize_ = 0;
    deadlineUsecsExists_ = false;
    deadlineUsecs_ = 0;
    rcidExists_ = false;
    // rcid is the only field defaulting to -1; the other numbers default to 0 and serviceName to
    // empty.
    rcid_ = -1;
    methodTagExists_ = false;
    methodTag_ = 0;
    serviceNameExists_ = false;
    serviceName_ = "";
    clusterIncarnationExists_ = false;
    clusterIncarnation_ = 0;
  }

  protected void
      serializeMessageType(ByteArrayOutputStream outputBuf,
                           HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // Offset of the 4-byte length placeholder; it becomes the msgLenMap key that tells the caller
    // where to patch the length.
    int msgLenIndx = outputBuf.size();
    // Message length will be patched later by caller
    // when length is known
    for (int i = 0; i < 4; ++i) {
      outputBuf.write(0);
    }

    short tag = 1;

    // rpcId, requestSize and methodTag are required and throw InvalidInput when unset; other
    // absent fields are simply left out.
    if (rpcIdExists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(rpcId_, true, outputBuf);
    } else {
      throw new InvalidInput("rpcId is required");
    }
    tag = 2;
    if (requestSizeExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(requestSize_, true, outputBuf);
    } else {
      throw new InvalidInput("requestSize is required");
    }
    tag = 3;
    if (payloadSizeExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(payloadSize_, true, outputBuf);
    }
    tag = 4;
    if (deadlineUsecsExists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(deadlineUsecs_, true, outputBuf);
    }
    tag = 5;
    if (rcidExists_) {
      serializeShort(tag, false, outputBuf);
      serializeLong(rcid_, true, outputBuf);
    }
    tag = 6;
    if (methodTagExists_) {
      serializeShort(tag, false, outputBuf);
      serializeInt(methodTag_, true, outputBuf);
    } else {
      throw new InvalidInput("methodTag is required");
    }
    tag = 7;
    if (serviceNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(serviceName_, true, outputBuf);
    }
    tag = 8;
    if (clusterIncarnationExists_) {
      serializeShort(tag, false, outputBuf);
      // Negative values are rejected with InvalidInput, after the tag has already been written to
      // the buffer.
      if(clusterIncarnation_ < 0) {
        throw new InvalidInput("clusterIncarnation_ is negative");
      }
      serializeInt(clusterIncarnation_, true, outputBuf);
    }
    // Set length of serialized message in bytes
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // The length excludes the 4-byte placeholder; a placeholder at offset 10 with the buffer grown
    // to 40 bytes gives 26.
    msgLenMap.put(msgLenIndx, msgLen);
  }

  /*
   *  Deserialize message
  */
  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
    // Only tags 1, 2 and 6 are added, and as a set it counts duplicates once, so a size of 3 means
    // all three required fields were seen.
    HashSet<Short> requiredTagsSeen = new HashSet<>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    // The declared length must fit in what remains of the input, checked before any field is read.
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    while (msgLen > 0) {
      // tag
      short fieldTag = deSerializeShort(inputBuf, false, false);
      // Tag bytes are charged here; the value's size is measured below from the drop in available
      // bytes.
      msgLen -= 2;
      int savedDataSize = inputBuf.available();

      if (fieldTag == 1) {
        rpcIdExists_ = true;
        requiredTagsSeen.add(fieldTag);
        rpcId_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 2) {
        requestSizeExists_ = true;
        requiredTagsSeen.add(fieldTag);
        requestSize_ = deSerializeInt(inputBuf, true, true);
      } else if (fieldTag == 3) {
        payloadSizeExists_ = true;
        payloadSize_ = deSerializeInt(inputBuf, true, true);
      } else if (fieldTag == 4) {
        deadlineUsecsExists_ = true;
        deadlineUsecs_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 5) {
        rcidExists_ = true;
        rcid_ = deSerializeLong(inputBuf, true, true);
      } else if (fieldTag == 6) {
        methodTagExists_ = true;
        requiredTagsSeen.add(fieldTag);
        methodTag_ = deSerializeInt(inputBuf, true, true);
      } else if (fieldTag == 7) {
        serviceNameExists_ = true;
        serviceName_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 8) {
        clusterIncarnationExists_ = true;
        clusterIncarnation_ = deSerializeInt(inputBuf, true, false);
      } else {
        // Unknown tags are skipped by reading an int length and skipping that many bytes, so a
        // header carrying tags this class does not know still decodes; a negative length is
        // invalid.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) {
          throw new InvalidInput();
        }
        inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A negative remainder means the last field ran past the declared length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }

    if (requiredTagsSeen.size() < 3) {
      throw new InvalidInput();
    }
  }


  /**
   * Each value field is paired with a flag; a value is serialized only when its flag is true.
   */
  private boolean rpcIdExists_;
  private long rpcId_;
  private boolean requestSizeExists_;
  private int requestSize_;
  private boolean payloadSizeExists_;
  private int payloadSize_;
  private boolean deadlineUsecsExists_;
  private long deadlineUsecs_;
  private boolean rcidExists_;
  private long rcid_;
  private boolean methodTagExists_;
  private int methodTag_;
  private boolean serviceNameExists_;
  private String serviceName_;
  private boolean clusterIncarnationExists_;
  private int clusterIncarnation_;
}
