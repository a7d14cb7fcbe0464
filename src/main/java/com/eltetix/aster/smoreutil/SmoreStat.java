/*
 * Reports storage byte counts for the whole cluster, for one group, or for one node. It does this
 * by asking a SmoreClient to stat groups whose membership and server addresses come from a
 * JanusClient. Each thread gets its own instance, with its own event driver and clients, created
 * lazily on that thread's first getInstance call.
 */
package com.eltetix.aster.smoreutil;

import com.eltetix.aster.janus.ConfigInfo;
import com.eltetix.aster.janus.ConfigNodeInfo;
import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.janus.JanusException;
import com.eltetix.aster.janus.NodeRole;
import com.eltetix.aster.janus.NodeStatus;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.smore.SmoreClient;
import com.eltetix.aster.smore.SmoreError;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class SmoreStat {

  private static final Logger Log =
    Logger.getLogger(SmoreStat.class);

  private SmoreClient smoreClient_;
  private JanusClient janus_;
  // Event driver
 private EventDriver ed_;

 // Smore stat instance
  private static ThreadLocal<SmoreStat> instance_ =
    new ThreadLocal<SmoreStat>() {
      // Returns null when construction fails, so getInstance can return null on that thread and
      // the failure is only logged.
      protected SmoreStat initialValue() {
        try {
          return new SmoreStat();
        } catch (Exception e) {
          Log.error("Failed to create smore stat instance: ", e);
          return null;
        }
      }
    };

  private SmoreStat() throws Exception {
    ed_ = new EventDriver(true);
    janus_ = new JanusClient(ed_, "Smore", "127.0.0.1");
    smoreClient_ = new SmoreClient(ed_, janus_);
  }

  @Override
  protected void finalize() throws Throwable {
    if (null != smoreClient_) {
      smoreClient_.close();
      smoreClient_ = null;
    }

    if (null != janus_) {
      janus_.close();
      janus_ = null;
    }

    if (null != ed_) {
      ed_.close();
      ed_ = null;
    }
  }



  public static SmoreStat getInstance() {
    return instance_.get();
  }

  /*
   * return storage bytes either physical or logical
   */
  public long getStorageBytes(boolean bAll) throws Exception {
    long size = 0;

    try {
      HashMap<String, ConfigInfo.Group> groupMap = janus_.configInfo().groupMap();

      for (String groupId : groupMap.keySet())
      {
        try {
          // When true, sums the size reported by every server of every group, so replicated data
          // counts once per copy; when false, makes one statGroup call per group.
          if (bAll) { // all is logic bytes
            List<InetSocketAddress> allServersList = janus_.allServersAddress(groupId);
            for (InetSocketAddress addr : allServersList) {
              size += smoreClient_.statGroup(groupId, addr).size();
            }
          } else { // usable is physical bytes
            size += smoreClient_.statGroup(groupId).size();
          }
        } catch (Exception e) {
          String msg = "statGroup fail";
          Log.error(msg, e);
          new SmoreError(msg + e.getMessage());
          throw new Exception(msg);
        }
      }
    } catch (JanusException e) {
      String msg = "Cannot get group map.";
      Log.error(msg, e);
      throw new Exception(msg);
    }

    return size;
  }

  /*
   * return group storage bytes
   */
  public long getGroupStorageBytes(String groupId) throws Exception {
    long size = 0;

    try {
      List<InetSocketAddress> allServersList = janus_.allServersAddress(groupId);
      for (InetSocketAddress addr : allServersList) {
        size += smoreClient_.statGroup(groupId, addr).size();
      }
    } catch (Exception e) {
      Log.error("test failure", e);
      throw new Exception("statGroup fail");
    }

    return size;
  }

  /*
   * return node storage bytes
   */
  public long getNodeStorageBytes(String ip) throws Exception {
    long size = 0;
    short port = 0;

    try {
      HashMap<String, ConfigInfo.Node> nodeMap = janus_.configInfo().nodeMap();
      // Finds the node with the given ip and takes its port, and if several nodes match, the last
      // one iterated wins. A matching node that is not ALIVE ends the call with 0 before any stat
      // is taken.
      for (ConfigInfo.Node node : nodeMap.values()) {
        if (node.status() != NodeStatus.ALIVE
            && Objects.equals(node.configNodeInfo().nodeInfo().ip(), ip)) {
          Log.error("Node not alive.");
          return size;
        }

        ConfigNodeInfo.NodeInfo nodeInfo = node.configNodeInfo().nodeInfo();
        if (Objects.equals(nodeInfo.ip(), ip)) {
          port = nodeInfo.port();
        }
      }

      // Port 0 means no node had this ip, so the method returns 0 without contacting any server.
      if (port != 0) {
        HashMap<String, ConfigInfo.Group> groupMap = janus_.configInfo().groupMap();
        for (String groupId : groupMap.keySet()) {
          ConfigInfo.Group group = groupMap.get(groupId);
          HashMap<String, NodeRole> roleMap = group.members().roleMap();
          for (String node : roleMap.keySet()) {
            ConfigInfo.Node nodeInfo = janus_.configInfo().nodeMap().get(node);
            String nodeIp = nodeInfo.configNodeInfo().nodeInfo().ip();
            short nodePort = nodeInfo.configNodeInfo().nodeInfo().port();
            if (nodeIp.equals(ip) && nodePort == port) {
              size += smoreClient_.statGroup(groupId, new InetSocketAddress(ip, port)).size();
              // Stops after the first matching member, so each group adds this node's size at most
              // once.
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      String msg = "statGroup fail";
      Log.error(msg, e);
      new SmoreError(msg + e.getMessage());
      throw new Exception(msg);
    }

    return size;
  }

}
