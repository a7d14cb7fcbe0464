/*
 * Exercises the HTTP servers, clients, event driver and HTML page builder over loopback sockets
 * and pipes. Helpers pick a free port, send one GET through the blocking client or through the
 * asynchronous client and its EventDriver, and supply a handler that echoes the request URI; the
 * tests combine them with raw sockets to check routing, the 404 page, oversized requests,
 * lingering close and unregistering channels mid-round. Servers and clients are closed in finally
 * blocks so a failed assertion does not leave a port bound.
 */
package com.eltetix.aster.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpServerTest {

  /** A loopback port with no server on it. */
  public static int freePort() throws Exception {
    // Port 0 lets the OS pick a free port; the socket is closed on return, so the port is only
    // known to be free at that moment and another process could take it before the server binds.
    try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static String text(HttpResponse resp) {
    // Decodes the body from its position to its limit as UTF-8.
    return StandardCharsets.UTF_8.decode(resp.body()).toString();
  }

  static HttpResponse syncGet(int port, String uri) throws Exception {
    SyncHttpClient client = new SyncHttpClient("127.0.0.1", port);
    HttpRequest req = new HttpRequest();
    req.uriIs(uri);
    // The client reports its outcome through this holder rather than an exception; anything but
    // Completed fails the test before the response is used.
    Ref<SyncHttpClient.ErrorStatus> err = new Ref<SyncHttpClient.ErrorStatus>(null);
    HttpResponse resp = client.sendRequest(req, err);
    assertEquals(SyncHttpClient.ErrorStatus.Completed, err.val());
    client.close();
    return resp;
  }

  // Sends a GET through the async client and runs its EventDriver until the
  // reply arrives.
  static HttpResponse asyncGet(HttpClient client, String uri) throws Exception {
    final EventDriver ed = client.eventdriver();
    final Ref<HttpResponse> got = new Ref<HttpResponse>(null);
    HttpRequest req = new HttpRequest();
    req.uriIs(uri);
    client.sendRequest(req, (rq, resp, reason) -> {
      assertEquals(HttpClient.TerminationReason.Completed, reason);
      got.valIs(resp);
      // Stopping the loop here is what lets ed.loop() below return; without it the call would
      // block until the test timeout.
      ed.makeLoopExit();
      return null;
    });
    ed.loop();
    return got.val();
  }

  static Function.IFunc2<Void, HttpRequest, HttpResponse> hello() {
    return (req, resp) -> {
      resp.contentTypeIsPlain();
      // The reply echoes the URI with its query string, so "/hello?x=1" yields "hi /hello?x=1".
      resp.bodyIs(ByteBuffer.wrap(("hi " + req.uri()).getBytes(StandardCharsets.UTF_8)));
      resp.send(HttpResponse.ResponseCode.RequestOk);
      return null;
    };
  }

  @Test(timeout = 10000)
  public void multiThreadedServerAnswersSyncClient() throws Exception {
    int port = freePort();
    MultiThreadedHttpServer server = new MultiThreadedHttpServer(2, port);
    try {
      server.registerHandler("/hello", hello());
      HttpResponse resp = syncGet(port, "/hello?x=1");
      assertEquals(HttpResponse.ResponseCode.RequestOk, resp.responseCode());
      assertEquals("hi /hello?x=1", text(resp));
    } finally {
      server.close();
    }
  }

  // Server and async client on one EventDriver; the "" pre-handler
  // runs before each request's handler, unknown URIs get the 404 page.
  @Test(timeout = 10000)
  public void eventDrivenServerAnswersAsyncClient() throws Exception {
    EventDriver ed = new EventDriver();
    int port = freePort();
    EventDrivenHttpServer server = new EventDrivenHttpServer(ed, port);
    server.registerHandler("", (req, resp) -> {
      resp.addHeader("X-Pre", "ran for " + req.uri());
      return null;
    });
    server.registerHandler("/hello", hello());
    // Client and server share one EventDriver, so the loop run inside asyncGet drives both ends of
    // the exchange.
    HttpClient client = new HttpClient(ed, "127.0.0.1", port);
    try {
      HttpResponse resp = asyncGet(client, "/hello?x=1");
      assertEquals(HttpResponse.ResponseCode.RequestOk, resp.responseCode());
      assertEquals("hi /hello?x=1", text(resp));
      assertEquals("ran for /hello?x=1", resp.headers().get("X-Pre"));
      resp = asyncGet(client, "/nope");
      assertEquals(HttpResponse.ResponseCode.NotFound, resp.responseCode());
      // The pre-handler's header also appears on the 404, so it runs even when no handler matches
      // the URI.
      assertEquals("ran for /nope", resp.headers().get("X-Pre"));
    } finally {
      client.close();
      server.close();
    }
  }

  // A POST whose Content-Length no buffer can hold closes that connection;
  // the server goes on answering.
  @Test(timeout = 10000)
  public void oversizedContentLengthClosesOnlyItsConnection() throws Exception {
    int port = freePort();
    MultiThreadedHttpServer server = new MultiThreadedHttpServer(1, port);
    try {
      server.registerHandler("/hello", hello());
      try (Socket s = new Socket("127.0.0.1", port)) {
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the length cannot be held as an
        // int; only three body bytes follow it.
        s.getOutputStream().write("POST /hello HTTP/1.1\r\nContent-Length: 3000000000\r\n\r\nabc"
            .getBytes(StandardCharsets.US_ASCII));
        // -1 means the server closed the socket without sending any reply bytes.
        assertEquals(-1, s.getInputStream().read());
      }
      // A fresh connection afterwards must still get a normal answer.
      assertEquals("hi /hello", text(syncGet(port, "/hello")));
    } finally {
      server.close();
    }
  }

  // With linger on, close() waits for the pending answer, then closes the
  // client's connection.
  @Test(timeout = 10000)
  public void lingeringCloseAnswersThenClosesTheClient() throws Exception {
    final EventDriver ed = new EventDriver();
    int port = freePort();
    EventDrivenHttpServer server = new EventDrivenHttpServer(ed, port);
    server.enableLinger();
    final Ref<HttpResponse> pending = new Ref<HttpResponse>(null);
    server.registerHandler("/slow", (req, resp) -> {
      // The handler keeps the response unsent and stops the loop, so when ed.loop() returns the
      // request is known to be parked with the server.
      pending.valIs(resp);
      ed.makeLoopExit();
      return null;
    });
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.setSoTimeout(3000);
      s.getOutputStream().write("GET /slow HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      ed.loop();
      // The send is only queued; nothing here runs the loop again, so the test relies on close()
      // with linger to process it before closing the socket.
      ed.addEvent(() -> {
        pending.val().send(HttpResponse.ResponseCode.RequestOk);
        return null;
      });
      server.close();
      InputStream in = s.getInputStream();
      // readAllBytes returns only at end of stream, once the server closes the connection; the
      // 3-second socket timeout turns a hang into an exception.
      String reply = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
      assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
    }
  }

  // A callback that unregisters another channel selected in the same round:
  // that channel's callback is not run.
  @Test(timeout = 10000)
  public void channelUnregisteredInTheSameRoundIsSkipped() throws Exception {
    final EventDriver ed = new EventDriver(true);
    final Pipe[] pipes = {Pipe.open(), Pipe.open()};
    final Ref<Integer> calls = new Ref<Integer>(0);
    for (int i = 0; i < 2; i++) {
      final Pipe other = pipes[1 - i];
      // A channel must be non-blocking before it can be registered with a selector.
      pipes[i].source().configureBlocking(false);
      ed.registerChannel(pipes[i].source(), key -> {
        calls.valIs(calls.val() + 1);
        ed.unregisterChannel(other.source());
        ed.makeLoopExit();
        return null;
      }, SelectionKey.OP_READ);
      // Writing one byte to each sink before the loop makes both sources readable in the same
      // select round.
      pipes[i].sink().write(ByteBuffer.wrap(new byte[] {1}));
    }
    ed.loop();
    // Whichever callback runs first unregisters the other source, so exactly one callback runs
    // even though both were selected.
    assertEquals(1, (int) calls.val());
  }

  // The server's own 404 page, built with HtmlPage, comes back as HTML.
  @Test(timeout = 10000)
  public void notFoundPageIsHtml() throws Exception {
    int port = freePort();
    MultiThreadedHttpServer server = new MultiThreadedHttpServer(1, port);
    try {
      // No handler is registered, so every URI falls to the built-in 404 page.
      HttpResponse resp = syncGet(port, "/missing");
      assertEquals(HttpResponse.ResponseCode.NotFound, resp.responseCode());
      assertEquals("text/html", resp.headers().get("Content-Type"));
      assertEquals("<html>\n<head>\n"
          + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\n"
          + "<title>404 Not Found</title>\n</head>\n"
          + "<body text=\"black\" bgcolor=\"white\">\n"
          + "<h1>Not Found</h1>\n<p>The requested URL  was not found on this server.</p>"
          + "</body>\n</html>\n", text(resp));
    } finally {
      server.close();
    }
  }

  // A banner and a table whose spanned cells are left out of the rows they
  // cover.
  @Test
  public void pageWithBannerAndSpannedTable() {
    HtmlPage page = new HtmlPage();
    page.addBanner("Nodes", "red");
    HtmlTable table = new HtmlTable();
    // Row 0 is rendered with th cells on a grey row.
    table.headerRowIs(0);
    table.cellContentIs(0, 0, "a");
    table.cellContentIs(0, 1, "b");
    table.cellContentIs(0, 2, "c");
    table.cellContentIs(1, 0, "x");
    // Cell (1,0) spans columns 0 to 1 and rows 1 to 2, covering (1,1), (2,0) and (2,1); row 1
    // therefore emits x then y, and row 2 emits only q.
    table.cellAttributeIs(1, 0, "colspan", "2");
    table.cellAttributeIs(1, 0, "rowspan", "2");
    table.cellContentIs(1, 2, "y");
    table.cellContentIs(2, 2, "q");
    page.addComponent(table);
    StringBuilder out = new StringBuilder();
    page.emitHtml(out);
    String html = out.toString();
    assertEquals(true, html.contains("<p><table text=\"red\" bgcolor=\"#eeeefa\" width=\"100%\">\n"
        + "<tr align=center>\n<td><font size=\"+2\">Nodes</font></td>\n</tr>\n</table></p>\n"));
    assertEquals(true, html.contains(
        "<tr align=\"center\" bgcolor=\"#cccccc\" >\n<th>a</th><th>b</th><th>c</th></tr>\n"
        + "<tr align=\"center\" >\n<td colspan=\"2\" rowspan=\"2\" >x</td><td>y</td></tr>\n"
        + "<tr align=\"center\" >\n<td>q</td></tr>\n</table></p>\n</body>"));
  }
}
