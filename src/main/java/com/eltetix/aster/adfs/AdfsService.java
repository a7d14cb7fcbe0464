/*
 * Defines a remote file-service interface with fifteen operations, each identified by a fixed
 * integer method tag from 11 to 26, which serve both sides of a call. On the serving side,
 * allocateRpc builds a typed Rpc for an incoming tag, and handleRequest reads the tag from the
 * request header and passes the Rpc to the matching handler. Any handler left unchanged replies
 * with a MethodError status. On the calling side, clientStub returns a subclass whose handlers put
 * their tag in the request header and pass the Rpc to an RpcClient or SyncRpcClient. Each tag must
 * stay the same in the error text, the typed allocators, allocateRpc, handleRequest and both
 * stubs, or calls reach the wrong handler.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcBase;
import com.eltetix.aster.net.RpcClient;
import com.eltetix.aster.net.RpcParseException;
import com.eltetix.aster.net.RpcResponseHeader;
import com.eltetix.aster.net.RpcService;
import com.eltetix.aster.net.SyncRpcClient;

/**
 * A server subclasses this and overrides the handlers it supports; the two nested stubs subclass
 * it too, so a caller holds the same AdfsService type whether it talks to a local implementation
 * or to a remote one.
 */
public class AdfsService extends RpcService {

  /**
   * Uses the instance name "AdfsService", the same default name the one-argument clientStub
   * overloads pass, so a default server and a default stub refer to the same instance name.
   */
  protected AdfsService() {
    this("AdfsService");
  }

  /**
   * Protected, so instances come only from subclasses or this package; the instance name is stored
   * by RpcService, not here.
   */
  protected AdfsService(String instanceName) {
    super(instanceName);
  }

  // Return a client stub which forwards service method calls through the given RpcClient.
  public static AdfsService clientStub(RpcClient rpcClient) {
    // Delegates to the two-argument overload with the default instance name, so a caller who needs
    // a differently named instance must use that overload instead.
    return clientStub(rpcClient, "AdfsService");
  }

  public static AdfsService clientStub(RpcClient rpcClient, String instanceName) {
    // The returned object is the private AdfsServiceClientStub, typed as AdfsService so callers
    // see only the service methods.
    return new AdfsServiceClientStub(rpcClient, instanceName);
  }

  // similar to above but returns a client stub which forwards service method calls
  // through the given SyncRpcClient.
  public static AdfsService clientStub(SyncRpcClient rpcClient) {
    // Same default name as the RpcClient overload; the overload is chosen at compile time by the
    // static type of the client argument.
    return clientStub(rpcClient, "AdfsService");
  }

  public static AdfsService clientStub(SyncRpcClient rpcClient, String instanceName) {
    // Returns the private AdfsServiceSyncClientStub, whose handlers send through the SyncRpcClient
    // rather than the RpcClient.
    return new AdfsServiceSyncClientStub(rpcClient, instanceName);
  }

