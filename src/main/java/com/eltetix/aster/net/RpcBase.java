/*
 * Holds the state of one RPC on the client or server side: headers, protomsgs, payloads, retry and
 * timeout settings, and the connection the response came on. On the client, a non-negative
 * txReqId_ means the RPC is in flight; RpcClient sets it on send and resets it to -1 when the RPC
 * is done or cancelled. On the server, sendResponse hands the RPC back through the callback set by
 * serverResponseCallbackIs.
 */
package com.eltetix.aster.net;

import java.io.ByteArrayOutputStream;

public abstract class RpcBase {
  protected RpcBase(boolean isClient) {
    isClient_ = isClient;
    // A server RPC gets no request header here; it stays null until requestHeaderIs supplies one,
    // so requestRpcId and the other request-header accessors need that call first.
    if (isClient) {
      requestHeader_ = new RpcRequestHeader();
    }
    responseHeader_ = new RpcResponseHeader();
  }

  /**
   * The callback is cleared after it runs, so a second call trips the assertion above; server-side
   * cancel also goes through here.
   */
  public void sendResponse() throws Exception {
    assert !isClient_;
    assert serverResponseCallback_ != null;
    serverResponseCallback_.invoke(this);
    serverResponseCallback_ = null;
  }

  public boolean cancel() throws Exception {
    if (isClient_) {
      // Delegates to whichever client the RPC was sent through; false means it was never sent, and
      // RpcClient.cancelRpc also returns false once the RPC is no longer in flight.
      if (isSynchronous_) {
        if (syncRpcClient_ == null) {
          return false;
        }
        return syncRpcClient_.cancelRpc(this);
      } else {
        if (rpcClient_ == null) {
          return false;
        }
        return rpcClient_.cancelRpc(this);
      }
    } else {
      // The server drops any response built so far and replies with AppError instead.
      responseProto_ = null;
      responsePayload_ = null;
      responseHeader_.statusIs(RpcResponseHeader.RpcStatus.AppError);
      responseHeader_.errorReasonIs("Server cancelled the RPC");
      sendResponse();
      return true;
    }
  }

  public abstract boolean isBlocking();

  public long requestRpcId() { return requestHeader_.rpcId(); }
  public long responseRpcId() { return responseHeader_.rpcId(); }
  public long requestDeadlineUsecs() { return requestHeader_.deadlineUsecs(); }
  public long requestRcid() { return requestHeader_.rcid(); }
  public void requestRcidIs(long val) { requestHeader_.rcidIs(val); }

  public RpcResponseHeader.RpcStatus responseStatus() { return responseHeader_.status(); }
  public void responseStatusIs(RpcResponseHeader.RpcStatus val) {
    responseHeader_.statusIs(val);
  }

  public int responseAppStatus() {return responseHeader_.appStatus();}
  public void responseAppStatusIs(int val) {
    responseHeader_.appStatusIs(val);
  }

  public String responseErrorReason() {
    return responseHeader_.errorReason();
  }
  public void responseErrorReasonIs(String val) {
    responseHeader_.errorReasonIs(val);
  }

  public boolean isClient() { return isClient_; }

  public ProtocolMessage requestProto() { return requestProto_; }
  public ProtocolMessage responseProto() { return responseProto_; }

  public ByteArrayOutputStream requestPayload() { return requestPayload_; }
  public void requestPayloadIs(ByteArrayOutputStream val) {
    requestPayload_ = val;
  }
  public ByteArrayOutputStream responsePayload() { return responsePayload_; }
  public void responsePayloadIs(ByteArrayOutputStream val) {
    responsePayload_ = val;
  }

  public boolean sendRcid() { return sendRcid_; }
  public void sendRcidIs(boolean val) {
    assert isClient_;
    sendRcid_ = val;
  }

  public int numRetries() {
    assert isClient_;
    return numRetries_;
  }

  public int maxRetries() {
    assert isClient_;
    return maxRetries_;
  }
  public void maxRetriesIs(int val) {
    assert isClient_;
    maxRetries_ = val;
  }

