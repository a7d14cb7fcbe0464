/*
 * The two statuses a node can have, ALIVE and DEAD.
 */
package com.eltetix.aster.janus;

public enum NodeStatus {
  ALIVE,
  DEAD,
}
