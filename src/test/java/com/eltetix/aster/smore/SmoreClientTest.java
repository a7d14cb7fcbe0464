/*
 * Round-trips a 1,200,000-byte random object through the SMORE client in one group: write it, read
 * it back with a CRC check, stat and list the group, delete the object and expect a read to fail.
 * One test forces transfer over AFTP through a system property, the other uses local files.
 */
package com.eltetix.aster.smore;

import static org.junit.Assert.*;

import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.stubs.SharedStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SmoreClientTest {
  static final String NOLOCALFILES = "com.eltetix.aster.smore.nolocalfiles";

  static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[100000];
    // Stops on a read of 0 or -1, so a stream that returned 0 before its end would yield a short
    // result.
    for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  @Test(timeout = 60000)
  public void objectsOverAftp() throws Exception {
    // Set before any client is built and cleared in finally, so other tests in the same JVM are
    // not forced onto AFTP.
    System.setProperty(NOLOCALFILES, "true");
    try {
      // a write buffer larger than one AFTP chunk: its last chunk is shorter
      writeReadStatListDelete("smore-aftp", 1000000);
    } finally {
      System.clearProperty(NOLOCALFILES);
    }
  }

  @Test(timeout = 60000)
  public void objectsInLocalFiles() throws Exception {
    writeReadStatListDelete("smore-local", 0);
  }

  private void writeReadStatListDelete(String groupId, int bufSize) throws Exception {
    SharedStorage.server();
    EventDriver ed = new EventDriver();
    JanusClient janus = new JanusClient(ed, SmoreConstants.JANUS_SMORE_SERVICE, "127.0.0.1");
    janus.addGroup(groupId);
    SmoreClient sc = new SmoreClient(ed, janus);
    byte[] data = new byte[1200000];
    // The fixed seed 20 makes the data the same on every run.
    new Random(20).nextBytes(data);
    SmoreObject obj = new SmoreObject(ed, sc);
    obj.groupIdIs(groupId);
    SmoreDataOutputStream out = new SmoreDataOutputStream(ed, obj, bufSize);
    // With a 1000000-byte buffer, the second write carries the total of 1200000 past the buffer
    // size.
    out.write(data, 0, 700000);
    out.write(data, 700000, data.length - 700000);
    out.close();
    assertEquals(data.length, obj.bytesWritten());

    SmoreObject back = new SmoreObject(ed, sc);
    back.groupIdIs(groupId);
    back.objectIdIs(obj.objectId());
    SmoreDataInputStream in = new SmoreDataInputStream(ed, back);
    assertArrayEquals(data, readAll(in));
    // crcVerifies is checked only after the whole object has been read.
    assertTrue(in.crcVerifies());
    in.close();

    SmoreGroup group = new SmoreGroup(ed, sc);
    group.groupIdIs(groupId);
    SmoreStatInfo stat = group.stat();
    assertEquals(groupId, stat.groupId());
    assertEquals(1, stat.numOfObjects());
    assertEquals(data.length, stat.size());
    List<SmoreObject> objects = group.listObjects(true);
    assertEquals(1, objects.size());
    assertEquals(obj.objectId(), objects.get(0).objectId());
    group.deleteObject(objects.get(0));
    assertEquals(0, group.listObjects(true).size());
    // Reading through the handle whose object was deleted must throw IOException.
    try {
      readAll(new SmoreDataInputStream(ed, back));
      fail("read of a deleted object");
    } catch (IOException e) {
      // expected
    }
    sc.close();
    janus.close();
  }
}
