/*
 * Runs ADFSClient namespace operations against the shared storage server: making directories,
 * creating a file, listing, stat, rename, symbolic link, times, owner, permission and replication
 * factor, and then removing it all. The second test checks that the server's refusals arrive as
 * FileNotFoundException, or as ADFSException carrying the RPC status. Both tests call the client
 * directly on a new EventDriver rather than through a worker thread.
 */
package com.eltetix.aster.adfs;

import static org.junit.Assert.*;

import com.eltetix.aster.adfs.client.ADFSClient;
import com.eltetix.aster.adfs.client.ADFSException;
import com.eltetix.aster.adfs.client.ADFSFilepath;
import com.eltetix.aster.adfs.client.ADFSStat;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.stubs.SharedStorage;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;

public class ADFSNamespaceTest {

  @Test(timeout = 60000)
  public void namespaceOperations() throws Exception {
    SharedStorage.server();
    ADFSClient c = new ADFSClient(new EventDriver(), "127.0.0.1", (short) 0,
        ADFSClient.Credentials.usernameOnly("tester"));
    ADFSFilepath dir = new ADFSFilepath("/ns-test");
    ADFSFilepath sub = dir.append("sub");
    c.mkdir(dir);
    c.mkdir(sub);
    OutputStream out = c.create(dir.append("f"));
    out.write("abc".getBytes());
    out.close();
    // The listing is expected with the file f first and the directory sub second.
    List<ADFSStat> list = c.list(dir);
    assertEquals("/ns-test/f", list.get(0).path().path());
    assertEquals(3, list.get(0).size());
    assertTrue(list.get(1).isDirectory());
    assertEquals("tester", c.stat(sub).owner());

    // Renaming onto an existing directory moves f into it, so afterwards it is sub/f and no longer
    // exists under dir.
    c.rename(dir.append("f"), sub);
    ADFSFilepath f = sub.append("f");
    assertTrue(c.exists(f));
    assertFalse(c.exists(dir.append("f")));
    c.link(f, dir.append("l"));
    assertEquals(DentryType.SYMBOLIC_LINK, c.stat(dir.append("l")).type());

    long mtime = c.stat(f).mtime();
    // A time of -1 leaves that time unchanged, so this call sets only atime and the next call only
    // mtime.
    c.setTimes(f, 5000, -1);
    assertEquals(5000, c.stat(f).atime());
    assertEquals(mtime, c.stat(f).mtime());
    c.setTimes(f, -1, 7000);
    assertEquals(5000, c.stat(f).atime());
    assertEquals(7000, c.stat(f).mtime());
    c.setOwner(f, "alice", "staff");
    c.setPermission(f, (short) 0600);
    assertTrue(c.changeRF(f, (short) 2));
    ADFSStat st = c.stat(f);
    // Octal 0600 is 6*64 = 384 in decimal, which is the value perms() reports.
    assertEquals("alice staff 384 2", st.owner() + " " + st.group() + " " + st.perms() + " " + st.targetRF());

    c.unlink(dir.append("l"));
    c.unlink(f);
    c.rmdir(sub);
    // After the link, the file and sub are removed, dir lists as empty; rmdir below needs that, as
    // the DIR_NOT_EMPTY case in the second test shows.
    assertEquals(0, c.list(dir).size());
    c.rmdir(dir);
    assertFalse(c.exists(dir));
    c.close();
  }

  // The server's refusals come back as the client's exceptions.
  @Test(timeout = 60000)
  public void refusalsAreClientExceptions() throws Exception {
    SharedStorage.server();
    // This client passes null for the host and the credentials and still gets the server's answers
    // checked below.
    ADFSClient c = new ADFSClient(new EventDriver(), null, (short) 0, null);
    ADFSFilepath dir = new ADFSFilepath("/ns-refused");
    c.mkdir(dir);
    c.mkdir(dir.append("sub"));
    try {
      c.stat(dir.append("missing"));
      fail("stat of a missing path");
    } catch (FileNotFoundException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("/ns-refused/missing"));
    }
    try {
      c.rmdir(dir);
      fail("rmdir of a directory that is not empty");
    } catch (ADFSException e) {
      assertEquals(Result.Status.DIR_NOT_EMPTY, e.rpcStatus());
    }
    try {
      c.mkdir(dir);
      fail("mkdir of an existing directory");
    } catch (ADFSException e) {
      assertEquals(Result.Status.PATH_EXISTS, e.rpcStatus());
    }
    try {
      // The root always exists, so mkdir of "/" is refused with an "already exists" message.
      c.mkdir(new ADFSFilepath("/"));
      fail("mkdir of /");
    } catch (ADFSException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
    }
    // For a directory, changeRF reports false instead of throwing.
    assertFalse(c.changeRF(dir, (short) 2));
    c.close();
  }
}
