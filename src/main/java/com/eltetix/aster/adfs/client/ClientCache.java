package com.eltetix.aster.adfs.client;

import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.smore.SmoreClient;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

//
// Utility class to reuse existing open smore clients.
//
public class ClientCache {
  private static Logger Log = Logger.getLogger(ClientCache.class);

  /**
   * Closes and forgets every client made for this driver. Close failures are logged and skipped; a
   * driver with no clients returns at once.
   */
  public static void onEventDriverClosing (EventDriver ed) {
    List<Closeable> clients;
    synchronized(clients_) {
      clients = clients_.get(ed);

      if (null == clients || 0 == clients.size()) return;

      for (Closeable client : clients) {
        try {
          client.close();
        }
        catch (IOException ioe) {
          Log.warn("Ignoring close failure on client in cache", ioe);
        }
      }

      clients_.remove(ed);
    }

    // clients_ is released before this lock is taken. The lookups take a cache lock and then
    // clients_, so this method never holds two of these locks at once.
    synchronized(janusCache_) {
      // Removing from the values view drops every cache entry whose client was just closed.
      janusCache_.values().removeAll(clients);
    }
    synchronized(smoreCache_) {
      smoreCache_.values().removeAll(clients);
    }
  }

  private static HashMap<String, SmoreClient>   smoreCache_ = new HashMap<String, SmoreClient>();
  private static HashMap<String, JanusClient>   janusCache_ = new HashMap<String, JanusClient>();
  private static HashMap<EventDriver,ArrayList<Closeable>> clients_ = new HashMap<EventDriver,ArrayList<Closeable>>();

  //
  // Builds the cache key for a JanusClient. Each EventDriver maintains its own
  // cached clients, and they are removed when the eventdriver is closed.
  //
  private static String janusCacheKey (EventDriver ed, String svcName, String ip, short port) {
    StringBuilder key = new StringBuilder();
    key.append(svcName);
    key.append("-");
    key.append(ip);
    key.append(":");
    key.append(port);
    key.append("-");
    // The driver's hash code keeps each driver's clients under separate keys.
    key.append(ed.hashCode());
    return key.toString();
  }

  public static JanusClient janusClient (EventDriver ed, String svcName, String ip, short port)
    throws Exception
  {
    assert null != ed;

    // 0 means the default port. It is replaced before the key is built, so 0 and the explicit
    // default share one client.
    if (0 == port) {
        port = JanusClient.defaultPort();
    }

    String key = janusCacheKey(ed, svcName, ip, port);

    JanusClient jc;

    // Check if we have a client in the cache, if not, create one, and add it
    // to the cache.
    synchronized(janusCache_) {
      jc = janusCache_.get(key);
      if (null == jc) {
        jc = new JanusClient(ed, svcName, ip, port);
        janusCache_.put(key, jc);
        // Registered under the driver so onEventDriverClosing can close it.
        addClient(ed, jc);
      }
    }

    assert null != jc;
    return jc;
  }

  //
  // Adds a client to the cache. caches are purged when the eventdriver goes away
  //
  private static void addClient (EventDriver ed, Closeable client) {
    // Incase this is the first one for these.
    synchronized(clients_) {
      ArrayList<Closeable> clients = clients_.get(ed);
      if (null == clients) {
        clients = new ArrayList<Closeable>(1);
        clients.add(client);
        clients_.put(ed, clients);
      } else {
          clients.add(client);
      }
    }
  }

  //
  // Gets a cached Smore client if one exists.
  //
  public static SmoreClient smoreClient (EventDriver ed, JanusClient jc)
      throws Exception
  {
    // The two hash codes are joined with no separator. Example: 12 and 345 give
    // "SmoreClient12345".
    String key = "SmoreClient" + ed.hashCode() + jc.hashCode();

    // Check if we have a client in the cache, if not, create one, and add it
    // to the cache.
    synchronized(smoreCache_) {
      SmoreClient client = smoreCache_.get(key);
      if (null != client) return client;

      client = new SmoreClient(ed, jc);
      smoreCache_.put(key, client);
      addClient(ed, client);
      return client;
    }
  }
}
