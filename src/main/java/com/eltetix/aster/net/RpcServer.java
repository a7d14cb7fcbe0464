package com.eltetix.aster.net;

import com.eltetix.aster.net.ProtocolMessage.InvalidInput;
import com.eltetix.aster.net.RpcResponseHeader.RpcStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base for transports. A subclass receives a request buffer and passes it to handleRpcRequest, and
 * replies leave through the sendCb it supplies.
 */
public abstract class RpcServer {

  protected RpcServer() {
  }

  // Should this be async?
  public void close() throws IOException, InterruptedException {
    // Cancels the callbacks wrapped by cbCanceler_, which include the response callback of every
    // RPC still in flight.
    cbCanceler_.cancel();
  }

  /**
   * Exports a new RpcService with this RpcServer.  The default port
   * number will be used for contacting an Aster RPC server at the
   * service's URN.
   *
   * @return void
   */
  public void exportService(RpcService rpcService) throws IOException, InterruptedException {
    // Port 0 means the default port.
    this.exportService(rpcService, 0);
  }

  /**
   * Exports a new RpcService with this RpcServer.  The given port
   * number will be used for contacting an Aster RPC server at the
   * service's URN.
   *
   * @return void
   */
  public abstract void exportService(RpcService rpcService, int port) throws IOException, InterruptedException;

  // Maybe this should work through some interface to give a bit more control
  // of which handler is removed and how.
  public abstract void unExportService(String serviceName) throws IOException, InterruptedException;

  /**
   * Returns true iff this RpcServer implementation processes RPCs in a
   * concurrent, thread safe way.
   *
   * @return boolean  Whether or not this RpcServer is thread safe.
   */
  public abstract boolean isThreadSafe();

  /**
   * Handles an incoming RPC request from a client.
   *
   * @param rpcService the service object that will handle the response to the request
   * @param rpcRequestBuffer the buffer containing the RPC header and protocol message
   * @param sendCb the callback function that will send the response back to the client
   * @param tcpEndpointPair the server's and client's TCP endpoints
   * @param connectionId a system-wide unique identifier for the client-server connection
   *
   * @return void
   */
  protected void handleRpcRequest(
       RpcService rpcService,
       ByteBuffer rpcRequestBuffer,
       final Function.IFunc1<Void, ByteBuffer> sendCb,
       TcpEndpointPair tcpEndpointPair,
       long connectionId
      ) throws Exception {

    // A null header and size make the other overload parse the header from the buffer.
    handleRpcRequest(
        rpcService, rpcRequestBuffer, sendCb, tcpEndpointPair, connectionId,
        null, null);
  }

