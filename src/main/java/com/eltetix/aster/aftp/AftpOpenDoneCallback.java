/*
 * Open-completion callback that also carries the opened file handle; getHandle returns null until
 * setHandle is called.
 */
package com.eltetix.aster.aftp;

public abstract class AftpOpenDoneCallback extends AftpOpDoneCallback 
{
    public abstract Void invoke() throws Exception;
    
    public void setHandle(AftpHandle handle)
    {
        this.handle_ = handle;
    }
    
    public AftpHandle getHandle()
    {
        return this.handle_;
    }
    
    private AftpHandle handle_;
}
