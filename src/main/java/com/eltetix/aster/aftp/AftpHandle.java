package com.eltetix.aster.aftp;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

/**
 * This is a AFTP file handle.  It forwards the file operations to the rpc agent
 * 
 */
public class AftpHandle 
{
    private static Logger Log = Logger.getLogger(AftpHandle.class);
    
    private long fh_;
    private Mode mode_;
    private AsyncResult result_;
     
    private AftpRpcAgent aftpRpcAgent_;
    
    public void aftpRpcAgentIs(AftpRpcAgent aftpRpcAgent)
    {
        aftpRpcAgent_ = aftpRpcAgent;
    }
    
    public void fhIs(long fh)
    {
        fh_ = fh;
    }
    
    public long fh()
    {
        return fh_;
    }

    public void modeIs(Mode mode)
    {
        mode_ = mode;
    }

    public void resultIs(AsyncResult result)
    {
        result_ = result;
    }
    
    /**
     * This method is always asyncronous.  If the error is immediate, the exception is thrown
     * and callback is not called. Otherwise the result, including an error, is delivered
     * with the callback object.
     * 
     * @param cb callback
     * @throws AftpException if the file is open read-only
     */
    public void write(long offset,
            ByteArrayOutputStream data,
            StableHow stableHow,
            AftpWriteDoneCallback cb)
                throws Exception 
    {
        // A read-only handle rejects writes at once by throwing. The callback is not called.
        if (mode_ == Mode.AFTP_RO)
        {
            throw new AftpException("File open as read-only, write operation is not permitted");
        }
        
        aftpRpcAgent_.write(fh_, offset, data, stableHow, cb);
    }
    
    /**
     *
     * This method is always asynchronous.
     * If the error is immediate, exception is thrown and callback is not called
     * Otherwise the result, including an error, is delivered with the callback
     *
     * @param offset offset from the beginning of the file
     * @param size number of bytes required
     * @param cb callback
     *
     */
    public void read(long offset,
            int size,
            AftpReadDoneCallback cb) 
                throws Exception
    {
        // The size was narrowed to int by AftpFile.read. The agent may shorten it further to the
        // server's maximum read size.
        aftpRpcAgent_.read(fh_, offset, size, cb);
    }
    
    /**
     * This method is always asyncronous.  If the error is immediate the exception is thrown,
     * otherwise the result is delivered with the callback
     * 
     * @param syncOnClose whether or not to force the file to be synced
     * @param cb callback
     */
    public void close(boolean syncOnClose, AftpOpDoneCallback cb) throws Exception
    {
        aftpRpcAgent_.close(fh_, syncOnClose, cb);
        return;
    }
    
    @Override
    public String toString()
    {
        return "AFTP FileHandle: " + fh_;
    }
}
