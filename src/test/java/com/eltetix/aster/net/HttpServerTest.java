package com.eltetix.aster.net;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpServerTest {

  static int freePort() throws Exception {
    try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  public void multiThreadedServerAnswersSyncClient() throws Exception {
    int port = freePort();
    MultiThreadedHttpServer server = new MultiThreadedHttpServer(2, port);
    try {
      server.registerHandler("/hello", (req, resp) -> {
        resp.contentTypeIsPlain();
        resp.bodyIs(ByteBuffer.wrap(("hi " + req.uri()).getBytes(StandardCharsets.UTF_8)));
        resp.send(HttpResponse.ResponseCode.RequestOk);
        return null;
      });
      SyncHttpClient client = new SyncHttpClient("127.0.0.1", port);
      HttpRequest req = new HttpRequest();
      req.uriIs("/hello?x=1");
      Ref<SyncHttpClient.ErrorStatus> err = new Ref<SyncHttpClient.ErrorStatus>(null);
      HttpResponse resp = client.sendRequest(req, err);
      assertEquals(SyncHttpClient.ErrorStatus.Completed, err.val());
      assertEquals(HttpResponse.ResponseCode.RequestOk, resp.responseCode());
      assertEquals("hi /hello?x=1", StandardCharsets.UTF_8.decode(resp.body()).toString());
      client.close();
    } finally {
      server.close();
    }
  }
}
