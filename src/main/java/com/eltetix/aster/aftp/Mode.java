package com.eltetix.aster.aftp;

/**
 * file open mode.
 */
public enum Mode {
    /**
     * ordinal() follows declaration order: AFTP_RO 0, AFTP_WO 1, AFTP_RW 2.
     */
    AFTP_RO,
    AFTP_WO,
    AFTP_RW,
}
