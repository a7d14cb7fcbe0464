/*
 * Typed wrapper over RpcBase that ties the request and response protomsgs to the classes ARG and
 * RET and holds the client callback. A null callback makes the RPC blocking, so
 * RpcClient.sendRpcRequest freezes the caller; otherwise rpcDone runs the callback, which is
 * cleared after it runs so it fires once.
 */
package com.eltetix.aster.net;

public class Rpc<ARG, RET> extends RpcBase {
  protected Rpc(boolean isClient, Class<ARG> arg, Class<RET> ret)
                throws java.lang.InstantiationException,
                       java.lang.IllegalAccessException {
    super(isClient);
    arg_ = arg;
    ret_ = ret;
    // Only the message this side receives is built, by reflection: a client needs an empty RET to
    // deserialize the response into, and a server needs an empty ARG for the request.
    if (isClient) {
      responseProto_ = (ProtocolMessage)ret_.newInstance();
    } else {
      requestProto_ = (ProtocolMessage)arg_.newInstance();
    }
  }

  @SuppressWarnings("unchecked")
  public ARG request() {
    return (ARG)requestProto_;
  }
  public void requestIs(ARG val) {
    assert isClient_;
    requestProto_ = (ProtocolMessage)val;
  }

  @SuppressWarnings("unchecked")
  public RET response() {
    return (RET)responseProto_;
  }
  public void responseIs(RET val) {
    assert !isClient_;
    responseProto_ = (ProtocolMessage)val;
  }

  @Override
  public boolean isBlocking() { return clientResponseCallback_ == null; }

  public void clientResponseCallbackIs(final
                                       Function.IFunc1<Void, Rpc<ARG,RET>> cb) {
    assert isClient_;
    clientResponseCallback_ = cb;
  }

  @Override
  public void invalidateClientResponseCallback() {
    assert isClient_;
    clientResponseCallback_ = null;
  }

  @Override
  public void invokeClientResponseCallback() throws Exception {
    assert isClient_;
    assert clientResponseCallback_ != null;
    clientResponseCallback_.invoke(this);
    clientResponseCallback_ = null;
  }

  protected final Class<ARG> arg_;
  protected final Class<RET> ret_;

  private Function.IFunc1<Void, Rpc<ARG,RET>> clientResponseCallback_ = null;
}
