/*
 * The roles a node can have, including ANY.
 */
package com.eltetix.aster.janus;

public enum NodeRole {
  PRIMARY,
  IN_SYNC,
  NOT_IN_SYNC,
  INACTIVE,
  ANY,
  SECONDARY,
}
