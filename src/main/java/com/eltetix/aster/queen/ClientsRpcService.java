/*
 * Defines a 24-method RPC service in which each method is known on the wire only by an integer tag
 * from 1 to 24. On the calling side, the clientStub factories return one of two nested stubs. Each
 * stub writes the tag into the request header and hands the call to an RpcClient or a
 * SyncRpcClient. On the serving side, allocateRpc builds an Rpc with the request and response
 * message classes for a tag, and handleRequest reads the tag back and calls the method with the
 * same number. A subclass overrides the methods it serves; the base versions reply with a
 * MethodError. The tag, the message classes and the method must agree in every one of these
 * places, or requests reach the wrong handler.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcBase;
import com.eltetix.aster.net.RpcClient;
import com.eltetix.aster.net.RpcParseException;
import com.eltetix.aster.net.RpcResponseHeader;
import com.eltetix.aster.net.RpcService;
import com.eltetix.aster.net.SyncRpcClient;

/**
 * Base service and server-side dispatcher. Subclasses override the 24 handler methods, and the two
 * private nested classes override them again to send requests instead of handling them.
 */
public class ClientsRpcService extends RpcService {
	/**
	 * Calling-side stub over an RpcClient. Every override only sets the method tag and forwards
	 * the Rpc, passing this stub as the service. It never builds a response itself, so the base
	 * class's not-implemented replies are never reached through it.
	 */
	private static class ClientsRpcServiceClientStub extends ClientsRpcService {
		/**
		 * Set once by the constructor and used by all 24 overrides; nothing in the stub reassigns
		 * it.
		 */
		private RpcClient rpcClient_;
		public ClientsRpcServiceClientStub(RpcClient rpcClient,
				String instanceName) {
			// The instance name goes to the RpcService base, as it does for the server-side
			// constructors.
			super(instanceName);
			rpcClient_ = rpcClient;
		}
		@Override
		public void dummyMethod(Rpc<ClientsVoidMsg, ClientsSomeRet> rpc)
				throws Exception {
			// The tag is written before the request is handed over, because the receiving
			// handleRequest picks the handler from this number alone. Tag 1 must match
			// dummyMethodAllocateRpc and case 1 of handleRequest.
			rpc.requestHeader().methodTagIs(1);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void authenticate(Rpc<ClientsAuthMsg, ClientsAuthRet> rpc)
				throws Exception {
			// Tag 2 pairs ClientsAuthMsg with ClientsAuthRet, the same pair used by
			// authenticateAllocateRpc and case 2 of allocateRpc.
			rpc.requestHeader().methodTagIs(2);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void prepare(Rpc<ClientsPrepareMsg, ClientsErrorInfo> rpc)
				throws Exception {
			// From tag 3 onward, most methods reply with ClientsErrorInfo. The exceptions are 5,
			// 20, 21 and 24, which have their own reply classes.
			rpc.requestHeader().methodTagIs(3);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void execute(Rpc<ClientsExecMsg, ClientsErrorInfo> rpc)
				throws Exception {
			// Tag 4 differs from tag 3 only in its request class (ClientsExecMsg instead of
			// ClientsPrepareMsg); both reply with ClientsErrorInfo.
			rpc.requestHeader().methodTagIs(4);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void fetch(Rpc<ClientsFetchMsg, ClientsFetchRet> rpc)
				throws Exception {
			// Tag 5 is one of the few whose reply type, ClientsFetchRet, carries more than
			// ClientsErrorInfo.
			rpc.requestHeader().methodTagIs(5);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void discardFetchResults(
				Rpc<ClientsVoidMsg, ClientsErrorInfo> rpc) throws Exception {
			// Tag 6 uses ClientsVoidMsg as its request, as do tags 1, 11, 21 and 24. With
			// identical request classes, the tag is the only thing telling these calls apart on
			// the receiving side.
			rpc.requestHeader().methodTagIs(6);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void dataTypes(Rpc<ClientsDataTypeMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(7);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void constraints(Rpc<ClientsConstraintMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(8);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void schemas(Rpc<ClientsSchemaMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(9);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void columns(Rpc<ClientsColumnMsg, ClientsErrorInfo> rpc)
				throws Exception {
			// Tag 10 shares ClientsColumnMsg and ClientsErrorInfo with tag 16 (columnPrivileges).
			// Swapping the two numbers would still type-check but would run the other handler.
			rpc.requestHeader().methodTagIs(10);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void relationTypes(Rpc<ClientsVoidMsg, ClientsErrorInfo> rpc)
				throws Exception {
			// Tag 11 has the same message types as tag 6 (ClientsVoidMsg in, ClientsErrorInfo
			// out), so only the number separates relationTypes from discardFetchResults.
			rpc.requestHeader().methodTagIs(11);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void catalogs(Rpc<ClientsCatalogMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(12);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void relations(Rpc<ClientsRelationMsg, ClientsErrorInfo> rpc)
				throws Exception {
			// Tag 13 shares ClientsRelationMsg with tag 19 (relationPrivileges), so the number
			// alone decides which of the two runs.
			rpc.requestHeader().methodTagIs(13);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void indexes(Rpc<ClientsIndexMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(14);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void connectionAttrs(
				Rpc<ClientsConnectionAttrMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(15);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void columnPrivileges(Rpc<ClientsColumnMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(16);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void procedures(Rpc<ClientsProcedureMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(17);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void procedureColumns(
				Rpc<ClientsProcedureColumnMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(18);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void relationPrivileges(
				Rpc<ClientsRelationMsg, ClientsErrorInfo> rpc) throws Exception {
			rpc.requestHeader().methodTagIs(19);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void describeParameters(
				Rpc<ClientsPlanMsg, ClientsDescribeParams> rpc) throws Exception {
			// Tag 20 takes ClientsPlanMsg and is the only method whose reply is
			// ClientsDescribeParams.
			rpc.requestHeader().methodTagIs(20);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void systemInfo(Rpc<ClientsVoidMsg, ClientsSystemInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(21);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void nodeInfo(Rpc<ClientsNodeInfoMsg, ClientsErrorInfo> rpc)
				throws Exception {
			rpc.requestHeader().methodTagIs(22);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void cancelQuery(Rpc<CancelQueryMsg, ClientsErrorInfo> rpc)
				throws Exception {
			// Tag 23 is the only request class here without the Clients prefix, CancelQueryMsg;
			// the same class appears in cancelQueryAllocateRpc and in cases 23 of allocateRpc and
			// handleRequest.
			rpc.requestHeader().methodTagIs(23);
			rpcClient_.sendRpcRequest(this, rpc);
		}
		@Override
		public void statementInfo(Rpc<ClientsVoidMsg, ClientsQueenStatementInfo> rpc)
				throws Exception {
			// Tag 24 is the highest tag. Any new method needs the next number added in both stubs,
			// a base handler, an allocation method, allocateRpc and handleRequest.
			rpc.requestHeader().methodTagIs(24);
			rpcClient_.sendRpcRequest(this, rpc);
		}		
	}	
        /**
         * Calling-side stub over a SyncRpcClient. It repeats the other stub tag for tag, so the
         * two lists must be changed together. A method renumbered in only one of them would reach
         * a different handler depending on which client type created the stub.
         */
        private static class ClientsRpcServiceSyncClientStub extends ClientsRpcService {
                /**
                 * Set once by the constructor and never reassigned; it is used by all 24 overrides
                 * of this stub.
                 */
                private SyncRpcClient rpcClient_;
                public ClientsRpcServiceSyncClientStub(SyncRpcClient rpcClient,
                                String instanceName) {
                        super(instanceName);
                        rpcClient_ = rpcClient;
                }
                @Override
                public void dummyMethod(Rpc<ClientsVoidMsg, ClientsSomeRet> rpc)
                                throws Exception {
                        // Same tag as the RpcClient stub's dummyMethod. The tag is set before
                        // sendRpcRequest so the header already carries it when the client takes
                        // the Rpc.
                        rpc.requestHeader().methodTagIs(1);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void authenticate(Rpc<ClientsAuthMsg, ClientsAuthRet> rpc)
                                throws Exception {
                        // Tag 2 again. Each override in this class must use the same number as its
                        // namesake in the other stub.
                        rpc.requestHeader().methodTagIs(2);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void prepare(Rpc<ClientsPrepareMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(3);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void execute(Rpc<ClientsExecMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(4);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void fetch(Rpc<ClientsFetchMsg, ClientsFetchRet> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(5);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void discardFetchResults(
                                Rpc<ClientsVoidMsg, ClientsErrorInfo> rpc) throws Exception {
                        rpc.requestHeader().methodTagIs(6);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void dataTypes(Rpc<ClientsDataTypeMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(7);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void constraints(Rpc<ClientsConstraintMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(8);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void schemas(Rpc<ClientsSchemaMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(9);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void columns(Rpc<ClientsColumnMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        // Tag 10 with ClientsColumnMsg, the same request class as tag 16 below;
                        // only the number written here distinguishes columns from
                        // columnPrivileges.
                        rpc.requestHeader().methodTagIs(10);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void relationTypes(Rpc<ClientsVoidMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(11);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void catalogs(Rpc<ClientsCatalogMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(12);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void relations(Rpc<ClientsRelationMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(13);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void indexes(Rpc<ClientsIndexMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(14);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void connectionAttrs(
                                Rpc<ClientsConnectionAttrMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(15);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void columnPrivileges(Rpc<ClientsColumnMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        // Tag 16 is the second user of ClientsColumnMsg; compare tag 10 above.
                        rpc.requestHeader().methodTagIs(16);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void procedures(Rpc<ClientsProcedureMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(17);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void procedureColumns(
                                Rpc<ClientsProcedureColumnMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(18);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void relationPrivileges(
                                Rpc<ClientsRelationMsg, ClientsErrorInfo> rpc) throws Exception {
                        // Tag 19 shares ClientsRelationMsg with tag 13 (relations), so the two
                        // differ only by this number.
                        rpc.requestHeader().methodTagIs(19);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void describeParameters(
                                Rpc<ClientsPlanMsg, ClientsDescribeParams> rpc) throws Exception {
                        rpc.requestHeader().methodTagIs(20);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void systemInfo(Rpc<ClientsVoidMsg, ClientsSystemInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(21);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void nodeInfo(Rpc<ClientsNodeInfoMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(22);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void cancelQuery(Rpc<CancelQueryMsg, ClientsErrorInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(23);
                        rpcClient_.sendRpcRequest(this, rpc);
                }
                @Override
                public void statementInfo(Rpc<ClientsVoidMsg, ClientsQueenStatementInfo> rpc)
                                throws Exception {
                        rpc.requestHeader().methodTagIs(24);
                        // Last of the 24 forwards in this stub; its number and types match
                        // statementInfoAllocateRpc.
                        rpcClient_.sendRpcRequest(this, rpc);
                }               
        }
	/**
	 * Uses the same default instance name as the clientStub overloads that take no name. A server
	 * built this way and a stub from clientStub(rpcClient) therefore carry the same name.
	 */
	protected ClientsRpcService() {
		this("ClientsRpcService");
	}
	/**
	 * Subclasses that serve the methods, and both stubs, come through this constructor to hand the
	 * name to RpcService.
	 */
	protected ClientsRpcService(String instanceName) {
		super(instanceName);
	}
	/**
	 * Convenience overload. It passes the default name on to the two-argument RpcClient form.
	 */
	public static ClientsRpcService clientStub(RpcClient rpcClient) {
		return clientStub(rpcClient, "ClientsRpcService");		
	}
	/**
	 * Returns the RpcClient stub typed as the base service, so callers see only the 24 method
	 * signatures.
	 */
	public static ClientsRpcService clientStub(RpcClient rpcClient, String instanceName) {
		return new ClientsRpcServiceClientStub(rpcClient, instanceName);
	}
        /**
         * Same as the RpcClient overload but for a SyncRpcClient. Java picks the overload from the
         * argument's static type.
         */
        public static ClientsRpcService clientStub(SyncRpcClient rpcClient) {
                return clientStub(rpcClient, "ClientsRpcService");
        }
        /**
         * Returns the SyncRpcClient stub. The returned object has the same type as the one built
         * for an RpcClient, so callers use both the same way.
         */
        public static ClientsRpcService clientStub(SyncRpcClient rpcClient, String instanceName) {              
                return new ClientsRpcServiceSyncClientStub(rpcClient, instanceName);
        }
	/**
	 * Default server handler. It marks the response MethodError, sets a reason naming the tag, and
	 * sends the response at once, so the caller gets a reply rather than no answer. A subclass
	 * override replaces this whole body, including the sendResponse call.
	 */
	public void dummyMethod(Rpc<ClientsVoidMsg, ClientsSomeRet> rpc)
			throws Exception {
		// The status is set before the reason and before sendResponse, so both are in the header
		// when it is sent.
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 1 not implemented");
		rpc.sendResponse();
	}
	public void authenticate(Rpc<ClientsAuthMsg, ClientsAuthRet> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		// The number in the text is fixed per method. A call to authenticate on an unoverridden
		// service gets the reason "Method with tag 2 not implemented".
		rpc.responseHeader().errorReasonIs("Method with tag 2 not implemented");
		rpc.sendResponse();
	}
	public void prepare(Rpc<ClientsPrepareMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 3 not implemented");
		rpc.sendResponse();
	}
	public void execute(Rpc<ClientsExecMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 4 not implemented");
		rpc.sendResponse();
	}
	public void fetch(Rpc<ClientsFetchMsg, ClientsFetchRet> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		// For example, a fetch that no subclass handles comes back with status MethodError and the
		// reason "Method with tag 5 not implemented", not with a ClientsFetchRet payload.
		rpc.responseHeader().errorReasonIs("Method with tag 5 not implemented");
		rpc.sendResponse();
	}
	public void discardFetchResults(Rpc<ClientsVoidMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 6 not implemented");
		rpc.sendResponse();
	}
	public void dataTypes(Rpc<ClientsDataTypeMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 7 not implemented");
		rpc.sendResponse();
	}
	public void constraints(Rpc<ClientsConstraintMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 8 not implemented");
		rpc.sendResponse();
	}
	public void schemas(Rpc<ClientsSchemaMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 9 not implemented");
		rpc.sendResponse();
	}
	public void columns(Rpc<ClientsColumnMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		// The reason strings hold the tag as a literal, so renumbering a method means editing this
		// text too.
		rpc.responseHeader().errorReasonIs("Method with tag 10 not implemented");
		rpc.sendResponse();
	}
	public void relationTypes(Rpc<ClientsVoidMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 11 not implemented");
		rpc.sendResponse();
	}
	public void catalogs(Rpc<ClientsCatalogMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 12 not implemented");
		rpc.sendResponse();
	}
	public void relations(Rpc<ClientsRelationMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 13 not implemented");
		rpc.sendResponse();
	}
	public void indexes(Rpc<ClientsIndexMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 14 not implemented");
		rpc.sendResponse();
	}
	public void connectionAttrs(
			Rpc<ClientsConnectionAttrMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 15 not implemented");
		rpc.sendResponse();
	}
	public void columnPrivileges(Rpc<ClientsColumnMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 16 not implemented");
		rpc.sendResponse();
	}
	public void procedures(Rpc<ClientsProcedureMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 17 not implemented");
		rpc.sendResponse();
	}
	public void procedureColumns(
			Rpc<ClientsProcedureColumnMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 18 not implemented");
		rpc.sendResponse();
	}
	public void relationPrivileges(Rpc<ClientsRelationMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 19 not implemented");
		rpc.sendResponse();
	}
	public void describeParameters(
			Rpc<ClientsPlanMsg, ClientsDescribeParams> rpc) throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 20 not implemented");
		rpc.sendResponse();
	}
	public void systemInfo(Rpc<ClientsVoidMsg, ClientsSystemInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		// Tag 21 (systemInfo) also answers with MethodError here, even though its declared reply
		// type is ClientsSystemInfo.
		rpc.responseHeader().errorReasonIs("Method with tag 21 not implemented");
		rpc.sendResponse();
	}
	public void nodeInfo(Rpc<ClientsNodeInfoMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 22 not implemented");
		rpc.sendResponse();
	}
	public void cancelQuery(Rpc<CancelQueryMsg, ClientsErrorInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		rpc.responseHeader().errorReasonIs("Method with tag 23 not implemented");
		rpc.sendResponse();
	}
	public void statementInfo(Rpc<ClientsVoidMsg, ClientsQueenStatementInfo> rpc)
			throws Exception {
		rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
		// Last default handler. Like the others, its reason string repeats the tag used by both
		// stubs.
		rpc.responseHeader().errorReasonIs("Method with tag 24 not implemented");
		rpc.sendResponse();
	}	
	/**
	 * Typed allocation for tag 1. Every xxxAllocateRpc passes the literal true as the isClient
	 * argument, whereas allocateRpc takes that flag from its caller. The classes given here must
	 * match the case with the same tag in allocateRpc.
	 */
	public Rpc<ClientsVoidMsg, ClientsSomeRet> dummyMethodAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		// The request class comes first, then the response class, matching the order of Rpc's type
		// parameters.
		return allocateRpcInternal(1, true, ClientsVoidMsg.class,
				ClientsSomeRet.class);
	}
	public Rpc<ClientsAuthMsg, ClientsAuthRet> authenticateAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(2, true, ClientsAuthMsg.class,
				ClientsAuthRet.class);
	}
	public Rpc<ClientsPrepareMsg, ClientsErrorInfo> prepareAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		// Tag 3 uses ClientsPrepareMsg and ClientsErrorInfo, the same pair as case 3 of
		// allocateRpc.
		return allocateRpcInternal(3, true, ClientsPrepareMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsExecMsg, ClientsErrorInfo> executeAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(4, true, ClientsExecMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsFetchMsg, ClientsFetchRet> fetchAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		// Tag 5 has ClientsFetchRet as its reply class; changing it here without changing case 5
		// of allocateRpc would leave the two allocation paths with different reply types.
		return allocateRpcInternal(5, true, ClientsFetchMsg.class,
				ClientsFetchRet.class);
	}
	public Rpc<ClientsVoidMsg, ClientsErrorInfo> discardFetchResultsAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(6, true, ClientsVoidMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsDataTypeMsg, ClientsErrorInfo> dataTypesAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(7, true, ClientsDataTypeMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsConstraintMsg, ClientsErrorInfo> constraintsAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(8, true, ClientsConstraintMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsSchemaMsg, ClientsErrorInfo> schemasAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(9, true, ClientsSchemaMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsColumnMsg, ClientsErrorInfo> columnsAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(10, true, ClientsColumnMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsVoidMsg, ClientsErrorInfo> relationTypesAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		// Tag 11 allocates the same classes as tag 6. The resulting objects differ only by the tag
		// passed as the first argument.
		return allocateRpcInternal(11, true, ClientsVoidMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsCatalogMsg, ClientsErrorInfo> catalogsAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(12, true, ClientsCatalogMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsRelationMsg, ClientsErrorInfo> relationsAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(13, true, ClientsRelationMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsIndexMsg, ClientsErrorInfo> indexesAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(14, true, ClientsIndexMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsConnectionAttrMsg, ClientsErrorInfo> connectionAttrsAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(15, true, ClientsConnectionAttrMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsColumnMsg, ClientsErrorInfo> columnPrivilegesAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		// Tag 16 allocates the same classes as tag 10 (columnsAllocateRpc); only the tag differs.
		return allocateRpcInternal(16, true, ClientsColumnMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsProcedureMsg, ClientsErrorInfo> proceduresAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(17, true, ClientsProcedureMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsProcedureColumnMsg, ClientsErrorInfo> procedureColumnsAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(18, true, ClientsProcedureColumnMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsRelationMsg, ClientsErrorInfo> relationPrivilegesAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(19, true, ClientsRelationMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsPlanMsg, ClientsDescribeParams> describeParametersAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		// Tag 20 is the only allocation whose reply class is ClientsDescribeParams.
		return allocateRpcInternal(20, true, ClientsPlanMsg.class,
				ClientsDescribeParams.class);
	}
	public Rpc<ClientsVoidMsg, ClientsSystemInfo> systemInfoAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(21, true, ClientsVoidMsg.class,
				ClientsSystemInfo.class);
	}
	public Rpc<ClientsNodeInfoMsg, ClientsErrorInfo> nodeInfoAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(22, true, ClientsNodeInfoMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<CancelQueryMsg, ClientsErrorInfo> cancelQueryAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		return allocateRpcInternal(23, true, CancelQueryMsg.class,
				ClientsErrorInfo.class);
	}
	public Rpc<ClientsVoidMsg, ClientsQueenStatementInfo> statementInfoAllocateRpc()
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		// Highest tag; the last xxxAllocateRpc method and the last case of allocateRpc both stop
		// at 24.
		return allocateRpcInternal(24, true, ClientsVoidMsg.class,
				ClientsQueenStatementInfo.class);
	}	
	/**
	 * Tag-driven allocation that returns the untyped RpcBase. The switch repeats the class pairs
	 * of the typed methods above and passes isClient through unchanged. Any tag outside 1 to 24,
	 * such as 0, 25 or a negative number, falls to the default branch and yields null, so callers
	 * must check the result before using it.
	 */
	public RpcBase allocateRpc(int methodTag, boolean isClient)
			throws InstantiationException, IllegalAccessException,
			RpcParseException {
		// Each case passes methodTag itself, not a literal, so case 7 allocates with tag 7 and the
		// matching ClientsDataTypeMsg and ClientsErrorInfo classes.
		switch (methodTag) {
		case 1:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsVoidMsg.class, ClientsSomeRet.class);
		case 2:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsAuthMsg.class, ClientsAuthRet.class);
		case 3:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsPrepareMsg.class, ClientsErrorInfo.class);
		case 4:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsExecMsg.class, ClientsErrorInfo.class);
		case 5:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsFetchMsg.class, ClientsFetchRet.class);
		case 6:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsVoidMsg.class, ClientsErrorInfo.class);
		case 7:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsDataTypeMsg.class, ClientsErrorInfo.class);
		case 8:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsConstraintMsg.class, ClientsErrorInfo.class);
		case 9:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsSchemaMsg.class, ClientsErrorInfo.class);
		case 10:
			// Tags 10 and 16 build identical message classes here; handleRequest later tells them
			// apart by the tag alone.
			return allocateRpcInternal(methodTag, isClient, 
					ClientsColumnMsg.class, ClientsErrorInfo.class);
		case 11:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsVoidMsg.class, ClientsErrorInfo.class);
		case 12:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsCatalogMsg.class, ClientsErrorInfo.class);
		case 13:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsRelationMsg.class, ClientsErrorInfo.class);
		case 14:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsIndexMsg.class, ClientsErrorInfo.class);
		case 15:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsConnectionAttrMsg.class, ClientsErrorInfo.class);
		case 16:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsColumnMsg.class, ClientsErrorInfo.class);
		case 17:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsProcedureMsg.class, ClientsErrorInfo.class);
		case 18:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsProcedureColumnMsg.class, ClientsErrorInfo.class);
		case 19:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsRelationMsg.class, ClientsErrorInfo.class);
		case 20:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsPlanMsg.class, ClientsDescribeParams.class);
		case 21:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsVoidMsg.class, ClientsSystemInfo.class);
		case 22:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsNodeInfoMsg.class, ClientsErrorInfo.class);
		case 23:
			return allocateRpcInternal(methodTag, isClient, 
					CancelQueryMsg.class, ClientsErrorInfo.class);
		case 24:
			return allocateRpcInternal(methodTag, isClient, 
					ClientsVoidMsg.class, ClientsQueenStatementInfo.class);
		default:
			// No exception is thrown for an unknown tag; null is the only signal that the tag has
			// no method.
			return null;
		}
	}
	/**
	 * Server-side dispatch. It switches on the tag in the request header, narrows the RpcBase to
	 * the raw Rpc type, and calls the method with that number. Because generics are erased, the
	 * unchecked cast cannot check the message classes. Correct typing depends on the Rpc having
	 * been allocated with the same tag, for example by allocateRpc.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void handleRequest(RpcBase rpc) throws Exception {
		// The tag read here is the one a stub wrote with methodTagIs. A request sent by fetch
		// carries 5 and lands in case 5.
		switch (rpc.requestHeader().methodTag()) {
		case 1: {
			// Starting from null lets the assert below catch an RpcBase that is not an Rpc.
			Rpc<ClientsVoidMsg, ClientsSomeRet> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			// Java asserts run only when assertions are enabled, for example with the -ea flag.
			assert (rpcTyped != null);
			// The handler is chosen by tag, so a subclass override of dummyMethod runs here;
			// otherwise the base version sends the not-implemented reply.
			dummyMethod(rpcTyped);
			break;
		}
		case 2: {
			Rpc<ClientsAuthMsg, ClientsAuthRet> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			authenticate(rpcTyped);
			break;
		}
		case 3: {
			Rpc<ClientsPrepareMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			prepare(rpcTyped);
			break;
		}
		case 4: {
			Rpc<ClientsExecMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			execute(rpcTyped);
			break;
		}
		case 5: {
			// The declared type gives the handler its typed message classes. The raw cast above
			// accepts any Rpc, so the check that it really holds fetch messages happens only where
			// the payloads are used.
			Rpc<ClientsFetchMsg, ClientsFetchRet> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			fetch(rpcTyped);
			break;
		}
		case 6: {
			Rpc<ClientsVoidMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			discardFetchResults(rpcTyped);
			break;
		}
		case 7: {
			Rpc<ClientsDataTypeMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			dataTypes(rpcTyped);
			break;
		}
		case 8: {
			Rpc<ClientsConstraintMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			constraints(rpcTyped);
			break;
		}
		case 9: {
			Rpc<ClientsSchemaMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			schemas(rpcTyped);
			break;
		}
		case 10: {
			// Case 10 and case 16 declare the same type but call different handlers, so the case
			// label is what routes columns and columnPrivileges.
			Rpc<ClientsColumnMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			columns(rpcTyped);
			break;
		}
		case 11: {
			Rpc<ClientsVoidMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			relationTypes(rpcTyped);
			break;
		}
		case 12: {
			Rpc<ClientsCatalogMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			catalogs(rpcTyped);
			break;
		}
		case 13: {
			// Case 13 and case 19 both declare Rpc of ClientsRelationMsg and ClientsErrorInfo and
			// differ only in the handler they call.
			Rpc<ClientsRelationMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			relations(rpcTyped);
			break;
		}
		case 14: {
			Rpc<ClientsIndexMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			indexes(rpcTyped);
			break;
		}
		case 15: {
			Rpc<ClientsConnectionAttrMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			connectionAttrs(rpcTyped);
			break;
		}
		case 16: {
			Rpc<ClientsColumnMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			columnPrivileges(rpcTyped);
			break;
		}
		case 17: {
			Rpc<ClientsProcedureMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			procedures(rpcTyped);
			break;
		}
		case 18: {
			Rpc<ClientsProcedureColumnMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			procedureColumns(rpcTyped);
			break;
		}
		case 19: {
			Rpc<ClientsRelationMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			relationPrivileges(rpcTyped);
			break;
		}
		case 20: {
			// Case 20 narrows to the ClientsPlanMsg and ClientsDescribeParams pair built by
			// describeParametersAllocateRpc.
			Rpc<ClientsPlanMsg, ClientsDescribeParams> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			describeParameters(rpcTyped);
			break;
		}
		case 21: {
			Rpc<ClientsVoidMsg, ClientsSystemInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			systemInfo(rpcTyped);
			break;
		}
		case 22: {
			Rpc<ClientsNodeInfoMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			nodeInfo(rpcTyped);
			break;
		}
		case 23: {
			// Case 23 expects the CancelQueryMsg request allocated for tag 23.
			Rpc<CancelQueryMsg, ClientsErrorInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			cancelQuery(rpcTyped);
			break;
		}
		case 24: {
			// Last valid tag. A new method would need its own case here with the same cast, assert
			// and call.
			Rpc<ClientsVoidMsg, ClientsQueenStatementInfo> rpcTyped = null;
			if (rpc instanceof Rpc) {
				rpcTyped = (Rpc) rpc;
			}
			assert (rpcTyped != null);
			statementInfo(rpcTyped);
			break;
		}
		// Any tag with no case gets an error reply instead of an exception. For a request tagged
		// 30, the response has status MethodError and the reason "Invalid method tag 30", and is
		// then sent.
		default:
			rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
			// The reason is built from the header again, so it reports exactly the number that
			// failed to match.
			rpc.responseHeader().errorReasonIs("Invalid method tag " + rpc.requestHeader().methodTag());
			// Sending here means an unknown tag still gets a reply, as the default handlers do for
			// known but unserved tags.
			rpc.sendResponse();
			break;
		}
	}
}
