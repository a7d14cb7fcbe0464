/*
 * Base for completion callbacks of read and write operations: a SmoreError can be stored with
 * errorIs, and hasError is true once a non-null error is set.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.Function;

import java.io.IOException;

public abstract class DataOperationDoneCallback implements
    Function.IFunc0<Void> {
    
    private SmoreError err_;
    abstract public Void invoke()
	throws IOException, Exception;
    
    public void errorIs(SmoreError err) {
        err_ = err;
    }
    
    public SmoreError error() {
        return err_;
    }
    
    public boolean hasError() {
        return (null != err_);
    }
}
