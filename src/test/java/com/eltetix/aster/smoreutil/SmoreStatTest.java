package com.eltetix.aster.smoreutil;

import static org.junit.Assert.*;

import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.smore.SmoreClient;
import com.eltetix.aster.smore.SmoreDataOutputStream;
import com.eltetix.aster.smore.SmoreObject;
import com.eltetix.aster.stubs.SharedStorage;

import org.junit.Test;

public class SmoreStatTest {

  @Test(timeout = 30000)
  public void countsMatchWhatWasWritten() throws Exception {
    SharedStorage.server();
    EventDriver ed = new EventDriver();
    JanusClient janus = new JanusClient(ed, "Smore", "127.0.0.1");
    janus.addGroup("stat-test");
    SmoreStat stat = SmoreStat.getInstance();
    // Baselines are taken before writing because other storage tests in the same run share the
    // server and may already have stored bytes.
    long total = stat.getStorageBytes(false);
    long all = stat.getStorageBytes(true);
    long node = stat.getNodeStorageBytes("127.0.0.1");
    assertEquals(0, stat.getGroupStorageBytes("stat-test"));

    SmoreClient sc = new SmoreClient(ed, janus);
    for (int size : new int[] {1000, 2500}) {
      SmoreObject obj = new SmoreObject(ed, sc);
      obj.groupIdIs("stat-test");
      SmoreDataOutputStream out = new SmoreDataOutputStream(ed, obj);
      out.write(new byte[size]);
      out.close();
    }
    // 1000 + 2500 = 3500, all in the fresh group.
    assertEquals(3500, stat.getGroupStorageBytes("stat-test"));
    assertEquals(total + 3500, stat.getStorageBytes(false));
    assertEquals(all + 3500, stat.getStorageBytes(true));
    assertEquals(node + 3500, stat.getNodeStorageBytes("127.0.0.1"));
    assertEquals(0, stat.getNodeStorageBytes("10.1.2.3"));
    sc.close();
    janus.close();
  }
}
