/*
 * Enumerates four categories: FILE, DIR, LINK and OTHER.
 */
package com.eltetix.aster.aftp;

public enum FileType {
  FILE,
  DIR,
  LINK,
  OTHER
}
