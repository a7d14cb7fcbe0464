/*
 * Defines the Janus RPC service: one handler per method, each bound to a fixed integer tag (1, 2,
 * 3, 10 to 14, and 20). On the serving side, allocateRpc builds a request/response pair of the
 * right message classes for a tag, and handleRequest casts it and calls the matching handler. The
 * handlers here all reply with MethodError, so a subclass must override them to do real work. On
 * the calling side, clientStub returns a subclass whose handlers instead stamp the tag into the
 * request header and pass the call to an RpcClient or SyncRpcClient. The same
 * tag-to-method-to-classes mapping is repeated in the stubs, the typed allocators, allocateRpc and
 * handleRequest, and must stay identical in all of them.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcBase;
import com.eltetix.aster.net.RpcClient;
import com.eltetix.aster.net.RpcParseException;
import com.eltetix.aster.net.RpcResponseHeader;
import com.eltetix.aster.net.RpcService;
import com.eltetix.aster.net.SyncRpcClient;

/**
 * Base for both server implementations and client stubs; its constructors are protected, so
 * instances come from a subclass or from clientStub.
 */
public class JanusSvc extends RpcService {
  /**
   * Uses "JanusSvc" as the instance name, the same default the one-argument clientStub overloads
   * pass.
   */
  protected JanusSvc() {
    this("JanusSvc");
  }

  /**
   * Passes the instance name to RpcService unchanged; both stub classes forward the name given to
   * clientStub through here.
   */
  protected JanusSvc(String instanceName) {
    super(instanceName);
  }

  /**
   * Stub over an RpcClient with the default instance name; its handlers send requests instead of
   * answering them.
   */
  public static JanusSvc clientStub(RpcClient rpcClient) {
    return clientStub(rpcClient, "JanusSvc");
  }

  public static JanusSvc clientStub(RpcClient rpcClient, String instanceName) {
    return new JanusSvcClientStub(rpcClient, instanceName);
  }

  /**
   * Same as the RpcClient overload but builds the SyncRpcClient stub, so which stub you get
   * depends on the static type of the client passed in.
   */
  public static JanusSvc clientStub(SyncRpcClient rpcClient) {
    return clientStub(rpcClient, "JanusSvc");
  }

  public static JanusSvc clientStub(SyncRpcClient rpcClient, String instanceName) {
    return new JanusSvcSyncClientStub(rpcClient, instanceName);
  }

  /**
   * Default handler for tag 1: marks the response as MethodError and sends it at once, so the
   * caller still gets a reply; the handlers below follow the same pattern with their own tag in
   * the error text.
   */
  public void nullOp(Rpc<NullOpRequest, NullOpResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 1 not implemented");
    // handleRequest sends nothing after a handler returns, so an overriding handler must call
    // sendResponse itself or the caller gets no reply.
    rpcRequest.sendResponse();
  }

  public void listServices(Rpc<ListServicesRequest, ListServicesResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 2 not implemented");
    rpcRequest.sendResponse();
  }

  public void createService(Rpc<CreateServiceRequest, CreateServiceResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 3 not implemented");
    rpcRequest.sendResponse();
  }

  /**
   * Tags jump from 3 to 10 and later to 20; the number in each error text matches the tag used for
   * that method in allocateRpc and handleRequest.
   */
  public void registerNode(Rpc<RegisterNodeRequest, RegisterNodeResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 10 not implemented");
    rpcRequest.sendResponse();
  }

  public void config(Rpc<ConfigRequest, ConfigResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 11 not implemented");
    rpcRequest.sendResponse();
  }

  public void reportNode(Rpc<ReportNodeRequest, ReportNodeResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 12 not implemented");
    rpcRequest.sendResponse();
  }

  public void addGroup(Rpc<AddGroupRequest, AddGroupResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 13 not implemented");
    rpcRequest.sendResponse();
  }

  public void inSync(Rpc<InSyncRequest, InSyncResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 14 not implemented");
    rpcRequest.sendResponse();
  }

  public void heartbeat(Rpc<HeartbeatRequest, HeartbeatResponse> rpcRequest) throws Exception {
    rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpcRequest.responseHeader().errorReasonIs("Method with tag 20 not implemented");
    rpcRequest.sendResponse();
  }

