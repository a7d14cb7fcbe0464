// Stand-in for Janus, the configuration and membership service of an Aster cluster (not part of this project):
// the JanusSvc RPCs the clients call (config, addGroup, reportNode, listServices). It keeps one configuration
// per service: "Adfs" (group "/" on the ADFS stand-in) and "Smore" (group "g0" on the SMORE stand-in), each
// served by one node of this host.
package com.eltetix.aster.stubs;

import com.eltetix.aster.janus.*;
import com.eltetix.aster.net.Rpc;

import java.util.TreeMap;

public class JanusStandIn extends JanusSvc {
  public static final String ADFS = "Adfs";
  public static final String SMORE = "Smore";
  public static final String SMORE_GROUP = "g0";

  public JanusStandIn(int adfsPort, int smorePort) {
    configs_.put(ADFS, config("adfs-1", adfsPort, "/"));
    configs_.put(SMORE, config("smore-1", smorePort, SMORE_GROUP));
  }

  private static ConfigInfo config(String nodeId, int port, String groupId) {
    ConfigInfo c = new ConfigInfo();
    c.lastKnownConfigVersionIs(1);
    ConfigInfo.Node node = new ConfigInfo.Node();
    node.configNodeInfoMutable().nodeIdIs(nodeId);
    node.configNodeInfoMutable().nodeInfoMutable().ipIs(StorageServer.HOST);
    node.configNodeInfoMutable().nodeInfoMutable().portIs((short) port);
    node.configNodeInfoMutable().bootTimeUsecsIs(System.currentTimeMillis() * 1000);
    node.statusIs(NodeStatus.ALIVE);
    c.nodeMapMutable().put(nodeId, node);
    addGroup(c, groupId, 1);
    return c;
  }

  // The group gets the service's first node as its primary.
  private static void addGroup(ConfigInfo c, String groupId, int rf) {
    String nodeId = c.nodeMap().keySet().iterator().next();
    ConfigInfo.Group g = new ConfigInfo.Group();
    g.groupInfoMutable().idIs(groupId);
    g.groupInfoMutable().goalReplicationFactorIs(rf);
    g.membersMutable().primaryIdIs(nodeId);
    g.membersMutable().roleMapMutable().put(nodeId, NodeRole.PRIMARY);
    c.groupMapMutable().put(groupId, g);
  }

  public synchronized boolean groupExists(String serviceName, String groupId) {
    return configs_.get(serviceName).groupMap().containsKey(groupId);
  }

  private static void status(Result r, Result.Status s, String description) {
    r.statusIs(s);
    if (null != description) {
      r.descriptionIs(description);
    }
  }

  @Override
  public synchronized void config(Rpc<ConfigRequest, ConfigResponse> rpc) throws Exception {
    ConfigResponse res = new ConfigResponse();
    ConfigInfo c = configs_.get(rpc.request().serviceName());
    if (null == c) {
      res.configInfoMutable().lastKnownConfigVersionIs(0);
      status(res.resultMutable(), Result.Status.BAD_SERVICE, rpc.request().serviceName());
    } else {
      res.configInfoMutable().cloneFrom(c);
      status(res.resultMutable(), Result.Status.OK, null);
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void addGroup(Rpc<AddGroupRequest, AddGroupResponse> rpc) throws Exception {
    AddGroupRequest req = rpc.request();
    AddGroupResponse res = new AddGroupResponse();
    ConfigInfo c = configs_.get(req.serviceName());
    if (null == c) {
      status(res.resultMutable(), Result.Status.BAD_SERVICE, req.serviceName());
    } else if (req.lastKnownConfigVersion() != c.lastKnownConfigVersion()) {
      status(res.resultMutable(), Result.Status.BAD_CONFIG, "config version is " + c.lastKnownConfigVersion());
    } else {
      if (!c.groupMap().containsKey(req.groupInfo().id())) {
        addGroup(c, req.groupInfo().id(), req.groupInfo().goalReplicationFactor());
        c.lastKnownConfigVersionIs(c.lastKnownConfigVersion() + 1);
      }
      status(res.resultMutable(), Result.Status.OK, null);
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  // The nodes are this host's stand-ins and stay ALIVE; a report is only checked and acknowledged.
  @Override
  public synchronized void reportNode(Rpc<ReportNodeRequest, ReportNodeResponse> rpc) throws Exception {
    ReportNodeRequest req = rpc.request();
    ReportNodeResponse res = new ReportNodeResponse();
    ConfigInfo c = configs_.get(req.serviceName());
    if (null == c) {
      status(res.resultMutable(), Result.Status.BAD_SERVICE, req.serviceName());
    } else if (req.lastKnownConfigVersion() != c.lastKnownConfigVersion()) {
      status(res.resultMutable(), Result.Status.BAD_CONFIG, "config version is " + c.lastKnownConfigVersion());
    } else {
      status(res.resultMutable(), Result.Status.OK, null);
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void listServices(Rpc<ListServicesRequest, ListServicesResponse> rpc) throws Exception {
    ListServicesResponse res = new ListServicesResponse();
    res.namesMutable().addAll(configs_.keySet());
    status(res.resultMutable(), Result.Status.OK, null);
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  private final TreeMap<String, ConfigInfo> configs_ = new TreeMap<String, ConfigInfo>();
}