  // The methods to handle incoming RPC from clients
  public void createFile(Rpc<CreateFileRequest, CreateFileResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    // Status and reason are both set on the response header before sendResponse is called, so the
    // reply the caller gets holds them; tag 11 here matches createFileAllocateRpc and case 11 in
    // handleRequest.
    rpc.responseHeader().errorReasonIs("Method with tag 11 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 12; the server overrides it to act on the OpenFileRequest and fill the
   * OpenFileResponse, then sends the response itself.
   */
  public void openFile(Rpc<OpenFileRequest, OpenFileResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 12 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 13, built the same way as the other defaults: set the status, set a reason
   * naming the tag, then send.
   */
  public void closeFile(Rpc<CloseFileRequest, CloseFileResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 13 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 14; the handler throws Exception, so a failure inside an override goes back
   * out through handleRequest to its caller.
   */
  public void flushFile(Rpc<FlushFileRequest, FlushFileResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 14 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 15; the tag number in the reason text is the only thing that tells the client
   * which method it missed.
   */
  public void getMoreSplits(Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 15 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 16.
   */
  public void createDir(Rpc<CreateDirRequest, CreateDirResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 16 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 17.
   */
  public void createLink(Rpc<CreateLinkRequest, CreateLinkResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 17 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 18.
   */
  public void deletePath(Rpc<DeletePathRequest, DeletePathResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 18 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 19.
   */
  public void renamePath(Rpc<RenamePathRequest, RenamePathResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 19 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 20.
   */
  public void listPath(Rpc<ListPathRequest, ListPathResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 20 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 21.
   */
  public void changeRF(Rpc<ChangeRFRequest, ChangeRFResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 21 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 22.
   */
  public void setTimes(Rpc<SetTimesRequest, SetTimesResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 22 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 23.
   */
  public void setPermissions(Rpc<SetPermissionsRequest, SetPermissionsResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 23 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 24.
   */
  public void setOwnerGroup(Rpc<SetOwnerGroupRequest, SetOwnerGroupResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 24 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 25.
   */
  public void startSession(Rpc<StartSessionRequest, StartSessionResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 25 not implemented");
    rpc.sendResponse(); // send the message to the client
  }

  /**
   * Default for tag 26, the highest tag handled; any tag above it falls into the default branch of
   * handleRequest.
   */
  public void closeSession(Rpc<CloseSessionRequest, CloseSessionResponse> rpc) throws Exception {
    // If this method is not overriden, we send a response with an error in it to the
    // client.
    rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
    rpc.responseHeader().errorReasonIs("Method with tag 26 not implemented");
    rpc.sendResponse(); // send the message to the client
  }


  // allocate rpc methods
  public Rpc<CreateFileRequest, CreateFileResponse> createFileAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Each typed allocator passes isClient as true and its own fixed tag, so it is the calling
    // side's way to get an Rpc of the right request and response types before filling the request
    // and passing it to a stub handler.
    return allocateRpcInternal(11, true, CreateFileRequest.class, CreateFileResponse.class);
  }

  public Rpc<OpenFileRequest, OpenFileResponse> openFileAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 12 with the open-file request and response types.
    return allocateRpcInternal(12, true, OpenFileRequest.class, OpenFileResponse.class);
  }

  public Rpc<CloseFileRequest, CloseFileResponse> closeFileAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 13 with the close-file request and response types.
    return allocateRpcInternal(13, true, CloseFileRequest.class, CloseFileResponse.class);
  }

  public Rpc<FlushFileRequest, FlushFileResponse> flushFileAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 14 with the flush-file request and response types.
    return allocateRpcInternal(14, true, FlushFileRequest.class, FlushFileResponse.class);
  }

  public Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse> getMoreSplitsAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 15 with the get-more-splits request and response types.
    return allocateRpcInternal(15, true, GetMoreSplitsRequest.class, GetMoreSplitsResponse.class);
  }

  public Rpc<CreateDirRequest, CreateDirResponse> createDirAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 16.
    return allocateRpcInternal(16, true, CreateDirRequest.class, CreateDirResponse.class);
  }

  public Rpc<CreateLinkRequest, CreateLinkResponse> createLinkAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 17.
    return allocateRpcInternal(17, true, CreateLinkRequest.class, CreateLinkResponse.class);
  }

  public Rpc<DeletePathRequest, DeletePathResponse> deletePathAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 18.
    return allocateRpcInternal(18, true, DeletePathRequest.class, DeletePathResponse.class);
  }

  public Rpc<RenamePathRequest, RenamePathResponse> renamePathAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 19.
    return allocateRpcInternal(19, true, RenamePathRequest.class, RenamePathResponse.class);
  }

  public Rpc<ListPathRequest, ListPathResponse> listPathAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 20.
    return allocateRpcInternal(20, true, ListPathRequest.class, ListPathResponse.class);
  }

  public Rpc<ChangeRFRequest, ChangeRFResponse> changeRFAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 21.
    return allocateRpcInternal(21, true, ChangeRFRequest.class, ChangeRFResponse.class);
  }

  public Rpc<SetTimesRequest, SetTimesResponse> setTimesAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 22.
    return allocateRpcInternal(22, true, SetTimesRequest.class, SetTimesResponse.class);
  }

  public Rpc<SetPermissionsRequest, SetPermissionsResponse> setPermissionsAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 23.
    return allocateRpcInternal(23, true, SetPermissionsRequest.class, SetPermissionsResponse.class);
  }

  public Rpc<SetOwnerGroupRequest, SetOwnerGroupResponse> setOwnerGroupAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 24.
    return allocateRpcInternal(24, true, SetOwnerGroupRequest.class, SetOwnerGroupResponse.class);
  }

  public Rpc<StartSessionRequest, StartSessionResponse> startSessionAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 25.
    return allocateRpcInternal(25, true, StartSessionRequest.class, StartSessionResponse.class);
  }

