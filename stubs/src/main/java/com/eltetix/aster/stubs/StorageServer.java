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
import java.util.ArrayList;

public class StorageServer {
  public static final String HOST = "127.0.0.1";

  public StorageServer(File dir, int janusPort, int adfsPort, int smorePort, int aftpPort) throws Exception {
    dir.mkdirs();
    File canonical = dir.getCanonicalFile();
    janus_ = new JanusStandIn(adfsPort, smorePort);
    serve(janusPort, janus_);
    SmoreStandIn smore = new SmoreStandIn(canonical, aftpPort, janus_);
    serve(adfsPort, new AdfsStandIn(smore));
    serve(smorePort, smore);
    serve(aftpPort, new AftpStandIn(canonical));
  }

  private void serve(int port, RpcService service) throws Exception {
    MultiThreadedHttpServer http = new MultiThreadedHttpServer(1, port);
    RpcServerOnHttp rpc = new RpcServerOnHttp(http);
    rpc.exportService(service, 0);
    http_.add(http);
    rpc_.add(rpc);
  }

  public JanusStandIn janus() {
    return janus_;
  }

  public void close() throws Exception {
    for (RpcServerOnHttp rpc : rpc_) {
      rpc.close();
    }
    for (MultiThreadedHttpServer http : http_) {
      http.close();
    }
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

  private final JanusStandIn janus_;
  private final ArrayList<MultiThreadedHttpServer> http_ = new ArrayList<MultiThreadedHttpServer>();
  private final ArrayList<RpcServerOnHttp> rpc_ = new ArrayList<RpcServerOnHttp>();
}
