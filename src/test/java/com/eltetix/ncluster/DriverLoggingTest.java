package com.eltetix.ncluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameto.support.LogLevel;
import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class DriverLoggingTest {

  private static void connect(String settings) throws Exception {
    Class.forName("com.eltetix.ncluster.Driver");
    try {
      DriverManager.getConnection("jdbc:ncluster://localhost:" + DriverConnectTest.freePort() + "/db?" + settings,
          "beehive", "beehive").close();
    } catch (SQLException expected) {
      // no server: the logs are written up to the connection error
    }
  }

  @Test(timeout = 20000)
  public void logSettingsTurnTheDriverAndConnectionLogsOn() throws Exception {
    File dir = Files.createTempDirectory("aster-log").toFile();
    connect("LogLevel=DEBUG&LogPath=" + dir);
    File driverLog = new File(dir, "AsterJDBC.log");
    assertTrue(driverLog.length() > 0);
    assertEquals(LogLevel.DEBUG.ordinal(), com.eltetix.aster.mule.Logger.getLogLevel());
    File[] connectionLogs = dir.listFiles((d, name) -> name.startsWith("NClusterJDBC_connection_"));
    assertEquals(1, connectionLogs.length);
    assertTrue(new String(Files.readAllBytes(connectionLogs[0].toPath())).contains("Failed to connect"));

    File off = Files.createTempDirectory("aster-log-off").toFile();
    connect("LogPath=" + off);
    assertEquals(0, off.listFiles().length);
    assertEquals(LogLevel.OFF.ordinal(), com.eltetix.aster.mule.Logger.getLogLevel());
  }
}
