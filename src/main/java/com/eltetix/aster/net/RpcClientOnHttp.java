/*
 * Sends RPC requests over HTTP in two ways. In the asynchronous path, sendRpcRequestInternal posts
 * the request through an HttpClient and records the returned request id in reqSet_. Later,
 * handleHttpResponse, reached through HandleHttpResponseCallback, turns the HTTP outcome into an
 * RPC status for the caller's callback. freeze and unblockFreeze block and then release a caller
 * by running and exiting a nested event loop. In the blocking path, invokeRequest opens a
 * URLConnection to the URL built by the second constructor, writes a length-prefixed request
 * header, the serialized request and an optional payload, then reads and decodes the reply in the
 * same framing.
 */
package com.eltetix.aster.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;

public class RpcClientOnHttp extends RpcClient {
  /**
   * Adapts the HTTP client's three-argument completion callback to handleHttpResponse, carrying
   * the RPC response callback and a Ref holding the request id, which is filled in only after
   * sendRequest returns.
   */
  public static class HandleHttpResponseCallback
      implements Function.IFunc3<Void, HttpRequest, HttpResponse,
                                 HttpClient.TerminationReason> {
    public HandleHttpResponseCallback(
        RpcClientOnHttp client,
        Function.IFunc5<Void, ByteBuffer, RpcResponseHeader.RpcStatus, String,
                        TcpEndpointPair, Long> responseCb,
        Ref<Long> reqId) {
      client_ = client;
      responseCb_ = responseCb;
      reqId_ = reqId;
    }
    @Override
    public Void invoke(HttpRequest httpRequest,
                       HttpResponse httpResponse,
                       HttpClient.TerminationReason httpStatus)
        throws Exception {
      client_.handleHttpResponse(httpRequest, httpResponse, httpStatus,
                                 responseCb_, reqId_);
      return null;
    }
    private final RpcClientOnHttp client_;
    private final Function.IFunc5<Void, ByteBuffer,
                                  RpcResponseHeader.RpcStatus, String,
                                  TcpEndpointPair, Long> responseCb_;
    /**
     * Same Ref object that sendRpcRequestInternal fills after sending, so the callback sees the id
     * assigned by the HTTP client.
     */
    private final Ref<Long> reqId_;
  }

  public RpcClientOnHttp(HttpClient httpClient) throws UnknownHostException {
    httpClient_ = httpClient;
  }

  @Override
  public void close() throws IOException {
    // cancel all outstanding RPCs
    for (long reqId : reqSet_) {
      // Even if a completion for one of these still arrives later, handleHttpResponse ignores it
      // because the id is gone from reqSet_.
      httpClient_.cancelRequest(reqId);
    }
    reqSet_.clear();

    super.close();
  }

  @Override
  public boolean isThreadSafe() {
    // reqSet_ and waitMap_ are plain HashSet and HashMap with no synchronization.
    return false;
  }

  @Override
  protected long sendRpcRequestInternal(
      RpcService rpcService,
      ByteBuffer rpcRequestBuffer,
      int timeoutMsecs,
      Function.IFunc5<Void, ByteBuffer, RpcResponseHeader.RpcStatus, String,
                      TcpEndpointPair, Long> responseCb, long rpcId)
      throws IOException {
    // Builds an HTTP POST to /rpc/<service name>/; for example, a service named Store gives
    // /rpc/Store/. The serialized RPC is the body, sent with an RPC-specific content type.
    HttpRequest httpRequest = new HttpRequest();
    httpRequest.requestTypeIs(HttpRequest.RequestType.Post);
    httpRequest.uriIs("/rpc/" + rpcService.name() + "/");
    httpRequest.bodyIs(rpcRequestBuffer);
    httpRequest.addHeader("Content-Type", "application/x-asterrpc");

    // Starts at -1 because the HTTP request id is only known once sendRequest returns;
    // handleHttpResponse asserts the id is non-negative, so the callback is expected to fire only
    // after that point.
    Ref<Long> reqId = new Ref<Long>((long)-1);
    Function.IFunc3<Void, HttpRequest, HttpResponse,
                    HttpClient.TerminationReason>
        httpClientCb =
        new HandleHttpResponseCallback(this, responseCb, reqId);
    // The HTTP client receives the callback as wrapped by cbCanceler_, not the raw one.
    httpClientCb = cbCanceler_.makeCancelable(httpClientCb);

    reqId.valIs(httpClient_.sendRequest(httpRequest, httpClientCb,
                                        timeoutMsecs));

    // Tracking the id lets cancelTxRequest, close and handleHttpResponse tell an in-flight request
    // from one already finished or cancelled; the same id is returned to the caller as the
    // transmit request id.
    reqSet_.add(reqId.val());
    return reqId.val();
  }

