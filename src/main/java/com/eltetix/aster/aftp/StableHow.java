/*
 * Declares three constants, SYNC, NOSYNC and WILLSYNC, with ordinals zero to two.
 */
package com.eltetix.aster.aftp;

public enum StableHow {
    SYNC,
    NOSYNC,
    WILLSYNC
}
