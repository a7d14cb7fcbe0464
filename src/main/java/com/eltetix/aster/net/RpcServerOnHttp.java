package com.eltetix.aster.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashSet;

/**
 * This is the Http based implementation of the RpcServer interface.
 * See RpcServer class description for more information.
 */
public class RpcServerOnHttp extends RpcServer {

  public RpcServerOnHttp(HttpServer httpServer) {
    httpServer_ = httpServer;
  }

  /**
   * Handlers are unregistered without removing names from serviceSet_ during the loop, and the set
   * is cleared afterwards. super.close() then cancels the wrapped callbacks.
   */
  public void close() throws IOException, InterruptedException {
    synchronized(this) {
      for (String serviceName : serviceSet_) {
        unExportServiceLocked(serviceName, false);
      }
      serviceSet_.clear();
    }
    super.close();
  }

  /**
   * Exports a new RpcService with this RpcServer.
   *
   * @param rpcService The service to be exported.
   * @param port The port, if any, needed for communication for the service
   *
   * @return void
   */
  public void exportService(RpcService rpcService, int port)
      throws IOException, InterruptedException {

    synchronized (this) {
      // With port 0, a name that is already exported is registered again without the assertion.
      if (port > 0 && serviceSet_.contains(rpcService.name())) {
        assert false;
      }
      serviceSet_.add(rpcService.name());
      Function.IFunc2<Void, HttpRequest, HttpResponse> reqHandler =
          new HandleHttpRequestCallback(this, rpcService);
      // This is wrapped so that close() can cancel it.
      reqHandler = cbCanceler_.makeCancelable(reqHandler);
      // This path must match the one built in unExportServiceLocked.
      httpServer_.registerHandler("/rpc/" + rpcService.name() + "/", reqHandler);
    }
  }

  public void unExportService(String serviceName)
      throws IOException, InterruptedException {

    synchronized (this) {
      unExportServiceLocked(serviceName);
    }
  }

  /**
   * Counts as thread safe only when the HTTP server has worker threads.
   */
  public boolean isThreadSafe() { return httpServer_.numThreads() > 0; }

  protected void unExportServiceLocked(String serviceName)
      throws IOException, InterruptedException {
    unExportServiceLocked(serviceName, true);
  }

  // Removes the handler from http server.  The if removeFromSet is true, the handler
  // is removed from the list of services, else the list of services is not affected.
  private void unExportServiceLocked(String serviceName, boolean removeFromSet)
      throws IOException, InterruptedException {

    // Precondition: the service is currently exported.
    assert serviceSet_.contains(serviceName);

    httpServer_.unregisterHandler("/rpc/" + serviceName + "/");
    if (removeFromSet) {
      serviceSet_.remove(serviceName);
    }
  }

  private void handleHttpRequest(
      HttpRequest httpRequest,
      HttpResponse httpResponse,
      RpcService rpcService) throws Exception {

    // A request already dispatched to a handler whose service has since been unexported gets 404.
    synchronized(this) {
      if (!this.serviceSet_.contains(rpcService.name())) {
        httpResponse.send(HttpResponse.ResponseCode.NotFound);
        return;
      }
    }

    if (httpRequest.requestType() != HttpRequest.RequestType.Post) {
      // Only POST methods are supported by the Aster RPC system.
      httpResponse.contentTypeIsPlain();
      String responseBody =
        "This URI only accepts POST requests " +
        "containing protocol messages for Aster RPCs.";
      httpResponse.bodyIs(ByteBuffer.wrap(responseBody.getBytes(utf8.displayName())));
      httpResponse.send();
      return;
    }

    ByteBuffer rpcRequestBuffer = httpRequest.body();
    Function.IFunc1<Void, ByteBuffer> cb =
        new SendHttpResponseCallback(this, httpResponse);
    // The HttpResponse is held in this callback until the RPC completes, and the wrapping lets
    // close() cancel it.
    cb = cbCanceler_.makeCancelable(cb);

    handleRpcRequest(
        rpcService,
        rpcRequestBuffer, cb,
        httpResponse.tcpEndpointPair(),
        httpResponse.connectionId());
  }

  private void sendHttpResponse(
      final ByteBuffer rpcResponse, HttpResponse httpResponse)
      throws Exception {

    httpResponse.bodyIs(rpcResponse);
    httpResponse.send();
  }

  private static final Charset utf8 = Charset.forName("UTF-8");

  private HttpServer httpServer_;
  private HashSet<String> serviceSet_ = new HashSet<String>();

  // This class implements the Function.IFunc2<Void, HttpRequest, HttpResponse> interface.
  public static class HandleHttpRequestCallback
      implements Function.IFunc2<Void, HttpRequest, HttpResponse> {
    public HandleHttpRequestCallback(
          RpcServerOnHttp server,
          RpcService rpcService) {
      this.server_ = server;
      this.rpcService_ = rpcService;
    }

    public Void invoke(HttpRequest httpRequest, HttpResponse httpResponse)
             throws Exception {
      // Invoke the corresponding private member function belonging to the RpcServerOnHttp class.
      server_.handleHttpRequest(
          httpRequest, httpResponse,
          this.rpcService_);
      return null;
    }

    private final RpcServerOnHttp server_;
    private final RpcService rpcService_;
  }

  // This class implements the Function.IFunc1<Void, ByteBuffer> interface.
  public static class SendHttpResponseCallback
      implements Function.IFunc1<Void, ByteBuffer> {
    public SendHttpResponseCallback(
        RpcServerOnHttp server,
        HttpResponse httpResponse) {
      this.server_ = server;
      this.httpResponse_ = httpResponse;
    }

    public Void invoke(ByteBuffer rpcResponse)
             throws Exception {
      // Invoke the corresponding private member function belonging to the RpcServerOnHttp class.
      server_.sendHttpResponse(rpcResponse, this.httpResponse_);
      return null;
    }

    private final RpcServerOnHttp server_;
    private final HttpResponse httpResponse_;
  }

}