  @Override
  protected boolean cancelTxRequest(long txReqId) throws IOException {
    // Unknown, finished or already cancelled ids return false without touching the HTTP client;
    // removing the id before cancelling also makes any completion that still arrives be ignored.
    if (!reqSet_.contains(txReqId)) return false;
    reqSet_.remove(txReqId);
    return httpClient_.cancelRequest(txReqId);
  }

  @Override
  protected void freeze(long waitHandle) throws Exception {
    // One level deeper than the current nesting, because loop() below runs a nested loop at that
    // level, and unblockFreeze needs that exact level to make only this loop exit.
    int nestingLevel = httpClient_.eventdriver().nestingLevel() + 1;
    assert !waitMap_.containsKey(waitHandle);
    waitMap_.put(waitHandle, nestingLevel);
    // Blocks here, dispatching events, until unblockFreeze for this handle asks the loop at the
    // recorded level to exit.
    httpClient_.eventdriver().loop();
  }

  @Override
  protected void unblockFreeze(long waitHandle) {
    // freeze must have run for this handle first; removing the entry lets the handle be frozen
    // again.
    assert waitMap_.containsKey(waitHandle);
    int nestingLevel = waitMap_.get(waitHandle);
    waitMap_.remove(waitHandle);
    httpClient_.eventdriver().makeLoopExit(nestingLevel);
  }

  private void handleHttpResponse(
      HttpRequest httpRequest, HttpResponse httpResponse,
      HttpClient.TerminationReason httpStatus,
      Function.IFunc5<Void, ByteBuffer, RpcResponseHeader.RpcStatus, String,
                      TcpEndpointPair, Long> responseCb,
      Ref<Long> reqId) throws Exception {
    assert reqId.val() >= 0;

    // Drops completions for requests that were cancelled or already handled, and removes the id so
    // each request reaches responseCb at most once.
    if (!reqSet_.contains(reqId.val())) return;
    reqSet_.remove(reqId.val());

    switch(httpStatus) {
      // A timeout has no connection, so the endpoint is null and the connection id is -1.
      case Timeout: {
        // no response;
        responseCb.invoke(
            null, RpcResponseHeader.RpcStatus.Timeout,
            "Http Timeout", null, (long) -1);
        break;
      }
      case Completed:
        // A completed exchange with any code other than RequestOk becomes a TransportError that
        // still reports the endpoint and the connection id.
        if (httpResponse.responseCode() != HttpResponse.ResponseCode.RequestOk) {
          String msg = "Received unexpected HTTP response code " +
              httpResponse.responseCode();
          responseCb.invoke(null,
                            RpcResponseHeader.RpcStatus.TransportError,
                            msg, httpResponse.tcpEndpointPair(),
                            httpResponse.connectionId());
          break;
        }
        // Only a RequestOk response hands its body to the callback, with status Ok and an empty
        // message.
        ByteBuffer responseBody = httpResponse.body();
        responseCb.invoke(responseBody, RpcResponseHeader.RpcStatus.Ok,
                          "", httpResponse.tcpEndpointPair(),
                          httpResponse.connectionId());
        break;
      // Any other termination reason maps to TransportError, naming the reason in the message,
      // with no endpoint and connection id -1.
      default: {
        String msg = "Http transport error: " + httpStatus;
        responseCb.invoke(null, RpcResponseHeader.RpcStatus.TransportError,
                          msg, null, (long)-1);
        break;
      }
    }
  }