  public Rpc<CloseSessionRequest, CloseSessionResponse> closeSessionAllocateRpc()
    throws InstantiationException, IllegalAccessException, RpcParseException {
    // Tag 26; the three checked exceptions come straight from allocateRpcInternal, which every
    // allocator here calls.
    return allocateRpcInternal(26, true, CloseSessionRequest.class, CloseSessionResponse.class);
  }


  /**
   * Unlike the typed allocators, the caller chooses isClient and the tag, which gives a generic
   * path to the same request and response classes; for example, tag 20 yields an Rpc built from
   * ListPathRequest and ListPathResponse.
   */
  @Override
  public RpcBase allocateRpc(int methodTag, boolean isClient)
    throws InstantiationException, IllegalAccessException, RpcParseException {
    switch(methodTag) {
      case 11:
        // Each case passes on its own methodTag and isClient unchanged; only the pair of classes
        // differs from one case to the next.
        return allocateRpcInternal(methodTag, isClient, CreateFileRequest.class, CreateFileResponse.class);
      case 12:
        return allocateRpcInternal(methodTag, isClient, OpenFileRequest.class, OpenFileResponse.class);
      case 13:
        return allocateRpcInternal(methodTag, isClient, CloseFileRequest.class, CloseFileResponse.class);
      case 14:
        return allocateRpcInternal(methodTag, isClient, FlushFileRequest.class, FlushFileResponse.class);
      case 15:
        return allocateRpcInternal(methodTag, isClient, GetMoreSplitsRequest.class, GetMoreSplitsResponse.class);
      case 16:
        return allocateRpcInternal(methodTag, isClient, CreateDirRequest.class, CreateDirResponse.class);
      case 17:
        return allocateRpcInternal(methodTag, isClient, CreateLinkRequest.class, CreateLinkResponse.class);
      case 18:
        return allocateRpcInternal(methodTag, isClient, DeletePathRequest.class, DeletePathResponse.class);
      case 19:
        return allocateRpcInternal(methodTag, isClient, RenamePathRequest.class, RenamePathResponse.class);
      case 20:
        return allocateRpcInternal(methodTag, isClient, ListPathRequest.class, ListPathResponse.class);
      case 21:
        return allocateRpcInternal(methodTag, isClient, ChangeRFRequest.class, ChangeRFResponse.class);
      case 22:
        return allocateRpcInternal(methodTag, isClient, SetTimesRequest.class, SetTimesResponse.class);
      case 23:
        return allocateRpcInternal(methodTag, isClient, SetPermissionsRequest.class, SetPermissionsResponse.class);
      case 24:
        return allocateRpcInternal(methodTag, isClient, SetOwnerGroupRequest.class, SetOwnerGroupResponse.class);
      case 25:
        return allocateRpcInternal(methodTag, isClient, StartSessionRequest.class, StartSessionResponse.class);
      case 26:
        return allocateRpcInternal(methodTag, isClient, CloseSessionRequest.class, CloseSessionResponse.class);
    }
    // Reached for any tag outside 11 through 26, so callers must check for null before using the
    // result.
    return null;
  }

