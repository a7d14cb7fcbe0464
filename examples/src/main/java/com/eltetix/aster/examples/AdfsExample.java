/*
 * Writes a text file through ADFS, reads it back and prints it: the client is built from the
 * optional address and port arguments, the file's parent directory is created if missing, any old
 * copy is removed, and the stat, split count and contents are printed before the client is closed.
 */
package com.eltetix.aster.examples;

import com.eltetix.aster.adfs.client.ADFSClient;
import com.eltetix.aster.adfs.client.ADFSFilepath;
import com.eltetix.aster.adfs.client.ADFSInputStream;
import com.eltetix.aster.adfs.client.ADFSStat;
import com.eltetix.aster.net.EventDriver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes a file through ADFS, reads it back and prints it.
 *
 *   java com.eltetix.aster.examples.AdfsExample [janusIp [janusPort]]
 *
 * Janus defaults to 127.0.0.1 on port 2601 (or -Dcom.eltetix.aster.janus.serverPort).
 */
public class AdfsExample {
  public static void main(String[] args) throws Exception {
    String janusIp = args.length > 0 ? args[0] : "127.0.0.1";
    // Without a second argument 0 is passed. Short.parseShort rejects ports above 32767 with a
    // NumberFormatException.
    short janusPort = args.length > 1 ? Short.parseShort(args[1]) : 0;
    ADFSClient adfs = new ADFSClient(new EventDriver(), janusIp, janusPort, null);

    ADFSFilepath path = new ADFSFilepath("/examples/hello.txt");
    // Only the immediate parent is checked and created; deeper missing ancestors are not created
    // here.
    if (!adfs.exists(path.parent())) {
      adfs.mkdir(path.parent());
    }
    // Removing an existing copy first makes each run write the file afresh.
    if (adfs.exists(path)) {
      adfs.unlink(path);
    }
    OutputStream out = adfs.create(path);
    out.write(("Hello from ADFS, written " + new Date() + "\n").getBytes(StandardCharsets.UTF_8));
    out.close();

    ADFSStat stat = adfs.stat(path);
    ADFSInputStream in = adfs.open(path);
    System.out.println(path.path() + ": " + stat.size() + " bytes in " + in.splits().size()
        + " split(s), owner " + stat.owner());
    ByteArrayOutputStream back = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // The loop stops at the first read that returns 0 or -1.
    for (int n; (n = in.read(buf)) > 0; ) {
      back.write(buf, 0, n);
    }
    in.close();
    // The bytes are decoded as UTF-8, the same charset used when they were written.
    System.out.print(back.toString(StandardCharsets.UTF_8.name()));
    adfs.close();
  }
}
