package com.eltetix.aster.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Client half of the RPC layer. It frames each request as a 4-byte big-endian header length, then
 * the serialized request header, then the request proto, then the payload. It also assigns rpc
 * ids, retries on Timeout and completes each RPC through rpcDone().
 */
public abstract class RpcClient {
  /**
   * Binds the rpc, its service and the exact frame that was sent to the response callback, so a
   * Timeout can resend the same body.
   */
  private static class RpcResponseHandler implements
      Function.IFunc5<Void, ByteBuffer, RpcResponseHeader.RpcStatus, String, TcpEndpointPair, Long> {

    public RpcResponseHandler(
        RpcClient rpcClient, RpcService rpcService,
        RpcBase rpc, ByteBuffer rpcRequestBuffer) {
      rpcClient_ = rpcClient;
      rpcService_ = rpcService;
      rpc_ = rpc;
      rpcRequestBuffer_ = rpcRequestBuffer;
    }

    /**
     * Response handler function.
     *
     * @param rpcResponseBuffer ByteBuffer containing headers
     * as well as response protomsg and payload.
     * @param errorStatus error status. errorStatus is Ok in
     * case of successful responses.
     * @param errorReason error reason.
     * @param tcpEndpointPair endpoints of the connection the
     * response arrived on.
     * @param connectionId id of the connection the response
     * arrived on.
     * @return null
     * @throws Exception
     */
    @Override
    public Void invoke(
        ByteBuffer rpcResponseBuffer,
        RpcResponseHeader.RpcStatus errorStatus, String errorReason,
        TcpEndpointPair tcpEndpointPair, Long connectionId) throws Exception {
      rpcClient_.handleRpcResponse(rpcService_, rpc_,
          rpcRequestBuffer_,
          rpcResponseBuffer, errorStatus, errorReason,
          tcpEndpointPair, connectionId);
      return null;
    }

    private final RpcClient rpcClient_;
    private final RpcService rpcService_;
    private final RpcBase rpc_;
    private final ByteBuffer rpcRequestBuffer_;
  }

  protected RpcClient() throws UnknownHostException{
    // The hash of a random UUID becomes the high bits of every rpc id this client issues.
    clientId_ = UUID.randomUUID().hashCode();
  }

  public void close() throws IOException {
    cbCanceler_.cancel();
  }

  protected abstract long sendRpcRequestInternal(
      final RpcService rpcService,
      final ByteBuffer data,
      int timeoutMsecs,
      Function.IFunc5<Void, ByteBuffer, RpcResponseHeader.RpcStatus, String,
             TcpEndpointPair, Long> responseCb,
      long rpcId)
          throws IOException;

  protected abstract boolean cancelTxRequest(long txReqId)
                   throws IOException;

  protected abstract void freeze(long freezeQueueId)
      throws Exception;

  protected abstract void unblockFreeze(long freezeQueueId);

