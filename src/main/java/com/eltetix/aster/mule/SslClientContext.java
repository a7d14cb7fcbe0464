/*
 * Wraps one boolean, fixed at construction and read through sslEncryptReads(); there is no setter.
 */
package com.eltetix.aster.mule;

public class SslClientContext {
    public SslClientContext(boolean sslEncryptReads) {
        sslEncryptReads_ = sslEncryptReads;
    }

    public boolean sslEncryptReads() {
        return sslEncryptReads_;
    }

    private boolean sslEncryptReads_;
}
