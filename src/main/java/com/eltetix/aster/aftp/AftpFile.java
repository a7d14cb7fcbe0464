package com.eltetix.aster.aftp;

import com.eltetix.aster.net.EventDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A file on an AFTP filesystem, accessed through an AftpClient.
 * An EventDriver object is handed to the object as a constructor argument
 * and is used to deliver callbacks and to block in the synchronous methods.
 */
public class AftpFile
{   
    private static Logger Log = Logger.getLogger(AftpFile.class);
    
    /**
     * Creates a AFTP object binding an EventDriver and a AFTP session
     * to a path on an AFTP filesystem
     * @param ed
     * @param aftpClient
     * @param path
     */
    public AftpFile(EventDriver ed, AftpClient aftpClient, String path) throws Exception
    {
        ed_ = ed;
        path_ = path;
        aftpClient_ = aftpClient;
    }

    /**
     * This method is sychronous. The method blocks till the open is complete. This calls uses
     * the event driver loop. The method throws IOException if an error is returned
     * The handle obtained is used for reads, writes and close
     * @param mode File open mode
     * @param flag
     * @throws IOException If client fails to communicate with the server, Exception is thrown
     */
    public void open(Mode mode, int flag) throws IOException
    {
        // Blocks by running a nested event loop one level deeper than the current one. The open
        // callback exits exactly that level.
        Log.trace("open()");
        try
        {
            // For example, called from inside a loop at level 1, this nests at level 2 and
            // OpenDoneCallback exits level 2 only.
            int nestingLevel = ed_.nestingLevel() + 1;
            AftpOpenDoneCallback openCb = new OpenDoneCallback(nestingLevel);
            aftpClient_.open(path_, flag, mode, openCb);
            ed_.loop();
            // The loop has returned, so the callback has run. On success the handle is already
            // stored in aftpHandle_.
            if (openCb.getResult().isError())
            {
                throw openCb.getResult().exception();
            }
        }
        catch(Exception e)
        {
            Log.warn("Open failure: ", e);
            // Every failure, including server errors, reaches the caller as an IOException that
            // keeps only the message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * This method is always asynchronous.
     * If the error is immediate, IOException is thrown and callback is not called
     * Otherwise the result, including an error, is delivered with the callback
     * @param mode
     * @param flag
     * @param openCb The callback
     * @throws IOException on immediate error
     */
    public void open(Mode mode, int flag, AftpOpenDoneCallback openCb) throws IOException
    {
        Log.trace("open()");
        try
        {
            // The wrapper stores the handle in this file before passing the result on, so isOpen()
            // is true by the time openCb runs.
            AftpOpenDoneCallback myCb = new OpenDoneCallback(openCb);
            aftpClient_.open(path_, flag, mode, myCb);
        }
        catch(Exception e)
        {
            Log.warn("Open failure: ", e);
            throw new IOException(e.getMessage());
        }
    }

    public boolean isOpen()
    {
        return null!=aftpHandle_;
    }
    /**
     *
     * This method is always asynchronous.
     * Errors are delivered with the callback
     *
     */
    public void writeNext(ByteArrayOutputStream data, long offset, AftpWriteDoneCallback writeCb) throws IOException
    {
        writeNext(data, offset, StableHow.WILLSYNC, writeCb);
    }

    /**
     *
     * This method is always asynchronous.
     * Errors are delivered with the callback.  The file must be open.
     *
     */
    public void writeNext(ByteArrayOutputStream data, long offset, 
                StableHow stableHow, AftpWriteDoneCallback writeCb) throws IOException
    {
        Log.trace("writeNext()");
        if (aftpHandle_== null)
        {
            Log.debug("Handle not open yet. Opening before write");
            // A handle can only be obtained by a completed open, so a write on an unopened file is
            // rejected here rather than deferred.
            throw new AssertionError("Open before write can't work because the handle needs to be acquired syncronously");
        }
        
        try
        {
            if (Log.isTraceEnabled())
            {
                Log.trace("Write offset="+offset);
            }
            write(data,offset, stableHow, writeCb);
        }
        catch (Exception e)
        {
            // An immediate failure, such as a read-only handle or an oversized write, is not
            // thrown. It reaches writeCb as a queued event, like a server error would.
            AsyncResult result=new AsyncResult();
            result.exceptionIs(e);
            writeCb.setResult(result);
            ed_.addEvent(writeCb);
        }
    }

    /**
     *
     * This method is always asynchronous.
     * If the error is immediate, exception is thrown and callback is not called
     * Otherwise the result, including an error, is delivered with the callback
     * The file must be open.
     *
     */
    public void readNext(long offset, long size, AftpReadDoneCallback readCb) throws Exception
    {
        Log.trace("readNext()");
        // Unlike writeNext, errors raised while sending the request propagate to the caller.
        if (aftpHandle_== null) throw new AssertionError("Open before read can't work because the handle needs to be acquired syncronously");

        read(offset, size, readCb);
    }

    private void initClient() throws Exception
    {
        if (aftpClient_ == null)
        {
            aftpClient_ = new AftpClient();
            AftpClient.Params aftpParams = new AftpClient.Params(ed_, ip_, port_);
            aftpClient_.paramsIs(aftpParams);
            aftpClient_.startSession();
        }
    }

    /**
     * This method is always asynchronous.
     * Errors are delivered with the callback.  Does nothing if the file is not open.
     * @param cb callback
     */
    public void close(AftpOpDoneCallback cb) throws IOException
    {
        Log.trace("close()");
        if (null != aftpHandle_)
        {
            try
            {
                // syncOnClose is always true here.
                aftpHandle_.close(true, cb);
            }
            catch (Exception e)
            {
                AsyncResult result=new AsyncResult();
                result.exceptionIs(e);
                cb.setResult(result);
                ed_.addEvent(cb);
            }
            // The handle is dropped even if close failed to send, so a second close does nothing.
            aftpHandle_ = null;
        }
    }

    /**
     * This method is synchronous.
     * The file is synced on close.
     */
    public void close() throws IOException
    {
        // Same nested-loop scheme as the synchronous open: the close callback exits the level
        // entered below.
        int nestingLevel = ed_.nestingLevel() + 1;
        BlockingCloseCallback closeCb = new BlockingCloseCallback(nestingLevel);
        close(closeCb);
        try
        {
            ed_.loop();
            // The result is checked for null as well as for an error.
            if (null != closeCb.getResult() && closeCb.getResult().isError())
            {
                throw closeCb.getResult().exception();
            }
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public void clean() throws Exception
    {
        aftpClient_.endSession();
    }

    private void write(ByteArrayOutputStream data, long offset, StableHow stableHow,
                AftpWriteDoneCallback cb) throws AftpException, Exception
    {
        Log.trace("write()");
        
        WriteDoneCallback writeDone = new WriteDoneCallback(ed_, cb);
        aftpHandle_.write(offset, data, stableHow, cb);
    }

    private void read(long offset, long size, AftpReadDoneCallback cb) throws Exception
    {
        ReadDoneCallback readDone = new ReadDoneCallback(ed_, cb);
        aftpHandle_.read(offset, (int)size, readDone);
    }

    //================================================================
    private class OpenDoneCallback extends AftpOpenDoneCallback
    {
        /**
         * cb_ is null for a synchronous open. Then nestingLevel_ is the loop level to exit, and no
         * user callback is chained.
         */
        private boolean exitLoop_;
        private AftpOpenDoneCallback cb_ = null;
        private int nestingLevel_;

        public OpenDoneCallback(int nestingLevel)
        {
            cb_ = null;
            nestingLevel_ = nestingLevel;
        }

        public OpenDoneCallback(AftpOpenDoneCallback cb)
        {
            cb_ = cb;
            nestingLevel_ = 0;
        }

        @Override
        public Void invoke() throws Exception
        {
            Log.trace("OpenDoneCallback invoked");
            if (null == cb_)
            {
                // The nested loop is told to exit first, on error as well, so the blocked open()
                // always returns.
                ed_.makeLoopExit(nestingLevel_);
                if (getResult().isError())
                {
                    return null;
                }
            }
            else if (getResult().isError())
            {
                // On an asynchronous error no handle is stored. Only the user callback is queued.
                cb_.setResult(getResult());
                ed_.addEvent(cb_);
                return null;
            }
            // The handle is stored before the user callback is queued, so that callback can issue
            // reads and writes.
            aftpHandle_ = getHandle();
            if(null == aftpHandle_)
            {
                throw new AssertionError("No handle after open");
            }
            if (Log.isDebugEnabled())
            {
                Log.debug("Handle="+aftpHandle_);
            }
            if(null != cb_)
            {
                Log.trace("Invoking nested open callback");
                cb_.setResult(getResult());
                ed_.addEvent(cb_);
            }
            return null;
        }
    }
    
    private class WriteDoneCallback extends AftpWriteDoneCallback
    {
        private EventDriver ed_;
        private AftpWriteDoneCallback writeCb_;
        
        public WriteDoneCallback(EventDriver ed, AftpWriteDoneCallback cb)
        {
            ed_ = ed;
            writeCb_ = cb;
        }
        
        @Override
        public Void invoke() throws IOException
        { 
            if(Log.isTraceEnabled())
            {
                Log.trace("WriteDoneCallback invoked bytes="+getBytesWritten());
            }
            // Byte count and result are copied to the caller's callback, which then runs as a
            // separate event.
            writeCb_.setBytesWritten(getBytesWritten());
            writeCb_.setResult(getResult());
            ed_.addEvent(writeCb_);
            return null;
        }
    }
    
    private class ReadDoneCallback  extends AftpReadDoneCallback
    {
        private EventDriver ed_;
        private AftpReadDoneCallback readCb_;
        
        public ReadDoneCallback(EventDriver ed, AftpReadDoneCallback cb)
        {
            ed_ = ed;
            readCb_ = cb;
        }
        
        @Override
        public Void invoke() throws IOException
        {  
            if(Log.isTraceEnabled())
            {
                  // The data may be null, for example at end of file, so it is logged as size 0.
                  int size = null == getData() ? 0 : getData().length;         
                  Log.trace("ReadDoneCallback invoked. size="+ size);
            }
            readCb_.setResult(this.getResult());
            readCb_.setData(getData());
            ed_.addEvent(readCb_);
            return null;
        }
    }
    
    
    

    private class BlockingCloseCallback extends  AftpOpDoneCallback
    {
        private int nl_;

        public BlockingCloseCallback(int nestingLevel)
        {
            nl_ = nestingLevel;
        }

        @Override
        public Void invoke()
        {
            Log.trace("Blocing close returned");
            // Exits the nested loop entered by the synchronous close().
            ed_.makeLoopExit(nl_);
            return null;
        }
    }

    private EventDriver ed_;

    private AftpClient aftpClient_;
    private AftpHandle aftpHandle_;

    private String path_;
    private String ip_;
    private short port_;
}