  public boolean exponentialTimeoutBackoff() {
    assert isClient_;
    return exponentialTimeoutBackoff_;
  }
  /**
   * With backoff on, resendRpcRequest shifts the timeout left by the retry count: a 100 ms timeout
   * becomes 200 ms on the first retry and 400 ms on the second.
   */
  public void exponentialTimeoutBackoffIs(boolean val) {
    exponentialTimeoutBackoff_ = val;
  }

  public int timeoutMsecs() {
    assert isClient_;
    return timeoutMsecs_;
  }
  public void timeoutMsecsIs(int val) {
    assert isClient_;
    timeoutMsecs_ = val;
  }

  public TcpEndpointPair tcpEndpointPair() { return tcpEndpointPair_; }

  public long connectionId() { return connectionId_; }

  public RpcRequestHeader requestHeader() { return requestHeader_; }
  public void requestHeaderIs(RpcRequestHeader val) {
    requestHeader_ = val;
  }
  public RpcResponseHeader responseHeader() { return responseHeader_; }

  public void serverResponseCallbackIs(final Function.IFunc1<Void, RpcBase> cb) {
    assert !isClient_;
    serverResponseCallback_ = cb;
  }

  public abstract void invokeClientResponseCallback() throws Exception;

  public abstract void invalidateClientResponseCallback();

  public void incNumRetries() {
    assert isClient_;
    numRetries_++;
  }
  /**
   * A negative value means not in flight: sendRpcRequest asserts this before sending, and
   * handleRpcResponse drops any response that arrives while it holds.
   */
  public long txReqId() { return txReqId_; }
  public void txReqIdIs(long val) { txReqId_ = val; }

  public boolean isSynchronous() { return isSynchronous_; }
  public RpcClient rpcClient() { return rpcClient_; }
  /**
   * Only one of the two clients may be attached; the flag set here picks which one cancel goes
   * through.
   */
  public void rpcClientIs(RpcClient rpcClient) {
    assert syncRpcClient_ == null;
    rpcClient_ = rpcClient;
    isSynchronous_ = false;
  }
  public SyncRpcClient syncRpcClient() { return syncRpcClient_; }
  public void syncRpcClientIs(SyncRpcClient syncRpcClient) {
    assert rpcClient_ == null;
    syncRpcClient_ = syncRpcClient;
    isSynchronous_ = true;
  }
  /**
   * Lets handleRpcResponse mark a failed response that carried no protomsg, so response() then
   * returns null.
   */
  public void clearResponseProto() {
    assert isClient_;
    responseProto_ = null;
  }

  public void tcpEndpointPairIs(TcpEndpointPair val) {
    tcpEndpointPair_ = val;
  }

  public void connectionIdIs(long val) { connectionId_ = val; }

  protected final boolean isClient_;

  protected RpcRequestHeader requestHeader_ = null;
  protected ProtocolMessage requestProto_ = null;
  protected ByteArrayOutputStream requestPayload_ = null;

  protected RpcResponseHeader responseHeader_ = null;
  protected ProtocolMessage responseProto_ = null;
  protected ByteArrayOutputStream responsePayload_ = null;

  protected TcpEndpointPair tcpEndpointPair_ = null;
  protected long connectionId_ = -1;
  protected long txReqId_ = -1;

  protected RpcClient rpcClient_ = null;
  protected SyncRpcClient syncRpcClient_ = null;
  protected boolean isSynchronous_ = false;

  protected boolean sendRcid_ = false;
  /**
   * With the default of zero, a Timeout is reported to the caller without any resend.
   */
  protected int maxRetries_ = 0;
  protected int numRetries_ = 0;
  protected boolean exponentialTimeoutBackoff_ = true;
  /**
   * Zero leaves the request header without a deadline; retries on Timeout need a positive value,
   * which resendRpcRequest asserts.
   */
  protected int timeoutMsecs_ = 0;

  protected Function.IFunc1<Void, RpcBase> serverResponseCallback_ = null;
}
