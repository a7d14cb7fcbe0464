// Stand-in for the storage services of an Aster cluster (not part of this project): one program that serves
// Janus, ADFS, SMORE and AFTP (JanusStandIn, AdfsStandIn, SmoreStandIn, AftpStandIn), each on its own port of
// this host through the project's MultiThreadedHttpServer and RpcServerOnHttp, keeping object bytes as files in
// the directory given on the command line.
//
//   java com.eltetix.aster.stubs.StorageServer <dir> [janusPort [adfsPort smorePort aftpPort]]
//
// Janus listens on 2601 by default (JanusClient's default), the others on 2602, 2603 and 2604; clients find
// them through the Janus configuration. Ports must stay below 32768: the clients keep ports in a short.
package com.eltetix.aster.stubs;

import com.eltetix.aster.net.MultiThreadedHttpServer;
import com.eltetix.aster.net.RpcServerOnHttp;
import com.eltetix.aster.net.RpcService;

import java.io.File;

public class StorageServer {
  public static final String HOST = "127.0.0.1";

  public StorageServer(File dir, int janusPort, int adfsPort, int smorePort, int aftpPort) throws Exception {
    dir.mkdirs();
    File canonical = dir.getCanonicalFile();
    JanusStandIn janus = new JanusStandIn(adfsPort, smorePort);
    serve(janusPort, janus);
    SmoreStandIn smore = new SmoreStandIn(canonical, aftpPort, janus);
    serve(adfsPort, new AdfsStandIn(smore));
    serve(smorePort, smore);
    serve(aftpPort, new AftpStandIn(canonical));
  }

  private void serve(int port, RpcService service) throws Exception {
    new RpcServerOnHttp(new MultiThreadedHttpServer(1, port)).exportService(service, 0);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1 && args.length != 2 && args.length != 5) {
      System.err.println("usage: StorageServer <dir> [janusPort [adfsPort smorePort aftpPort]]");
      System.exit(2);
    }
    int janus = args.length > 1 ? Integer.parseInt(args[1]) : 2601;
    int adfs = args.length > 2 ? Integer.parseInt(args[2]) : janus + 1;
    int smore = args.length > 2 ? Integer.parseInt(args[3]) : janus + 2;
    int aftp = args.length > 2 ? Integer.parseInt(args[4]) : janus + 3;
    new StorageServer(new File(args[0]), janus, adfs, smore, aftp);
    System.out.println("Storage stand-in: Janus " + HOST + ":" + janus + ", ADFS :" + adfs + ", SMORE :" + smore
        + ", AFTP :" + aftp + ", objects in " + new File(args[0]).getCanonicalPath());
    Thread.currentThread().join();
  }
}
