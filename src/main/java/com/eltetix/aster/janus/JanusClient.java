/*
 * Wraps a JanusOpAgent with a cached ConfigInfo for one service name, and answers group, primary
 * and replica questions from that cache. Most methods fetch the config through refreshConfig on
 * first use and then read its groupMap and nodeMap; groupFor refreshes once more when a group is
 * missing before it gives up. addGroup and reportNode send the cached config version and, on
 * BadConfigException, refresh and try again, up to five attempts. The client owns the agent: close
 * releases it and sets it to null, which isClosed tests, and finalize warns when assertions are on
 * and close was never called.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.EventDriver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JanusClient implements Closeable {
  private static Logger Log = Logger.getLogger(JanusClient.class);
  public static final short DEFAULT_PORT = 2601;
  /**
   * Owned connection to the server; close sets this to null, and that null is the closed state
   * isClosed reports.
   */
  private JanusOpAgent janusOpAgent_;
  private String serviceName_;
  /**
   * Cached config, null until the first method that needs it calls refreshConfig; each refresh
   * replaces the whole object rather than merging into it.
   */
  private ConfigInfo configInfo_;

  /**
   * A port of 0 is replaced by defaultPort(); a null IP is rejected with NullPointerException
   * before any agent or connection is built.
   */
  public JanusClient(EventDriver ed, String serviceName,
      String janusServerIp, short janusServerPort) 
    throws UnknownHostException {
   serviceName_ = serviceName;
    
    if (null == janusServerIp)
      throw new NullPointerException("Janus Server IP");
    
    if (0 == janusServerPort)
      janusServerPort = defaultPort();
    
    if (Log.isDebugEnabled())
      Log.debug("Creating client to " + janusServerIp + ":"
          + janusServerPort);

    janusOpAgent_ = new JanusOpAgent(ed, janusServerIp,
        janusServerPort);
    
    assert !isClosed();
  }
  
  public boolean isClosed() {
    return null == janusOpAgent_;
  }
  
  /**
   * A second call sees isClosed() true and does nothing; synchronization keeps two concurrent
   * closers from both closing the agent.
   */
  public synchronized void close() throws IOException {
    if (!isClosed()) {
      assert null != janusOpAgent_;
      janusOpAgent_.close();
      janusOpAgent_ = null;
    }
  }
  
  /**
   * Always returns true so it can sit inside an assert; the warning is therefore logged only when
   * assertions are enabled.
   */
  private boolean finalizeAssertion() {
    if (!isClosed()) {
      final String msg = "This object was not explicitly closed";
      Log.warn(msg);
    }
    return true;
  }
  
  @Override
  protected void finalize() throws Throwable {
    // The warning depends on assertions being enabled, but close() runs either way and does
    // nothing if the client is already closed.
    assert finalizeAssertion();
    close();
  }

  public JanusClient(EventDriver ed, String serviceName, String janusServerIp)
      throws UnknownHostException {
    this(ed, serviceName, janusServerIp, defaultPort());
  }
  
  /**
   * Port number of the Janus service we'll connect to
   */
  public static short defaultPort() {
    // Reads the system property com.eltetix.aster.janus.serverPort as an integer, using
    // DEFAULT_PORT (2601) when it is unset, then casts the value to short.
    return (short)Integer.getInteger("com.eltetix.aster.janus.serverPort",
        DEFAULT_PORT).intValue();
  }
  
  public synchronized boolean groupExists(String groupId) 
      throws JanusException {
    // Unlike groupFor, this does not refresh when the group is absent from an already cached
    // config, so it answers from whatever config was last fetched.
    if (null == configInfo_)
      refreshConfig();
    
    return configInfo_.groupMap().containsKey(groupId);    
  }
  
  public synchronized ConfigInfo configInfo() throws JanusException {
    if (configInfo_ == null)
      refreshConfig();
    
    assert null != configInfo_;
    return configInfo_;
  }
  
  public synchronized void addGroup(String groupId) throws JanusException {
    if (configInfo_ == null)
      refreshConfig();
    
    // Each attempt sends the version of the current configInfo_; after a BadConfigException the
    // config is refreshed, so the next attempt carries the newer version. Five rejections in a row
    // end in JanusException, and any other JanusException from the agent propagates at once.
    for (int retry=0; retry<5; ++retry) {
      try {
          janusOpAgent_.addGroup(groupId,configInfo_,serviceName_);
          // Refreshing after a successful add makes the cache include the new group, so
          // groupExists and groupFor see it without another round trip.
          refreshConfig();
          return;
        }
        catch(BadConfigException e){
          Log.info("Caught bad config (version="+configInfo_.lastKnownConfigVersion()+". Retrying");
          refreshConfig();
       }
    }
    throw new JanusException("Could not add group " + groupId + " after 5 attempts");
  }

  public synchronized long lastKnownConfigVersion() throws JanusException {
    if (configInfo_ == null) {
      refreshConfig();
    }
    return configInfo_.lastKnownConfigVersion();
  }
  
  /**
   * Fetch configuration info from Janus.
   * @throws JanusException on error
   */
  public synchronized void refreshConfig() throws JanusException {
    // If the fetch throws, the assignment never happens and the previous configInfo_, possibly
    // null, stays in place.
    if (Log.isDebugEnabled())
      Log.debug("refreshConfig()");
    configInfo_ = janusOpAgent_.fetchLatestConfig(serviceName_);
  }
  
  public synchronized void reportNode(String serviceName, 
                                      ConfigNodeInfo nodeInfo,
                                      String groupId) throws JanusException {
    // Uses the same five-attempt, refresh-on-BadConfigException loop as addGroup, but does not
    // refresh after success. The serviceName parameter is sent with the report, while the client's
    // own serviceName_ is used only for fetching config.
    if ( configInfo_ == null)
      refreshConfig();
    
    Log.info("Reporting node to janus service="+serviceName+ " node="+
            nodeInfo.nodeInfo().ip() +
            ":" + nodeInfo.nodeInfo().port() +" for group " + groupId);
    
    for (int retry=0; retry<5; ++retry) {
      try {
        janusOpAgent_.reportNode(configInfo_,serviceName,nodeInfo,groupId);
        return;
      }
      catch(BadConfigException e){
        Log.info("Caught bad config (version="+configInfo_.lastKnownConfigVersion()+"). Retrying");
        refreshConfig();
      }
    }
    throw new JanusException("Could not report node for group " + groupId + " after 5 attempts");
  }

  
  public synchronized void reportNode(String serviceName, 
      String groupId) throws JanusException {
      // The report describes the group's primary as recorded in the current config; if no node
      // info comes back, nothing is sent and the method returns without error.
      ConfigNodeInfo info = primaryServerInfo(groupId);
      if (null == info) { 
        Log.warn("No node info found for group '" + groupId +
            "'. Node will not be reported");
        return;
      }
      reportNode(serviceName,info,groupId);
  }
  
  public ConfigNodeInfo primaryServerInfo(String groupId) throws JanusException {
    return primaryServerInfo(groupId,false);
  }
  
  /**
   * groupFor guarantees configInfo_ is loaded and the group exists, refreshing once if needed. A
   * primary id missing from the node map raises AssertionError rather than JanusException. With
   * requireAlive set, a primary whose status is anything other than ALIVE yields null.
   */
  public synchronized ConfigNodeInfo primaryServerInfo(String groupId, boolean requireAlive)
      throws JanusException {
    final String primaryId = groupFor(groupId).members().primaryId();
    if (!configInfo_.nodeMap().containsKey(primaryId))
      throw new AssertionError("Janus config is corrupted. " +
          "Primary node " + primaryId + " cannot be found in node map");
    ConfigInfo.Node node = configInfo_.nodeMap().get(primaryId);
    assert null != node;
    if (requireAlive && (node.status() != NodeStatus.ALIVE)) {
      if (Log.isDebugEnabled()) {
        Log.debug("Node " + primaryId + " is primary but not alive. Returning null");        
      }
      return null;
    }
    return node.configNodeInfo();
  }
  
  public synchronized String primaryServer(String groupId) throws JanusException {
    // Uses the lookup without the liveness check, so the id comes back even when the primary is
    // not ALIVE.
    return primaryServerInfo(groupId).nodeId();
  }
  
  public synchronized boolean isPrimary(String groupId, String server) 
      throws JanusException {
    String primary = primaryServer(groupId);
    return primary.equals(server);
  }
  
  public InetSocketAddress primaryServerAddress(String groupId) throws JanusException {
    return primaryServerAddress(groupId,false);
  }
  
  /**
   * Prefers a fresh DNS lookup of the node's hostname; if there is no hostname, or resolution
   * throws anything, the stored ip is used instead. The lookup can block, and it runs inside the
   * synchronized callers.
   */
  private String getServerIp(ConfigNodeInfo configNodeInfo)
  {
    String serverIp;
    if (configNodeInfo.nodeInfo().hostnameExists()) {
      try {
        serverIp = InetAddress.getByName(configNodeInfo.nodeInfo().hostname()).getHostAddress();
      } catch (Exception e) {
        Log.warn("Could not get ip address for hostname " + configNodeInfo.nodeInfo().hostname() + " error " + e.getLocalizedMessage());
        serverIp = configNodeInfo.nodeInfo().ip();
      }
    } else {
      serverIp = configNodeInfo.nodeInfo().ip();
    }
    return serverIp;
  }

  public synchronized InetSocketAddress primaryServerAddress(String groupId, boolean requireAlive)
      throws JanusException {
    ConfigNodeInfo configNode = primaryServerInfo(groupId,requireAlive);
    // Null is passed straight to the caller, for example when requireAlive is set and the primary
    // is not ALIVE.
    if (null == configNode)
      return null;
    assert null != configNode;
    String serverIp = getServerIp(configNode);
    InetSocketAddress result = new InetSocketAddress(
        serverIp,
        configNode.nodeInfo().port());
    if (Log.isDebugEnabled())
      Log.debug("primary server for " + groupId 
          + " found to be "+ result
          + " config version="+configInfo_.lastKnownConfigVersion());
    return result;
  }

  public synchronized List<InetSocketAddress> allServersAddress(String groupId) throws JanusException
  {
    // NodeRole.ANY selects every member whose status is not DEAD, whatever its role, so the
    // primary is included along with the other members.
    List<ConfigInfo.Node> configInfoNodeList = serversInfo(groupId,NodeRole.ANY);
    List<InetSocketAddress> resultList = new ArrayList<InetSocketAddress>();
    if (configInfoNodeList.size() == 0)
      return resultList;
    assert 0 != configInfoNodeList.size();
    for (ConfigInfo.Node node : configInfoNodeList)
    {
      String serverIp = getServerIp(node.configNodeInfo());
      InetSocketAddress result = new InetSocketAddress(
              serverIp,
              node.configNodeInfo().nodeInfo().port());
      resultList.add(result);
      if (Log.isDebugEnabled())
        Log.debug("Server(primary/secondary) for " + groupId
                + " found to be "+ result
                + " config version="+configInfo_.lastKnownConfigVersion());
    }

    return resultList;
  }
  
  /**
   * Looks the group up in the cached config, fetching it first if needed. On a miss it refreshes
   * once, so groups added elsewhere become visible, and throws JanusException if the group is
   * still absent.
   */
  private synchronized ConfigInfo.Group groupFor(String groupId) 
      throws JanusException {
  
      ConfigInfo.Group group = configInfo().groupMap().get(groupId);
      if (null == group) {
        Log.debug("Group " + groupId +" not found. Refreshing config");
        refreshConfig();
        group = configInfo().groupMap().get(groupId);
      } 
      if (null == group) {
        Log.warn("Group " + groupId + " not found even after refresh");
        throw new JanusException("No information found in configuration "
            + "for group " + groupId);
        }   
      assert null!=group;
      return group;    
  }
  
  /**
   * Counts members whose role is PRIMARY or IN_SYNC; for roles {PRIMARY, IN_SYNC, IN_SYNC} the
   * result is 3. An unknown group is logged and gives 0 instead of an exception.
   */
  public short rfFor(String groupId) throws JanusException {
     if (Log.isTraceEnabled())
        Log.trace("rfFor groupid="+groupId);
    short result =0;
    ConfigInfo.Group group;
    try {
      group = groupFor(groupId); 
    } catch (JanusException je) {
     Log.warn("Cannot calculate RF. Group is missing: " + groupId); 
     return result;
    }
    HashMap<String,NodeRole> roleMap = group.members().roleMap();
    Iterator<NodeRole> it = roleMap.values().iterator();
    while(it.hasNext()) {
    	NodeRole role = it.next();
    if (Log.isTraceEnabled())
          Log.trace("role="+role);
    	if (role == NodeRole.PRIMARY || role == NodeRole.IN_SYNC)
    		++result;
    }
    return result;
  }
  
  /**
   * The primary is always first in the list; IN_SYNC members follow in HashMap iteration order,
   * which is unspecified. Node status is not checked here, unlike in serversInfo.
   */
  public List<ConfigInfo.Node> inSyncReplicasFor(String groupId) throws JanusException {
    ConfigInfo.Group group = groupFor(groupId);
    Vector<ConfigInfo.Node> result = new Vector<ConfigInfo.Node>(1);

    HashMap<String,NodeRole> roleMap = group.members().roleMap();
    HashMap<String,ConfigInfo.Node> nodeMap = configInfo_.nodeMap();
    ConfigInfo.Node primary = nodeMap.get(group.members().primaryId());
    if (null == primary)
      throw new JanusException("No primary for group: "+groupId);
    result.add(primary);
    Iterator<String> it = roleMap.keySet().iterator();
    while(it.hasNext()) {
      String nodeId = it.next();
      NodeRole role = roleMap.get(nodeId);
      assert null != role;
      if (role == NodeRole.IN_SYNC)
        result.add(nodeMap.get(nodeId));
    }
    return result;
  }

  /**
   * Keeps members whose role matches nodeRole (ANY matches every role) and whose status is not
   * DEAD; the order follows HashMap iteration.
   */
  public List<ConfigInfo.Node> serversInfo(String groupId, NodeRole nodeRole) throws JanusException {
    ConfigInfo.Group group = groupFor(groupId);
    Vector<ConfigInfo.Node> result = new Vector<ConfigInfo.Node>(1);

    HashMap<String,NodeRole> roleMap = group.members().roleMap();
    HashMap<String,ConfigInfo.Node> nodeMap = configInfo_.nodeMap();
    Iterator<String> it = roleMap.keySet().iterator();
    while(it.hasNext()) {
      String nodeId = it.next();
      NodeRole role = roleMap.get(nodeId);
      assert null != role;
      NodeStatus status = nodeMap.get(nodeId).status();
      if (status != NodeStatus.DEAD && (nodeRole == role || nodeRole == NodeRole.ANY) )
        result.add(nodeMap.get(nodeId));
    }
    return result;
  }

  /**
   * Returns a list of the registered Service Names
   * @throws JanusException
   */
  public synchronized Vector<String> listServices() throws JanusException {
    // The agent's listServices does not read the config argument, so no config fetch is needed
    // before this call.
    return janusOpAgent_.listServices(configInfo_);
  }
}
