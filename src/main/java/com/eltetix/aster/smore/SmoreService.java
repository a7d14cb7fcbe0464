/*
 * Defines both sides of an RPC service with seven methods, each bound to a numeric method tag: 1
 * for nullOp and 10 through 15 for the object and stat calls. On the client side, clientStub
 * returns one of two nested subclasses whose overrides write the tag into the request header and
 * pass the call to an RpcClient or a SyncRpcClient. On the server side, allocateRpc builds an Rpc
 * with the right request and response types for a tag, and handleRequest casts it back and calls
 * the method of the same name. Each method's default body replies with a MethodError status. The
 * tag numbers are repeated in the stubs, the typed allocators, both switches and the error texts,
 * so a change to one must be made in all of them.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcBase;
import com.eltetix.aster.net.RpcClient;
import com.eltetix.aster.net.RpcParseException;
import com.eltetix.aster.net.RpcResponseHeader;
import com.eltetix.aster.net.RpcService;
import com.eltetix.aster.net.SyncRpcClient;

/*
 * SmoreService -- service that holds smoreObjects
 */
public class SmoreService extends RpcService
{
    /**
     * Client stub over an asynchronous RpcClient. It inherits the service's method signatures, but
     * instead of answering, each override tags the request and hands it to the client with the
     * stub itself as the target service.
     */
    private static class SmoreServiceClientStub extends SmoreService
    {
        /**
         * Client that carries every request this stub sends; it is set once in the constructor.
         */
        private RpcClient rpcClient_;

        public SmoreServiceClientStub(RpcClient rpcClient, final String instanceName)
        {
            // The instance name goes up to RpcService, so two stubs built on one client can name
            // different service instances.
            super(instanceName);
            this.rpcClient_ = rpcClient;
        }

