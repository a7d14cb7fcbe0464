/*
 * Read-completion callback that carries the bytes read; getData returns null until setData stores
 * an array, which is kept by reference.
 */
package com.eltetix.aster.aftp;

import java.io.IOException;

public abstract class AftpReadDoneCallback extends AftpOpDoneCallback
{
    public abstract Void invoke() throws Exception;
    
    public void setData(byte[] data) throws IOException
    {
        this.data_ = data; 
    }
    
    public byte[] getData()
    {
        return this.data_;
    }
    
    private byte[] data_;
}
