package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.Result;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ADFSException extends Exception {
  public ADFSException(String msg) {
    super(msg);
  }

  public Result.Status rpcStatus() {
    return rpcStatus_;
  }

  public ADFSException(Result.Status rpcStatus, String msg) {
    super(msg);
    rpcStatus_ = rpcStatus;
  }

  public ADFSException(Throwable e) {
    super(e);
  }

  public ADFSException(String msg, Throwable t) {
    super(msg, t);
  }

  public static void raiseIOException(String operation, Exception e)
      throws IOException {
    // The exception is logged at WARN here because it is converted into an
    // IOException that only carries its root cause.
    Log.warn("Logging Exception before throwing IOException", e);
    // walk down to the root cause
    Throwable cause = e;
    while (null != e && null != cause.getCause())
      cause = cause.getCause();
    // The message joins the operation and the root cause's message, e.g. "open failure: " followed
    // by that message.
    throw new IOException(operation + " failure: " + cause.getMessage(), cause);
  }

  private static Logger Log = Logger.getLogger(ADFSException.class);
  /**
   * Stays OK unless the (Status, String) constructor was used, so rpcStatus() reports OK for every
   * other kind of construction.
   */
  private Result.Status rpcStatus_ = Result.Status.OK;
}
