package com.eltetix.aster.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Header of an RPC reply. Each field has an Exists flag beside its value, and rpcId is the only
 * field required when writing or reading.
 */
public class RpcResponseHeader extends ProtocolMessage {

  /**
   * The reply to an RPC may indicate one of the following status codes.
   * The success of an RPC is not indicated here (this is defined by
   * does the appStatus_ == 0).
   * Though the status field is optional in the header, the responder
   * must always set it to one of the following values.
   */
  public static enum RpcStatus {
    /**
     * The status goes on the wire as its ordinal, so reordering or inserting constants changes the
     * wire value of every later status.
     */
    Ok,             // Everything is good.
    AppError,       // There was an error in the application, look at appStatus.
    MethodError,    // The requested method is not known to the recipient.
    Timeout,        // There was a server side timeout while processing the rpc.
    TransportError, // There was a transport level error, for example,
                    // unable to parse the request or deserialize the request
                    // protobuf.
    StatusCount;
  };

  /**
   * reset() starts every field at its default with no Exists flag set.
   */
  public RpcResponseHeader() { reset(); }

  /**
   * get the value of the field "rpcId"
   */
  public long rpcId() { return rpcId_; }

  /**
   * set the value of the field "rpcId"
   */
  public void rpcIdIs(long v) { rpcIdExists_ = true; rpcId_ = v; }

  /**
   * whether or not status was set
   */
  public boolean statusExists() { return statusExists_; }

  /**
   * unset the field "status" in this message
   */
  public void statusReset() { statusExists_ = false; status_ = RpcStatus.Ok; }

  /**
   * get the value of the field "status"
   */
  public RpcStatus status() { return status_; }

  /**
   * set the value of the field "status"
   */
  public void statusIs(RpcStatus v) { statusExists_ = true; status_ = v; }

  /**
   * whether or not appStatus was set
   */
  public boolean appStatusExists() { return appStatusExists_; }

  /**
   * unset the field "appStatus" in this message
   */
  public void appStatusReset() { appStatusExists_ = false; appStatus_ = 0; }

  /**
   * get the value of the field "appStatus"
   */
  public int appStatus() { return appStatus_; }

  /**
   * set the value of the field "appStatus"
   */
  public void appStatusIs(int v) { appStatusExists_ = true; appStatus_ = v; }

  /**
   * whether or not errorReason was set
   */
  public boolean errorReasonExists() { return errorReasonExists_; }

  /**
   * unset the field "errorReason" in this message
   */
  public void errorReasonReset() { errorReasonExists_ = false; errorReason_ = ""; }

  /**
   * get the value of the field "errorReason"
   */
  public String errorReason() { return errorReason_; }

  /**
   * set the value of the field "errorReason"
   */
  public void errorReasonIs(String v) { errorReasonExists_ = true; errorReason_ = v; }

  /**
   * whether or not responseSize was set
   */
  public boolean responseSizeExists() { return responseSizeExists_; }

  /**
   * unset the field "responseSize" in this message
   */
  public void responseSizeReset() { responseSizeExists_ = false; responseSize_ = 0; }

  /**
   * get the value of the field "responseSize"
   */
  public int responseSize() { return responseSize_; }

  /**
   * set the value of the field "responseSize"
   */
  public void responseSizeIs(int v) { responseSizeExists_ = true; responseSize_ = v; }

  /**
   * whether or not payloadSize was set
   */
  public boolean payloadSizeExists() { return payloadSizeExists_; }

  /**
   * unset the field "payloadSize" in this message
   */
  public void payloadSizeReset() { payloadSizeExists_ = false; payloadSize_ = 0; }

  /**
   * get the value of the field "payloadSize"
   */
  public int payloadSize() { return payloadSize_; }

  /**
   * set the value of the field "payloadSize"
   */
  public void payloadSizeIs(int v) { payloadSizeExists_ = true; payloadSize_ = v; }

  /**
   * reset the object for reuse
   */
  public void reset() {

    // status() returns Ok for a reply that never set status, so check statusExists() to tell the
    // two cases apart.
    rpcIdExists_ = false; rpcId_ = (long)0;
    statusExists_ = false; status_ = RpcStatus.Ok;
    appStatusExists_ = false; appStatus_ = 0;
    errorReasonExists_ = false; errorReason_ = "";
    responseSizeExists_ = false; responseSize_ = 0;
    payloadSizeExists_ = false; payloadSize_ = 0;

  }

  /**
   * Writes a 4-byte length placeholder, then each present field as a short tag followed by its
   * value, in tag order 1 to 6. The caller patches the placeholder from msgLenMap.
   */
  protected void serializeMessageType(ByteArrayOutputStream outputBuf, HashMap<Integer, Integer> msgLenMap) throws InvalidInput {

    // initialize msgLen to 0 for now, we will fill it in later
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) outputBuf.write(0);

    short currTag;

