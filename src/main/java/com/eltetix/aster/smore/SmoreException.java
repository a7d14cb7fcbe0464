/*
 * Checked exception for SMORE failures, built from a message, a cause, or both.
 */
package com.eltetix.aster.smore;

public class SmoreException extends Exception {
    public SmoreException(String msg) {
        super(msg);
    }

    public SmoreException(String msg, Throwable e) {
        super(msg, e);
    }

    public SmoreException(Throwable e) {
        super(e);
    }
}