  /**
   * Sends an RPC request. If the RPC has no client response
   * callback, this blocks until the response has been handled.
   *
   * @param rpcService
   *          the RPC service to use
   * @param rpc
   *          the RPC object to send
   * @throws Exception
   */
  public void sendRpcRequest(final RpcService rpcService,
                                      final RpcBase rpc) throws Exception {

    // The rpc must not be in flight. A txReqId of -1 marks an idle rpc, and rpcDone() resets it to
    // -1 before the rpc can be sent again.
    assert rpc.txReqId() < 0;
    rpc.rpcClientIs(this);

    ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
    assert rpc.requestProto() != null;
    // A caller-supplied rcid is kept; the ambient context fills it only when it is absent.
    if (rpc.sendRcid() && !rpc.requestHeader().rcidExists()) {
      rpc.requestHeader().rcidIs(AmbientRequestContext.context().value64());
    }
    try {
      // Proto bytes come first and payload bytes follow. requestSize, set below, covers both.
      requestBuffer.write(rpc.requestProto().serialize());
    } catch (ProtocolMessage.InvalidInput ex) {
      assert false : ex;
    }
    if (rpc.requestPayload() != null) {
      rpc.requestPayload().writeTo(requestBuffer);
    }

    long rpcId = -1;
    // Both branches keep nextRequestId_ in [0, Integer.MAX_VALUE]. After Integer.MAX_VALUE the int
    // increment overflows to negative, which is reset to 0.
    if (isThreadSafe()) {
      synchronized (this) {
        assert nextRequestId_ >= 0;
        rpcId = nextRequestId_++;
        // Wraparound
        if (nextRequestId_ < 0) {
          nextRequestId_ = 0;
        }
      }
    } else {
      assert nextRequestId_ >= 0;
      rpcId = nextRequestId_++;
      // Wraparound
      if (nextRequestId_ < 0) {
        nextRequestId_ = 0;
      }
    }
    // The counter fits in bits 0..30 and clientId_ << 31 fills bits 31..62, so the two never
    // overlap. Math.abs keeps the id non-negative. For example, clientId_ 3 and counter 5 give
    // 6442450944 | 5 = 6442450949. Client ids 3 and -3 give the same high bits.
    rpcId |= Math.abs(((long)clientId_ << 31));
    assert (rpcId >= 0);
    rpc.requestHeader().rpcIdIs(rpcId);

    rpc.requestHeader().serviceNameIs(rpcService.name());
    if (rpc.timeoutMsecs() > 0) {
      // The absolute deadline is in microseconds since the epoch. The long multiply avoids int
      // overflow. No deadline is set when the timeout is 0 or less.
      rpc.requestHeader().deadlineUsecsIs(
        System.currentTimeMillis() * 1000L + rpc.timeoutMsecs() * 1000L);
    }
    // This is proto plus payload length. resendRpcRequest() relies on it to cut the body out of
    // the old frame.
    rpc.requestHeader().requestSizeIs(requestBuffer.size());
    if (rpc.requestPayload() != null) {
      rpc.requestHeader().payloadSizeIs(rpc.requestPayload().size());
    }

    ByteArrayOutputStream rpcRequestBuffer = new ByteArrayOutputStream();
    // 4-byte big-endian length prefix; parseRpcHeaders() reads responses with the same layout.
    ByteBuffer tmp1 = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
    tmp1.order(ByteOrder.BIG_ENDIAN);
    byte[] tmp2 = null;
    try {
      tmp2 = rpc.requestHeader().serialize();
    } catch (ProtocolMessage.InvalidInput e) {
      assert false;
    }
    tmp1.putInt(tmp2.length);
    rpcRequestBuffer.write(tmp1.array());
    rpcRequestBuffer.write(tmp2);
    requestBuffer.writeTo(rpcRequestBuffer);

    final ByteBuffer buf = ByteBuffer.wrap(rpcRequestBuffer.toByteArray());


    // sendRpcRequestInternal() is asynchronous. We must pass in a
    // callback rather than waiting for the data to be returned.
    //
    // By wrapping the callback in a RpcResponseHandler we are
    // also re-parenting the 'rpc' back to its respctive original
    // RPC client.
    //
    RpcResponseHandler handler = new RpcResponseHandler(this, rpcService, rpc, buf);
    // Wrapping the callback in cbCanceler_ lets close() cancel it.
    final Function.IFunc5<Void, ByteBuffer, RpcResponseHeader.RpcStatus, String, TcpEndpointPair, Long> responseCb =
        cbCanceler_.makeCancelable(handler);

    long txReqId =
        sendRpcRequestInternal(rpcService,
                               buf,
                               rpc.timeoutMsecs(),
                               responseCb,
                               rpcId);

    rpc.txReqIdIs(txReqId);

    // A blocking rpc has no client callback. It waits keyed on rpc.hashCode(), the same key
    // rpcDone() passes to unblockFreeze().
    if (rpc.isBlocking()) {
      freeze(rpc.hashCode());
    }
  }