  /**
   * Typed allocators for the calling side: each hard-codes its method tag and isClient true and
   * returns an Rpc already typed to that method's classes, e.g. heartbeatAllocateRpc yields tag 20
   * with HeartbeatRequest and HeartbeatResponse.
   */
  public Rpc<NullOpRequest, NullOpResponse> nullOpAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      1,
      true,
      NullOpRequest.class,
      NullOpResponse.class);
  }
  public Rpc<ListServicesRequest, ListServicesResponse> listServicesAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      2,
      true,
      ListServicesRequest.class,
      ListServicesResponse.class);
  }
  public Rpc<CreateServiceRequest, CreateServiceResponse> createServiceAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      3,
      true,
      CreateServiceRequest.class,
      CreateServiceResponse.class);
  }
  public Rpc<RegisterNodeRequest, RegisterNodeResponse> registerNodeAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      10,
      true,
      RegisterNodeRequest.class,
      RegisterNodeResponse.class);
  }
  public Rpc<ConfigRequest, ConfigResponse> configAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      11,
      true,
      ConfigRequest.class,
      ConfigResponse.class);
  }
  public Rpc<ReportNodeRequest, ReportNodeResponse> reportNodeAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      12,
      true,
      ReportNodeRequest.class,
      ReportNodeResponse.class);
  }
  public Rpc<AddGroupRequest, AddGroupResponse> addGroupAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      13,
      true,
      AddGroupRequest.class,
      AddGroupResponse.class);
  }
  public Rpc<InSyncRequest, InSyncResponse> inSyncAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      14,
      true,
      InSyncRequest.class,
      InSyncResponse.class);
  }
  public Rpc<HeartbeatRequest, HeartbeatResponse> heartbeatAllocateRpc()
  throws InstantiationException, IllegalAccessException, RpcParseException {
    return allocateRpcInternal(
      20,
      true,
      HeartbeatRequest.class,
      HeartbeatResponse.class);
  }

  /**
   * Untyped allocator for when only the tag is known; unlike the typed allocators, isClient is
   * passed through as given rather than fixed to true.
   */
  public RpcBase allocateRpc(int methodTag, boolean isClient)
  throws InstantiationException, IllegalAccessException, RpcParseException {
    // Each case must name the same request and response classes as the typed allocator and the
    // handleRequest case for that tag, or handleRequest's cast yields an Rpc whose payloads don't
    // match the handler.
    switch (methodTag) {
      case 1:
        return allocateRpcInternal(
          methodTag,
          isClient,
          NullOpRequest.class,
          NullOpResponse.class);
      case 2:
        return allocateRpcInternal(
          methodTag,
          isClient,
          ListServicesRequest.class,
          ListServicesResponse.class);
      case 3:
        return allocateRpcInternal(
          methodTag,
          isClient,
          CreateServiceRequest.class,
          CreateServiceResponse.class);
      case 10:
        return allocateRpcInternal(
          methodTag,
          isClient,
          RegisterNodeRequest.class,
          RegisterNodeResponse.class);
      case 11:
        return allocateRpcInternal(
          methodTag,
          isClient,
          ConfigRequest.class,
          ConfigResponse.class);
      case 12:
        return allocateRpcInternal(
          methodTag,
          isClient,
          ReportNodeRequest.class,
          ReportNodeResponse.class);
      case 13:
        return allocateRpcInternal(
          methodTag,
          isClient,
          AddGroupRequest.class,
          AddGroupResponse.class);
      case 14:
        return allocateRpcInternal(
          methodTag,
          isClient,
          InSyncRequest.class,
          InSyncResponse.class);
      case 20:
        return allocateRpcInternal(
          methodTag,
          isClient,
          HeartbeatRequest.class,
          HeartbeatResponse.class);
      // A tag with no case, such as 4 or 15, yields null rather than an exception, so callers must
      // check for it.
      default:
        return null;
    }
  }

  /**
   * Generic types of an Rpc are erased at run time, so the casts below can't be checked; only
   * allocateRpc's choice of classes for the same tag keeps them right.
   */
  @SuppressWarnings("unchecked")
  public void handleRequest(RpcBase rpcRequest) throws Exception {
    // Dispatch relies only on the tag in the request header, so that tag must be set before this
    // runs.
    switch (rpcRequest.requestHeader().methodTag()) {
      case 1: {
        Rpc<NullOpRequest, NullOpResponse> rpcTyped = null;
        // instanceof can test only the raw Rpc type, so this guards against a RpcBase that is not
        // an Rpc at all, not against wrong type arguments.
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<NullOpRequest, NullOpResponse>)rpcRequest;
        }
        // This check runs only when assertions are enabled with java -ea.
        assert(rpcTyped != null);
        nullOp(rpcTyped);
        break;
      }
      case 2: {
        Rpc<ListServicesRequest, ListServicesResponse> rpcTyped = null;
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<ListServicesRequest, ListServicesResponse>)rpcRequest;
        }
        assert(rpcTyped != null);
        listServices(rpcTyped);
        break;
      }
      case 3: {
        Rpc<CreateServiceRequest, CreateServiceResponse> rpcTyped = null;
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<CreateServiceRequest, CreateServiceResponse>)rpcRequest;
        }
        assert(rpcTyped != null);
        createService(rpcTyped);
        break;
      }
      case 10: {
        Rpc<RegisterNodeRequest, RegisterNodeResponse> rpcTyped = null;
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<RegisterNodeRequest, RegisterNodeResponse>)rpcRequest;
        }
        assert(rpcTyped != null);
        registerNode(rpcTyped);
        break;
      }
      case 11: {
        Rpc<ConfigRequest, ConfigResponse> rpcTyped = null;
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<ConfigRequest, ConfigResponse>)rpcRequest;
        }
        assert(rpcTyped != null);
        config(rpcTyped);
        break;
      }
      case 12: {
        Rpc<ReportNodeRequest, ReportNodeResponse> rpcTyped = null;
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<ReportNodeRequest, ReportNodeResponse>)rpcRequest;
        }
        assert(rpcTyped != null);
        reportNode(rpcTyped);
        break;
      }
      case 13: {
        Rpc<AddGroupRequest, AddGroupResponse> rpcTyped = null;
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<AddGroupRequest, AddGroupResponse>)rpcRequest;
        }
        assert(rpcTyped != null);
        addGroup(rpcTyped);
        break;
      }
      case 14: {
        Rpc<InSyncRequest, InSyncResponse> rpcTyped = null;
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<InSyncRequest, InSyncResponse>)rpcRequest;
        }
        assert(rpcTyped != null);
        inSync(rpcTyped);
        break;
      }
      case 20: {
        Rpc<HeartbeatRequest, HeartbeatResponse> rpcTyped = null;
        if (rpcRequest instanceof Rpc) {
          rpcTyped = (Rpc<HeartbeatRequest, HeartbeatResponse>)rpcRequest;
        }
        assert(rpcTyped != null);
        heartbeat(rpcTyped);
        break;
      }
      // Tags with no case, e.g. 7, get a MethodError reply reading "Invalid method tag 7", and the
      // response is sent here because no handler runs.
      default: {
        rpcRequest.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpcRequest.responseHeader().errorReasonIs(
          "Invalid method tag " + rpcRequest.requestHeader().methodTag());
        rpcRequest.sendResponse();
      }
    }
  }

  /**
   * Calling-side stub over an RpcClient: every handler is overridden to send rather than answer,
   * while allocateRpc and handleRequest are inherited unchanged from JanusSvc.
   */
  private static class JanusSvcClientStub extends JanusSvc {
    /**
     * Set once in the constructor and used by every handler; the constructor does not check it for
     * null.
     */
    private RpcClient rpcClient_;

    public JanusSvcClientStub(RpcClient rpcClient, String instanceName) {
      super(instanceName);
      rpcClient_ = rpcClient;
    }

    /**
     * Stamps tag 1, matching nullOpAllocateRpc and case 1 of handleRequest, then hands the request
     * and this stub to the client; the tag must be set first because the header is what the
     * serving side dispatches on.
     */
    public void nullOp(Rpc<NullOpRequest, NullOpResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(1);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void listServices(Rpc<ListServicesRequest, ListServicesResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(2);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void createService(Rpc<CreateServiceRequest, CreateServiceResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(3);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void registerNode(Rpc<RegisterNodeRequest, RegisterNodeResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(10);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void config(Rpc<ConfigRequest, ConfigResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(11);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void reportNode(Rpc<ReportNodeRequest, ReportNodeResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(12);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void addGroup(Rpc<AddGroupRequest, AddGroupResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(13);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void inSync(Rpc<InSyncRequest, InSyncResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(14);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void heartbeat(Rpc<HeartbeatRequest, HeartbeatResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(20);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }
  }

  /**
   * Same as JanusSvcClientStub but holding a SyncRpcClient; each handler stamps the identical tag
   * before sending.
   */
  private static class JanusSvcSyncClientStub extends JanusSvc {
    private SyncRpcClient rpcClient_;

    public JanusSvcSyncClientStub(SyncRpcClient rpcClient, String instanceName) {
      super(instanceName);
      rpcClient_ = rpcClient;
    }

    public void nullOp(Rpc<NullOpRequest, NullOpResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(1);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void listServices(Rpc<ListServicesRequest, ListServicesResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(2);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void createService(Rpc<CreateServiceRequest, CreateServiceResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(3);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void registerNode(Rpc<RegisterNodeRequest, RegisterNodeResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(10);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void config(Rpc<ConfigRequest, ConfigResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(11);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void reportNode(Rpc<ReportNodeRequest, ReportNodeResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(12);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void addGroup(Rpc<AddGroupRequest, AddGroupResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(13);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    public void inSync(Rpc<InSyncRequest, InSyncResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(14);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }

    /**
     * Tag 20 must match heartbeatAllocateRpc and case 20 of handleRequest.
     */
    public void heartbeat(Rpc<HeartbeatRequest, HeartbeatResponse> rpcRequest) throws Exception {
      rpcRequest.requestHeader().methodTagIs(20);
      rpcClient_.sendRpcRequest(this, rpcRequest);
    }
  }
}
