/*
 * Binds seventeen file-style operations to numeric method tags (1 to 16, then 18) on the RPC
 * framework, and serves as both the client and the server side of them. On the client side, a
 * static clientStub factory returns a nested subclass whose overrides write the tag into the
 * request header and pass the Rpc to either an RpcClient or a SyncRpcClient. On the server side,
 * handleRequest reads the tag from an incoming request, casts the RpcBase to the matching Rpc type
 * and calls that operation; any operation left as the base version replies with a MethodError.
 * allocateRpc and the per-operation AllocateRpc helpers build Rpc objects carrying the request and
 * response classes for a tag. The same tag numbers appear in the stubs, the default replies,
 * allocateRpc and handleRequest, so they must stay in step.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcBase;
import com.eltetix.aster.net.RpcClient;
import com.eltetix.aster.net.RpcParseException;
import com.eltetix.aster.net.RpcResponseHeader;
import com.eltetix.aster.net.RpcService;
import com.eltetix.aster.net.SyncRpcClient;

public class AftpService extends RpcService {
  
  /**
   * Client-side stub over an RpcClient: each override only stamps the operation's tag and forwards
   * the call, writing nothing to the response header itself, so it never takes the base class's
   * not-implemented path.
   */
  private static class AftpServiceClientStub extends AftpService {
    /**
     * Set once by the constructor and shared by every override. Each send passes this stub along
     * with the rpc, so the client gets the service instance, with its name and options, that
     * issued the call.
     */
    private RpcClient rpcClient_;

    /**
     * instanceName goes through AftpService(String), so the stub gets the
     * exponentialTimeoutBackoff option like any other instance.
     */
    public AftpServiceClientStub(RpcClient rpcClient,
        String instanceName) {
      super(instanceName);
      rpcClient_ = rpcClient;
    }

    @Override
    public void nullOp(Rpc<NullOpReq, NullOpRes> rpc) throws Exception {
      // The tag is written into the request header before the rpc is handed to the client. Tag 1
      // here matches case 1 in allocateRpc and handleRequest, so renumbering one place without the
      // others would send the request to a different operation on the receiving side.
      rpc.requestHeader().methodTagIs(1);
      // Returns as soon as sendRpcRequest returns; anything it throws propagates to the caller
      // through the throws clause.
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void close(Rpc<CloseReq, CloseRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(2);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void getAttr(Rpc<GetAttrReq, GetAttrRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(3);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void link(Rpc<LinkReq, LinkRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(4);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void open(Rpc<OpenReq, OpenRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(5);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void read(Rpc<ReadReq, ReadRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(6);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void remove(Rpc<RemoveReq, RemoveRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(7);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void sync(Rpc<SyncReq, SyncRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(8);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void write(Rpc<WriteReq, WriteRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(9);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void mkDir(Rpc<MkDirReq, MkDirRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(10);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void copy(Rpc<CopyReq, CopyRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(11);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void move(Rpc<MoveReq, MoveRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(12);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void setAttr(Rpc<SetAttrReq, SetAttrRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(13);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void startSession(Rpc<StartSessionReq, StartSessionRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(14);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void endSession(Rpc<EndSessionReq, EndSessionRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(15);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void exit(Rpc<ExitReq, ExitRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(16);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void serverInfo(Rpc<ServerInfoReq, ServerInfoRes> rpc) throws Exception {
      // Tag 18, not 17. No operation in this class uses 17, so the tag sequence skips that number
      // here and in every switch below.
      rpc.requestHeader().methodTagIs(18);
      rpcClient_.sendRpcRequest(this, rpc);
    }

  }

  /**
   * Same stub as above, but over a SyncRpcClient. Each override sets the same tag as its
   * counterpart in the other stub, so either client type produces identical request headers for
   * the same operation.
   */
  private static class AftpServiceSyncClientStub extends AftpService {
    /**
     * Only the client type differs from the other stub; it is assigned once in the constructor and
     * read by every override.
     */
    private SyncRpcClient rpcClient_;

    public AftpServiceSyncClientStub(SyncRpcClient rpcClient,
        String instanceName) {
      super(instanceName);
      rpcClient_ = rpcClient;
    }

    @Override
    public void nullOp(Rpc<NullOpReq, NullOpRes> rpc) throws Exception {
      // Same tag 1 as the RpcClient stub; both stubs must keep identical tags.
      rpc.requestHeader().methodTagIs(1);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void close(Rpc<CloseReq, CloseRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(2);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void getAttr(Rpc<GetAttrReq, GetAttrRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(3);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void link(Rpc<LinkReq, LinkRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(4);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void open(Rpc<OpenReq, OpenRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(5);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void read(Rpc<ReadReq, ReadRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(6);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void remove(Rpc<RemoveReq, RemoveRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(7);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void sync(Rpc<SyncReq, SyncRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(8);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void write(Rpc<WriteReq, WriteRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(9);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void mkDir(Rpc<MkDirReq, MkDirRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(10);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void copy(Rpc<CopyReq, CopyRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(11);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void move(Rpc<MoveReq, MoveRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(12);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void setAttr(Rpc<SetAttrReq, SetAttrRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(13);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void startSession(Rpc<StartSessionReq, StartSessionRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(14);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void endSession(Rpc<EndSessionReq, EndSessionRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(15);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void exit(Rpc<ExitReq, ExitRes> rpc) throws Exception {
      rpc.requestHeader().methodTagIs(16);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void serverInfo(Rpc<ServerInfoReq, ServerInfoRes> rpc) throws Exception {
      // Tag 18, matching serverInfoAllocateRpc and case 18 in both switches.
      rpc.requestHeader().methodTagIs(18);
      rpcClient_.sendRpcRequest(this, rpc);
    }

  }

  /**
   * Uses the name "AftpService", the same default name the one-argument clientStub overloads pass.
   */
  protected AftpService() {
    this("AftpService");
  }

  protected AftpService(String instanceName) {
    super(instanceName);
    // Runs for every instance, stubs included, because both nested constructors call this one. The
    // value is the string "false", not a boolean.
    addOption("exponentialTimeoutBackoff", "false");
  }

  /**
   * Delegates with the default name, so a stub built here has the same name as an instance made
   * with the no-argument constructor.
   */
  public static AftpService clientStub(RpcClient rpcClient) {
    return clientStub(rpcClient, "AftpService");
  }

  /**
   * The stub is returned as AftpService, so callers see only the base type. Calling an operation
   * on it sends a request rather than running the base class's not-implemented reply.
   */
  public static AftpService clientStub(RpcClient rpcClient,
      String instanceName) {
    AftpService stub = new AftpServiceClientStub(rpcClient,
        instanceName);
    return stub; 
  }

  /**
   * Java chooses between this overload and the RpcClient one by the static type of the argument,
   * so a SyncRpcClient reference yields the synchronous stub.
   */
  public static AftpService clientStub(SyncRpcClient rpcClient) {
    return clientStub(rpcClient, "AftpService"); 
  }

  public static AftpService clientStub(SyncRpcClient rpcClient,
      String instanceName) {
    AftpService stub = new AftpServiceSyncClientStub(rpcClient, 
        instanceName);
    return stub; 
  }

    /**
     * Base behaviour for every operation: mark the response header with MethodError, give a reason
     * naming the tag, then send the response. A server class overrides the operations it supports.
     * The header fields are set before sendResponse, so they are part of what is sent. The tag in
     * the reason text must be kept equal to the operation's tag.
     */
    public void nullOp(Rpc<NullOpReq, NullOpRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 1 not implemented");
    // sendResponse is called here, so the caller of this operation does not need to send a reply
    // itself for it.
    rpc.sendResponse();
  }

  public void close(Rpc<CloseReq, CloseRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 2 not implemented");
    rpc.sendResponse();
  }

  public void getAttr(Rpc<GetAttrReq, GetAttrRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 3 not implemented");
    rpc.sendResponse();
  }

  public void link(Rpc<LinkReq, LinkRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 4 not implemented");
    rpc.sendResponse();
  }

  public void open(Rpc<OpenReq, OpenRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 5 not implemented");
    rpc.sendResponse();
  }

  public void read(Rpc<ReadReq, ReadRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 6 not implemented");
    rpc.sendResponse();
  }

  public void remove(Rpc<RemoveReq, RemoveRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 7 not implemented");
    rpc.sendResponse();
  }

  public void sync(Rpc<SyncReq, SyncRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 8 not implemented");
    rpc.sendResponse();
  }

  public void write(Rpc<WriteReq, WriteRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 9 not implemented");
    rpc.sendResponse();
  }

  public void mkDir(Rpc<MkDirReq, MkDirRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 10 not implemented");
    rpc.sendResponse();
  }

  public void copy(Rpc<CopyReq, CopyRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 11 not implemented");
    rpc.sendResponse();
  }

  public void move(Rpc<MoveReq, MoveRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 12 not implemented");
    rpc.sendResponse();
  }

  public void setAttr(Rpc<SetAttrReq, SetAttrRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 13 not implemented");
    rpc.sendResponse();
  }

  public void startSession(Rpc<StartSessionReq, StartSessionRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 14 not implemented");
    rpc.sendResponse();
  }

  public void endSession(Rpc<EndSessionReq, EndSessionRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 15 not implemented");
    rpc.sendResponse();
  }

  public void exit(Rpc<ExitReq, ExitRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 16 not implemented");
    rpc.sendResponse();
  }

  /**
   * The reason names tag 18, this operation's tag.
   */
  public void serverInfo(Rpc<ServerInfoReq, ServerInfoRes> rpc) throws Exception {
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 18 not implemented");
    rpc.sendResponse();
  }

  /**
   * isClient is fixed to true in every per-operation helper, so these are for building requests to
   * send. allocateRpc takes the flag from its caller instead. Any exception from the underlying
   * allocation, such as one from creating an instance of a payload class, reaches the caller
   * unchanged.
   */
  public Rpc<NullOpReq, NullOpRes> nullOpAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    // Tag 1 with NullOpReq and NullOpRes must match case 1 of allocateRpc, so an rpc built here is
    // indistinguishable from one built there with isClient true.
    return allocateRpcInternal(1, true, 
        NullOpReq.class, NullOpRes.class);
  }

  public Rpc<CloseReq, CloseRes> closeAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(2, true, 
        CloseReq.class, CloseRes.class);
  }

  public Rpc<GetAttrReq, GetAttrRes> getAttrAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(3, true, 
        GetAttrReq.class, GetAttrRes.class);
  }

  public Rpc<LinkReq, LinkRes> linkAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(4, true, 
        LinkReq.class, LinkRes.class);
  }

  public Rpc<OpenReq, OpenRes> openAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(5, true, 
        OpenReq.class, OpenRes.class);
  }

  public Rpc<ReadReq, ReadRes> readAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(6, true, 
        ReadReq.class, ReadRes.class);
  }

  public Rpc<RemoveReq, RemoveRes> removeAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(7, true, 
        RemoveReq.class, RemoveRes.class);
  }

  public Rpc<SyncReq, SyncRes> syncAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(8, true, 
        SyncReq.class, SyncRes.class);
  }

  public Rpc<WriteReq, WriteRes> writeAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(9, true, 
        WriteReq.class, WriteRes.class);
  }

  public Rpc<MkDirReq, MkDirRes> mkDirAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(10, true, 
        MkDirReq.class, MkDirRes.class);
  }

  public Rpc<CopyReq, CopyRes> copyAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(11, true, 
        CopyReq.class, CopyRes.class);
  }

  public Rpc<MoveReq, MoveRes> moveAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(12, true, 
        MoveReq.class, MoveRes.class);
  }

  public Rpc<SetAttrReq, SetAttrRes> setAttrAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(13, true, 
        SetAttrReq.class, SetAttrRes.class);
  }

  public Rpc<StartSessionReq, StartSessionRes> startSessionAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(14, true, 
        StartSessionReq.class, StartSessionRes.class);
  }

  public Rpc<EndSessionReq, EndSessionRes> endSessionAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(15, true, 
        EndSessionReq.class, EndSessionRes.class);
  }

  public Rpc<ExitReq, ExitRes> exitAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    return allocateRpcInternal(16, true, 
        ExitReq.class, ExitRes.class);
  }

  public Rpc<ServerInfoReq, ServerInfoRes> serverInfoAllocateRpc()
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    // Tag 18 again; there is no helper for 17.
    return allocateRpcInternal(18, true, 
        ServerInfoReq.class, ServerInfoRes.class);
  }

  /**
   * Maps a method tag to the request and response classes for it and builds the Rpc with the given
   * client flag. Tags with no case, such as 0, 17 or 19, return null, not an exception, so a
   * caller must check the result before using it.
   */
  @Override
  public RpcBase allocateRpc(int methodTag, boolean isClient)
      throws InstantiationException, IllegalAccessException,
      RpcParseException {
    switch (methodTag) {
      case 1:
        // methodTag is passed through unchanged, so the rpc carries the same tag that selected the
        // payload classes.
        return allocateRpcInternal(methodTag, isClient, 
            NullOpReq.class, NullOpRes.class);
      case 2:
        return allocateRpcInternal(methodTag, isClient, 
            CloseReq.class, CloseRes.class);
      case 3:
        return allocateRpcInternal(methodTag, isClient, 
            GetAttrReq.class, GetAttrRes.class);
      case 4:
        return allocateRpcInternal(methodTag, isClient, 
            LinkReq.class, LinkRes.class);
      case 5:
        return allocateRpcInternal(methodTag, isClient, 
            OpenReq.class, OpenRes.class);
      case 6:
        return allocateRpcInternal(methodTag, isClient, 
            ReadReq.class, ReadRes.class);
      case 7:
        return allocateRpcInternal(methodTag, isClient, 
            RemoveReq.class, RemoveRes.class);
      case 8:
        return allocateRpcInternal(methodTag, isClient, 
            SyncReq.class, SyncRes.class);
      case 9:
        return allocateRpcInternal(methodTag, isClient, 
            WriteReq.class, WriteRes.class);
      case 10:
        return allocateRpcInternal(methodTag, isClient, 
            MkDirReq.class, MkDirRes.class);
      case 11:
        return allocateRpcInternal(methodTag, isClient, 
            CopyReq.class, CopyRes.class);
      case 12:
        return allocateRpcInternal(methodTag, isClient, 
            MoveReq.class, MoveRes.class);
      case 13:
        return allocateRpcInternal(methodTag, isClient, 
            SetAttrReq.class, SetAttrRes.class);
      case 14:
        return allocateRpcInternal(methodTag, isClient, 
            StartSessionReq.class, StartSessionRes.class);
      case 15:
        return allocateRpcInternal(methodTag, isClient, 
            EndSessionReq.class, EndSessionRes.class);
      case 16:
        return allocateRpcInternal(methodTag, isClient, 
            ExitReq.class, ExitRes.class);
      case 18:
        return allocateRpcInternal(methodTag, isClient, 
            ServerInfoReq.class, ServerInfoRes.class);
      default:
        // Null is the only result for an unknown tag; no response is sent from here, unlike
        // handleRequest's default branch.
        return null;
    }
  }

  /**
   * The casts below are unchecked because generic type arguments are erased at run time; the
   * annotation silences those warnings for the whole method.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void handleRequest(RpcBase rpc) throws Exception {
    // The tag comes from the request header of the incoming rpc. For example, a request whose
    // header tag is 9 is cast to Rpc of WriteReq and WriteRes and passed to write.
    switch (rpc.requestHeader().methodTag()) {
      case 1: {
        Rpc<NullOpReq, NullOpRes> rpcTyped = null;
        // The instanceof test only proves that rpc is some Rpc, not that its payloads are
        // NullOpReq and NullOpRes. A mismatch would only show later, where a payload is used as
        // that type.
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<NullOpReq, NullOpRes>) rpc;
        }
        // The assert is checked only when assertions are enabled. With them off, an rpc that is
        // not an Rpc leaves rpcTyped null and null is what the operation receives.
        assert(rpcTyped != null);
        // Calls through the instance, so a server subclass's override runs. With the base version,
        // the client gets a MethodError with reason "Method with tag 1 not implemented".
        nullOp(rpcTyped);
        // Each case ends in break so control never falls through into the next operation's case.
        break;
      }
      case 2: {
        Rpc<CloseReq, CloseRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<CloseReq, CloseRes>) rpc;
        }
        assert(rpcTyped != null);
        close(rpcTyped);
        break;
      }
      case 3: {
        Rpc<GetAttrReq, GetAttrRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<GetAttrReq, GetAttrRes>) rpc;
        }
        assert(rpcTyped != null);
        getAttr(rpcTyped);
        break;
      }
      case 4: {
        Rpc<LinkReq, LinkRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<LinkReq, LinkRes>) rpc;
        }
        assert(rpcTyped != null);
        link(rpcTyped);
        break;
      }
      case 5: {
        Rpc<OpenReq, OpenRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<OpenReq, OpenRes>) rpc;
        }
        assert(rpcTyped != null);
        open(rpcTyped);
        break;
      }
      case 6: {
        Rpc<ReadReq, ReadRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<ReadReq, ReadRes>) rpc;
        }
        assert(rpcTyped != null);
        read(rpcTyped);
        break;
      }
      case 7: {
        Rpc<RemoveReq, RemoveRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<RemoveReq, RemoveRes>) rpc;
        }
        assert(rpcTyped != null);
        remove(rpcTyped);
        break;
      }
      case 8: {
        Rpc<SyncReq, SyncRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<SyncReq, SyncRes>) rpc;
        }
        assert(rpcTyped != null);
        sync(rpcTyped);
        break;
      }
      case 9: {
        Rpc<WriteReq, WriteRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<WriteReq, WriteRes>) rpc;
        }
        assert(rpcTyped != null);
        write(rpcTyped);
        break;
      }
      case 10: {
        Rpc<MkDirReq, MkDirRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<MkDirReq, MkDirRes>) rpc;
        }
        assert(rpcTyped != null);
        mkDir(rpcTyped);
        break;
      }
      case 11: {
        Rpc<CopyReq, CopyRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<CopyReq, CopyRes>) rpc;
        }
        assert(rpcTyped != null);
        copy(rpcTyped);
        break;
      }
      case 12: {
        Rpc<MoveReq, MoveRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<MoveReq, MoveRes>) rpc;
        }
        assert(rpcTyped != null);
        move(rpcTyped);
        break;
      }
      case 13: {
        Rpc<SetAttrReq, SetAttrRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<SetAttrReq, SetAttrRes>) rpc;
        }
        assert(rpcTyped != null);
        setAttr(rpcTyped);
        break;
      }
      case 14: {
        Rpc<StartSessionReq, StartSessionRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<StartSessionReq, StartSessionRes>) rpc;
        }
        assert(rpcTyped != null);
        startSession(rpcTyped);
        break;
      }
      case 15: {
        Rpc<EndSessionReq, EndSessionRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<EndSessionReq, EndSessionRes>) rpc;
        }
        assert(rpcTyped != null);
        endSession(rpcTyped);
        break;
      }
      case 16: {
        Rpc<ExitReq, ExitRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<ExitReq, ExitRes>) rpc;
        }
        assert(rpcTyped != null);
        exit(rpcTyped);
        break;
      }
      // Case 18 follows 16. A request tagged 17 goes to the default branch.
      case 18: {
        Rpc<ServerInfoReq, ServerInfoRes> rpcTyped = null;
        if (rpc instanceof Rpc<?,?>) {
          rpcTyped = (Rpc<ServerInfoReq, ServerInfoRes>) rpc;
        }
        assert(rpcTyped != null);
        serverInfo(rpcTyped);
        break;
      }


      // Any tag with no case is answered here instead of being dropped. For example, tag 17 gets a
      // MethodError with reason "Invalid method tag 17", and the response is sent at once.
      default: {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs(
            "Invalid method tag " + rpc.requestHeader().methodTag());
        rpc.sendResponse();
      }
    }
  }

}
