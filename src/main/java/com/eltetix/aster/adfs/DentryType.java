package com.eltetix.aster.adfs;

/**
 * Entry in the file system can be one of the following known entity
 * types.
 */
public enum DentryType {
  /**
   * A regular file
   */
  REGULAR_FILE,
  /**
   * Symbolic link
   */
  SYMBOLIC_LINK,
  /**
   * Directory entry
   */
  DIRECTORY,
}