  @Override
  public void handleRequest(RpcBase rpc) throws Exception {
    // Dispatch relies on the request header's method tag, which the client stubs set before
    // sending; the object itself was built by allocateRpc for that same tag.
    switch(rpc.requestHeader().methodTag()) {
      case 11: {
        Rpc<CreateFileRequest, CreateFileResponse> rpcTyped = null;
        // The instanceof test can only check the raw Rpc type, since generic arguments are erased;
        // the cast is unchecked, and the actual request and response types come from allocateRpc
        // having used the matching classes for this tag.
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<CreateFileRequest, CreateFileResponse>)rpc;
        }
        // Runs only when the JVM has assertions enabled.
        assert(rpcTyped != null);
        // The handler is called through the instance, so a server subclass's override, or a stub's
        // forwarding method, is the one that runs.
        createFile(rpcTyped);
        break;
      }
      case 12: {
        Rpc<OpenFileRequest, OpenFileResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<OpenFileRequest, OpenFileResponse>)rpc;
        }
        assert(rpcTyped != null);
        openFile(rpcTyped);
        break;
      }
      case 13: {
        Rpc<CloseFileRequest, CloseFileResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<CloseFileRequest, CloseFileResponse>)rpc;
        }
        assert(rpcTyped != null);
        closeFile(rpcTyped);
        break;
      }
      case 14: {
        Rpc<FlushFileRequest, FlushFileResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<FlushFileRequest, FlushFileResponse>)rpc;
        }
        assert(rpcTyped != null);
        flushFile(rpcTyped);
        break;
      }
      case 15: {
        Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse>)rpc;
        }
        assert(rpcTyped != null);
        getMoreSplits(rpcTyped);
        break;
      }
      case 16: {
        Rpc<CreateDirRequest, CreateDirResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<CreateDirRequest, CreateDirResponse>)rpc;
        }
        assert(rpcTyped != null);
        createDir(rpcTyped);
        break;
      }
      case 17: {
        Rpc<CreateLinkRequest, CreateLinkResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<CreateLinkRequest, CreateLinkResponse>)rpc;
        }
        assert(rpcTyped != null);
        createLink(rpcTyped);
        break;
      }
      case 18: {
        Rpc<DeletePathRequest, DeletePathResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<DeletePathRequest, DeletePathResponse>)rpc;
        }
        assert(rpcTyped != null);
        deletePath(rpcTyped);
        break;
      }
      case 19: {
        Rpc<RenamePathRequest, RenamePathResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<RenamePathRequest, RenamePathResponse>)rpc;
        }
        assert(rpcTyped != null);
        renamePath(rpcTyped);
        break;
      }
      case 20: {
        Rpc<ListPathRequest, ListPathResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<ListPathRequest, ListPathResponse>)rpc;
        }
        assert(rpcTyped != null);
        listPath(rpcTyped);
        break;
      }
      case 21: {
        Rpc<ChangeRFRequest, ChangeRFResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<ChangeRFRequest, ChangeRFResponse>)rpc;
        }
        assert(rpcTyped != null);
        changeRF(rpcTyped);
        break;
      }
      case 22: {
        Rpc<SetTimesRequest, SetTimesResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<SetTimesRequest, SetTimesResponse>)rpc;
        }
        assert(rpcTyped != null);
        setTimes(rpcTyped);
        break;
      }
      case 23: {
        Rpc<SetPermissionsRequest, SetPermissionsResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<SetPermissionsRequest, SetPermissionsResponse>)rpc;
        }
        assert(rpcTyped != null);
        setPermissions(rpcTyped);
        break;
      }
      case 24: {
        Rpc<SetOwnerGroupRequest, SetOwnerGroupResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<SetOwnerGroupRequest, SetOwnerGroupResponse>)rpc;
        }
        assert(rpcTyped != null);
        setOwnerGroup(rpcTyped);
        break;
      }
      case 25: {
        Rpc<StartSessionRequest, StartSessionResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<StartSessionRequest, StartSessionResponse>)rpc;
        }
        assert(rpcTyped != null);
        startSession(rpcTyped);
        break;
      }
      case 26: {
        Rpc<CloseSessionRequest, CloseSessionResponse> rpcTyped = null;
        if (rpc instanceof Rpc<?, ?>) {
          rpcTyped = (Rpc<CloseSessionRequest, CloseSessionResponse>)rpc;
        }
        assert(rpcTyped != null);
        closeSession(rpcTyped);
        break;
      }
      // Any tag without a case lands here; for example, tag 30 gets MethodError with the reason
      // "Invalid method tag 30", sent straight back without calling any handler.
      default:
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs("Invalid method tag " + rpc.requestHeader().methodTag());
        rpc.sendResponse();
    }
  }

  /**
   * Overrides every handler, so no call through this stub sends the MethodError default; each call
   * puts its tag in the request and hands the Rpc to the RpcClient.
   */
  private static class AdfsServiceClientStub extends AdfsService {
    /**
     * Set once in the constructor and used by every forwarding method; it is not checked for null
     * here.
     */
    private RpcClient rpcClient_;

    /**
     * The instance name goes to RpcService through the AdfsService constructor, matching the
     * server's naming.
     */
    public AdfsServiceClientStub(RpcClient rpcClient, String instanceName) {
      super(instanceName);
      rpcClient_ = rpcClient;
    }

    @Override
    public void createFile(Rpc<CreateFileRequest, CreateFileResponse> rpc) throws Exception {
      // The tag must be set before sending so that the serving side's handleRequest routes the
      // call to case 11, createFile.
      rpc.requestHeader().methodTagIs(11);
      // Passes this stub as well as the rpc to sendRpcRequest.
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void openFile(Rpc<OpenFileRequest, OpenFileResponse> rpc) throws Exception {
      // Tag 12, which the server dispatches to openFile.
      rpc.requestHeader().methodTagIs(12);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void closeFile(Rpc<CloseFileRequest, CloseFileResponse> rpc) throws Exception {
      // Tag 13, dispatched to closeFile.
      rpc.requestHeader().methodTagIs(13);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void flushFile(Rpc<FlushFileRequest, FlushFileResponse> rpc) throws Exception {
      // Tag 14, dispatched to flushFile.
      rpc.requestHeader().methodTagIs(14);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void getMoreSplits(Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse> rpc) throws Exception {
      // Tag 15, dispatched to getMoreSplits.
      rpc.requestHeader().methodTagIs(15);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void createDir(Rpc<CreateDirRequest, CreateDirResponse> rpc) throws Exception {
      // Tag 16, dispatched to createDir.
      rpc.requestHeader().methodTagIs(16);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void createLink(Rpc<CreateLinkRequest, CreateLinkResponse> rpc) throws Exception {
      // Tag 17, dispatched to createLink.
      rpc.requestHeader().methodTagIs(17);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void deletePath(Rpc<DeletePathRequest, DeletePathResponse> rpc) throws Exception {
      // Tag 18, dispatched to deletePath.
      rpc.requestHeader().methodTagIs(18);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void renamePath(Rpc<RenamePathRequest, RenamePathResponse> rpc) throws Exception {
      // Tag 19, dispatched to renamePath.
      rpc.requestHeader().methodTagIs(19);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void listPath(Rpc<ListPathRequest, ListPathResponse> rpc) throws Exception {
      // Tag 20, dispatched to listPath.
      rpc.requestHeader().methodTagIs(20);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void changeRF(Rpc<ChangeRFRequest, ChangeRFResponse> rpc) throws Exception {
      // Tag 21, dispatched to changeRF.
      rpc.requestHeader().methodTagIs(21);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void setTimes(Rpc<SetTimesRequest, SetTimesResponse> rpc) throws Exception {
      // Tag 22, dispatched to setTimes.
      rpc.requestHeader().methodTagIs(22);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void setPermissions(Rpc<SetPermissionsRequest, SetPermissionsResponse> rpc) throws Exception {
      // Tag 23, dispatched to setPermissions.
      rpc.requestHeader().methodTagIs(23);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void setOwnerGroup(Rpc<SetOwnerGroupRequest, SetOwnerGroupResponse> rpc) throws Exception {
      // Tag 24, dispatched to setOwnerGroup.
      rpc.requestHeader().methodTagIs(24);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void startSession(Rpc<StartSessionRequest, StartSessionResponse> rpc) throws Exception {
      // Tag 25, dispatched to startSession.
      rpc.requestHeader().methodTagIs(25);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void closeSession(Rpc<CloseSessionRequest, CloseSessionResponse> rpc) throws Exception {
      // Tag 26, dispatched to closeSession.
      rpc.requestHeader().methodTagIs(26);
      rpcClient_.sendRpcRequest(this, rpc);
    }
  }

  /**
   * Same layout and tags as AdfsServiceClientStub, with a SyncRpcClient as the client; any change
   * to a tag must be made in both stubs and in handleRequest.
   */
  private static class AdfsServiceSyncClientStub extends AdfsService {
    /**
     * Set once by the constructor; every forwarding method below sends through it.
     */
    private SyncRpcClient rpcClient_;

    public AdfsServiceSyncClientStub(SyncRpcClient rpcClient, String instanceName) {
      super(instanceName);
      rpcClient_ = rpcClient;
    }

    @Override
    public void createFile(Rpc<CreateFileRequest, CreateFileResponse> rpc) throws Exception {
      // Tag 11 is written to the request header first, then this stub and the rpc go to the
      // SyncRpcClient.
      rpc.requestHeader().methodTagIs(11);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void openFile(Rpc<OpenFileRequest, OpenFileResponse> rpc) throws Exception {
      // Tag 12.
      rpc.requestHeader().methodTagIs(12);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void closeFile(Rpc<CloseFileRequest, CloseFileResponse> rpc) throws Exception {
      // Tag 13.
      rpc.requestHeader().methodTagIs(13);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void flushFile(Rpc<FlushFileRequest, FlushFileResponse> rpc) throws Exception {
      // Tag 14.
      rpc.requestHeader().methodTagIs(14);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void getMoreSplits(Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse> rpc) throws Exception {
      // Tag 15.
      rpc.requestHeader().methodTagIs(15);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void createDir(Rpc<CreateDirRequest, CreateDirResponse> rpc) throws Exception {
      // Tag 16.
      rpc.requestHeader().methodTagIs(16);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void createLink(Rpc<CreateLinkRequest, CreateLinkResponse> rpc) throws Exception {
      // Tag 17.
      rpc.requestHeader().methodTagIs(17);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void deletePath(Rpc<DeletePathRequest, DeletePathResponse> rpc) throws Exception {
      // Tag 18.
      rpc.requestHeader().methodTagIs(18);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void renamePath(Rpc<RenamePathRequest, RenamePathResponse> rpc) throws Exception {
      // Tag 19.
      rpc.requestHeader().methodTagIs(19);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void listPath(Rpc<ListPathRequest, ListPathResponse> rpc) throws Exception {
      // Tag 20.
      rpc.requestHeader().methodTagIs(20);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void changeRF(Rpc<ChangeRFRequest, ChangeRFResponse> rpc) throws Exception {
      // Tag 21.
      rpc.requestHeader().methodTagIs(21);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void setTimes(Rpc<SetTimesRequest, SetTimesResponse> rpc) throws Exception {
      // Tag 22.
      rpc.requestHeader().methodTagIs(22);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void setPermissions(Rpc<SetPermissionsRequest, SetPermissionsResponse> rpc) throws Exception {
      // Tag 23.
      rpc.requestHeader().methodTagIs(23);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void setOwnerGroup(Rpc<SetOwnerGroupRequest, SetOwnerGroupResponse> rpc) throws Exception {
      // Tag 24.
      rpc.requestHeader().methodTagIs(24);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void startSession(Rpc<StartSessionRequest, StartSessionResponse> rpc) throws Exception {
      // Tag 25.
      rpc.requestHeader().methodTagIs(25);
      rpcClient_.sendRpcRequest(this, rpc);
    }

    @Override
    public void closeSession(Rpc<CloseSessionRequest, CloseSessionResponse> rpc) throws Exception {
      // Tag 26, the last tag; a new operation would need a tag here, in the other stub, in both
      // dispatch switches and in a typed allocator.
      rpc.requestHeader().methodTagIs(26);
      rpcClient_.sendRpcRequest(this, rpc);
    }
  }

}
