/*
 * Connects the driver to a free port where no server is started and expects an SQLException with
 * an SQL state of class 08 (connection exception) and a message naming localhost.
 */
package com.eltetix.ncluster;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

import com.eltetix.aster.net.HttpServerTest;

public class DriverConnectTest {

  @Test(timeout = 20000)
  public void connectWithoutServerGivesTheDriversConnectionError() throws Exception {
    Class.forName("com.eltetix.ncluster.Driver");
    String url = "jdbc:ncluster://localhost:" + HttpServerTest.freePort() + "/db";
    try {
      DriverManager.getConnection(url, "beehive", "beehive");
      fail("connected without a server");
    } catch (SQLException e) {
      assertTrue(e.getSQLState(), e.getSQLState().startsWith("08"));
      assertTrue(e.getMessage(), e.getMessage().contains("Failed to connect to localhost"));
    }
  }
}
