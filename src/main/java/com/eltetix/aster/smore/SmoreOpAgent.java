/*
 * Runs asynchronous Smore object operations (access, begin write, end write, list, delete, stat)
 * as RPCs on an EventDriver, retrying each according to the status its response reports. Each
 * operation builds a request in attempt() and sends it through a per-server SmoreService stub,
 * cached in serviceMap_ and located through the Janus client. The response comes back into
 * RetryableOperation.invoke(rpc), which calls onSuccess, schedules a delayed retry, reports the
 * node and refreshes config, or records an error on the done callback. Outcomes reach the caller
 * by queuing that callback on the driver. The list, delete and stat entry points are synchronous:
 * they start the operation and run the event loop until the callback makes it exit.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.Function;
import com.eltetix.aster.net.HttpClient;
import com.eltetix.aster.net.ProtocolMessage;
import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcClientOnHttp;
import com.eltetix.aster.net.RpcResponseHeader;
import com.eltetix.aster.net.TestErrorInjectionManager;
import com.eltetix.aster.smore.Result.Status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class SmoreOpAgent {
  
  private static Logger Log = Logger.getLogger(SmoreOpAgent.class);
  
  /**
   * Fallbacks used when the matching system properties are absent: attempts per operation, overall
   * operation budget, and the wait after reporting a node.
   */
  private static final int DEFAULT_OPERATION_RETRIES = 10;
  private static final int DEFAULT_TIMEOUT_SECS = 600;
  private static final int DEFAULT_REPORT_DELAY_SECS = 30;
  
  /**
   * Keyed by getKey(), i.e. numeric host address plus port, so every operation aimed at the same
   * server reuses one HttpClient and stub; emptied by close().
   */
  private HashMap<String, ServiceWrapper> serviceMap_ = 
    new HashMap<String, ServiceWrapper>();
  
  /**
   * Keeps the HttpClient next to the stub built on it so close() can shut the connection, which
   * the stub alone does not expose here.
   */
  class ServiceWrapper {
    public SmoreService smore;
    public HttpClient http;
    public ServiceWrapper(HttpClient h, SmoreService s) {
      http = h;
      smore = s;
    }
  }
  
  private EventDriver ed_;
  private JanusClient janusClient_;
  /**
   * Per-RPC timeout in milliseconds, set on every RPC an operation sends; separate from the
   * per-operation budget in RetryableOperation.
   */
  private int timeoutMSecs_;
  
  /**
   * Reads the rpcTimeoutSecs property, falling back to DEFAULT_RPC_TIMEOUT_SECS, so by default
   * each RPC gets 300 * 1000 = 300000 ms.
   */
  public SmoreOpAgent(EventDriver ed, JanusClient janus)  throws Exception {
    ed_ = ed;
    janusClient_ = janus;
    timeoutMSecs_ = 1000 *
      Integer.getInteger("com.eltetix.aster.smore.rpcTimeoutSecs", DEFAULT_RPC_TIMEOUT_SECS);
  }
  
  /**
   * Returns true so it can sit inside an assert and run only with assertions enabled; ed_ is still
   * non-null only if close() was never called.
   */
  private boolean finalizeAssertion() {
    if (null != ed_) {
      String msg = "This object was not explicitly closed";
      Log.warn(msg);
    }
    return true;
  }
  
  /**
   * Falls back to close() when the object is collected; the warning appears only when assertions
   * are on.
   */
  @Override
  protected void finalize() throws Throwable {
    assert finalizeAssertion();
    close();
  }
  
  /**
   * An IOException from one client is logged and the loop goes on, so the remaining clients still
   * get closed; afterwards ed_ and janusClient_ are null, so no operation may be started on this
   * agent again.
   */
  public synchronized void close() {
    for (ServiceWrapper wrapper : serviceMap_.values()) {
      try {
        wrapper.http.close();
      } catch (IOException ioe) {
        Log.warn("Failed to close http client. Ignoring.", ioe);
      }
    }
    serviceMap_.clear();
    janusClient_ = null;
    ed_ = null;
  }
  
  /**
   * Called from the retry path on node, timeout or object-store errors; passes the object's group
   * id to Janus under the service name "Smore".
   */
  public void reportObjectNode(SmoreObjectInfo obj) throws Exception {
    Log.info("Reporting node for object: " + obj);
    janusClient_.reportNode("Smore", obj.groupId());
  }
  
  /**
   * Serves both as the RPC response callback (IFunc1 taking the Rpc) and as a plain event (IFunc0)
   * that can be re-queued on ed_ for a retry; both routes end in invoke(rpc). Subclasses supply
   * the request, the result extraction and the success handling.
   */
  abstract class RetryableOperation<Request extends ProtocolMessage,
                                    Response extends ProtocolMessage> 
    implements Function.IFunc1<Void, Rpc<Request, Response>>, 
               Function.IFunc0<Void> {
    /**
     * obj_ is null for list and stat operations, and that is what makes the node-error path skip
     * reporting a node.
     */
    protected SmoreOpDoneCallback cb_;
    protected SmoreObjectInfo obj_;

    private int timeoutSecs_;
    private long startTime_;
    private long endTime_;
    private int maxRetries_;
    /**
     * Incremented just before each attempt, so after the first attempt it is 1; it drives both the
     * backoff and the retry limit.
     */
    private int retry_; // This counts the number of tries, starting with 0
    private String name_;
    
    public RetryableOperation(int maxRetries, int timeoutSecs, SmoreOpDoneCallback cb) {
      this(maxRetries, timeoutSecs, cb, null);
    }
    
    public RetryableOperation(int maxRetries, int timeoutSecs, SmoreOpDoneCallback cb, SmoreObjectInfo obj) {
      cb_ = cb;
      obj_ = obj;
      timeoutSecs_ = timeoutSecs;
      maxRetries_ = maxRetries;
      name_ = getClass().getSimpleName();
      if (Log.isTraceEnabled()) {
        Log.trace("-----");
        Log.trace("Retryable op: " + name_);
        Log.trace("Timeout (secs): " + timeoutSecs);
        Log.trace("Max Retries: " + maxRetries);
      }
    }
    
    protected abstract void attempt() throws Exception;
    protected abstract Result getResult(Response response);
    protected abstract void onSuccess(Response response) throws IOException;
    
    /**
     * Queues the event that stamps the start and end times, then calls invoke(null) directly, so
     * the first attempt is issued inside start() before that event has run. That ordering is why
     * the timeout check and the assert below ignore the case retry_ == 0.
     */
    public void start() {
      retry_ = 0;
      startTime_ = 0;
      endTime_ = 0;
      try {
      ed_.addEvent(new Function.IFunc0<Void> () {
        @Override
        public Void invoke() {
          // The times are set on the start of the first operation, not on the creation 
          startTime_ = System.currentTimeMillis();
          endTime_ = startTime_ + timeoutSecs_ * 1000L;
          if (Log.isTraceEnabled()) {
            Log.trace("Setting times for " + name_ + " start=" + startTime_ + " end=" + endTime_);
          }
          return null;
        }});
      
        invoke(null);
      } catch (IOException e) {
        // Both the queued event and invoke(null) can raise IOException here; either is turned into
        // an unchecked exception because the public entry points do not handle it.
        throw new RuntimeException("Unexpected failure adding events to ED");
      }
    }

    /**
     * Entry used when the operation itself was queued as a delayed retry; a null rpc skips result
     * handling and goes straight to the checks and a new attempt.
     */
    @Override
    public Void invoke() throws IOException {
      return this.invoke(null);
    }
    
    /**
     * Two phases: with a non-null rpc the response is turned into a Status and handled; then, for
     * every entry, a pending error is delivered, the retry limit and the time budget are checked,
     * and another attempt is made.
     */
    public Void invoke(Rpc<Request, Response> rpc) throws IOException {
      if (null != rpc) {
        // Callback: Check for error, retry etc
        if (Log.isTraceEnabled()) {
          Log.trace("Callback for operation: " + name_ + " id=" + rpc.requestRpcId());
        }
        
        Result result = null;
        Status status;
        String description = "";
        if (Log.isTraceEnabled()) {
          Log.trace("RPC Status: " + rpc.responseStatus());
        }
        // For a failed RPC the server's own status is used only if a response came back with a
        // non-OK result; no response, no result, or an OK result on a failed RPC all become
        // NODE_ERROR so they go through node reporting and retry.
        if (RpcResponseHeader.RpcStatus.Ok != rpc.responseStatus()) {
          if (null == rpc.response() ||
              null == (result = getResult(rpc.response())) ||
              Status.OK == result.status()) {
            Log.error("RPC Error. Treating this as a NODE_ERROR");
            status = Status.NODE_ERROR;
          } else {
            status = result.status();
          }
        } else {
          result = getResult(rpc.response());
          status = result.status();
        }
        
        if (null != result) {
          description = result.description();
        }
        if (Log.isTraceEnabled()) {
          Log.trace("Op Result Status: " + status);
          Log.trace("Op Result description: " + description);
        }
        
        // Success returns here without touching retry_; onSuccess is responsible for queuing the
        // callback.
        if (Status.OK == status) {
          onSuccess(rpc.response());
          return null;
        }
                
        Log.info("Status=" + status + " description="+description + 
                 ". Attempting to handle error in operation: " + name_);
        
        try {
          if (Status.DELAY == status) {
            // retry_ already counts the attempt that just failed, so the waits run 2 s, 4 s, 8 s,
            // and so on. Returning here defers the limit and timeout checks to the delayed
            // invoke().
            int secs = 1 << retry_; // exponential backoff
            Log.info("Delaying retry by " + secs + " seconds");
            ed_.addEvent(this, secs * 1000);
            return null;
          } else if (Status.NODE_ERROR == status || 
              Status.NODE_TIMEOUT == status || 
              Status.OBJECT_STORE_ERROR == status) {
            // With defaults the operation waits 30 s after reporting, then refreshes the Janus
            // config and re-queues itself, so the next attempt can resolve a different primary.
            if (null != obj_) {
              reportObjectNode(obj_);
            }
            Log.info("Delaying operation " + name_ + " due to node reported. Current config version=" + 
                janusClient_.lastKnownConfigVersion());
            int reportDelay = Integer.getInteger("com.eltetix.aster.smore.delay_after_report_secs", 
                                                  DEFAULT_REPORT_DELAY_SECS);
            // Captures the operation, since inside the anonymous event below `this` names that
            // event instead.
            final Function.IFunc0<Void> op = this;
            ed_.addEvent(new Function.IFunc0<Void> () {
              @Override
              public Void invoke() throws IOException {
                try {
                  Log.debug("Refreshing conifg after report delay");
                  janusClient_.refreshConfig();
                  if (Log.isDebugEnabled()) {
                    Log.debug("Config version after reportnode refresh: " + 
                      janusClient_.lastKnownConfigVersion());
                  }
                } catch (Exception e) {
                  // A failed refresh is only logged so the re-queued retry still happens with the
                  // config it already has.
                  Log.warn("Ignoring refresh error: " + e);
                }
                Log.trace("Invoking operation after report delay");
                ed_.addEvent(op);
                return null;
              }}, reportDelay * 1000);
            return null;
          } else if (Status.BAD_CONFIG == status) {
            Log.info("Refreshing janus config (current version=" + 
              janusClient_.lastKnownConfigVersion() + ") before operation retry");
            // Refreshes synchronously and falls through to the checks below, so a new attempt is
            // made in this same call with no delay.
            janusClient_.refreshConfig(); 
            // no delay, retry right away
          } else {
            // Every other status ends the operation; the hasError check below queues the callback.
            SmoreError err = new SmoreError(status, "Smore operation failed.");
            Log.info("Smore op failed with status: " + status);
            cb_.errorIs(err);
          }
        } catch (Exception ex) {
          String msg = "Unexpected retry error. Returning original error";
          Log.error(msg, ex);
          SmoreError err = new SmoreError(status, msg);
          cb_.errorIs(err);
        }
      }
      
      // Only the first entry, from start(), can run before the timing event; any later entry must
      // find endTime_ set.
      assert retry_ == 0 || endTime_ != 0 : "Start/Endtimes not initialized";
      
      // The callback is queued on ed_ rather than invoked here, so a synchronous caller sees it
      // only once its event loop is running.
      if (cb_.hasError()) {
        Log.debug("Callback has error");
        ed_.addEvent(cb_);
        return null;
      }
      
      // retry_ counts attempts already made: with maxRetries 10, attempts run while retry_ is 0
      // through 10, giving 11 attempts, and the twelfth entry ends with this error.
      if (retry_ > maxRetries_) {
        Log.error("Retry maximum (" + maxRetries_ + ") reached for " + name_);
        cb_.errorIs(new SmoreError("Maximum retries reached for " + name_));
        ed_.addEvent(cb_);
        return null;
      }
      
      // The budget runs from startTime_, set by the first event, and is checked only between
      // attempts; with the 600 s default, an attempt started at 590 s still goes ahead.
      if (retry_ > 0 && System.currentTimeMillis() >= endTime_) {
        Log.error("Timeout reached ("
            + ((System.currentTimeMillis() - startTime_) / 1000)
            + " seconds) for " + name_);
        cb_.errorIs(new SmoreError("Operation timeout reached for " + name_));
        ed_.addEvent(cb_);
        return null;
      }

      if (Log.isTraceEnabled()) {
        Log.trace("Attempting operation: " + name_);        
      }
      
      try {
        if (retry_ > 0 && Log.isDebugEnabled()) {
          Log.debug("Retry=" + retry_);
        }
        // Counted before attempt() so that an attempt that throws is counted too.
        ++retry_;
        
        this.attempt();
        // Complete in callback
      } catch (Exception e) {
        Log.warn("Unexpected operation failure: ", e);
        SmoreError err = new SmoreError(e.getMessage());
        cb_.errorIs(err);
        ed_.addEvent(cb_);
      }
      return null;
    }
  }

  /**
   * Retries come from AccessObject.retries, else operation.retries, else 10; the budget from
   * AccessObject.timeout_secs, else operation_timeout_secs, else 600. The other operations follow
   * the same pattern under their own names.
   */
  class AccessObjectOperation extends RetryableOperation<AccessObjectRequest, AccessObjectResponse> {

    public AccessObjectOperation(SmoreObjectInfo obj,
        SmoreOpDoneCallback cb) {
      super(Integer.getInteger("com.eltetix.aster.smore.AccessObject.retries", 
            Integer.getInteger("com.eltetix.aster.smore.operation.retries", 
              DEFAULT_OPERATION_RETRIES)), 
          Integer.getInteger("com.eltetix.aster.smore.AccessObject.timeout_secs", 
              Integer.getInteger("com.eltetix.aster.smore.operation_timeout_secs", DEFAULT_TIMEOUT_SECS)),
          cb, obj);
    }

    @Override
    protected Result getResult(AccessObjectResponse response) {
      return response.result();
    }

    /**
     * Copies onto the caller's obj_ only the fields the response carries; fields it omits keep
     * their earlier values.
     */
    @Override
    protected void onSuccess(AccessObjectResponse response) throws IOException {
      ObjectInfo responseObj = response.objectInfo();
      if (responseObj.versionExists()) {
        obj_.versionIs(responseObj.version());
      }
      if (responseObj.locationExists()) {
        SmoreObjectLocation smoreObjLocation = 
          new SmoreObjectLocation(responseObj.location());
        obj_.smoreObjectLocationIs(smoreObjLocation);
      }
      if (responseObj.crc32Exists()) {
        obj_.crc32Is(responseObj.crc32());
      }
      ed_.addEvent(cb_);      
    }

    /**
     * The server is looked up again on each attempt, so a config refresh after a failure can send
     * the retry elsewhere. The version is sent only when obj_ has one.
     */
    @Override
    protected void attempt() throws Exception {
      SmoreService smoreServiceStub = getSmoreService(obj_.groupId(), null);
      AccessObjectRequest accessRequest = new AccessObjectRequest();
      accessRequest.affinityGroupIdIs(obj_.groupId());
      accessRequest.objectIdIs(obj_.objectId());
      if (obj_.versionExists()) {
        accessRequest.versionIs(obj_.version());
      }
      accessRequest.lastKnownConfigVersionIs(janusClient_.lastKnownConfigVersion());
      Rpc<AccessObjectRequest, AccessObjectResponse> accessObjectRpc = 
        smoreServiceStub.accessObjectAllocateRpc();
      accessObjectRpc.requestIs(accessRequest);
      accessObjectRpc.clientResponseCallbackIs(this);
      accessObjectRpc.timeoutMsecsIs(timeoutMSecs_);
      
      // When the injection point returns true, no RPC is sent and the result reaches invoke(rpc)
      // through the injection manager.
      if (TestErrorInjectionManager.instance().errorInjectionPoint(
          "smore.rpc.accessObject", ed_, accessObjectRpc)) {
        Log.info("smore.rpc.accessObject error injected");
        return; // the errorInjectionPoint call will have invoked the call back
      }
      smoreServiceStub.accessObject(accessObjectRpc);      
    }
  }

  /**
   * Asynchronous: returns once the first attempt is issued or has failed, and the outcome arrives
   * through cb on ed_.
   */
  public void accessObject(SmoreObjectInfo obj, SmoreOpDoneCallback cb) 
  throws IOException {
    new AccessObjectOperation(obj, cb).start(); 
    // start() sets up event for endtime
  }
  
  /**
   * Object id and version are sent only when known; on success the object id is always taken from
   * the response.
   */
  class BeginWriteOperation extends RetryableOperation<BeginWriteObjectRequest, 
                                                       BeginWriteObjectResponse> {
    public BeginWriteOperation(SmoreObjectInfo obj, SmoreOpDoneCallback cb) {
      super(Integer.getInteger("com.eltetix.aster.smore.BeginWrite.retries", 
                Integer.getInteger("com.eltetix.aster.smore.operation.retries", 
                    DEFAULT_OPERATION_RETRIES)),
            Integer.getInteger("com.eltetix.aster.smore.BeginWrite.timeout_secs", 
                Integer.getInteger("com.eltetix.aster.smore.operation_timeout_secs", DEFAULT_TIMEOUT_SECS)), 
            cb, obj);
    }
    
    @Override
    protected Result getResult(BeginWriteObjectResponse response) {
      return response.result();
    }

    @Override
    protected void attempt() throws Exception {
      SmoreService smoreServiceStub = getSmoreService(obj_.groupId(), null);
      BeginWriteObjectRequest beginRequest = new BeginWriteObjectRequest();
      beginRequest.affinityGroupIdIs(obj_.groupId());
      if (obj_.objectIdExists()) {
        beginRequest.objectIdIs(obj_.objectId());
      }
      if (obj_.versionExists()) {
        beginRequest.versionIs(obj_.version());
      }
      beginRequest.lastKnownConfigVersionIs(janusClient_.lastKnownConfigVersion());
      
      Rpc<BeginWriteObjectRequest, BeginWriteObjectResponse> beginWriteObjectRpc = 
        smoreServiceStub.beginWriteObjectAllocateRpc();
      beginWriteObjectRpc.requestIs(beginRequest);
      beginWriteObjectRpc.clientResponseCallbackIs(this);
      beginWriteObjectRpc.timeoutMsecsIs(timeoutMSecs_);
      
      if (TestErrorInjectionManager.instance().errorInjectionPoint(
          "smore.rpc.beginWriteObject", ed_, beginWriteObjectRpc)) {
        Log.info("smore.rpc.beginWriteObject error injected");
        return; // the errorInjectionPoint call will have invoked the call back
      }
      smoreServiceStub.beginWriteObject(beginWriteObjectRpc);      
    }

    @Override
    protected void onSuccess(BeginWriteObjectResponse response)
        throws IOException {
      
      ObjectInfo responseObj = response.objectInfo();
      obj_.objectIdIs(responseObj.objectId());
      if (responseObj.versionExists()) {
        obj_.versionIs(responseObj.version());
      }
      if (responseObj.locationExists()) {
        SmoreObjectLocation smoreObjLocation = 
          new SmoreObjectLocation(responseObj.location());
        obj_.smoreObjectLocationIs(smoreObjLocation);
      }
      if (responseObj.crc32Exists()) {
        obj_.crc32Is(responseObj.crc32());
      }
      
      // Saved on obj_ because EndWriteOperation sends it back to close the write.
      long creationToken = response.creationToken();
      obj_.creationTokenIs(creationToken);
      
      ed_.addEvent(cb_);
    }
    
  }
  
  public void beginWriteObject(SmoreObjectInfo obj, SmoreOpDoneCallback cb) throws IOException {
    new BeginWriteOperation(obj, cb).start();
  }
  
  class EndWriteOperation extends RetryableOperation<EndWriteObjectRequest, 
                                                     EndWriteObjectResponse> {
    /**
     * Holds the same object as the inherited cb_ with its narrower type, so onSuccess can hand
     * over the returned object info; error reporting goes through the inherited field.
     */
    private SmoreEndWriteCallback cb_;
    
    public EndWriteOperation(SmoreObjectInfo obj, SmoreEndWriteCallback cb) {
      super(Integer.getInteger("com.eltetix.aster.smore.EndWrite.retries", 
                Integer.getInteger("com.eltetix.aster.smore.operation.retries", 
                    DEFAULT_OPERATION_RETRIES)),
            Integer.getInteger("com.eltetix.aster.smore.EndWrite.timeout_secs", 
                Integer.getInteger("com.eltetix.aster.smore.operation_timeout_secs", DEFAULT_TIMEOUT_SECS)), 
            cb, obj);
      cb_ = cb;
    }
    
    @Override
    protected Result getResult(EndWriteObjectResponse response) {
      return response.result();
    }

    /**
     * Sends the creation token stored by BeginWriteOperation.onSuccess, the bytes written, and the
     * CRC only when one is set.
     */
    @Override
    protected void attempt() throws Exception {
      SmoreService smoreServiceStub = getSmoreService(obj_.groupId(), null);
      EndWriteObjectRequest endRequest = new EndWriteObjectRequest();
      endRequest.affinityGroupIdIs(obj_.groupId());
      endRequest.creationTokenIs(obj_.creationToken());
      endRequest.sizeBytesIs(obj_.bytesWritten());
      endRequest.lastKnownConfigVersionIs(janusClient_.lastKnownConfigVersion());
      if (null != obj_.crc32()) {
        endRequest.crc32Is(obj_.crc32());
      }
      
      Rpc<EndWriteObjectRequest, EndWriteObjectResponse> endWriteObjectRpc = 
        smoreServiceStub.endWriteObjectAllocateRpc();
      endWriteObjectRpc.requestIs(endRequest);
      endWriteObjectRpc.clientResponseCallbackIs(this);
      endWriteObjectRpc.timeoutMsecsIs(timeoutMSecs_);
      
      if (TestErrorInjectionManager.instance().errorInjectionPoint(
          "smore.rpc.endWriteObject", ed_, endWriteObjectRpc)) {
        Log.info("smore.rpc.endWriteObject error injected");
        return; // the errorInjectionPoint call will have invoked the call back
      }
      smoreServiceStub.endWriteObject(endWriteObjectRpc);      
    }

    @Override
    protected void onSuccess(EndWriteObjectResponse response)
        throws IOException {
      cb_.objectInfoIs(response.objectInfo());
      ed_.addEvent(cb_);
    }    
  }

  /**
   * Asynchronous like accessObject; the result arrives through cb on ed_.
   */
  public void endWriteObject(SmoreObjectInfo obj, SmoreEndWriteCallback cb) throws SmoreException {
    new EndWriteOperation(obj, cb).start();
  } 
  
  /**
   * Built without an object, so node errors here do not report a node.
   */
  class ListObjectsOperation extends 
   RetryableOperation<ListObjectsRequest, ListObjectsResponse> {
    
    private String groupId_;
    private boolean latestVersionOnly_;
    private List<ObjectInfo> objInfos_;
    
    public ListObjectsOperation(String groupId, boolean latestVersionOnly, SmoreOpDoneCallback cb) {
      super(Integer.getInteger("com.eltetix.aster.smore.ListObjects.retries", 
                Integer.getInteger("com.eltetix.aster.smore.operation.retries", 
                    DEFAULT_OPERATION_RETRIES)),
            Integer.getInteger("com.eltetix.aster.smore.ListObjects.timeout_secs", 
                Integer.getInteger("com.eltetix.aster.smore.operation_timeout_secs", DEFAULT_TIMEOUT_SECS)), 
            cb);
      groupId_ = groupId;
      latestVersionOnly_ = latestVersionOnly;
    }
    
    @Override
    protected Result getResult(ListObjectsResponse response) {
      return response.result();
    }

    @Override
    protected void attempt() throws Exception {
      SmoreService smoreServiceStub = getSmoreService(groupId_, null);

      ListObjectsRequest request = new ListObjectsRequest();
      request.affinityGroupIdIs(groupId_);
      request.latestVersionOnlyIs(latestVersionOnly_); 
      request.lastKnownConfigVersionIs(janusClient_.lastKnownConfigVersion());
      Rpc<ListObjectsRequest, ListObjectsResponse> listObjectsRpc = 
        smoreServiceStub.listObjectsAllocateRpc();
      listObjectsRpc.requestIs(request);
      listObjectsRpc.timeoutMsecsIs(timeoutMSecs_);
      listObjectsRpc.clientResponseCallbackIs(this);

      smoreServiceStub.listObjects(listObjectsRpc);
    }

    @Override
    protected void onSuccess(ListObjectsResponse response)
        throws IOException {
      objInfos_ = response.objectInfos();
      ed_.addEvent(cb_);      
    }

    /**
     * Null unless the operation succeeded.
     */
    public List<ObjectInfo> result() {
      return objInfos_;
    }
  }
  
  /** sync call to list objects */
  public List<ObjectInfo> listObjects(String groupId, boolean latestVersionOnly) 
    throws SmoreException {
    /* create cb and list objects, then run loop, upon which cb will have fired */
    SmoreOpDoneCallback cb = new SmoreOpDoneCallback() {
      // One deeper than the current nesting level, naming the level of the loop entered below, so
      // the callback exits that loop and not an outer one.
      private final int nl_ = ed_.nestingLevel() + 1;
      @Override
      public Void invoke() {
        ed_.makeLoopExit(nl_);
        return null; 
      }
    };
    // start() issues the first attempt, but the callback fires only as a queued event, so it runs
    // inside the loop below even if the attempt fails at once.
    ListObjectsOperation op = new ListObjectsOperation(groupId, latestVersionOnly, cb);
    op.start();
    try {
      ed_.loop();
    } catch (Exception e) {
      throw new SmoreException(e.getMessage());
    }
    // Operation failures come back on the callback, not as exceptions from the loop.
    if (cb.hasError()) {
      throw new SmoreException(cb.error().getMessage());
    }
    return op.result();
  }
  
  class DeleteObjectOperation extends 
   RetryableOperation<DeleteObjectRequest, DeleteObjectResponse> {
    
    /**
     * Shares the list operation's loop-and-callback pattern through deleteObject; the version is
     * sent only when obj_ has one.
     */
    public DeleteObjectOperation(SmoreObjectInfo obj, SmoreOpDoneCallback cb) {
      super(Integer.getInteger("com.eltetix.aster.smore.DeleteObject.retries", 
                Integer.getInteger("com.eltetix.aster.smore.operation.retries", 
                    DEFAULT_OPERATION_RETRIES)),
            Integer.getInteger("com.eltetix.aster.smore.DeleteObject.timeout_secs", 
                Integer.getInteger("com.eltetix.aster.smore.operation_timeout_secs", DEFAULT_TIMEOUT_SECS)), 
            cb, obj);
    }
    
    @Override
    protected Result getResult(DeleteObjectResponse response) {
      return response.result();
    }

    @Override
    protected void attempt() throws Exception {
      SmoreService smoreServiceStub = getSmoreService(obj_.groupId(), null);

      DeleteObjectRequest request = new DeleteObjectRequest();
      request.affinityGroupIdIs(obj_.groupId());
      request.objectIdIs(obj_.objectId());
      if (obj_.versionExists()) {
        request.versionIs(obj_.version());
      }
      request.lastKnownConfigVersionIs(janusClient_.lastKnownConfigVersion());
      Rpc<DeleteObjectRequest, DeleteObjectResponse> deleteObjectRpc = 
        smoreServiceStub.deleteObjectAllocateRpc();
      deleteObjectRpc.requestIs(request);
      deleteObjectRpc.timeoutMsecsIs(timeoutMSecs_);
      deleteObjectRpc.clientResponseCallbackIs(this);

      smoreServiceStub.deleteObject(deleteObjectRpc);
    }

    /**
     * The response carries nothing needed here, so success only signals the callback.
     */
    @Override
    protected void onSuccess(DeleteObjectResponse response)
        throws IOException {
      ed_.addEvent(cb_);
    }
  }
  
  /** sync call to delete object */
  public void deleteObject(SmoreObjectInfo obj) throws SmoreException {
    /* create cb and delete object, then run loop, upon which cb will have fired */
    SmoreOpDoneCallback cb = new SmoreOpDoneCallback() {
      private final int nl_ = ed_.nestingLevel() + 1;
      @Override
      public Void invoke() {
        ed_.makeLoopExit(nl_);
        return null; 
      }
    };
    new DeleteObjectOperation(obj, cb).start();
    try {
      ed_.loop();
    } catch (Exception e) {
      throw new SmoreException(e.getMessage());
    }
    if (cb.hasError()) {
      throw new SmoreException(cb.error().getMessage());
    }
  }
  
  /**
   * A given address bypasses the Janus primary lookup; with a null address the group's primary is
   * used as for the other operations.
   */
  class StatGroupOperation extends RetryableOperation<StatRequest, StatResponse> {
    private String groupId_;
    private StatInfo statInfo_;
    private InetSocketAddress addr_;
    
    public StatGroupOperation(String groupId, InetSocketAddress addr, SmoreOpDoneCallback cb) {
      super(Integer.getInteger("com.eltetix.aster.smore.Stat.retries", 
                Integer.getInteger("com.eltetix.aster.smore.operation.retries", 
                    DEFAULT_OPERATION_RETRIES)),
            Integer.getInteger("com.eltetix.aster.smore.Stat.timeout_secs", 
                Integer.getInteger("com.eltetix.aster.smore.operation_timeout_secs", DEFAULT_TIMEOUT_SECS)), 
            cb);
      groupId_ = groupId;
      addr_ = addr;
    }
    
    @Override
    protected Result getResult(StatResponse response) {
      return response.result();
    }

    @Override
    protected void attempt() throws Exception {
      SmoreService smoreServiceStub = new SmoreService();
      smoreServiceStub = getSmoreService(groupId_, addr_);

      StatRequest request = new StatRequest();
      request.affinityGroupIdIs(groupId_);
      request.lastKnownConfigVersionIs(janusClient_.lastKnownConfigVersion());
      Rpc<StatRequest, StatResponse> statRpc = 
        smoreServiceStub.statAllocateRpc();
      statRpc.requestIs(request);
      statRpc.timeoutMsecsIs(timeoutMSecs_);
      statRpc.clientResponseCallbackIs(this);

      smoreServiceStub.stat(statRpc);
    }

    @Override
    protected void onSuccess(StatResponse response)
        throws IOException {
      statInfo_ = response.statInfo();
      ed_.addEvent(cb_);      
    }

    /**
     * Null unless the operation succeeded.
     */
    public StatInfo result() {
      return statInfo_;
    }
  }
  
  /** sync call to stat group */
  public StatInfo statGroup(String groupId, InetSocketAddress addr) 
  throws IOException, SmoreException, Exception {
    /* create cb and stat group, then run loop, upon which cb will have fired */
    SmoreOpDoneCallback cb = new SmoreOpDoneCallback() {
      // Same nesting rule as in listObjects: exits only the loop started below.
      private final int nl_ = ed_.nestingLevel() + 1;
      @Override
      public Void invoke() {
        ed_.makeLoopExit(nl_);
        return null; 
      }
    };
    StatGroupOperation op = new StatGroupOperation(groupId, addr, cb);
    op.start();
    try {
      ed_.loop();
    } catch (Exception e) {
      throw new SmoreException(e.getMessage());
    }
    if (cb.hasError()) {
      throw new SmoreException(cb.error().getMessage());
    }
    return op.result();     
  }

  /**
   * Uses the numeric address, so one server reached by different host names shares a single map
   * entry.
   */
  private String getKey(InetSocketAddress addr) {
    return addr.getAddress().getHostAddress() + ":" + addr.getPort();
  }
  
  /**
   * Asks Janus for the group's primary only when no address is given; a null answer becomes an
   * exception, which the caller of attempt() treats as final. The lookup and insert share one
   * lock, so two callers cannot build two clients for the same key.
   */
  private SmoreService getSmoreService(String groupId, 
      InetSocketAddress addr) throws UnknownHostException, Exception {
    if (addr == null) {
      addr = janusClient_.primaryServerAddress(groupId, true);
    }
    if (null == addr) {
      throw new Exception("No alive primary server found for group=" + groupId);
    }
    String key = getKey(addr);
    /* avoid allocation of service as it may not be necessary */
    synchronized (serviceMap_) {
      if (serviceMap_.containsKey(key)) {
        return serviceMap_.get(key).smore;
      }
      HttpClient httpClient = new HttpClient(ed_, addr.getAddress().getHostAddress(), (short)addr.getPort());
      SmoreService service = SmoreService.clientStub(new RpcClientOnHttp(httpClient));
      ServiceWrapper wrapper = new ServiceWrapper(httpClient, service);
      serviceMap_.put(key, wrapper);
      return service;
    }
  }

  /**
   * Per-RPC default; with defaults an operation's 600 s budget fits about two full RPC timeouts.
   */
  private static final int DEFAULT_RPC_TIMEOUT_SECS = 300;

}
