package com.eltetix.aster.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
   An RpcClient for interaction with an RPC server.
   
   The SyncRpcClient object provides a protocol independent means by which two
   objects serialize method arguments, send them to a remote entity, and
   receive a response which is deserialized accordingly and returned.
   
   Currently, the SyncRpcClient framework interacts with the ProtocolMsg and
   Rpc classes.
 */
abstract public class SyncRpcClient {

    /**
     * Stop the client and release all resources.
     */
    public void close() {
    }

    /**
     * Send an RPC request to a remote server.
     * @param rpcService RpcService to which the request should be given.
     * @param rpc Corresponding RPC instace. The actual request is filled in
     *            by the send routine.
     */
    public void sendRpcRequest(final RpcService rpcService, RpcBase rpc) throws IOException {
        // Registered first so the rpc refers to this client on every path below, including the
        // error returns.
        rpc.syncRpcClientIs(this);

        // The request body is the serialized request proto followed directly by the optional raw
        // payload. requestSize later counts both.
        ByteArrayOutputStream rpcProtoBuffer = new ByteArrayOutputStream();

        assert(rpc.requestProto() != null);

        try {
            rpcProtoBuffer.write(rpc.requestProto().serialize());
        } catch (ProtocolMessage.InvalidInput ps) {
            assert(false);  // things are screwed.
        }

        // The payload goes after the proto, so the receiver finds it at the tail of the body.
        // payloadSize in the header tells where it starts.
        if (rpc.requestPayload() != null) {
            rpc.requestPayload().writeTo(rpcProtoBuffer);
        }

        // Ids come from one counter per client. With the option set, the increment runs under this
        // client's monitor. Otherwise no lock is taken. When the counter passes Long.MAX_VALUE it
        // wraps negative and is reset to 0, so every id handed out is non-negative.
        if (isSyncSendRpcAndRpcIdGen()) {
            synchronized (this) {
                rpc.requestHeader().rpcIdIs(nextRpcId_++);
                if (nextRpcId_ < 0) {
                    nextRpcId_ = 0;
                }
            }
        } else {
            rpc.requestHeader().rpcIdIs(nextRpcId_++);
            if (nextRpcId_ < 0) {
                nextRpcId_ = 0;
            }
        }


        // These sizes must be set before the header is serialized below, because they travel
        // inside it. payloadSize is only set when a payload exists.
        rpc.requestHeader().requestSizeIs(rpcProtoBuffer.size());
        if (rpc.requestPayload() != null) {
            rpc.requestHeader().payloadSizeIs(rpc.requestPayload().size());
        }

        ByteArrayOutputStream rpcRequestBuffer = new ByteArrayOutputStream();

        // Wire frame: a 4-byte big-endian header length, then the header, then the body. For
        // example, a 20-byte header is preceded by 00 00 00 14.
        ByteBuffer headerLengthBuffer = ByteBuffer.allocate(4);
        headerLengthBuffer.order(ByteOrder.BIG_ENDIAN);

        byte[] serializedHeader = null;
        try {
            serializedHeader = rpc.requestHeader().serialize();
        } catch (ProtocolMessage.InvalidInput ps) {
            assert(false);
        }

        headerLengthBuffer.putInt(serializedHeader.length);

        rpcRequestBuffer.write(headerLengthBuffer.array());
        rpcRequestBuffer.write(serializedHeader);
        rpcProtoBuffer.writeTo(rpcRequestBuffer);

        // Starts as Completed. The implementation overwrites it on failure, and the response is
        // only read while it stays Completed.
        Ref<SyncHttpClient.ErrorStatus> errStatus = new Ref<SyncHttpClient.ErrorStatus>(
                SyncHttpClient.ErrorStatus.Completed);
        HttpResponse response = sendRpcRequestInternal(rpcService,
                ByteBuffer.wrap(rpcRequestBuffer.toByteArray()), errStatus);

        // Transport failures are reported through the rpc's response header rather than thrown, so
        // callers must check the response status. An IOException from the implementation still
        // propagates.
        switch (errStatus.val()) {
        case Completed:
            break;

        case Timeout:
            fillResponseError(
                    rpc, RpcResponseHeader.RpcStatus.Timeout, "Http Timeout");
            return;

        default:
            fillResponseError(rpc,
                    RpcResponseHeader.RpcStatus.TransportError,
                    "Http transport error: " + errStatus.val());
            return;
        }

        assert(response != null);
        // Recorded before the HTTP code check, so endpoint and connection id are available even
        // when the call fails.
        rpc.tcpEndpointPairIs(response.tcpEndpointPair());
        rpc.connectionIdIs(response.connectionId());

        if (response.responseCode() != HttpResponse.ResponseCode.RequestOk) {
            String errorMsg = "Received unexpected HTTP response code " + response.responseCode();
            fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError, errorMsg);
            return;
        }

