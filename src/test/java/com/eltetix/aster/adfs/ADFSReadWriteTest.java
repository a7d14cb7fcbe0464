/*
 * Writes a 350000-byte file in two writes with a flush between them, then reads it back three
 * ways: in full, split by split, and through a symbolic link. readAll drains a stream in chunks of
 * at most 7000 bytes.
 */
package com.eltetix.aster.adfs;

import static org.junit.Assert.*;

import com.eltetix.aster.adfs.client.ADFSClient;
import com.eltetix.aster.adfs.client.ADFSFilepath;
import com.eltetix.aster.adfs.client.ADFSInputStream;
import com.eltetix.aster.adfs.client.ADFSSplit;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.stubs.SharedStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class ADFSReadWriteTest {

  static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[7000];
    // The loop stops at -1, and also at 0.
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  @Test(timeout = 60000)
  public void writeSeveralSplitsAndReadBack() throws Exception {
    SharedStorage.server();
    EventDriver ed = new EventDriver();
    ADFSClient c = new ADFSClient(ed, "127.0.0.1", (short) 0, ADFSClient.Credentials.usernameOnly("tester"));
    byte[] data = new byte[350000];
    new Random(18).nextBytes(data);
    ADFSFilepath path = new ADFSFilepath("/rw-test");
    // Passing 100000 here is what makes the 350000 bytes come back as the four splits asserted
    // below (350000 / 100000 = 3.5, rounded up to 4).
    OutputStream out = c.create(path, 100000L);
    out.write(data, 0, 150000);
    out.flush();
    out.write(data, 150000, data.length - 150000);
    out.close();
    assertEquals(data.length, c.stat(path).size());

    ADFSInputStream in = c.open(path);
    byte[] back = new byte[data.length];
    new DataInputStream(in).readFully(back);
    assertArrayEquals(data, back);
    // readFully has consumed every byte, so one more read returns -1.
    assertEquals(-1, in.read());

    List<ADFSSplit> splits = in.adfsSplits();
    assertEquals(4, splits.size());
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    // Each split's stream must give exactly split.size() bytes, and the splits joined in list
    // order must equal the whole file.
    for (ADFSSplit split : splits) {
      byte[] part = readAll(split.stream());
      assertEquals(split.size(), part.length);
      joined.write(part);
    }
    assertArrayEquals(data, joined.toByteArray());
    in.close();

    ADFSFilepath link = new ADFSFilepath("/rw-test-link");
    // Opening the link must return the target's bytes.
    c.link(path, link);
    in = c.open(link);
    assertArrayEquals(data, readAll(in));
    in.close();
    c.unlink(link);
    c.unlink(path);
    c.close();
  }
}
