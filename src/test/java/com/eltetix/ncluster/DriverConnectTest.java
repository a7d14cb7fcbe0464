package com.eltetix.ncluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class DriverConnectTest {

  /** A loopback port with no server on it. */
  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test(timeout = 20000)
  public void connectWithoutServerGivesTheDriversConnectionError() throws Exception {
    Class.forName("com.eltetix.ncluster.Driver");
    String url = "jdbc:ncluster://localhost:" + freePort() + "/db";
    try {
      DriverManager.getConnection(url, "beehive", "beehive");
      fail("connected without a server");
    } catch (SQLException e) {
      assertTrue(e.getSQLState(), e.getSQLState().startsWith("08"));
      assertTrue(e.getMessage(), e.getMessage().contains("Failed to connect to localhost"));
    }
  }

  @Test(timeout = 20000)
  public void missingDatabaseIsRefusedBeforeConnecting() throws Exception {
    Class.forName("com.eltetix.ncluster.Driver");
    try {
      DriverManager.getConnection("jdbc:ncluster://localhost:" + freePort(), "beehive", "beehive");
      fail("connected without a database");
    } catch (SQLException e) {
      assertEquals("08001", e.getSQLState());
      assertTrue(e.getMessage(), e.getMessage().contains("DATABASE"));
    }
  }
}
