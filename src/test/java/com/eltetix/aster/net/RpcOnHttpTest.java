/*
 * Runs RPC over HTTP end to end. A server exports a service whose schemas() handler answers either
 * with a payload or with an application error. The static schemas() helper drives one call through
 * a stub and turns the outcome into one string. The test builds a sync and an async client on the
 * same port, each with a stub for the exported service and one for a service name the server does
 * not export, and checks the same three outcomes for both. The HTTP client, the RPC server and the
 * HTTP server are closed in that order in the finally block.
 */
package com.eltetix.aster.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.eltetix.aster.queen.ClientsErrorInfo;
import com.eltetix.aster.queen.ClientsRpcService;
import com.eltetix.aster.queen.ClientsSchemaMsg;

public class RpcOnHttpTest {

  // The queen's client service with schemas() answered: a known schema comes
  // back in the payload, an unknown one as an application error.
  static class SchemaService extends ClientsRpcService {
    @Override
    public void schemas(Rpc<ClientsSchemaMsg, ClientsErrorInfo> rpc) throws Exception {
      // The name comes from the decoded request; only "public" takes the success branch, and any
      // other name, non-ASCII ones included, becomes an application error that quotes it.
      String name = rpc.request().schemaName();
      if ("public".equals(name)) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("schema " + name).getBytes(StandardCharsets.UTF_8));
        // An empty error-info message is set as the typed response, while the schema text travels
        // separately as the raw payload.
        rpc.responseIs(new ClientsErrorInfo());
        rpc.responsePayloadIs(out);
      } else {
        // These three fields are what the caller reads back; schemas() below joins them as
        // "AppError 2 no schema <name>".
        rpc.responseStatusIs(RpcResponseHeader.RpcStatus.AppError);
        rpc.responseAppStatusIs(2);
        rpc.responseErrorReasonIs("no schema " + name);
      }
      // Reached on both branches, after every response field for that branch has been set.
      rpc.sendResponse();
    }
  }

  static String schemas(ClientsRpcService stub, String name) throws Exception {
    // The rpc comes from the stub's own allocator, and its request is set before the stub call
    // that sends it.
    Rpc<ClientsSchemaMsg, ClientsErrorInfo> rpc = stub.schemasAllocateRpc();
    ClientsSchemaMsg msg = new ClientsSchemaMsg();
    msg.schemaNameIs(name);
    rpc.requestIs(msg);
    stub.schemas(rpc);
    // On any non-Ok status the result is the status, app status and reason joined by spaces, e.g.
    // "AppError 2 no schema x"; only an Ok reply reads the payload, decoded as UTF-8.
    if (rpc.responseStatus() != RpcResponseHeader.RpcStatus.Ok) {
      return rpc.responseStatus() + " " + rpc.responseAppStatus() + " " + rpc.responseErrorReason();
    }
    return rpc.responsePayload().toString("UTF-8");
  }

  // The sync and the async stub call the exported service; an
  // application error and a service the server does not export come back as
  // errors.
  @Test(timeout = 10000)
  public void serviceAnswersSyncAndAsyncStubs() throws Exception {
    int port = HttpServerTest.freePort();
    MultiThreadedHttpServer http = new MultiThreadedHttpServer(1, port);
    RpcServerOnHttp server = new RpcServerOnHttp(http);
    server.exportService(new SchemaService());
    HttpClient hc = new HttpClient(new EventDriver(), "127.0.0.1", port);
    try {
      SyncRpcClient sync = new SyncRpcClientOnHttp(new SyncHttpClient("127.0.0.1", port));
      RpcClient async = new RpcClientOnHttp(hc);
      // Row 0 holds the sync stubs and row 1 the async ones; column 0 targets the exported service
      // and column 1 the unexported name "NoSuch".
      ClientsRpcService[][] stubs = {
        { ClientsRpcService.clientStub(sync), ClientsRpcService.clientStub(sync, "NoSuch") },
        { ClientsRpcService.clientStub(async), ClientsRpcService.clientStub(async, "NoSuch") } };
      for (ClientsRpcService[] s : stubs) {
        assertEquals("schema public", schemas(s[0], "public"));
        // The non-ASCII name checks that the request and the error reason keep their characters
        // both ways.
        assertEquals("AppError 2 no schema Zo\u00eb \u2615", schemas(s[0], "Zo\u00eb \u2615"));
        // A call to a service the server does not export fails below the application:
        // TransportError, app status 0, and a reason naming the NotFound HTTP code.
        assertEquals("TransportError 0 Received unexpected HTTP response code NotFound",
                     schemas(s[1], "public"));
      }
    } finally {
      // hc is created before the try so that this block can always close it.
      hc.close();
      server.close();
      http.close();
    }
  }
}