        ByteBuffer rpcResponseBuffer = response.body();
        if (rpcResponseBuffer == null) {
            fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError,
                    "Failed to get response buffer");
            return;
        }

        // At least the 4-byte header-length prefix must be present.
        if (rpcResponseBuffer.capacity() < 4) {
            fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError,
                    "Invalid response buffer size " + rpcResponseBuffer.capacity());
            return;
        }

        // array() exposes the whole backing array, and parsing starts at index 0 whatever the
        // buffer's position.
        byte[] rpcResponseBytes = rpcResponseBuffer.array();

        ByteBuffer headerSizeElem = ByteBuffer.wrap(rpcResponseBuffer.array());
        headerSizeElem.order(ByteOrder.BIG_ENDIAN);
        final int headerSize = headerSizeElem.getInt();

        // The response mirrors the request layout: 4 + headerSize + responseSize bytes. For
        // example, a 100-byte buffer with headerSize 16 leaves 80 bytes for the response.
        if (rpcResponseBytes.length < 4 + headerSize) {
            fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError,
                    "Incompatible header and rpc buffer sizes - headerSize: " + headerSize +
                    ", overall size: " + rpcResponseBytes.length);
            return;
        }

        byte[] headerBuffer = new byte[headerSize];
        System.arraycopy(rpcResponseBytes, 4, headerBuffer, 0, headerBuffer.length);

        try {
            rpc.responseHeader().deSerialize(headerBuffer);
        } catch (ProtocolMessage.InvalidInput ps) {
            fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError,
                    "Unable to deSerialize response RPC header");
            return;
        }

        // responseSize must cover exactly the bytes after the header, with nothing missing and
        // nothing extra.
        if (rpc.responseHeader().responseSize()
                != rpcResponseBytes.length - 4 - headerSize) {
            fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError,
                    "Incompatible response size in header - responseSize: " +
                    rpc.responseHeader().responseSize() +
                    ", available size: " + (rpcResponseBytes.length - 4 - headerSize));
            return;
        }

        // The payload is the last payloadSize bytes of the response section, and the proto is the
        // rest. For example, responseSize 80 and payloadSize 30 give a 50-byte proto followed by
        // 30 payload bytes.
        if (rpc.responseHeader().payloadSize() > rpc.responseHeader().responseSize()) {
            fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError,
                    "Invalid payload size in header - responseSize: " +
                    rpc.responseHeader().responseSize() +
                    ", payload size: " + rpc.responseHeader().payloadSize());
            return;
        }

        byte[] responseProtoBuffer = new byte[rpc.responseHeader().responseSize() -
                                              rpc.responseHeader().payloadSize()];

        System.arraycopy(rpcResponseBytes, 4 + headerSize,
                responseProtoBuffer, 0, responseProtoBuffer.length);

        try {
            // In the event of RPC error, responseProtoBuffer may be empty
            // and rpc doesn't have responseProto
            if(responseProtoBuffer.length == 0 &&
                    rpc.responseStatus() != RpcResponseHeader.RpcStatus.Ok) {
                rpc.clearResponseProto();
            } else {
                assert(rpc.responseProto() != null);
                rpc.responseProto().deSerialize(responseProtoBuffer);
            }
        } catch (ProtocolMessage.InvalidInput ps) {
            fillResponseError(rpc, RpcResponseHeader.RpcStatus.TransportError,
                    "Unable to deSerialize the response protomsg");
            return;
        }

        // With payloadSize 0 the rpc's response payload is left as it was.
        if (rpc.responseHeader().payloadSize() > 0) {
            ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream();
            payloadBuffer.write(rpcResponseBytes, 4 + headerSize +
                    responseProtoBuffer.length, rpc.responseHeader().payloadSize());
            rpc.responsePayloadIs(payloadBuffer);
        }
    }

    /**
     * Sets the retry-on-interrupt behaviour of this RpcClient.
     * @param retryOnInterrupt If true, when this RpcClient gets
     *        InterruptedException while waiting for a reply from the server,
     *        it will retry infinitely. If false, it will return immediately
     *        with an interrupted error status.
     */
    abstract public void retryOnInterruptIs(boolean retryOnInterrupt);

    /**
     * Returns if this SyncRpcClient is actually thread-safe or not.
     */
    abstract public boolean isThreadSafe();
    /**
     * Cancel an RPC.
     * @param rpc Rpc to cancel sending.
     * @return true if the RPC was cancelled, false if not (RPC not in a
     *         cancellable state).
     */
    public boolean cancelRpc(RpcBase rpc) {
        // By default nothing can be cancelled. Subclasses may override this.
        return false;
    }

    /**
     * Sends the framed bytes, sets errStatus on failure and returns the response. The response is
     * only used when errStatus stays Completed.
     */
    abstract protected HttpResponse sendRpcRequestInternal(RpcService rpcService,
            ByteBuffer rpcRequestBuffer, Ref<SyncHttpClient.ErrorStatus> errStatus)
            throws IOException;

    /**
     * Fills response header as RPC error.
     */
    private void fillResponseError(RpcBase rpc, final RpcResponseHeader.RpcStatus error, String message) {
        // Echoes the request id so error results can be matched to their request like normal
        // responses.
        rpc.responseHeader().rpcIdIs(rpc.requestHeader().rpcId());
        rpc.responseHeader().statusIs(error);
        rpc.responseHeader().errorReasonIs(message);
    }

    /**
     * By default this option is set to false, which causes method sendRpcRequest() to increment rpcId for each rpc call
     * without synchronization. You can choose to rely on synchronization in sendRpcRequest() by setting this option
     * to true. synchronizing code for rpcId increment is also done for HttpRequest.
     */
    public boolean isSyncSendRpcAndRpcIdGen() {return syncSendRpcAndRpcIdGen_; }

    /**
     * One counter shared by all rpcs sent through this client. It starts at 0.
     */
    private long nextRpcId_ = 0;
    /**
     * Subclasses set this to make id assignment synchronized.
     */
    protected Boolean syncSendRpcAndRpcIdGen_  = false;
}