        public void nullOp(Rpc<NullOpRequest, NullOpResponse> rpc)
            throws Exception
        {
            // The header tag is what handleRequest switches on at the receiving end, so it must be
            // set before the request is sent. Tag 1 must match case 1 in allocateRpc and
            // handleRequest and the tag in nullOpAllocateRpc.
            rpc.requestHeader().methodTagIs(1);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void beginWriteObject(Rpc<BeginWriteObjectRequest, BeginWriteObjectResponse> rpc)
            throws Exception
        {
            // Tags 10 to 15 follow the same rule: each stub method writes the tag that both
            // server-side switches map back to the method of the same name.
            rpc.requestHeader().methodTagIs(10);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void endWriteObject(Rpc<EndWriteObjectRequest, EndWriteObjectResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(11);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void accessObject(Rpc<AccessObjectRequest, AccessObjectResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(12);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void deleteObject(Rpc<DeleteObjectRequest, DeleteObjectResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(13);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void listObjects(Rpc<ListObjectsRequest, ListObjectsResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(14);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void stat(Rpc<StatRequest, StatResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(15);
            rpcClient_.sendRpcRequest(this, rpc);
        }

    }

    /**
     * Same as the asynchronous stub but built over a SyncRpcClient. The method bodies and tags are
     * identical and only the client type differs, so a tag change must be copied into both stubs.
     */
    private static class SmoreServiceSyncClientStub extends SmoreService
    {
        private SyncRpcClient rpcClient_;

        public SmoreServiceSyncClientStub(SyncRpcClient rpcClient, final String instanceName)
        {
            super(instanceName);
            this.rpcClient_ = rpcClient;
        }

        public void nullOp(Rpc<NullOpRequest, NullOpResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(1);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void beginWriteObject(Rpc<BeginWriteObjectRequest, BeginWriteObjectResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(10);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void endWriteObject(Rpc<EndWriteObjectRequest, EndWriteObjectResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(11);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void accessObject(Rpc<AccessObjectRequest, AccessObjectResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(12);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void deleteObject(Rpc<DeleteObjectRequest, DeleteObjectResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(13);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void listObjects(Rpc<ListObjectsRequest, ListObjectsResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(14);
            rpcClient_.sendRpcRequest(this, rpc);
        }
        public void stat(Rpc<StatRequest, StatResponse> rpc)
            throws Exception
        {
            rpc.requestHeader().methodTagIs(15);
            rpcClient_.sendRpcRequest(this, rpc);
        }

    }

    /**
     * Protected, so callers obtain client instances through clientStub and a server implementation
     * extends this class. The no-argument form uses the default instance name "SmoreService".
     */
    protected SmoreService()
    {
        this("SmoreService");
    }

    protected SmoreService(final String instanceName)
    {
        super(instanceName);
    }

    /**
     * The overloads for both client kinds default the instance name to "SmoreService", the same
     * name the no-argument constructor uses, so a default stub and a default server instance carry
     * the same name.
     */
    public static SmoreService clientStub(RpcClient rpcClient)
    {
        return clientStub(rpcClient, "SmoreService");
    }
    /**
     * Each call builds a new stub and nothing is cached, so every stub is a separate object
     * holding its own client reference.
     */
    public static SmoreService clientStub(RpcClient rpcClient, final String instanceName)
    {
        return new SmoreServiceClientStub(rpcClient, instanceName);
    }
    public static SmoreService clientStub(SyncRpcClient rpcClient)
    {
        return clientStub(rpcClient, "SmoreService");
    }
    public static SmoreService clientStub(SyncRpcClient rpcClient, final String instanceName)
    {
        return new SmoreServiceSyncClientStub(rpcClient, instanceName);
    }
    /**
     * Default server-side handlers. Each sets status MethodError and a reason naming its tag, then
     * sends the response, so a subclass that leaves a method unoverridden still answers with an
     * error. For example, an unhandled stat call gets "Method with tag 15 not implemented".
     */
    public void nullOp(Rpc<NullOpRequest, NullOpResponse> rpc)
        throws Exception
    {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs("Method with tag 1 not implemented");
        rpc.sendResponse();
    }
    public void beginWriteObject(Rpc<BeginWriteObjectRequest, BeginWriteObjectResponse> rpc)
        throws Exception
    {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs("Method with tag 10 not implemented");
        rpc.sendResponse();
    }
    public void endWriteObject(Rpc<EndWriteObjectRequest, EndWriteObjectResponse> rpc)
        throws Exception
    {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs("Method with tag 11 not implemented");
        rpc.sendResponse();
    }
    public void accessObject(Rpc<AccessObjectRequest, AccessObjectResponse> rpc)
        throws Exception
    {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs("Method with tag 12 not implemented");
        rpc.sendResponse();
    }
    public void deleteObject(Rpc<DeleteObjectRequest, DeleteObjectResponse> rpc)
        throws Exception
    {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs("Method with tag 13 not implemented");
        rpc.sendResponse();
    }
    public void listObjects(Rpc<ListObjectsRequest, ListObjectsResponse> rpc)
        throws Exception
    {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs("Method with tag 14 not implemented");
        rpc.sendResponse();
    }
    public void stat(Rpc<StatRequest, StatResponse> rpc)
        throws Exception
    {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs("Method with tag 15 not implemented");
        rpc.sendResponse();
    }

    /**
     * Typed allocators for the calling side. Each fixes its tag, passes isClient as true, and
     * returns an Rpc typed with the matching request and response classes, ready to be filled in
     * and passed to the method of the same name.
     */
    public Rpc<NullOpRequest, NullOpResponse> nullOpAllocateRpc()
            throws InstantiationException, IllegalAccessException, RpcParseException
            {
            return allocateRpcInternal(1, true,
                                        NullOpRequest.class, NullOpResponse.class);
            }
    public Rpc<BeginWriteObjectRequest, BeginWriteObjectResponse> beginWriteObjectAllocateRpc()
            throws InstantiationException, IllegalAccessException, RpcParseException
            {
            return allocateRpcInternal(10, true,
                                        BeginWriteObjectRequest.class, BeginWriteObjectResponse.class);
            }
    public Rpc<EndWriteObjectRequest, EndWriteObjectResponse> endWriteObjectAllocateRpc()
            throws InstantiationException, IllegalAccessException, RpcParseException
            {
            return allocateRpcInternal(11, true,
                                        EndWriteObjectRequest.class, EndWriteObjectResponse.class);
            }
    public Rpc<AccessObjectRequest, AccessObjectResponse> accessObjectAllocateRpc()
            throws InstantiationException, IllegalAccessException, RpcParseException
            {
            return allocateRpcInternal(12, true,
                                        AccessObjectRequest.class, AccessObjectResponse.class);
            }
    public Rpc<DeleteObjectRequest, DeleteObjectResponse> deleteObjectAllocateRpc()
            throws InstantiationException, IllegalAccessException, RpcParseException
            {
            return allocateRpcInternal(13, true,
                                        DeleteObjectRequest.class, DeleteObjectResponse.class);
            }
    public Rpc<ListObjectsRequest, ListObjectsResponse> listObjectsAllocateRpc()
            throws InstantiationException, IllegalAccessException, RpcParseException
            {
            return allocateRpcInternal(14, true,
                                        ListObjectsRequest.class, ListObjectsResponse.class);
            }
    public Rpc<StatRequest, StatResponse> statAllocateRpc()
            throws InstantiationException, IllegalAccessException, RpcParseException
            {
            return allocateRpcInternal(15, true,
                                        StatRequest.class, StatResponse.class);
            }

    /**
     * Untyped allocator for when only the tag is known; isClient chooses the side instead of being
     * fixed at true. For example, tag 12 yields an Rpc over AccessObjectRequest and
     * AccessObjectResponse. The unchecked warning is suppressed because the generic types are
     * erased when the result is returned as RpcBase.
     */
    @SuppressWarnings("unchecked")
    public RpcBase allocateRpc(int methodTag, boolean isClient)
            throws InstantiationException, IllegalAccessException, RpcParseException
            {
            switch (methodTag) {
            case 1:
                return allocateRpcInternal(methodTag, isClient,
                                           NullOpRequest.class, NullOpResponse.class);
            case 10:
                return allocateRpcInternal(methodTag, isClient,
                                           BeginWriteObjectRequest.class, BeginWriteObjectResponse.class);
            case 11:
                return allocateRpcInternal(methodTag, isClient,
                                           EndWriteObjectRequest.class, EndWriteObjectResponse.class);
            case 12:
                return allocateRpcInternal(methodTag, isClient,
                                           AccessObjectRequest.class, AccessObjectResponse.class);
            case 13:
                return allocateRpcInternal(methodTag, isClient,
                                           DeleteObjectRequest.class, DeleteObjectResponse.class);
            case 14:
                return allocateRpcInternal(methodTag, isClient,
                                           ListObjectsRequest.class, ListObjectsResponse.class);
            case 15:
                return allocateRpcInternal(methodTag, isClient,
                                           StatRequest.class, StatResponse.class);
            }
            // Reached for any tag outside 1 and 10 to 15, for example 2 or 16. The null result is
            // the only sign here of an unsupported tag, so callers must check for null before
            // using it.
            return null;
            }

    /**
     * Server entry point: reads the tag from the request header and calls the matching method, so
     * either a subclass's override or the default MethodError reply runs. The unchecked casts
     * depend on the rpc having been allocated with the same tag, as allocateRpc does; the generic
     * request and response types are not checked at run time.
     */
    @SuppressWarnings("unchecked")
    public void handleRequest(RpcBase rpc)
            throws Exception
            {
            switch (rpc.requestHeader().methodTag()) {
            case 1:
            {
                Rpc<NullOpRequest, NullOpResponse> rpcTyped = null;
                // The instanceof test keeps the cast from throwing ClassCastException when rpc is
                // some other RpcBase. The assert states that every rpc reaching this case is
                // expected to be an Rpc, and it is checked only when assertions are enabled.
                if (rpc instanceof Rpc) {
                    rpcTyped = (Rpc<NullOpRequest, NullOpResponse>) rpc;
                }
                assert(rpcTyped != null);
                // The call goes through this, so an override in a subclass runs instead of the
                // default reply.
                this.nullOp(rpcTyped);
            }
                break;

            case 10:
            {
                Rpc<BeginWriteObjectRequest, BeginWriteObjectResponse> rpcTyped = null;
                if (rpc instanceof Rpc) {
                    rpcTyped = (Rpc<BeginWriteObjectRequest, BeginWriteObjectResponse>) rpc;
                }
                assert(rpcTyped != null);
                this.beginWriteObject(rpcTyped);
            }
                break;

            case 11:
            {
                Rpc<EndWriteObjectRequest, EndWriteObjectResponse> rpcTyped = null;
                if (rpc instanceof Rpc) {
                    rpcTyped = (Rpc<EndWriteObjectRequest, EndWriteObjectResponse>) rpc;
                }
                assert(rpcTyped != null);
                this.endWriteObject(rpcTyped);
            }
                break;

            case 12:
            {
                Rpc<AccessObjectRequest, AccessObjectResponse> rpcTyped = null;
                if (rpc instanceof Rpc) {
                    rpcTyped = (Rpc<AccessObjectRequest, AccessObjectResponse>) rpc;
                }
                assert(rpcTyped != null);
                this.accessObject(rpcTyped);
            }
                break;

            case 13:
            {
                Rpc<DeleteObjectRequest, DeleteObjectResponse> rpcTyped = null;
                if (rpc instanceof Rpc) {
                    rpcTyped = (Rpc<DeleteObjectRequest, DeleteObjectResponse>) rpc;
                }
                assert(rpcTyped != null);
                this.deleteObject(rpcTyped);
            }
                break;

            case 14:
            {
                Rpc<ListObjectsRequest, ListObjectsResponse> rpcTyped = null;
                if (rpc instanceof Rpc) {
                    rpcTyped = (Rpc<ListObjectsRequest, ListObjectsResponse>) rpc;
                }
                assert(rpcTyped != null);
                this.listObjects(rpcTyped);
            }
                break;

            case 15:
            {
                Rpc<StatRequest, StatResponse> rpcTyped = null;
                if (rpc instanceof Rpc) {
                    rpcTyped = (Rpc<StatRequest, StatResponse>) rpc;
                }
                assert(rpcTyped != null);
                this.stat(rpcTyped);
            }
                break;

            // Any other tag, for example 7, gets a MethodError response with the reason "Invalid
            // method tag 7", so an unknown tag still produces a reply rather than an exception.
            default:
                rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
                rpc.responseHeader().errorReasonIs("Invalid method tag " + rpc.requestHeader().methodTag());
                rpc.sendResponse();
            }
            }
}