    currTag = 1;
    // This throws before tag 1 is written, so the buffer is left holding only the placeholder.
    if (!rpcIdExists_) { throw new InvalidInput("rpcId is required"); }
    serializeShort(currTag, false, outputBuf);
    serializeLong(rpcId_, true, outputBuf);

    currTag = 2;
    if (statusExists_) {
      serializeShort(currTag, false, outputBuf);
      // This writes the ordinal, which the reader maps back through RpcStatus.values().
      serializeInt(status_.ordinal(), true, outputBuf);
    }

    currTag = 3;
    if (appStatusExists_) {
      serializeShort(currTag, false, outputBuf);
      serializeInt(appStatus_, true, outputBuf);
    }

    currTag = 4;
    if (errorReasonExists_) {
      serializeShort(currTag, false, outputBuf);
      serializeString(errorReason_, true, outputBuf);
    }

    currTag = 5;
    if (responseSizeExists_) {
      serializeShort(currTag, false, outputBuf);
      serializeInt(responseSize_, true, outputBuf);
    }

    currTag = 6;
    if (payloadSizeExists_) {
      serializeShort(currTag, false, outputBuf);
      serializeInt(payloadSize_, true, outputBuf);
    }

    // fill in the length of the message in the right place
    // we subtract 4 because we don't include the size of the msgLen itself
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    // The key is where the placeholder starts. The value excludes the 4 placeholder bytes, so a
    // placeholder at 10 and a buffer ending at 30 give 16.
    msgLenMap.put(msgLenIndx, msgLen);
  }

  /**
   * Reads the length, then tag and value pairs until that many bytes are used. Fields missing from
   * the input keep their current values, so call reset() before reusing an object.
   */
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {

    int msgLen;
    short currTag;

    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    msgLen = deSerializeInt(inputBuf, false, true);

    // A declared length larger than the bytes still available is rejected before any field is
    // read.
    if (inputBuf.available() < msgLen ) {
      throw new InvalidInput();
    }
    int savedDataSize;
    while (msgLen > 0) {
      currTag = deSerializeShort(inputBuf, false, false);
      // Two bytes for the tag. The value's own size is measured through available() below, so the
      // count does not depend on how each type is encoded.
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (currTag == 1) {
        rpcIdExists_ = true;
        // Only rpcId is recorded, which makes it the one field the final check demands.
        requiredTagsSeen.add(currTag);
        rpcId_ = deSerializeLong(inputBuf, true, true);
      } else if (currTag == 2) {
        statusExists_ = true;
        int intValueOfstatus_ = deSerializeInt(inputBuf, true, false);
        // An ordinal at or above the number of constants is rejected.
        if (intValueOfstatus_ >= RpcStatus.values().length) throw new InvalidInput();
        status_ = RpcStatus.values()[intValueOfstatus_];
      } else if (currTag == 3) {
        appStatusExists_ = true;
        appStatus_ = deSerializeInt(inputBuf, true, true);
      } else if (currTag == 4) {
        errorReasonExists_ = true;
        errorReason_ = deSerializeString(inputBuf, true, true);
      } else if (currTag == 5) {
        responseSizeExists_ = true;
        responseSize_ = deSerializeInt(inputBuf, true, true);
      } else if (currTag == 6) {
        payloadSizeExists_ = true;
        payloadSize_ = deSerializeInt(inputBuf, true, true);
      } else {
        // An unknown tag is skipped using its int length prefix, so fields this class does not
        // know about are passed over.
        int fieldLen = deSerializeInt(inputBuf, false, false);
        if (fieldLen < 0) throw new InvalidInput();
        inputBuf.skip(fieldLen);
      }
      // This subtracts the bytes the value actually consumed.
      msgLen -= (savedDataSize - inputBuf.available());
    }
    // A negative remainder means the last field ran past the declared length.
    if (msgLen < 0) throw new InvalidInput();
    // The message must contain rpcId (tag 1).
    if (requiredTagsSeen.size() < 1) throw new InvalidInput();
  }

  /**
   * whether or not rpcId was set
   */
  private boolean rpcIdExists_;
  /**
   * the value of the field "rpcId"
   */
  private long rpcId_;
  /**
   * whether or not status was set
   */
  private boolean statusExists_;
  /**
   * the value of the field "status"
   */
  private RpcStatus status_;
  /**
   * whether or not appStatus was set
   */
  private boolean appStatusExists_;
  /**
   * the value of the field "appStatus"
   */
  private int appStatus_;
  /**
   * whether or not errorReason was set
   */
  private boolean errorReasonExists_;
  /**
   * the value of the field "errorReason"
   */
  private String errorReason_;
  /**
   * whether or not responseSize was set
   */
  private boolean responseSizeExists_;
  /**
   * the value of the field "responseSize"
   */
  private int responseSize_;
  /**
   * whether or not payloadSize was set
   */
  private boolean payloadSizeExists_;
  /**
   * the value of the field "payloadSize"
   */
  private int payloadSize_;

}
