/*
 * Runs an AFTP session against the stub server on janus port + 3: a null RPC, an asynchronous
 * write and reads, attributes through AftpRpcAgent, then the errors from bad opens and from a
 * write on a read-only handle. Each asynchronous call is followed by ed.loop(), which returns once
 * the callback calls makeLoopExit at `level`. Results are therefore read only after the callback
 * has run. The same two callback objects are reused, so each check sees the result of the latest
 * call.
 */
package com.eltetix.aster.aftp;

import static org.junit.Assert.*;

import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.stubs.SharedStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class AftpClientTest {

  @Test(timeout = 30000)
  public void sessionOpenWriteReadCloseAttributes() throws Exception {
    final short port = (short) (SharedStorage.janusPort() + 3);
    final EventDriver ed = new EventDriver();
    // This is taken before any loop is entered, so it names the level that each ed.loop() below
    // runs at, and that is the level the callbacks exit.
    final int level = ed.nestingLevel() + 1;
    AftpClient client = new AftpClient();
    client.paramsIs(new AftpClient.Params(ed, "127.0.0.1", port));
    client.startSession();
    client.nullRpc();

    byte[] data = new byte[300000];
    new Random(21).nextBytes(data);
    AftpFile file = new AftpFile(ed, client, "aftp-test/file");
    file.open(Mode.AFTP_RW, AftpConstants.OPEN_CREATE | AftpConstants.OPEN_TRUNCATE);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(data);
    AftpWriteDoneCallback written = new AftpWriteDoneCallback() {
      public Void invoke() {
        ed.makeLoopExit(level);
        return null;
      }
    };
    // The write starts at file offset 1000, so the file ends at 1000 + 300000 bytes, which is the
    // size getAttr checks.
    file.writeNext(bytes, 1000, written);
    ed.loop();
    assertFalse(written.getResult().isError());
    assertEquals(data.length, written.getBytesWritten());

    AftpReadDoneCallback read = new AftpReadDoneCallback() {
      public Void invoke() {
        ed.makeLoopExit(level);
        return null;
      }
    };
    // Reads 2000 bytes at file offset 1500. The data starts at offset 1000, so this is
    // data[500..2500).
    file.readNext(1500, 2000, read);
    ed.loop();
    assertFalse(read.getResult().isError());
    assertArrayEquals(Arrays.copyOfRange(data, 500, 2500), read.getData());
    // A read that starts exactly at end of file is not an error, but it gives null data.
    file.readNext(1000 + data.length, 10, read);
    ed.loop();
    assertFalse(read.getResult().isError());
    assertNull(read.getData());
    file.close();

    AftpRpcAgent agent = new AftpRpcAgent(ed, "127.0.0.1", port);
    GetAttrRes attr = agent.getAttr("aftp-test/file");
    assertTrue(attr.exists());
    assertEquals(FileType.FILE, attr.type());
    assertEquals(1000 + data.length, attr.sizeBytes());
    assertFalse(agent.getAttr("aftp-test/none").exists());
    agent.close();

    // the server's errors for a missing file and a directory; the session goes on
    String[][] bad = {{"aftp-test/none", "does not exist"}, {"aftp-test", "Bad path"}};
    for (String[] b : bad) {
      try {
        new AftpFile(ed, client, b[0]).open(Mode.AFTP_RO, AftpConstants.OPEN_NONE);
        fail("open of " + b[0]);
      } catch (IOException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(b[1]));
      }
    }
    // a handle opened read-only refuses a write
    file = new AftpFile(ed, client, "aftp-test/file");
    file.open(Mode.AFTP_RO, AftpConstants.OPEN_NONE);
    // Writing on a handle opened with AFTP_RO fails through the callback's result, not by
    // throwing.
    file.writeNext(bytes, 0, written);
    ed.loop();
    assertTrue(written.getResult().isError());
    assertTrue(written.getResult().exception().getMessage().contains("read-only"));
    file.close();
    file.clean();
    client.close();
  }
}
