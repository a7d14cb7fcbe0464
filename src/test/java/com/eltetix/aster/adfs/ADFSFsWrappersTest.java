/*
 * Checks the file-system stream wrappers by writing a file through them and then seeking and doing
 * positioned reads on it, all while the client lives on a worker thread. Every client call
 * (construction, create, open, unlink, close) goes through WorkerThread.dispatch, and each wrapper
 * is handed the same worker. The test waits for the worker's loop to run before dispatching to it,
 * and it ends the loop and joins the thread last.
 */
package com.eltetix.aster.adfs;

import static org.junit.Assert.*;

import com.eltetix.aster.adfs.client.ADFSClient;
import com.eltetix.aster.adfs.client.ADFSFilepath;
import com.eltetix.aster.adfs.fs.ADFSOutputStreamWrapper;
import com.eltetix.aster.adfs.fs.ADFSSeekableInputStream;
import com.eltetix.aster.adfs.fs.WorkerThread;
import com.eltetix.aster.stubs.SharedStorage;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ADFSFsWrappersTest {

  @Test(timeout = 60000)
  public void seekAndPositionedReadsThroughWorkerThread() throws Exception {
    SharedStorage.server();
    final WorkerThread w = new WorkerThread("adfs-fs-test");
    w.start();
    // Polls until the worker's loop is running, because each later step dispatches work to it.
    while (!w.running()) {
      Thread.sleep(10);
    }
    final ADFSClient c = w.dispatch(() -> new ADFSClient(w.eventDriver(), "127.0.0.1", (short) 0,
        ADFSClient.Credentials.usernameOnly("tester")));
    final ADFSFilepath path = new ADFSFilepath("/fs-test");
    byte[] data = new byte[250000];
    new Random(19).nextBytes(data);
    OutputStream out = new ADFSOutputStreamWrapper(w.dispatch(() -> c.create(path, 100000L)), w);
    // The data is written as a range, then a single byte, then the rest, so each write method of
    // the wrapper is used; together they cover all 250000 bytes.
    out.write(data, 0, 1000);
    out.write(data[1000]);
    out.write(Arrays.copyOfRange(data, 1001, data.length));
    out.close();

    ADFSSeekableInputStream in = new ADFSSeekableInputStream(w.dispatch(() -> c.open(path)), w);
    in.seek(120000);
    assertEquals(120000, in.getPos());
    assertEquals(data[120000] & 0xff, in.read());
    byte[] buf = new byte[500];
    // A positioned read must not move the stream, so the position stays at 120001, where the
    // single read after the seek left it.
    assertEquals(500, in.read(90000, buf, 0, 500));
    assertArrayEquals(Arrays.copyOfRange(data, 90000, 90500), buf);
    assertEquals(120001, in.getPos());
    // Bytes 99800 to 100299 cross the 100000 mark passed to create.
    in.readFully(99800, buf);
    assertArrayEquals(Arrays.copyOfRange(data, 99800, 100300), buf);
    in.readFully(10, buf, 100, 400);
    assertArrayEquals(Arrays.copyOfRange(data, 10, 410), Arrays.copyOfRange(buf, 100, 500));
    in.seek(5);
    assertEquals(data[5] & 0xff, in.read());
    in.close();
    w.dispatch(() -> {
      c.unlink(path);
      c.close();
      return null;
    });
    w.endLoop();
    w.join();
  }
}
