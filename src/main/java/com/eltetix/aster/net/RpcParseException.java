/*
 * Checked exception carrying a message plus a long RPC id that callers read back through rpcId().
 */
package com.eltetix.aster.net;

public class RpcParseException extends Exception {
  public RpcParseException(long rpcId, String msg) {
    super(msg);
    rpcId_ = rpcId;
  }

  public long rpcId() {
    return rpcId_;
  }

  private long rpcId_;
  private static final long serialVersionUID = 100;
}
