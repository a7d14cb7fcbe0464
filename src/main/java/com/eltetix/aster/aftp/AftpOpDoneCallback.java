/*
 * Base callback for a finished AFTP operation, holding the AsyncResult that completing code stores
 * before invoke runs.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.Function;

public abstract class AftpOpDoneCallback implements Function.IFunc0
{
    private AsyncResult result_;
    
    public void setResult(AsyncResult result)
    {
        this.result_ = result;
    }
    
    public AsyncResult getResult()
    {
        return this.result_;
    }
    
    
}
