// Stand-in for the Aster queen, the server that commands an Aster cluster and answers the JDBC driver: a small
// server program on the project's own MultiThreadedHttpServer + RpcServerOnHttp serving QueenService, which hands
// the driver's SQL to a real PostgreSQL server. Run: QueenServer <port> <postgresql-jdbc-url> [<user> <password>]
// (the database of each driver connection replaces the URL's; user and password, when given, are tried once).
package com.eltetix.aster.stubs;

import com.eltetix.aster.net.MultiThreadedHttpServer;
import com.eltetix.aster.net.RpcServerOnHttp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueenServer {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: QueenServer <port> <postgresql-jdbc-url> [<user> <password>]");
      System.exit(2);
    }
    if (args.length > 3) {
      try (Connection c = DriverManager.getConnection(args[1], args[2], args[3])) {
        System.out.println("PostgreSQL " + c.getMetaData().getDatabaseProductVersion() + " at " + args[1]);
      }
    }
    QueenServer q = new QueenServer(Integer.parseInt(args[0]), args[1]);
    q.security().configure(System.getProperties(),
        args.length > 3 ? java.util.Map.of(args[2], args[3]) : java.util.Map.<String, String>of());
    System.out.println("queen stand-in listening on 127.0.0.1:" + q.port());
    q.run();
  }

  public QueenServer(int port, String pgUrl) throws Exception {
    service_ = new QueenService(pgUrl);
    // no listener and no idle timeout of its own: connections come in through accept() below
    http_ = new MultiThreadedHttpServer(2, 0, 0, null, false, false);
    new RpcServerOnHttp(http_).exportService(service_, 0);
    inner_ = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    listen_ = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    service_.security_ = new QueenSecurity(service_, listen_.getInetAddress().getHostAddress(), port());
  }

  // TLS, single sign-on and session tokens.
  public QueenSecurity security() {
    return service_.security_;
  }

  public int port() {
    return listen_.getLocalPort();
  }

  // Accepts driver connections until close().
  public void run() {
    try {
      for (;;) {
        final Socket c = listen_.accept();
        Thread t = new Thread(() -> serve(c));
        t.setDaemon(true);
        t.start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  public void close() throws IOException {
    listen_.close();
  }

  // One driver connection: its leading 'Z', then each HTTP request passed to the HTTP server over a loopback
  // connection and its reply passed back; after a COPY's execute reply, the COPY data phase on the driver's socket.
  private void serve(Socket c) {
    QueenService.Session s = new QueenService.Session();
    int key = -1;
    try (Socket cs = c; Socket l = new Socket(InetAddress.getLoopbackAddress(), inner_.socket().getLocalPort())) {
      key = l.getLocalPort();
      service_.sessions_.put(key, s);
      SocketChannel h = inner_.accept();
      h.socket().setTcpNoDelay(true);
      l.setTcpNoDelay(true);
      cs.setTcpNoDelay(true);
      http_.addConnection(h);
      if (cs.getInputStream().read() != 'Z') {
        return;
      }
      Socket ts = service_.security_.accept(cs);  // TLS requests; replies raw unless encrypted; COPY data raw
      InputStream ci = new BufferedInputStream(ts.getInputStream());
      OutputStream co = new BufferedOutputStream(cs.getOutputStream());
      OutputStream ro = service_.security_.encryptReplies_ ? new BufferedOutputStream(ts.getOutputStream()) : co;
      InputStream li = new BufferedInputStream(l.getInputStream());
      OutputStream lo = l.getOutputStream();
      for (byte[] m; (m = message(ci)) != null; ) {
        lo.write(m);
        if ((m = message(li)) == null) {
          return;
        }
        ro.write(m);
        ro.flush();
        Object op = s.copy_;
        if (op != null) {
          s.copy_ = null;
          service_.copy(s, op, ts == cs ? ci : cs.getInputStream(), co);
        }
      }
    } catch (IOException e) {
      // connection gone
    } finally {
      service_.sessions_.remove(key);
      s.close();
    }
  }

  private static final Pattern LENGTH = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)");

  // One HTTP message: header and Content-Length body; null at end of stream.
  static byte[] message(InputStream in) throws IOException {
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b) {
      if ((b = in.read()) < 0) {
        return null;
      }
      m.write(b);
    }
    Matcher h = LENGTH.matcher(m.toString(StandardCharsets.ISO_8859_1));
    byte[] body = new byte[h.find() ? Integer.parseInt(h.group(1)) : 0];
    new DataInputStream(in).readFully(body);
    m.write(body, 0, body.length);
    return m.toByteArray();
  }

  private final QueenService service_;
  private final MultiThreadedHttpServer http_;
  private final ServerSocketChannel inner_;
  private final ServerSocket listen_;
}
