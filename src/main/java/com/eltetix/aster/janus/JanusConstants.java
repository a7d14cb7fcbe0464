/*
 * Numeric settings for Janus calls; DEFAULT_RF sets new groups' goal replication factor.
 */
package com.eltetix.aster.janus;

public class JanusConstants {
  public static final int STATEMGR_CONFIG_REQUEST = 11;
  public static final int MAX_RETRIES = 5;
  public static final int DEFAULT_RF = 1;
  public static final int RPC_ON_HTTP = 1;
}
