package com.eltetix.aster.stubs;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

// One storage stand-in for all storage tests of a run, on four free ports below 32768 (the clients keep ports
// in a short); JanusClient finds it through com.eltetix.aster.janus.serverPort.
public class SharedStorage {
  /**
   * Synchronized so concurrent first calls start a single server; later calls return that same
   * one.
   */
  public static synchronized StorageServer server() throws Exception {
    if (null == server_) {
      int base = freeBase();
      new File("target").mkdirs();
      File dir = Files.createTempDirectory(new File("target").toPath(), "storage-test").toFile();
      server_ = new StorageServer(dir, base, base + 1, base + 2, base + 3);
      janusPort_ = base;
      // Set before any JanusClient is created, since the client reads it to find the server.
      System.setProperty("com.eltetix.aster.janus.serverPort", String.valueOf(base));
    }
    return server_;
  }

  public static int janusPort() throws Exception {
    server();
    return janusPort_;
  }

  // A port p below 32768 such that p .. p+3 are free.
  public static int freeBase() {
    Random random = new Random();
    while (true) {
      // Bases run 20000..31999, so base+3 is at most 32002, below the 32768 a short cannot hold.
      int base = 20000 + random.nextInt(12000);
      // All four sockets close on leaving the block, freeing the ports for the server.
      try (ServerSocket a = new ServerSocket(base); ServerSocket b = new ServerSocket(base + 1);
           ServerSocket c = new ServerSocket(base + 2); ServerSocket d = new ServerSocket(base + 3)) {
        return base;
      } catch (Exception e) {
        // taken; try another
      }
    }
  }

  private static StorageServer server_;
  private static int janusPort_;
}
