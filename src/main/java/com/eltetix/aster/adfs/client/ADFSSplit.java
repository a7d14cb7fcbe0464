package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.FileSplitInfo;
import com.eltetix.aster.janus.ConfigInfo;
import com.eltetix.aster.janus.ConfigNodeInfo;
import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.smore.SmoreDataInputStream;
import com.eltetix.aster.smore.SmoreObject;
import com.eltetix.aster.smore.SmoreOpDoneCallback;

import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;

//
// class for information about a specific split.
//
public class ADFSSplit {
  // The logger for this class.
  private static final Logger Log = Logger.getLogger(ADFSSplit.class);

  // The event driver and the input stream etc needed to read from a 
  // smore obj.
  private EventDriver         ed_;
  private JanusClient         janus_; 
  private FileSplitInfo       splitInfo_;    // split metadata
  private SmoreDataInputStream stream_;
  private SmoreObject         object_;
  private int                 smoreBufSize_;

  public ADFSSplit(EventDriver ed, JanusClient janus, FileSplitInfo info) {
    ed_        = ed;
    janus_     = janus;
    splitInfo_ = info;
    stream_    = null;
    object_    = null;

    smoreBufSize_ = Integer.getInteger("com.eltetix.aster.adfs.split_read_buf_size", 512 * 1024);
  }

  //
  // Should this be exposed?
  //
  public synchronized Long crc32 ()
    throws Exception
  {
    // With nothing open, a stream is opened just for this call and always closed afterwards. An
    // open stream from stream() is reused and left open.
    if (object_ == null) {
      openStream();
      try {
        return object_.crc32();
      } finally {
          // whether the above succeeded or failed, close the stream.
          stream_.close();
          object_ = null;
          stream_ = null;
      }
    } else {
      assert null != object_;
      return object_.crc32();
    }
  }

  /**
   * Repeated calls return the same open stream, shared by all callers.
   */
  public synchronized InputStream stream () throws Exception {
    openStream();
    return stream_;
  }

  public long size () {
    return splitInfo_.size();
  }

  //
  // returns an array of ips holding the split in string form --- "ip:port"
  //
  public String[] hostedIpsPorts () throws Exception {
    String groupId = splitInfo_.groupId();
    // Results follow the order of the in-sync replica list, one "ip:port" entry per node.
    List<ConfigInfo.Node> nodes = janus_.inSyncReplicasFor(groupId);
    String result[] = new String[nodes.size()];

    int i = 0;
    for (ConfigInfo.Node node : nodes) {
      ConfigNodeInfo.NodeInfo info = node.configNodeInfo().nodeInfo();
      result[i++] = info.ip()+":"+info.port();
    }

    return result;
  }

  //
  // returns the hostnames of the ips.. will return the ip if the hostname does not exist
  //
  public String[] hostedHostnames () throws Exception {
    String groupId = splitInfo_.groupId();
    List<ConfigInfo.Node> nodes = janus_.inSyncReplicasFor(groupId);
    String result[] = new String[nodes.size()];

    int i = 0;
    for (ConfigInfo.Node node : nodes) {
      ConfigNodeInfo.NodeInfo info = node.configNodeInfo().nodeInfo();

      if (! info.hostnameExists()) {
          result[i++] = info.ip();
      } else {
          result[i++] = info.hostname();
      }
    }

    return result;
  }

  /**
   * Blocks by running the event loop until the access callback exits it. On error, object_ and
   * stream_ stay null, so the next call tries again.
   */
  private void openStream ()
    throws Exception
  {
    // Reuse the stream if it is already open.
    if (null != stream_) {
      assert null != object_;
      return;
    } 

    SmoreObject obj = new SmoreObject(ed_, ClientCache.smoreClient(ed_,janus_));
    
    obj.groupIdIs(splitInfo_.groupId());
    obj.objectIdIs(splitInfo_.objectId());
    SmoreOpDoneCallback cb = new AccessObjectDoneCallback(ed_);
    obj.accessObject(cb);
    ed_.loop();
    if(cb.hasError()) {
      throw new ADFSException(cb.error().getMessage());
    }

    object_ = obj;
    stream_ = new SmoreDataInputStream(ed_, obj, smoreBufSize_);
  }

  private class AccessObjectDoneCallback extends SmoreOpDoneCallback {
    private EventDriver ed_;
    private int nl_;

    public AccessObjectDoneCallback (EventDriver ed) {
      ed_ = ed;
      // The level of the loop openStream is about to run.
      nl_ = ed.nestingLevel() + 1;
    }

    public Void invoke () {
      Log.trace("acessObject completed");
      ed_.makeLoopExit(nl_);
      return null;
    }
  };
}