  private HttpClient httpClient_;
  /**
   * Maps a wait handle to the event-loop nesting level that freeze entered for it.
   */
  private HashMap<Long, Integer> waitMap_ = new HashMap<Long, Integer>();
  /**
   * Ids returned by httpClient_.sendRequest for requests not yet completed or cancelled.
   */
  private HashSet<Long> reqSet_ = new HashSet<Long>();
  /**
   * Read timeout for the blocking invokeRequest path; the 0 default is passed to URLConnection,
   * which treats 0 as no timeout.
   */
  private int readTimeoutMs = 0;

  private int connectionTimeoutMs = 0;
  private String ip;
  private URL url;
  private int rpcId;

  /**
   * Sets up only the blocking invokeRequest path: an http URL with serviceName as its path part,
   * and the rpc id counter starting at 0.
   */
  public RpcClientOnHttp(String ip, int port, String serviceName)
    throws Exception {
    this.ip = ip;
    this.rpcId = 0;
    this.url = new URL("http", ip, port, serviceName);
  }

  public void setReadTimeoutMs(int readTimeoutMs) {
    this.readTimeoutMs = readTimeoutMs;
  }

  public int getReadTimeoutMs() {
    return this.readTimeoutMs;
  }

  public void setConnectionTimeoutMs(int connectionTimeoutMs) {
    this.connectionTimeoutMs = connectionTimeoutMs;
  }

  public int getConnectionTimeoutMs() {
    return this.connectionTimeoutMs;
  }

  public void invokeRequest(ProtocolMessage request,
                            ProtocolMessage response,
                            int methodTag) throws IOException {
    // Delegates with a request payload size of 0 and no response payload sink.
    invokeRequest(request, response, methodTag, 0, null, null);
  }

  public void invokeRequest(
      ProtocolMessage request, ProtocolMessage response,
      int methodTag, int payloadSize, InputStream reqPayload) throws IOException {

    invokeRequest(request, response, methodTag, payloadSize, reqPayload, null);
  }

  public void invokeRequest(ProtocolMessage request,
                            ProtocolMessage response,
                            int methodTag,
                            OutputStream respPayload) throws IOException {
    invokeRequest(request, response, methodTag, 0, null, respPayload);
  }

  /**
   * Performs one blocking exchange: writeRequest finishes and closes the output stream before
   * getInputStream fetches the reply. readResponse then decodes the reply into response and
   * optionally copies the payload into respPayload.
   */
  public void invokeRequest(
      ProtocolMessage request, ProtocolMessage response,
      int methodTag, int payloadSize, InputStream reqPayload,
      OutputStream respPayload)
    throws IOException {

    URLConnection conn = url.openConnection();
    conn.setConnectTimeout(getConnectionTimeoutMs());
    conn.setReadTimeout(getReadTimeoutMs());
    // setDoOutput(true) is required before getOutputStream; for an http URL it also turns the
    // request into a POST.
    conn.setDoOutput(true);

    // open request stream
    OutputStream writer = conn.getOutputStream();
    // write request and close stream
    writeRequest(writer, request, methodTag, payloadSize, reqPayload);
    // open response stream
    DataInputStream reader = new DataInputStream(conn.getInputStream());
    // read response and close response stream
    readResponse(reader, response, respPayload);
  }

