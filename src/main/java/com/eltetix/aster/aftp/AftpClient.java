package com.eltetix.aster.aftp;

import com.eltetix.aster.net.EventDriver;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Top level object element of the Aster FTP Client. The sequence of operation for this module is
 * as follows:<br>
 * 1. Create a EventDriver object<br>
 * 2. Create a AftpClient.Params object<br>
 * 3. Create a AftpClient object, passing it the AftpClient.Params object<br>
 * 4. Use the async methods to interact with the AFTP server<br>
 * 5. Close the AftpClient object<br>
 * <br>
 *
 */
public class AftpClient 
{
    /**
     * Null means the client has no parameters. Every RPC method below asserts that it is not null.
     */
    private Params params_;
    private static Logger Log = Logger.getLogger(AftpClient.class);

    /**
     * Params give the AftpClient object access to the EventDriver as well as an AftpRpcAgent
     * object for talking with the AFTP server
     */
    public static class Params 
    {
        public Params(EventDriver ed, String ip, short port) throws Exception
        {
            ed_ = ed;
            aftpRpcAgent_ = new AftpRpcAgent(ed, ip, port);
            inUse_ = 0;
        }
        private EventDriver ed_;
        private AftpRpcAgent aftpRpcAgent_;
        private int inUse_;
    }
    
    /**
     * Closes any previously set parameters and sets the new ones.  Null resets the object.
     * The object is also reset when it is finalized.
     * @param p 
     */
    public void paramsIs(Params p)
    {
        // Closing first shuts down any earlier rpc agent before it is replaced. Passing null just
        // leaves the client reset.
        close();
        params_ = p;
    }
    
    /**
     * Closes the rpc agent and nulls out the parameters
     */
    public synchronized void close()
    {
        // Calling close twice is harmless: the second call finds params_ null and does nothing.
        if(null != params_)
        {
            try 
            {
                params_.aftpRpcAgent_.close();
            } 
            catch (IOException ioe) 
            {
                // A failed close is only logged, so the fields below are still cleared.
                Log.warn("Failed to close rpc agent. Ignoring", ioe);
            }
            // This clears the Params object itself. A closed Params has no agent left and must not
            // be passed to paramsIs again.
            params_.ed_ = null;
            params_.aftpRpcAgent_ = null;
            params_= null;
        }
    }
    
    /**
     * This always returns true so it can sit inside an assert. The warning is logged only when
     * assertions are enabled.
     */
    private boolean finalizeAssertion()
    {
        if(null != params_)
        {
            String msg = "This object was not explicitly closed";
            Log.warn(msg);
        }
        return true;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        assert(finalizeAssertion());
        close();
    }
    
    /**
     * This method is always syncronous.  The method either throws the error on error, or completes
     * successfully
     * @throws Exception error on error
     */
    public void nullRpc() throws Exception
    {
        // This check runs only with assertions enabled. Without them, a client with no parameters
        // fails with a NullPointerException on the next line.
        assert(null != params_) : "This client is without parameters";
        params_.aftpRpcAgent_.nullRpc();
        return;
    }
    
    /**
     * This Method is always syncronous.  The method either throws the error on error, or completes
     * successfully.
     * @throws Exception error on error
     */
    public void startSession() throws Exception
    {
            assert(null != params_) : "This client is without parameters";
            
            params_.aftpRpcAgent_.startSession();
            return;
    }
    
    /**
     * This method is always syncronous.  The method either throws the error on error, or completes
     * successfully.
     * @throws Exception error on error
     */
    public void endSession() throws Exception
    {
        assert(null != params_) : "This client is without parameters";
            
        params_.aftpRpcAgent_.endSession();
    }
    
    /**
     * Open/close/write/read operations are queued by the rpc agent
     * @return false if there are too many operations queued
     */
    public boolean operationSlotsAvailable()
    {
        assert(null != params_) : "This client is without parameters";
        return params_.aftpRpcAgent_.hasSlots();
    }
    
    /**
     * This method is always asyncronous.  The method may throw an error. If it returns normally,
     * it is still possible for the error to be delivered with the callback.  The file is opened
     * read-only without open flags.
     * @param path file path
     * @param cb callback
     * @throws Exception error on error
     */
    public void open(String path, 
            AftpOpenDoneCallback cb) throws Exception
    {
        // Uses the defaults: no open flags and read-only mode.
        open(path, AftpConstants.OPEN_NONE, Mode.AFTP_RO, cb);
    }
    
    /**
     * This method is always asyncronous.  The method may throw an error. If it returns normally,
     * it is still possible for the error to be delivered with the callback.  The handle
     * delivered with the callback must be closed.
     * @param path file path
     * @param openFlagBits bitwise 'or' of the following values: AftpConstants.OPEN_EXCLUSIVE ,
     *      AftpConstants.OPEN_TRUNCATE , AftpConstants.OPEN_CREATE 
     * @param mode file open mode
     * @param cb callback
     * @throws Exception error on error
     */
    public void open(String path, int openFlagBits, Mode mode,
            AftpOpenDoneCallback cb) throws Exception
    {
        assert(null != params_) : "This client is without parameters";
        
        params_.aftpRpcAgent_.open(path, openFlagBits, mode, cb);
    }
}
