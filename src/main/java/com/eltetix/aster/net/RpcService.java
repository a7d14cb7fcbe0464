package com.eltetix.aster.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for a named service. Subclasses allocate RPCs by method tag, and option strings added here
 * are parsed onto each RPC as it is allocated.
 */
public abstract class RpcService {

  /**
   * Constructor for RpcService.
   *
   * @param serviceName          The name of the service.
   */
  protected RpcService(String serviceName) {
    this.name_ = serviceName;
    this.defaultOptionMap_ = new HashMap<String, String>();
    this.methodOptionMap_ = new HashMap<Integer, HashMap<String, String> >();
  }

  /**
   * Returns the name of the service.     
   *     
   * @return name of the service
   */
  public String name() { return this.name_; }
  
  /**
   * Allocate an instance of a particular RPC based on the methodTag.
   *
   * @param methodTag     The tag of the method this service needs to
   *                      allocate an RPC for.
   * @param isClientSide  Decides whether the server side or the client
   *                      side rpc type.
   *
   * @return RpcBase      The allocated rpc object.
   */
  public abstract RpcBase allocateRpc(int methodTag, boolean isClientSide)
      throws InstantiationException, IllegalAccessException, RpcParseException;

  /**
   * Handles an RPC that comes in server side.  The service is expected to call
   * the rpc's send response upon its completion.
   *
   * @param rpc                  The rpc to be handled.
   *
   * @return void
   */
  public abstract void handleRequest(RpcBase rpc) throws Exception;

  /**
   * add a rpc option to this service.
   *
   * @param key            attribute key
   * @param val            attribute value
   *
   * @return void
   */
  protected void addOption(String key, String val) {
    // A null methodTag stores a service-wide default.
    addOption(key, val, null);
  }

  /**
   * add a rpc option to the particular method the service is exposing.
   * Note that method option overrides service option.
   *
   * @param key            attribute key
   * @param val            attribute value
   * @param methodTag      tag of the method this option is for
   *
   * @return void
   */
  protected void addOption(String key, String val, Integer methodTag) {
    if (methodTag != null) {
      HashMap<String, String> methodMap = methodOptionMap_.get(methodTag);
      if (methodMap == null) {
        methodMap = new HashMap<String, String>();
        methodOptionMap_.put(methodTag, methodMap);
      }
      methodMap.put(key, val);
    } else {
      defaultOptionMap_.put(key, val);
    }
  }

  /**
   * Allocate an rpc of a particular type and set its options.
   *
   * @param methodTag
   *     The tag of the method whose options are applied.
   * @param isClientSide
   *     Boolean to determine the side this service runs at.
   * @param argProto
   *     The class of the argument proto to be used by the rpc.
   * @param retProto
   *     The class of the return proto to be used by the rpc.
   *
   * @return rpc object of the specified type.
   */
  protected <Arg, Ret>
  Rpc<Arg, Ret> allocateRpcInternal(
          Integer methodTag,
          boolean isClientSide,
          Class<Arg> argProto,
          Class<Ret> retProto) throws InstantiationException, IllegalAccessException, RpcParseException {

    // Options are parsed at every allocation, so a bad option value makes allocation throw
    // RpcParseException.
    Rpc<Arg, Ret> rpc = new Rpc<Arg, Ret>(isClientSide, argProto, retProto);
    parseOptions(rpc, methodTag);
    return  rpc;
  }

  /**
   * parses the options of the service and of the given method and sets
   * the attributes in rpc.
   *
   * @param rpc
   *     an rpc package of any type
   * @param methodTag
   *     the tag of the method whose options override the default ones.
   */
  private void parseOptions(RpcBase rpc, Integer methodTag) throws RpcParseException {
    HashMap<String, String> methodMap = null;
    if (methodOptionMap_.containsKey(methodTag)) {
      methodMap = methodOptionMap_.get(methodTag);
    }
    // A default is skipped when the method sets the same key, so each key is parsed once. A
    // default that a method overrides is never parsed for that method.
    for (Map.Entry<String, String> elem : defaultOptionMap_.entrySet()) {
      if (methodMap != null && methodMap.containsKey(elem.getKey())) {
        continue;
      } else {
        parseOneOption(rpc, elem.getKey(), elem.getValue());
      }
    }
    if (methodMap != null) {
      for (Map.Entry<String, String> elem : methodMap.entrySet()) {
        parseOneOption(rpc, elem.getKey(), elem.getValue());
      }
    }
  }

  /**
   * All four known options act only on client-side RPCs. On the server their values are not even
   * checked, but an unknown key is rejected on either side.
   */
  private void parseOneOption(RpcBase rpc, String key, String val) throws RpcParseException {
    String errStr = null;
    if ("timeoutMsecs".equals(key)) {
      if (rpc.isClient()) {
        try {
          // Numbers are trimmed before parsing. Booleans must be exactly "1", "true", "0" or
          // "false".
          int timeoutMsecs = Integer.parseInt(val.trim());
          rpc.timeoutMsecsIs(timeoutMsecs);
        } catch (NumberFormatException e) {
          errStr = new String("Unable to parse option value " + val + " for timeoutMsecs");
        }
      }
    } else if ("sendRcid".equals(key)) {
      if (rpc.isClient()) {
        if ("1".equals(val) || "true".equals(val)) {
          rpc.sendRcidIs(true);
        } else if ("0".equals(val) || "false".equals(val)) {
          rpc.sendRcidIs(false);
        } else {
          errStr = new String("Unable to parse option value " + val + " for sendRcid");
        }
      }
    } else if ("maxRetries".equals(key)) {
      if (rpc.isClient()) {
        try {
          int maxRetries = Integer.parseInt(val.trim());
          rpc.maxRetriesIs(maxRetries);
        } catch (NumberFormatException e) {
          errStr = new String("Unable to parse option value " + val + " for maxRetries");
        }
      }
    } else if ("exponentialTimeoutBackoff".equals(key)) {
      if (rpc.isClient()) {
        if ("1".equals(val) || "true".equals(val)) {
          rpc.exponentialTimeoutBackoffIs(true);
        } else if ("0".equals(val) || "false".equals(val)) {
          rpc.exponentialTimeoutBackoffIs(false);
        } else {
          errStr = new String("Unable to parse option value " + val + " for exponentialTimeoutBackoff");
        }
      }
    } else {
      errStr = new String("Unrecognized option " + key);
    }
    if (errStr != null) {
      // -1 because no rpc id exists at this point.
      throw new RpcParseException(-1, errStr);
    }
  }
  
  private final String name_;

  // The options that customize the service behavior.  The "default" options
  // are used as the default values for ALL the methods offered by the service.
  // Can be overridden by method specific options.
  private HashMap<String, String> defaultOptionMap_ = null;
  /**
   * Per-method options, keyed by method tag. The inner maps are created on first use.
   */
  private HashMap<Integer, HashMap<String, String>> methodOptionMap_ = null;
}