  private void writeRequest(OutputStream writer,
                            ProtocolMessage request,
                            int methodTag,
                            int payloadSize,
                            final InputStream payload)
    throws IOException {

    byte[] serializedRequest = null;
    try {
      serializedRequest = request.serialize();
    } catch (ProtocolMessage.InvalidInput e) {
      // serialize can throw this when given invalid inputs
      // we construct the RPC request here, hence fixing it
      assert(false);
    }

    // construct the header
    RpcRequestHeader requestHeader = new RpcRequestHeader();
    // Each call takes a fresh id from nextRpcId, so ids count up from 1 per client.
    requestHeader.rpcIdIs(nextRpcId());
    requestHeader.methodTagIs(methodTag);
    // requestSize covers both the message and the payload; for example, a 50-byte request with a
    // 10-byte payload gives 60. payloadSize is set to 10 only when positive, and readResponse
    // undoes the same sum on the reply.
    requestHeader.requestSizeIs(serializedRequest.length + payloadSize);
    if (payloadSize > 0) {
      requestHeader.payloadSizeIs(payloadSize);
    }

    byte[] serializedHeader = null;
    try {
      serializedHeader = requestHeader.serialize();
    } catch (ProtocolMessage.InvalidInput e) {
      // serialize can throw this when given invalid inputs
      // we construct the RPC request here, hence fixing it
      assert(false);
    }

    int headerLength = serializedHeader.length;

    // Writes the header length as 4 big-endian bytes; write(int) keeps only the low 8 bits, so 300
    // goes out as 0, 0, 1, 44, matching readInt on the reply side.
    writer.write(headerLength >> 24);
    writer.write(headerLength >> 16);
    writer.write(headerLength >> 8);
    writer.write(headerLength);

    // write out header and the request
    writer.write(serializedHeader);
    writer.write(serializedRequest);

    // write also the payload
    for (int i = 0; i < payloadSize; ++i) {
      // Copies exactly payloadSize bytes from the payload stream one at a time, so the stream must
      // hold at least that many.
      writer.write(payload.read());
    }

    writer.flush();
    // Closing the stream ends the request body before the response is requested.
    writer.close();
  }

  private void readResponse(DataInputStream reader,
                            ProtocolMessage reply,
                            OutputStream payload) throws IOException {

    // get the header length
    int headerLen = reader.readInt();

    // Holds the header bytes first and, after reset below, the response message bytes.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // read out header
    for (int i = 0; i < headerLen; ++i) {
      buf.write(reader.readByte());
    }

    RpcResponseHeader responseHeader = new RpcResponseHeader();
    try {
      responseHeader.deSerialize(buf.toByteArray());
    } catch (ProtocolMessage.InvalidInput e) {
      throw new IOException("Could not deserialize header");
    }

    // A non-Ok status aborts the call with an IOException before any message bytes are read.
    if (responseHeader.status() != RpcResponseHeader.RpcStatus.Ok) {
      throw new IOException("Error in RPC response header: " +
                            responseHeader.status());
    }

    int payloadSize = 0;

    if (responseHeader.payloadSizeExists()) {
      payloadSize = responseHeader.payloadSize();
    }
    // the response size includes the payload size,
    // so subtract it to get the length of the response message
    int respLen = responseHeader.responseSize() - payloadSize;

    // read out response
    buf.reset();
    // For example, responseSize 120 with payloadSize 20 reads 100 message bytes here and then 20
    // payload bytes.
    for (int i = 0; i < respLen; ++i) {
      buf.write(reader.readByte());
    }

    // read payload, if it exists
    if (payloadSize != 0 && payload != null){
      for (int i = 0; i < payloadSize; ++i) {
        payload.write(reader.readByte());
      }
    }

    reader.close();

    try {
      // The reply is decoded only after the stream is closed, from the buffered message bytes.
      reply.deSerialize(buf.toByteArray());
    } catch (ProtocolMessage.InvalidInput e) {
      throw new IOException("Could not deserialize response");
    }
  }

  /**
   * Pre-increments, so the first id handed out is 1.
   */
  private int nextRpcId() {
    rpcId += 1;
    return rpcId;
  }
}
