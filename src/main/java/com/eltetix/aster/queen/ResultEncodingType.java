package com.eltetix.aster.queen;

/**
 * Specifies the possible types of encoding used to transfer data
 * between Aster and the JDBC Client.
 */
public enum ResultEncodingType {
  /**
   * The only encoding constant; a switch over this enum needs one case.
   */
  PG_TEXT;
  
}
