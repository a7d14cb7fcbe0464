// Stand-in for the sysman server of an Aster cluster, the host that hands out
// configuration files: serves the files of one directory as /configs/<name>,
// which is what ConfigClient fetches.  Built on the project's own
// MultiThreadedHttpServer.
package com.eltetix.aster.stubs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.eltetix.aster.net.HttpResponse;
import com.eltetix.aster.net.HttpServer;
import com.eltetix.aster.net.MultiThreadedHttpServer;

public class SysmanServer {

  // Serves 'directory' on 'port' until the returned server is closed.
  public static MultiThreadedHttpServer start(int port, File directory)
      throws Exception {
    final Path dir = directory.toPath().toAbsolutePath().normalize();
    MultiThreadedHttpServer server = new MultiThreadedHttpServer(1, port);
    // "*" gets every URI: /configs/<name> is a file of the directory, anything
    // else the server's own 404 page.
    server.registerHandler("*", (request, response) -> {
      String uri = request.uri();
      int pos = uri.indexOf('?');
      if (pos >= 0) {
        uri = uri.substring(0, pos);
      }
      Path file = null;
      if (uri.startsWith(prefix_)) {
        file = dir.resolve(uri.substring(prefix_.length())).normalize();
      }
      if (file == null || !file.startsWith(dir) || !Files.isRegularFile(file)) {
        HttpServer.DefaultNotFoundCallback(request, response);
        return null;
      }
      response.contentTypeIsPlain();
      response.bodyIs(ByteBuffer.wrap(Files.readAllBytes(file)));
      response.send(HttpResponse.ResponseCode.RequestOk);
      return null;
    });
    return server;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: SysmanServer <port> <directory>");
      System.exit(2);
    }
    start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("sysman: serving " + args[1] + " as /configs/ on port " + args[0]);
  }

  private static final String prefix_ = "/configs/";
}
