/*
 * Tests JanusClient against the shared storage Janus: reading the config, adding a group,
 * reporting a node and listing services. It also covers a client holding a stale config version,
 * and a server that exports JanusSvc without implementing its methods. The second test starts its
 * own HTTP RPC server on a free port, and in finally it closes the client, then the RPC server,
 * then the HTTP server.
 */
package com.eltetix.aster.janus;

import static org.junit.Assert.*;

import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.MultiThreadedHttpServer;
import com.eltetix.aster.net.RpcServerOnHttp;
import com.eltetix.aster.stubs.SharedStorage;

import java.util.Arrays;

import org.junit.Test;

public class JanusClientTest {

  @Test(timeout = 30000)
  public void readsConfigAddsGroupReportsNodeListsServices() throws Exception {
    SharedStorage.server();
    EventDriver ed = new EventDriver();
    JanusClient adfs = new JanusClient(ed, "Adfs", "127.0.0.1");
    JanusClient smore = new JanusClient(ed, "Smore", "127.0.0.1");
    // The Adfs primary server is expected at janus port + 1.
    assertEquals(SharedStorage.janusPort() + 1, adfs.primaryServerAddress("/", true).getPort());
    assertEquals(1, smore.rfFor("g0"));
    long version = smore.lastKnownConfigVersion();
    smore.addGroup("janus-test");
    assertTrue(smore.groupExists("janus-test"));
    // Adding one group raises the config version by exactly one.
    assertEquals(version + 1, smore.lastKnownConfigVersion());
    smore.reportNode("Smore", "janus-test");
    assertEquals(Arrays.asList("Adfs", "Smore"), adfs.listServices());
    adfs.close();
    smore.close();
  }

  // A client with an old config version is told BAD_CONFIG, refreshes and adds the group; an RPC error
  // without a reply body (a Janus that does not implement the method) is a JanusException.
  @Test(timeout = 30000)
  public void staleConfigIsRefreshedAndMethodErrorIsJanusException() throws Exception {
    SharedStorage.server();
    EventDriver ed = new EventDriver();
    JanusClient stale = new JanusClient(ed, "Smore", "127.0.0.1");
    // stale caches its config here, before other adds a group, so stale's version is old when it
    // calls addGroup.
    stale.configInfo();
    JanusClient other = new JanusClient(ed, "Smore", "127.0.0.1");
    other.addGroup("janus-other");
    stale.addGroup("janus-stale");
    // other refreshes so that it sees the group stale added after being refused with BAD_CONFIG
    // and refreshing.
    other.refreshConfig();
    assertTrue(other.groupExists("janus-stale"));
    stale.close();
    other.close();

    int port = SharedStorage.freeBase();
    MultiThreadedHttpServer http = new MultiThreadedHttpServer(1, port);
    RpcServerOnHttp rpc = new RpcServerOnHttp(http);
    // The anonymous JanusSvc overrides nothing, so the listServices call below fails with a "not
    // implemented" error.
    rpc.exportService(new JanusSvc() {}, 0);
    JanusClient client = new JanusClient(ed, "Smore", "127.0.0.1", (short) port);
    try {
      client.listServices();
      fail("no error");
    } catch (JanusException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("not implemented"));
    } finally {
      client.close();
      rpc.close();
      http.close();
    }
  }
}
