/*
 * Checked exception for malformed or unexpected messages during a copy exchange.
 */
package com.eltetix.aster.mule;

public class MuleCopyException extends Exception {
    public MuleCopyException(String msg) {
        super(msg);
    }
    private static final long serialVersionUID =
            MuleCopyException.class.hashCode();
}