  /**
   * Handles an incoming RPC request from a client.  Overloaded to accept
   * a header that has already been parsed, so it need not be read once more.
   *
   * @param rpcService the service object that will handle the response to the request
   * @param rpcRequestBuffer the buffer containing the RPC header and protocol message
   * @param sendCb the callback function that will send the response back to the client
   * @param tcpEndpointPair the server's and client's TCP endpoints
   * @param connectionId a system-wide unique identifier for the client-server connection
   * @param header the RPC header as extracted from the request
   * @param headerSize the size of the serialized header as part of the request
   *
   * @return void
   */
  protected void handleRpcRequest(
       RpcService rpcService,
       ByteBuffer rpcRequestBuffer,
       final Function.IFunc1<Void, ByteBuffer> sendCb,
       TcpEndpointPair tcpEndpointPair,
       long connectionId,
       RpcRequestHeader header,
       Integer headerSize
      ) throws Exception {

    RpcRequestHeader lHeader = null;
    int lHeaderSize;

    // Both values must be given. If either is null, the buffer is parsed again.
    if (header != null && headerSize != null) {
      lHeader = header;
      lHeaderSize = headerSize.intValue();
    } else {
      // The rpcRequestBuffer is a concatenation of three things:
      // (1) a 4 byte size of the header
      // (2) the header buffer -- as a serialized ProtocolMessage
      // (3) the ProtocolMessage as requested by the rpc method
      lHeader = new RpcRequestHeader();
      try {
        lHeaderSize = this.parseRpcHeaders(rpcRequestBuffer, lHeader);
      } catch (RpcParseException ex) {
        // The rpcId is -1 when the failure came before the header could be read.
        sendError(ex.rpcId(), ex.getMessage(), sendCb, RpcStatus.TransportError);
        return;
      }
    }

    // Figure out the rpc object this request is talking about
    //
    RpcBase rpc = rpcService.allocateRpc(lHeader.methodTag(), false);
    // An unknown method tag is answered with TransportError and never reaches the service.
    if (rpc == null) {
      sendError(lHeader.rpcId(), "Invalid method tag "+lHeader.methodTag(), sendCb, RpcStatus.TransportError);
      return;
    }

    rpc.tcpEndpointPairIs(tcpEndpointPair);
    rpc.connectionIdIs(connectionId);
    rpc.requestHeaderIs(lHeader);

    // Set up callback to invoke once rpc->handleRequest is done.
    //
    RpcResponseHandler handler = new RpcResponseHandler(this, sendCb);
    // This is wrapped so that close() can cancel it if the service finishes after shutdown.
    Function.IFunc1<Void, RpcBase> responseCallback = this.cbCanceler_.makeCancelable(handler);
    rpc.serverResponseCallbackIs(responseCallback);

    // Deserialize the request protobuf.
    //
    int intSz = 4;
    // Layout: 4-byte size, header, request proto, payload. A 100-byte buffer with a 20-byte header
    // and a 10-byte payload gives a 66-byte proto at offset 24. This relies on the buffer being
    // array-backed and filling its whole array from offset 0.
    byte[] requestProtoBuffer = new byte[rpcRequestBuffer.capacity() - (intSz + lHeaderSize + lHeader.payloadSize())];
    byte[] array = rpcRequestBuffer.array();
    System.arraycopy(array, intSz + lHeaderSize, requestProtoBuffer, 0, requestProtoBuffer.length);

    assert rpc.requestProto() != null;
    try {
      rpc.requestProto().deSerialize(requestProtoBuffer);
    } catch (InvalidInput ex) {
      // A failure here is answered through the RPC's own response path, so it goes out via the
      // wrapped response callback.
      rpc.responseStatusIs(RpcStatus.TransportError);
      rpc.responseErrorReasonIs("Failed to deserialize request");
      rpc.sendResponse();
      return;
    }
    if (lHeader.payloadSize() > 0) {
      ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream();
      // The payload is always the last payloadSize bytes of the backing array.
      payloadBuffer.write(array, array.length - lHeader.payloadSize(), lHeader.payloadSize());
      rpc.requestPayloadIs(payloadBuffer);
    }

    // Call the user specified function.
    //
    rpcService.handleRequest(rpc);
  }

  /**
   * Validates the framing, fills header, and returns the header size.
   */
  protected int parseRpcHeaders(
      ByteBuffer rpcRequestBuffer, RpcRequestHeader header) throws RpcParseException {

    // Extract the header size from the request buffer.
    //
    int intSz = 4;
    // Fewer than 4 bytes cannot hold the size prefix.
    if (rpcRequestBuffer.capacity() < intSz) {
      throw new RpcParseException(-1,
                 "Invalid size " + rpcRequestBuffer.capacity() + " of the RPC request buffer");
    }
    byte[] array = rpcRequestBuffer.array();
    // The size prefix is big-endian.
    ByteBuffer buf = ByteBuffer.wrap(array, 0, 4);
    buf.order(ByteOrder.BIG_ENDIAN);
    int headerSize = buf.getInt();
    // The header must be non-empty and must leave at least one byte after it. A 50-byte buffer
    // allows a header of at most 45 bytes.
    if (headerSize <= 0 || headerSize >= array.length - intSz) {
      throw new RpcParseException(-1,
                "Size incompatibility error - header size: " +
                headerSize + ", buffer size: " + array.length);
    }

    // Read in the header proto
    //
    byte []headerBuffer= new byte[headerSize];
    System.arraycopy(array, intSz, headerBuffer, 0, headerBuffer.length);

    try {
      header.deSerialize(headerBuffer);
    } catch (InvalidInput ex) {
      throw new RpcParseException(-1,
          "Unable to deSerialize RPC header " + ex.getMessage());
    }

    // requestSize must equal exactly the bytes after the header.
    if (header.requestSize() != array.length - intSz - headerSize) {
      throw new RpcParseException(header.rpcId(),
          "Message size in header incompatible with data received - header request size: " +
          header.requestSize() + ", data size: " + (array.length - intSz - headerSize));
    }
    // The payload is part of the request bytes, so it cannot exceed requestSize.
    if (header.payloadSize() > header.requestSize()) {
      throw new RpcParseException(header.rpcId(),
          "Invalid payload size in RPC header - payload size: " +
          header.payloadSize() + ", buffer size: " + header.requestSize());
    }
    return headerSize;
  }

