/*
 * Starts a sysman stub serving a temporary configs folder before each test and closes it after
 * each test. The tests check that ConfigClient returns a file's text, and that missing and empty
 * names fail with the server's messages. failure returns the exception message from the call, or
 * "no error" when the call returns normally.
 */
package com.eltetix.aster.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltetix.aster.stubs.SysmanServer;

public class ConfigClientTest {

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  private MultiThreadedHttpServer sysman_;
  private ConfigClient client_;

  @Before
  public void startSysman() throws Exception {
    File dir = tmp_.newFolder("configs");
    // The file is written as US-ASCII, so the fetched text matches the literal exactly.
    Files.write(new File(dir, "cluster.cfg").toPath(), "queen=127.0.0.1\nworkers=2\n".getBytes("US-ASCII"));
    int port = HttpServerTest.freePort();
    sysman_ = SysmanServer.start(port, dir);
    client_ = new ConfigClient("127.0.0.1", port);
  }

  @After
  public void stopSysman() throws Exception {
    sysman_.close();
  }

  @Test(timeout = 10000)
  public void fetchesConfigFile() throws Exception {
    assertEquals("queen=127.0.0.1\nworkers=2\n", client_.getConfigFromFile("cluster.cfg"));
  }

  @Test(timeout = 10000)
  public void missingOrEmptyNameFails() throws Exception {
    // Only the ends of the messages are checked, since they are the server's reason text.
    assertTrue(failure("nosuch.cfg").endsWith("returned error (NotFound) while requesting nosuch.cfg"));
    assertTrue(failure("").endsWith("Reason : fileName can not be empty"));
  }

  private String failure(String name) {
    try {
      client_.getConfigFromFile(name);
    } catch (Exception e) {
      return e.getMessage();
    }
    return "no error";
  }
}
