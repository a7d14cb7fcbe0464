package com.eltetix.ncluster;

import static org.junit.Assert.*;

import com.brameto.support.LogLevel;
import com.eltetix.aster.mule.Logger;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

// Job 15: with logging turned on, the driver writes AsterJDBC.log and its connection logs.
public class DriverLoggingTest extends QueenTestBase {

  @Test(timeout = 30000)
  public void writesItsLogFiles() throws Exception {
    File dir = Files.createTempDirectory("q_logs").toFile();
    try (Connection c = DriverManager.getConnection(url_ + "?LogLevel=DEBUG&LogPath=" + dir, USER, PASSWORD);
         Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT 1")) {
      assertTrue(r.next());
    }
    assertEquals(LogLevel.DEBUG.ordinal(), Logger.getLogLevel());
    assertTrue(new File(dir, "AsterJDBC.log").length() > 0);
    String[] logs = dir.list((d, n) -> n.startsWith("NClusterJDBC_connection_"));
    assertTrue(logs.length > 0);
    assertTrue(new File(dir, logs[0]).length() > 0);
    Logger.main(new String[0]);
    DriverManager.setLogWriter(null);
    Logger.setLogLevel(LogLevel.OFF.ordinal());
  }
}