  /**
   * Returns false if the rpc is not in flight. Resetting txReqId makes handleRpcResponse() drop a
   * late response, and the client callback is removed so it never fires.
   */
  boolean cancelRpc(RpcBase rpc) throws IOException {
    if (rpc.txReqId() < 0) {
      return false;
    }
    assert !rpc.isBlocking();
    cancelTxRequest(rpc.txReqId());
    rpc.txReqIdIs(-1);
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.AppError);
    rpc.responseHeader().errorReasonIs("Client application cancelled the RPC");
    rpc.invalidateClientResponseCallback();
    return true;
  }

  /**
   * Returns true or false depending on whether a particular
   * RpcClient is thread-safe
   *
   * @return
   *   True if and only if this RpcClient is thread-safe
   */
  public abstract boolean isThreadSafe();


  /**
   * This is the main response handler. It gets called when the
   * RPC response arrives, or when errors occur. This function
   * executes the logic common for both blocking and non-blocking
   * calls, for example RPC header parsing. The remaining logic is
   * executed by rpcDone() depending on if the caller blocks or not.
   *
   * @param rpcService
   *          RPC service with which the RPC was created
   * @param rpc
   *          original Rpc object
   * @param rpcRequestBuffer
   *          needed for the retry logic
   * @param rpcResponseBuffer
   *          a complete ByteBuffer containing all of headers, response
   *          protomsg and response payload.
   * @param errorStatus
   *          this is RpcStatus.Ok in case of successful responses
   * @param errorReason
   *          error reason
   * @throws Exception
   */

  private void handleRpcResponse(
      RpcService rpcService,
      RpcBase rpc,
      ByteBuffer rpcRequestBuffer,
      ByteBuffer rpcResponseBuffer,
      RpcResponseHeader.RpcStatus errorStatus, String errorReason,
      TcpEndpointPair tcpEndpointPair,
      long connectionId)
                                           throws Exception {
    // The RPC is no longer in flight (e.g. it was cancelled), so
    // the response is ignored.
    if (rpc.txReqId() < 0) {
      return;
    }

    // Recorded before the status switch, so the connection is known on error paths too.
    rpc.tcpEndpointPairIs(tcpEndpointPair);
    rpc.connectionIdIs(connectionId);

    switch (errorStatus) {
      case Ok: {
        int headerSize = -1;
        try {
          headerSize = parseRpcHeaders(rpc.responseHeader(), rpcResponseBuffer);
        } catch (RpcParseException ex) {
          fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError, ex.getMessage());
          rpcDone(rpc);
          return;
        }

        // The response layout is [4][header][proto][payload], and the proto length is responseSize
        // - payloadSize. For example, header 20, responseSize 100 and payload 30 put the proto at
        // offset 24 for 70 bytes and the payload at offset 94 for 30 bytes. parseRpcHeaders()
        // guarantees these bounds.
        byte[] array = rpcResponseBuffer.array();
        byte[] responseProtoBuffer =
            new byte[rpc.responseHeader().responseSize()
                       - rpc.responseHeader().payloadSize()];
        System.arraycopy(array, Integer.SIZE / Byte.SIZE +
                                           headerSize,
                         responseProtoBuffer, 0,
                         responseProtoBuffer.length);

        try {
          // An empty proto with a non-Ok status leaves response() null. Callers must check the
          // status before reading it.
          if (responseProtoBuffer.length == 0 &&
              rpc.responseStatus() != RpcResponseHeader.RpcStatus.Ok) {
            rpc.clearResponseProto();
          } else {
            assert rpc.responseProto() != null;
            rpc.responseProto().deSerialize(responseProtoBuffer);
          }
        } catch (ProtocolMessage.InvalidInput ex) {
          fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError,
               "Unable to deSerialize the response protomsg");
          rpcDone(rpc);
          return;
        } catch (Exception ex) {
          assert false;
        }
        // The payload is copied only when the header announces one; otherwise responsePayload is
        // left unchanged.
        if (rpc.responseHeader().payloadSize() > 0) {
          ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream();
          payloadBuffer.write(array, Integer.SIZE / Byte.SIZE + headerSize +
                                responseProtoBuffer.length,
                              rpc.responseHeader().payloadSize());
          rpc.responsePayloadIs(payloadBuffer);
        }

        break;
      }

      case Timeout: {

        // check if we can retry
        if (rpc.numRetries() < rpc.maxRetries()) {
          resendRpcRequest(rpcService, rpc, rpcRequestBuffer);
          // No need to rpcDone(rpc) here because resendRpcRequest()
          // overwrites the txRequestId in 'rpc'.
          return;
        } else {
          fillResponseError(rpc, errorStatus, errorReason);
        }
        break;
      }

      default: {
        // Every status other than Ok and Timeout reaches the caller as TransportError, with the
        // transport's reason kept.
        errorStatus = RpcResponseHeader.RpcStatus.TransportError;
        fillResponseError(rpc, errorStatus, errorReason);
        break;
      }
    }

    // Single completion point for parsed responses, exhausted timeouts and transport errors.
    rpcDone(rpc);
  }

  /**
   * Resends a RPC request
   *
   * @param rpcService
   *          The RPC service
   * @param rpc
   *          The RPC object containing the required control and non-control
   *          information
   * @param rpcRequestBuffer
   *          need this since the function may be called in a downstream
   *          callback
   * @throws IOException
   */
  private void resendRpcRequest(RpcService rpcService,
                                RpcBase rpc,
                                ByteBuffer rpcRequestBuffer) throws IOException {
    // Retries need a positive timeout to compute the new deadline.
    assert (rpc.timeoutMsecs() > 0);
    int newTimeoutMsecs = rpc.timeoutMsecs();
    // The count is incremented before shifting, so the first retry already doubles. For example,
    // 100 ms gives 200, 400, then 800.
    rpc.incNumRetries();
    // double the timeout for each retry
    if (rpc.exponentialTimeoutBackoff()) {
      newTimeoutMsecs = newTimeoutMsecs << rpc.numRetries();
    }
    // The header changes with the new deadline, so it is reserialized and its length prefix
    // recomputed.
    rpc.requestHeader()
       .deadlineUsecsIs(System.currentTimeMillis() * 1000L +
                               newTimeoutMsecs * 1000L);

    ByteArrayOutputStream newSendBuffer = new ByteArrayOutputStream();
    ByteBuffer tmp1 = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
    tmp1.order(ByteOrder.BIG_ENDIAN);
    byte[] tmp2 = null;
    try {
      tmp2 = rpc.requestHeader().serialize();
    } catch (ProtocolMessage.InvalidInput e) {
      assert false;
    }
    tmp1.putInt(tmp2.length);
    newSendBuffer.write(tmp1.array());
    newSendBuffer.write(tmp2);
    // The frame ends with the body, so its last requestSize bytes are proto plus payload. The
    // buffer wraps a whole array, so capacity equals the frame length.
    newSendBuffer.write(rpcRequestBuffer.array(),
                        rpcRequestBuffer.capacity() -
                                            rpc.requestHeader().requestSize(),
                        rpc.requestHeader().requestSize());
    final ByteBuffer buf = ByteBuffer.wrap(newSendBuffer.toByteArray());

    RpcResponseHandler handler =
        new RpcResponseHandler(this, rpcService, rpc, buf);
    final Function.IFunc5<Void, ByteBuffer, RpcResponseHeader.RpcStatus, String,
                TcpEndpointPair, Long> responseCb =
        cbCanceler_.makeCancelable(handler);

    // The resend keeps the original rpc id and gets a new txReqId.
    long txReqId_ =
        sendRpcRequestInternal(rpcService,
                               buf,
                               newTimeoutMsecs,
                               responseCb,
                               rpc.requestHeader().rpcId());

    rpc.txReqIdIs(txReqId_);
  }

  private void fillResponseError(RpcBase rpc, RpcResponseHeader.RpcStatus errorStatus,
                                 String errorReason) {
    // No valid response header was parsed, so the response is tagged with the request's rpc id.
    rpc.responseHeader().rpcIdIs(rpc.requestHeader().rpcId());
    rpc.responseHeader().statusIs(errorStatus);
    rpc.responseHeader().errorReasonIs(errorReason);
  }

  /**
   * This function is called when an rpc response is obtained, and all
   * the relevant processing is done in handleRpcResponse(). This function
   * invokes the appropriate response processing based on whether this is
   * to be handled in a syncrhonous or asynchronous way.
   *
   * @param rpc
   * @throws Exception
   */
  private void rpcDone(RpcBase rpc)
      throws Exception {
    // Cleared before the callback runs, so the callback may send this rpc again; sendRpcRequest
    // asserts txReqId < 0.
    rpc.txReqIdIs(-1);           // rpc no longer in flight
    if (rpc.isBlocking()) {
      unblockFreeze(rpc.hashCode());
    } else {
      // call the client callback of the caller that set up this RPC
      rpc.invokeClientResponseCallback();
    }
  }

  /**
   * RPC response parsing common for both synchronous and asynchronous calls
   *
   * @param header
   * @param rpcResponseBuffer
   * @return returns the header size, and throws an RpcParseException which has
   *         more information about errors
   */
  protected int parseRpcHeaders(RpcResponseHeader header,
                                ByteBuffer rpcResponseBuffer)
                                    throws RpcParseException {

    // At least the 4-byte length prefix must be present.
    if (rpcResponseBuffer.capacity() < Integer.SIZE / Byte.SIZE) {
      throw new RpcParseException(-1,
                                  "Invalid response buffer size " +
                                      rpcResponseBuffer.capacity());
    }
    byte[] array = rpcResponseBuffer.array();

    ByteBuffer buf = ByteBuffer.wrap(array, 0, Integer.SIZE / Byte.SIZE);
    buf.order(ByteOrder.BIG_ENDIAN);
    // The header length is read big-endian, matching how requests are framed.
    int headerSize = buf.getInt();

    if (array.length < Integer.SIZE / Byte.SIZE + headerSize) {
      throw new RpcParseException(-1,
                                  "Incompatible header and rpc buffer sizes "
                                      + "- headerSize: "
                                      + headerSize
                                      + ", overall size: "
                                      + array.length);
    }

    byte[] headerBuffer = new byte[headerSize];
    System.arraycopy(array, Integer.SIZE / Byte.SIZE, headerBuffer, 0,
                     headerBuffer.length);
    try {
      header.deSerialize(headerBuffer);
    } catch (ProtocolMessage.InvalidInput e) {
      throw new RpcParseException(-1, "Unable to deSerialize response RPC header");
    }

    // responseSize must equal exactly the bytes after the header; both a short buffer and trailing
    // bytes are rejected.
    if (header.responseSize() != array.length - Integer.SIZE / Byte.SIZE - headerSize) {
      throw new RpcParseException(header.rpcId(),
                                           "Incompatible response size in header " +
                                               "- responseSize: " +
                                               header.responseSize() +
                                               ", available size: " +
                                               (array.length -  4 - headerSize));
    }

    // Keeps the proto length (responseSize - payloadSize) non-negative for the copy in
    // handleRpcResponse().
    if (header.payloadSize() > header.responseSize()) {
      throw new RpcParseException(header.rpcId(),
                                           "Invalid payload size in header " +
                                               "- responseSize: " +
                                               header.responseSize() +
                                               ", payload size: " +
                                               header.payloadSize());
    }

    return headerSize;
  }

  protected FunctionCanceler cbCanceler_ = new FunctionCanceler();
  /**
   * Always in [0, Integer.MAX_VALUE]; sendRpcRequest wraps it back to 0.
   */
  private int nextRequestId_ = 0;
  private int clientId_ = 0;
}