  /**
   * Sends a frame that holds only a header: a 4-byte big-endian header length, then the header. No
   * body follows and responseSize is not set.
   */
  protected void sendError(
      long rpcId,
      String errorReason,
      Function.IFunc1<Void, ByteBuffer> sendCb,
      RpcStatus status
      ) throws Exception {

    RpcResponseHeader header = new RpcResponseHeader();
    header.rpcIdIs(rpcId);
    header.statusIs(status);
    header.errorReasonIs(errorReason);

    ByteArrayOutputStream rpcResponseBuffer = new ByteArrayOutputStream();

    ByteBuffer sizeBuf = ByteBuffer.allocate(4);
    sizeBuf.order(ByteOrder.BIG_ENDIAN);
    byte[] headerBytes = null;
    try {
      headerBytes = header.serialize();
    } catch (InvalidInput e) {
      // rpcId, the one required field, is always set above.
      assert(false);
    }
    sizeBuf.putInt(headerBytes.length);

    rpcResponseBuffer.write(sizeBuf.array());
    rpcResponseBuffer.write(headerBytes);

    sendCb.invoke(ByteBuffer.wrap(rpcResponseBuffer.toByteArray()));
  }

  /**
   * Fills in the size and id fields before the header is serialized, because they are written
   * inside it.
   */
  protected void sendRpcResponse(
      RpcBase rpc,
      Function.IFunc1<Void, ByteBuffer> sendCb) throws Exception {

    // Any status other than an error, including one never set, requires a responseProto.
    assert rpc.responseStatus() == RpcStatus.AppError ||
           rpc.responseStatus() == RpcStatus.MethodError ||
           rpc.responseStatus() == RpcStatus.Timeout ||
           rpc.responseStatus() == RpcStatus.TransportError ||
           rpc.responseProto() != null;

    // A payload can only follow a proto.
    assert rpc.responsePayload() == null || rpc.responseProto() != null;

    ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    if (rpc.responseProto() != null) {
      try {
        responseBuffer.write(rpc.responseProto().serialize());
      } catch (InvalidInput e) {
        assert(false);
      }
    }

    if (rpc.responsePayload() != null) {
      rpc.responsePayload().writeTo(responseBuffer);
      rpc.responseHeader().payloadSizeIs(rpc.responsePayload().size());
    }

    // responseSize covers the proto plus the payload. A 30-byte proto with a 10-byte payload gives
    // responseSize 40 and payloadSize 10.
    rpc.responseHeader().responseSizeIs(responseBuffer.size());

    assert rpc.requestHeader() != null;
    // The request's id is echoed so the client can match the reply.
    rpc.responseHeader().rpcIdIs(rpc.requestHeader().rpcId());

    ByteArrayOutputStream rpcResponseBuffer = new ByteArrayOutputStream();

    ByteBuffer sizeBuf = ByteBuffer.allocate(4);
    sizeBuf.order(ByteOrder.BIG_ENDIAN);
    byte[] headerBytes = null;
    try {
      headerBytes = rpc.responseHeader().serialize();
    } catch (InvalidInput e) {
      assert(false);
    }
    sizeBuf.putInt(headerBytes.length);

    rpcResponseBuffer.write(sizeBuf.array());
    rpcResponseBuffer.write(headerBytes);
    // The body follows the header, in the same order the request parser expects.
    responseBuffer.writeTo(rpcResponseBuffer);

    sendCb.invoke(ByteBuffer.wrap(rpcResponseBuffer.toByteArray()));
  }

  /**
   * Sends a finished RPC's response through the sendCb of the request it came from.
   */
  private static class RpcResponseHandler
      implements Function.IFunc1<Void, RpcBase> {

    public RpcResponseHandler(
        RpcServer rpcServer, Function.IFunc1<Void, ByteBuffer> sendCb) {
      rpcServer_ = rpcServer;
      sendCb_ = sendCb;
    }

    @Override
    public Void invoke(RpcBase rpc) throws Exception {
      this.rpcServer_.sendRpcResponse(rpc, this.sendCb_);
      return null;
    }

    private final RpcServer rpcServer_;
    private final Function.IFunc1<Void, ByteBuffer> sendCb_;
  }

  //////////////////////////////////////////////////////////////////
  // Members
  //////////////////////////////////////////////////////////////////

  protected FunctionCanceler cbCanceler_ = new FunctionCanceler();
}
