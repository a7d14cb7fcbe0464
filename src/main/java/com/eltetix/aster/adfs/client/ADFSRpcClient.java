package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.AdfsService;
import com.eltetix.aster.adfs.ChangeRFRequest;
import com.eltetix.aster.adfs.ChangeRFResponse;
import com.eltetix.aster.adfs.CloseFileRequest;
import com.eltetix.aster.adfs.CloseFileResponse;
import com.eltetix.aster.adfs.CloseSessionRequest;
import com.eltetix.aster.adfs.CloseSessionResponse;
import com.eltetix.aster.adfs.CreateDirRequest;
import com.eltetix.aster.adfs.CreateDirResponse;
import com.eltetix.aster.adfs.CreateFileRequest;
import com.eltetix.aster.adfs.CreateFileResponse;
import com.eltetix.aster.adfs.CreateLinkRequest;
import com.eltetix.aster.adfs.CreateLinkResponse;
import com.eltetix.aster.adfs.DeletePathRequest;
import com.eltetix.aster.adfs.DeletePathResponse;
import com.eltetix.aster.adfs.DentryType;
import com.eltetix.aster.adfs.FileSplitInfo;
import com.eltetix.aster.adfs.FileSplitMap;
import com.eltetix.aster.adfs.FlushFileRequest;
import com.eltetix.aster.adfs.FlushFileResponse;
import com.eltetix.aster.adfs.GetMoreSplitsRequest;
import com.eltetix.aster.adfs.GetMoreSplitsResponse;
import com.eltetix.aster.adfs.ListPathRequest;
import com.eltetix.aster.adfs.ListPathResponse;
import com.eltetix.aster.adfs.OpenFileRequest;
import com.eltetix.aster.adfs.OpenFileResponse;
import com.eltetix.aster.adfs.RenamePathRequest;
import com.eltetix.aster.adfs.RenamePathResponse;
import com.eltetix.aster.adfs.Result;
import com.eltetix.aster.adfs.SetOwnerGroupRequest;
import com.eltetix.aster.adfs.SetOwnerGroupResponse;
import com.eltetix.aster.adfs.SetPermissionsRequest;
import com.eltetix.aster.adfs.SetPermissionsResponse;
import com.eltetix.aster.adfs.SetTimesRequest;
import com.eltetix.aster.adfs.SetTimesResponse;
import com.eltetix.aster.adfs.StartSessionRequest;
import com.eltetix.aster.adfs.StartSessionResponse;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.Function;
import com.eltetix.aster.net.HttpClient;
import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcClientOnHttp;
import com.eltetix.aster.net.RpcResponseHeader;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A synchronous client for ADFS RPCs.
 * <p>
 * Each operation builds a request, sends it through the
 * AdfsService client stub and runs the event driver loop until
 * the response callback has been invoked. The response is then
 * checked and server errors are mapped to exceptions.
 */
class ADFSRpcClient implements Closeable {
    private static final Logger Log
        = Logger.getLogger(ADFSRpcClient.class);

    /** 
     * Underlying HTTP client for this service. 
     * It is created lazily by getService().
     */
    private HttpClient         httpClient_;
    
    /**
     * Event driver
     */
    private EventDriver        ed_;
    
    /**
     * Ip for interface
     */
    private String             ip_;
    
    /**
     * Port for interface
     */
    private short              port_;
    
    /**
     * Service
     */
    private AdfsService        adfsService_;
    
    /**
     * Timeout for RPCs (in msecs). Taken from the system property
     * com.eltetix.aster.adfs.rpcTimeoutSecs.
     */
    private int                 timeoutMSecs_;
 
    /**
     * Default timeout for an RPC from the client (in seconds).
     */
    private static final int DEFAULT_RPC_TIMEOUT_SECS = 300;
    
    /** 
     * An authentication session. 
     */
    public static class AuthenticatedSession {
        /**
         * The session id for this session.
         * This is a value from the server.
         */
        private String sessionId_;
        
        public String sessionId() { return sessionId_; }
        
        public AuthenticatedSession(String sessionId) {
            sessionId_ = sessionId;
        }
        
        @Override
        public String toString() {
            // A session prints as its bare server-issued id.
            return sessionId_;
        }
    };
    
    /**
     * Create a new RPC client with the given IP address and
     * port.
     * 
     * @param ip IP address to connect to
     * @param port Tcp port to connect to
     * @param ed Event driver providing event loop
     */
    public ADFSRpcClient(String ip, short port, EventDriver ed) {
        ip_ = ip;
        port_ = port;
        // The same event driver is handed to every callback. Each operation runs this driver's
        // loop on the calling thread.
        ed_ = ed;
        // The property is in seconds; RPCs take milliseconds. With no property, or a value
        // Integer.getInteger cannot parse, the default gives 300 * 1000 = 300000 ms. Setting the
        // property to 60 gives 60000 ms. The value is read once, here, so later changes to the
        // property do not affect this client.
        timeoutMSecs_ 
            = 1000 
              * Integer.getInteger(
                    "com.eltetix.aster.adfs.rpcTimeoutSecs", 
                    DEFAULT_RPC_TIMEOUT_SECS).intValue();
    }
    
    /**
     * Close the underlying HTTP client
     */
    @Override
    public synchronized void close() throws IOException {
        // Nulling the field makes a second close(), including the one from finalize(), do nothing.
        if(null != httpClient_) {
            httpClient_.close();
            httpClient_ = null;
        }
    }
    
    private boolean finalizeAssertion() {
        if(null != httpClient_) {
            String msg = "This object was not explicitly closed";
            Log.warn(msg);
        }
        return true;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        // The warning sits inside an assert, so it is only logged when assertions are enabled.
        // finalizeAssertion() always returns true, so the assert itself never fails. close() runs
        // either way and releases the HTTP client of an instance that was never closed.
        assert finalizeAssertion();
        close();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ADFS Rpc Client " + ip_ + ":" + port_;
    }
    
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
    
    @Override
    public boolean equals(Object other) {
        return other.hashCode() == hashCode();
    }
 
    /**
     * This is an overload, not an override of equals(Object). Java picks it only when the
     * argument's static type is ADFSRpcClient. Two null IPs compare equal here.
     */
    public boolean equals(ADFSRpcClient other) {
        return (null == ip_ ? null == other.ip_ : ip_.equals(other.ip_))
            && other.port_ == port_;
    }
    
    /**
     * Builds the HTTP client, the RPC layer on it and the service stub on first use, and reuses
     * them afterwards. The second check under the lock keeps two racing first calls from creating
     * two HttpClients. A failure here, such as UnknownHostException, is wrapped by each caller as
     * a ReportAndRetryException.
     */
    private AdfsService getService() throws UnknownHostException {
        if(null == adfsService_) {
            synchronized(this) {
                // Second check under lock
                if(null == adfsService_) {
                    httpClient_ = new HttpClient(ed_, ip_, port_);
                    RpcClientOnHttp rpcClient 
                        = new RpcClientOnHttp(
                                httpClient_);
                    adfsService_ = AdfsService.clientStub(rpcClient);
                }
            }
        }
        return adfsService_;
    }
    
    /**
     * Blocks the calling thread in the event driver until a callback calls makeLoopExit(). Any
     * Throwable from the loop, including Errors, is wrapped in an ADFSException. Every caller
     * wraps that again in a ReportAndRetryException, so a failing loop always surfaces as
     * retryable.
     */
    private void edLoop() throws Exception {
        try { 
            ed_.loop();
        } catch(RuntimeException e) {
            throw new ADFSException("Event driver exited due to runtime exception",
                                  e);
        } catch(Throwable e) {
            throw new ADFSException(
                          "Event driver exited due to an unexpected exception", 
                          e);
        }
    }
    
    /**
     * Completion callback shared by all operations. It records the finished Rpc and makes the
     * waiting event loop exit. It then turns the server's Result into an exception through
     * checkResponse(). Each operation subclasses it to say where its Result lives, and may supply
     * its own not-found message.
     */
    class AdfsOperationDoneCallback<Request, Response>
        implements Function.IFunc1<Void, Rpc<Request, Response>>
    {
        private EventDriver ed_;
        private String      opName_;
        private int         nl_; // nesting level
        protected Rpc<Request, Response> rpc_;
        /**
         * Path named in the default not-found message. It may be null; operations that leave it
         * null and can see PATH_NOT_FOUND override onFileNotFound(String).
         */
        protected String pathNotFoundPath_;
        
        public AdfsOperationDoneCallback(String opName, 
                                         EventDriver ed) {
            this(opName, null, ed);
        }
        
        public AdfsOperationDoneCallback(String opName, 
                                         String pathNotFoundPath,
                                         EventDriver ed) {
            opName_ = opName;
            ed_ = ed;
            // The callback is built before edLoop() enters ed_.loop(), so one more than the
            // current nesting level is the level of the loop this operation will wait in. invoke()
            // passes that level to makeLoopExit(), which aims the exit at that loop rather than at
            // whatever level happens to be running.
            nl_ = ed.nestingLevel() + 1;
            rpc_ = null;
            pathNotFoundPath_ = pathNotFoundPath;
        }
        
        @Override
        public Void invoke(Rpc<Request, Response> rpc) {
            if(Log.isDebugEnabled()) {
                Log.debug(opName_ + " callback invoked");
            }
            // A null Rpc would leave checkResponse() with nothing to inspect. It is treated as a
            // broken invariant of the RPC layer, not as a server error.
            if(null == rpc) {
                String msg = "Callback (" + opName_ + ") invoked with null argument";
                Log.fatal(msg);
                throw new AssertionError(msg);
            }
            // rpc_ is stored before the loop is told to exit. Once edLoop() returns,
            // checkResponse() and getResult() can then read it. checkResponse() asserts that it is
            // set.
            rpc_ = rpc;
            // This is what ends the wait in edLoop(). If the callback never runs, the calling
            // operation stays inside ed_.loop().
            ed_.makeLoopExit(nl_);
            return null;
        }
        
        /**
         * Get the Result object returned by the server for
         * the callback in question. The default implementation
         * throws an AssertionError so subclasses must override it.
         */
        public Result getResult() {
            throw new AssertionError("Implement me");
        }
        
        /**
         * Called when a file is not found. The default implementation
         * throws a FileNotFoundException for the path given at
         * construction.
         * 
         * @param reason server provided reason
         * @throws FileNotFoundException in almost all cases. 
         */
        protected void onFileNotFound(String reason) 
            throws FileNotFoundException 
        {
            // Uses the path given to the constructor. That path is null for callbacks built with
            // the two-argument constructor.
            onFileNotFound(pathNotFoundPath_, reason);
        }
        
        /**
         * Throws a FileNotFoundException naming the path and the
         * reason provided by the server.
         * 
         * @param path path that was not found
         * @param reason server provided reason (may be null)
         * @throws FileNotFoundException always
         */
        protected void onFileNotFound(String path, String reason) 
            throws FileNotFoundException
        {
            // Only callbacks built with a path should get here. StartSession and CloseSession are
            // built without one and do not override onFileNotFound(). A PATH_NOT_FOUND on either
            // of them trips this assert, or yields a bare "Path not found" when assertions are
            // off.
            assert null != path
                : "Unexpected FileNotFound on operation without path (or onFileNotFound not implemented)";
            // Example message: "Path not found: /a/b. Reason from server: no such entry". The
            // reason part is left out when the server gave none.
            StringBuilder msg = new StringBuilder("Path not found");
            if(null != path) {
                msg.append(": ");
                msg.append(path);
            }
            if(null != reason) {
                msg.append(". Reason from server: ");
                msg.append(reason);
            }
            throw new FileNotFoundException(msg.toString());
        }
        
        public void checkResponse() 
            throws ReportAndRetryException, 
                   SessionInvalidatedException, 
                   FileNotFoundException,
                   ADFSException
        {
            // Maps the outcome of one RPC to exactly one of four results. It returns normally only
            // for Result.Status.OK on an RPC that completed normally. Otherwise it throws
            // ReportAndRetryException (worth retrying), SessionInvalidatedException (a new session
            // is needed), FileNotFoundException, or ADFSException (retrying will not help). It
            // must only be called after edLoop() has returned.
            assert null != rpc_
                : "Don't call checkReponse() before callback is invoked";
            Result result = getResult();
            // A null result means the response, or its result, never arrived. The RPC status then
            // decides the outcome. Ok means the server finished the command without a result,
            // which retrying will not fix. Any other status is a transport failure and is reported
            // for retry.
            if(null == result) {
                // If there isn't a result, this is a failed rpc.
                if(RpcResponseHeader.RpcStatus.Ok == rpc_.responseStatus()) {
                    throw new ADFSException("Result not set by server even though command completed");
                } else {
                    // this is an rpc error
                    throw new ReportAndRetryException("RPC Error ("
                                                      + rpc_.responseStatus()
                                                      + ")"
                                                      + ": "
                                                      + rpc_.responseHeader().errorReason()
                                                      );
                }
            } else {
                // We got a result. In the case of a timeout, we may also have an 
                // RPC error as well.
                if(   (Result.Status.OK == result.status())
                   && (RpcResponseHeader.RpcStatus.Ok != rpc_.responseStatus()))
                {
                    throw new ReportAndRetryException("RPC Error ("
                                                      + rpc_.responseStatus()
                                                      + ")"
                                                      + ": "
                                                      + rpc_.responseHeader().errorReason()
                                                      );
                }
            }
            // An absent description becomes the empty string. Log lines and exception messages
            // then never contain the text "null".
            String description;
            if(result.descriptionExists()) {
                description = result.description();
            } else {
                description = "";
            }
            if(Log.isTraceEnabled()) { 
                Log.trace("status=" + result.status() 
                          + " description=" + description);
            }
            // Statuses fall into groups. The ADFSException group will fail the same way if
            // retried. The ReportAndRetryException group may succeed on a later attempt.
            // SESSIONID_NOT_FOUND means the caller needs a new session.
            switch(result.status()) {
            case OK:
                return; // nothing else to do
            case PATH_NOT_FOUND:
                Log.debug("File not found error: " + description);
                // Both onFileNotFound() implementations in the base class, and every override
                // below, throw. Control therefore never reaches the assert that follows.
                onFileNotFound(description);
                assert false : "unreachable";
                break;
            case INVALID_INPUT:
            case PATH_EXISTS:      // We may want a different exception for this
            case DIR_NOT_EMPTY:    // We may want a different exception for this
            case SERVICE_UNAVAILABLE:
            case OP_NOT_ALLOWED:
            case PERMISSION_ERROR:
            case AUTHENTICATION_ERROR:
                throw new ADFSException(result.status(),
                                        description);
            // Server timeouts are reported for retry like the other transient states. The retried
            // request may repeat an operation that already took effect.
            case OP_TIMEOUT: // refers to server timeouts (so may be rpc replay)
                                    // this may require special caution
                                    // for operations like file create
                                    // where retries need to be idempotent
            case NOT_PRIMARY:
            case BAD_CONFIG:
            case INTERNAL_ERROR:
                throw new ReportAndRetryException(result);
            case SESSIONID_NOT_FOUND:
                throw new SessionInvalidatedException(description);
            // A status this switch does not list trips the assert when assertions are on.
            // Otherwise it is reported as a non-retryable ADFSException.
            default:
                assert false : "Add check for result=" + result.status();
                // Drop into the default exception
                throw new ADFSException(result.status(), description);
            }
            // Reached only if a case breaks without throwing. That can only happen with
            // PATH_NOT_FOUND, when an override of onFileNotFound() returns normally and assertions
            // are off. The outcome is then a retryable error.
            throw new ReportAndRetryException(result);
        }
    };
    
    /**
     * Create a file at a given path. If the file exists
     * an error is returned.
     * 
     * @param session AuthenticatedSession for a session with the 
     *                ADFS. This may be null if the ADFS in question
     *                does not require authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path of file to create
     * @param blockSize block size for file. This may be null to indicate
     *          that the default block size should be used
     * @param estimatedBytes estimated number of bytes to be
     *          written (may be null).
     * @param rf replication factor for file (may be null)
     * @param perms permissions for file
     * @return the response, containing a file handle that can be used to
     *         subsequently write to the file.
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public CreateFileResponse 
    createFile(AuthenticatedSession session,
               long lastConfigVersion, 
               String path,
               Long blockSize, Long estimatedBytes,
               Integer rf, int perms) 
        throws ReportAndRetryException, 
               FileNotFoundException, 
               SessionInvalidatedException, 
               ADFSException
    {
        Log.trace("createFile()");
        AdfsOperationDoneCallback<CreateFileRequest, CreateFileResponse> callback
            = new AdfsOperationDoneCallback<CreateFileRequest, CreateFileResponse>("CreateFile",
                                                                                   path,
                                                                                   ed_) 
              {

                @Override
                public Result getResult() {
                    Rpc<CreateFileRequest, CreateFileResponse> rpc = rpc_;
                    CreateFileResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
            };
        
            // Declared outside the try so the response can be read after the loop has finished.
            Rpc<CreateFileRequest, CreateFileResponse> rpc = null;
        try {
            CreateFileRequest request = new CreateFileRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.pathIs(path);
            // Optional arguments that are null are simply not set on the request, which leaves
            // those fields absent.
            if(null != blockSize) { request.blockSizeIs(blockSize.longValue()); }
            if(null != estimatedBytes) { 
                request.estimatedBytesToWriteIs(estimatedBytes.longValue()); }
            if(null != rf) { request.rfIs(rf.intValue()); }
            // The cast keeps only the low 16 bits. 0644 is sent unchanged; a value above 0xFFFF
            // loses its high bits.
            request.permissionsIs((short) perms);
    
            AdfsService service = getService();
            rpc = service.createFileAllocateRpc();
            // Every RPC gets the same per-call timeout computed in the constructor.
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.createFile(rpc);
            edLoop();
        } catch(Exception e) {
            // Everything thrown while building, sending or waiting is reported as retryable,
            // including the ADFSException from edLoop(). checkResponse() sits outside the try so
            // its more specific exceptions reach the caller unchanged.
            throw new ReportAndRetryException(e);
        }
        
        // The server's status must be checked before the response fields are read. On any error
        // the response may be missing or incomplete.
        callback.checkResponse();
        
        CreateFileResponse response = rpc.response();
        // Server should guarantee these fields on a positive response.
      
        if(!response.handleExists()) {
            // These checks throw AssertionError directly rather than through assert. They
            // therefore run even when assertions are disabled.
            throw new AssertionError("Missing handle in create file response for path=" + path);
        }
        if(!response.infoExists()) {
            throw new AssertionError("Missing info in create file response for path=" + path);
        }
        if(!response.info().splitMapExists()) {
            throw new AssertionError("Missing splitmap in create file response path=" + path);
        }
        return response;
    }
  
    /**
     * Open a file at a given path.
     * 
     * @param session AuthenticatedSession for a session with the 
     *                ADFS. This may be null if the ADFS in question
     *                does not require authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path of file to open
     * @return the response, containing the dentry and, for regular files,
     *         a file handle.
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public OpenFileResponse 
    openFile(AuthenticatedSession session,
             long lastConfigVersion, 
             String path) 
        throws ReportAndRetryException, 
               FileNotFoundException, 
               SessionInvalidatedException, 
               ADFSException {
    
        Log.trace("openFile()");
        AdfsOperationDoneCallback<OpenFileRequest, OpenFileResponse> callback
            = new AdfsOperationDoneCallback<OpenFileRequest, OpenFileResponse>("OpenFile",
                                                                               path, 
                                                                               ed_) {
                @Override
                public Result getResult() {
                    Rpc<OpenFileRequest, OpenFileResponse> rpc = rpc_;
                    OpenFileResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
            };
        
        Rpc<OpenFileRequest, OpenFileResponse> rpc = null;
        try {
            OpenFileRequest request = new OpenFileRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.pathIs(path);

            AdfsService service = getService();
            rpc = service.openFileAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.openFile(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
        
        OpenFileResponse response = rpc.response();
  
        if(!response.dentryExists()) {
            throw new AssertionError("Missing field in open file response");
        }
        // The fields required depend on the dentry type. Regular files need a handle and file
        // info; symbolic links need link info. Any other type, such as a directory, is rejected
        // because the server should have refused to open it.
        if(response.dentry().type() == DentryType.REGULAR_FILE) {
            if(   (!response.handleExists())
                || (!response.dentry().fileExists())
              ) {
                throw new AssertionError("Missing field in open file response");
            }
            // A file of size 0 may come without a split map. Any other size must have one.
            if(   (0 != response.dentry().file().size())
               && !response.dentry().file().splitMapExists()) {
                throw new AssertionError("Splitmap missing on non-empty file");
            }
        } else if(response.dentry().type() == DentryType.SYMBOLIC_LINK) {
            if(!response.dentry().linkExists()) {
                throw new AssertionError("Missing field in open file response");
            }
        } else {
            throw new AssertionError("Open of directory should have failed");
        }
        
        return response;
    } 
    
    /**
     * Close an open file. 
     * <p>
     * Callers may (optionally) provide an incremental splitmap
     * that contains some/all splits that had been allocated 
     * but not registered into the ADFS config service. 
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param handle file handle for the open file. This must have previously
     *          been obtained from a call to create or open.
     * @param splits incremental set of splits that this client did not
     *          register into the ADFS directory service
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public void
    closeFile(AuthenticatedSession session,
              long lastConfigVersion, 
              long handle,
              List<FileSplitInfo> splits) 
        throws ReportAndRetryException,
               FileNotFoundException,
               SessionInvalidatedException,
               ADFSException {
        Log.trace("closeFile()");
        AdfsOperationDoneCallback<CloseFileRequest, CloseFileResponse> callback
            = new AdfsOperationDoneCallback<CloseFileRequest, CloseFileResponse>("CloseFile",
                                                                                 ed_) {
                @Override
                public Result getResult() {
                    Rpc<CloseFileRequest, CloseFileResponse> rpc = rpc_;
                    CloseFileResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
                // Close has only a handle, no path, so the message cannot name the file.
                @Override
                public void onFileNotFound(String reason) throws FileNotFoundException {
                    throw new FileNotFoundException("File missing. Was it deleted? "
                                                    + "Reason from server=" 
                                                    + reason
                    );
                }
            };
        
        try {
            CloseFileRequest request = new CloseFileRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.handleIs(handle);
            // A null list leaves the request's split map untouched. A non-null list, even an empty
            // one, goes through splitMapMutable() and its entries are appended in list order.
            if(null != splits) {
                FileSplitMap splitMap = request.splitMapMutable();
                Vector<FileSplitInfo> mapSplits = splitMap.splitsMutable();
                for(FileSplitInfo info : splits) {
                    mapSplits.add(info);
                }
            }

            AdfsService service = getService();
            Rpc<CloseFileRequest, CloseFileResponse> rpc = service.closeFileAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.closeFile(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
        return;
    }
    
    /**
     * Flush an open file. 
     * <p>
     * Callers may (optionally) provide an incremental splitmap
     * that contains some/all splits that had been allocated 
     * but not registered into the ADFS config service. 
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param handle file handle for the open file. This must have previously
     *          been obtained from a call to create or open.
     * @param splits incremental set of splits that this client did not
     *          register into the ADFS directory service
     *
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public void
    flushFile(AuthenticatedSession session,
              long lastConfigVersion, 
              long handle,
              List<FileSplitInfo> splits) 
        throws ReportAndRetryException,
               FileNotFoundException,
               SessionInvalidatedException,
               ADFSException {
        Log.trace("flushFile()");
        AdfsOperationDoneCallback<FlushFileRequest, FlushFileResponse> callback
            = new AdfsOperationDoneCallback<FlushFileRequest, FlushFileResponse>("FlushFile",
                                                                                 ed_) {
                @Override
                public Result getResult() {
                    Rpc<FlushFileRequest, FlushFileResponse> rpc = rpc_;
                    FlushFileResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
                // Flush has only a handle, no path, so the message cannot name the file.
                @Override
                public void onFileNotFound(String reason) throws FileNotFoundException {
                    throw new FileNotFoundException("File missing. Was it deleted? "
                                                    + "Reason from server=" 
                                                    + reason
                    );
                }
            };
        
        Rpc<FlushFileRequest, FlushFileResponse> rpc = null;
        try {
            FlushFileRequest request = new FlushFileRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.handleIs(handle);
            // Same rule as closeFile(). Null skips the split map; a non-null list is appended
            // entry by entry.
            if(null != splits) {
                FileSplitMap splitMap = request.splitMapMutable();
                Vector<FileSplitInfo> mapSplits = splitMap.splitsMutable();
                for(FileSplitInfo info : splits) {
                    mapSplits.add(info);
                }
            }

            AdfsService service = getService();
            rpc = service.flushFileAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.flushFile(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
    }

    /**
     * Get more splits for an open file
     *
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastKnownConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param handle file handle for the open file. This must have previously
     *          been obtained from a call to create or open. The file must
     *          be open for write
     * @param estimatedBytes estimated bytes that the ADFS should allocate
     *              capacity for during this operation. (may be null)
     * @return a response with a split map with more splits for the given client 
     *
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public GetMoreSplitsResponse getMoreSplits(AuthenticatedSession session,
                                               long lastKnownConfigVersion,
                                               long handle,
                                               Long estimatedBytes)
    throws ReportAndRetryException,
           FileNotFoundException,
           SessionInvalidatedException,
           ADFSException
    {
        Log.trace("getMoreSplits()");
        AdfsOperationDoneCallback<GetMoreSplitsRequest, GetMoreSplitsResponse> callback
            = new AdfsOperationDoneCallback<GetMoreSplitsRequest, GetMoreSplitsResponse>("GetMoreSplits",
                                                                                         ed_) {
                @Override
                public Result getResult() {
                    Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse> rpc = rpc_;
                    GetMoreSplitsResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
                // GetMoreSplits has only a handle, no path, so the message cannot name the file.
                @Override
                public void onFileNotFound(String reason) throws FileNotFoundException {
                    throw new FileNotFoundException("File missing. Was it deleted? "
                                                    + "Reason from server=" 
                                                    + reason
                    );
                }
            };
        
        Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse> rpc = null;
        try {
            GetMoreSplitsRequest request = new GetMoreSplitsRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastKnownConfigVersion);
            request.handleIs(handle);
            // When null, no estimate is sent.
            if(null != estimatedBytes) {
                request.estimatedBytesToWriteIs(estimatedBytes.longValue()); }

            AdfsService service = getService();
            rpc = service.getMoreSplitsAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.getMoreSplits(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
    
        callback.checkResponse();
        
        GetMoreSplitsResponse response = rpc.response();
        // A successful getMoreSplits must carry at least one split. An absent map, a null list or
        // an empty list are all treated as a broken response.
        if(   (!response.splitMapExists()) 
           || (null == response.splitMap().splits())
           || (0 == response.splitMap().splits().size())) {
            throw new AssertionError("Missing splits in response");
        }
        return response;
    }

    
    /**
     * Create a dir at path. 
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path of directory to create
     * @param permissions permission bits
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public void createDir(AuthenticatedSession session,
                          long lastConfigVersion, 
                          String path,
                          int permissions) 
        throws ReportAndRetryException, 
               FileNotFoundException, 
               SessionInvalidatedException, 
               ADFSException {
    
        Log.trace("createDir()");
        AdfsOperationDoneCallback<CreateDirRequest, CreateDirResponse> callback
            = new AdfsOperationDoneCallback<CreateDirRequest, CreateDirResponse>("CreateDir",
                                                                                 path, 
                                                                                 ed_) {
                @Override
                public Result getResult() {
                    Rpc<CreateDirRequest, CreateDirResponse> rpc = rpc_;
                    CreateDirResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
            };
    
            try  {
            CreateDirRequest request = new CreateDirRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.pathIs(path);
            // Same 16-bit narrowing as createFile(); only the low bits of permissions are sent.
            request.permissionsIs((short) permissions);
    
            AdfsService service = getService();
            Rpc<CreateDirRequest, CreateDirResponse> rpc = service.createDirAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.createDir(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
    }
    
    /**
     * Create a symbolic link from link to target. 
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastKnownConfigVersion The last known configuration version
     *                               number. This helps to ensure that
     *                               this client talks to the correct ADFS
     *                               at any end time
     * @param target target of symlink
     * @param link path of link file to create
     * @param perms permission bits for link
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public void createLink(AuthenticatedSession session,
                           long lastKnownConfigVersion,
                           String target,
                           String link,
                           int perms) 
        throws ReportAndRetryException, 
               FileNotFoundException, 
               SessionInvalidatedException, 
               ADFSException {
    
        Log.trace("createLink()");
        // Captured by the anonymous callback so a not-found message can name both paths.
        final String tgt = target;
        final String lnk = link;
        AdfsOperationDoneCallback<CreateLinkRequest, CreateLinkResponse> callback
            = new AdfsOperationDoneCallback<CreateLinkRequest, CreateLinkResponse>("CreateLink",
                                                                                   ed_) {
                @Override
                public Result getResult() {
                    Rpc<CreateLinkRequest, CreateLinkResponse> rpc = rpc_;
                    CreateLinkResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
                @Override
                protected void onFileNotFound(String reason)
                    throws FileNotFoundException 
                {
                    // Example path text: "target=/data/x link=/tmp/y", followed by the server's
                    // reason if there is one.
                    onFileNotFound("target=" 
                                   + tgt 
                                   + " link=" 
                                   + lnk, 
                                   reason);
                }
            };
    
            try  {
            CreateLinkRequest request = new CreateLinkRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastKnownConfigVersion);
            request.targetIs(target);
            request.linkIs(link);
            // Unlike the other create calls, perms is passed without a cast to short.
            request.permissionsIs(perms);
    
            AdfsService service = getService();
            Rpc<CreateLinkRequest, CreateLinkResponse> rpc = service.createLinkAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.createLink(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
    }
    
    
    /**
     * Delete path.
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastKnownConfigVersion The last known configuration version
     *                               number. This helps to ensure that
     *                               this client talks to the correct ADFS
     *                               at any end time
     * @param path path to delete
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public void deletePath(AuthenticatedSession session,
                           long lastKnownConfigVersion, 
                           String path) 
        throws ReportAndRetryException, 
               FileNotFoundException, 
               SessionInvalidatedException, 
               ADFSException {
    
        Log.trace("deletePath()");
        AdfsOperationDoneCallback<DeletePathRequest, 
                                  DeletePathResponse> callback
            = new AdfsOperationDoneCallback<DeletePathRequest, 
                                            DeletePathResponse>("DeletePath",
                                                                path, 
                                                                ed_)
            {
                @Override
                public Result getResult() {
                    Rpc<DeletePathRequest, DeletePathResponse> rpc = rpc_;
                    DeletePathResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
        };
    
        try  {
            DeletePathRequest request = new DeletePathRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastKnownConfigVersion);
            request.pathIs(path);
    
            AdfsService service = getService();
            Rpc<DeletePathRequest, 
                DeletePathResponse> rpc = service.deletePathAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.deletePath(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
    }
    
    /**
     * Rename src to dst.
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastKnownConfigVersion The last known configuration version
     *                               number. This helps to ensure that
     *                               this client talks to the correct ADFS
     *                               at any end time
     * @param src path to source
     * @param dst path to destination
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public void renamePath(AuthenticatedSession session,
                           long lastKnownConfigVersion, 
                           String src,
                           String dst) 
        throws ReportAndRetryException, 
               FileNotFoundException, 
               SessionInvalidatedException, 
               ADFSException {
    
        Log.trace("renamePath()");
        // Captured by the anonymous callback so a not-found message can name both ends of the
        // rename.
        final String source = src;
        final String dest = dst;
        AdfsOperationDoneCallback<RenamePathRequest, RenamePathResponse> callback
            = new AdfsOperationDoneCallback<RenamePathRequest, RenamePathResponse>("RenamePath",
                                                                                   ed_) {
                @Override
                public Result getResult() {
                    Rpc<RenamePathRequest, RenamePathResponse> rpc = rpc_;
                    RenamePathResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
                @Override
                protected void onFileNotFound(String reason)
                    throws FileNotFoundException 
                {
                    // Example path text: "source=/a destination=/b".
                    onFileNotFound("source=" 
                                   + source 
                                   + " destination=" 
                                   + dest, 
                                   reason);
                }
            };
    
        try  {
            RenamePathRequest request = new RenamePathRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastKnownConfigVersion);
            request.srcPathIs(src);
            request.dstPathIs(dst);
    
            AdfsService service = getService();
            Rpc<RenamePathRequest, 
                RenamePathResponse> rpc = service.renamePathAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.renamePath(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
    }
    
    /**
     * list path.
     * This signature sets the listContents flag 
     * on requests thereby returning the contents of a directory 
     * if path names a directory. 
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path to list
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public ListPathResponse 
    listPath(AuthenticatedSession session,
             long lastConfigVersion, 
             String path) 
        throws ReportAndRetryException, 
               FileNotFoundException, 
               SessionInvalidatedException, 
               ADFSException {
        // Shorthand for listing with listContents set to true.
        return listPath(session, lastConfigVersion, path, true);
    }
    
    /**
     * list path.
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path to list
     * @param listContents boolean indicating whether the contents of a
     *                    directory should be listed if path names a directory
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public ListPathResponse 
    listPath(AuthenticatedSession session,
             long lastConfigVersion, 
             String path,
             boolean listContents) 
        throws ReportAndRetryException, 
               FileNotFoundException, 
               SessionInvalidatedException, 
               ADFSException {
        if(Log.isDebugEnabled()) {
            Log.trace("listPath(" + path + ")");
        }
        AdfsOperationDoneCallback<ListPathRequest, ListPathResponse> callback
            = new AdfsOperationDoneCallback<ListPathRequest, ListPathResponse>("ListPath",
                                                                               path, 
                                                                               ed_) 
              {
                @Override
                public Result getResult() {
                    Rpc<ListPathRequest, ListPathResponse> rpc = rpc_;
                    ListPathResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                            return response.result();
                    }
                }
            };
    
        Rpc<ListPathRequest, ListPathResponse> rpc = null;
        try {
            ListPathRequest request = new ListPathRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.pathIs(path);
            request.listContentsIs(listContents);

            AdfsService service = getService();
            rpc = service.listPathAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.listPath(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        callback.checkResponse();
        // Returned after the status check only. The contents of the response are not validated
        // here.
        return rpc.response();
    }
    
    
    /**
     * Change replication factor
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path of file to change
     * @param rf replication factor
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public void changeRF(AuthenticatedSession session,
                         long lastConfigVersion, 
                         String path,
                         short rf) 
    throws ReportAndRetryException, 
           FileNotFoundException, 
           SessionInvalidatedException, 
           ADFSException {
        if(Log.isTraceEnabled()) {
            Log.trace("changeRF(" + path + ")");
        }
        AdfsOperationDoneCallback<ChangeRFRequest, ChangeRFResponse> callback
            = new AdfsOperationDoneCallback<ChangeRFRequest, ChangeRFResponse>("ChangeRF",
                                                                               path, 
                                                                               ed_) 
              {
                @Override
                public Result getResult() {
                    Rpc<ChangeRFRequest, ChangeRFResponse> rpc = rpc_;
                    ChangeRFResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                            return response.result();
                    }
                }
            };

        try { 
            ChangeRFRequest request = new ChangeRFRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.pathIs(path);
            // rf is already a short, so it is sent as given.
            request.rfIs(rf);

            AdfsService service = getService();
            Rpc<ChangeRFRequest, 
                ChangeRFResponse> rpc = service.changeRFAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.changeRF(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        callback.checkResponse();
    }
    
    /**
     * Set times.
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path of file to change
     * @param atime access time in milliseconds (may be null to not change atime)
     * @param mtime modification time in milliseconds (may be null to not change mtime)
     * @throws ReportAndRetryException
     * @throws SessionInvalidatedException 
     * @throws FileNotFoundException 
     * @throws ADFSException 
     */
    public void setTimes(AuthenticatedSession session,
                         long lastConfigVersion, 
                         String path,
                         Long atime,
                         Long mtime) 
        throws ReportAndRetryException, 
               SessionInvalidatedException, 
               FileNotFoundException, 
               ADFSException {

        Log.trace("setTimes");
        AdfsOperationDoneCallback<SetTimesRequest, SetTimesResponse> callback
            = new AdfsOperationDoneCallback<SetTimesRequest, SetTimesResponse>("SetTimes",
                                                                               path, 
                                                                               ed_) 
              {
                @Override
                public Result getResult() {
                    Rpc<SetTimesRequest, SetTimesResponse> rpc = rpc_;
                    SetTimesResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                            return response.result();
                    }
                }
            };

        try {
            SetTimesRequest request = new SetTimesRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.pathIs(path);
            // note we always send usecs
            if(null != atime) { 
                // Milliseconds to microseconds: an atime of 1500 is sent as 1500000. A null time
                // is left unset, so that time is not changed.
                request.accessTimeUsecIs(1000l * ((long)atime)); 
            }
            if(null != mtime) { 
                request.lastModificationTimeUsecIs(1000l * ((long)mtime)); 
            }

            AdfsService service = getService();
            Rpc<SetTimesRequest, SetTimesResponse> rpc = service.setTimesAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.setTimes(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        callback.checkResponse();
    }

    /**
     * Set owner and group.
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path of file to change
     * @param owner new owner (may be null to not change the owner)
     * @param group new group (may be null to not change the group)
     * @throws ReportAndRetryException 
     * @throws SessionInvalidatedException 
     * @throws FileNotFoundException 
     * @throws ADFSException 
     */
    public void setOwnerGroup(AuthenticatedSession session,
                             long lastConfigVersion, 
                             String path,
                             String owner,
                             String group) 
        throws ReportAndRetryException, 
               SessionInvalidatedException, 
               FileNotFoundException, 
               ADFSException {

        Log.trace("setOwnerGroup");
        AdfsOperationDoneCallback<SetOwnerGroupRequest, 
                                  SetOwnerGroupResponse> callback
            = new AdfsOperationDoneCallback<SetOwnerGroupRequest, 
                                            SetOwnerGroupResponse>("SetOwner",
                                                                   path, 
                                                                   ed_) 
              {
                @Override
                public Result getResult() {
                    Rpc<SetOwnerGroupRequest, SetOwnerGroupResponse> rpc = rpc_;
                    SetOwnerGroupResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                            return response.result();
                    }
                }
            };

        try {
            SetOwnerGroupRequest request = new SetOwnerGroupRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.pathIs(path);
            // A null owner or group is left unset on the request, so only the given field changes.
            if(null != owner) {
                request.ownerIs(owner);
            }
            if(null != group) {
                request.groupIs(group);
            }
            AdfsService service = getService();
            Rpc<SetOwnerGroupRequest, 
                SetOwnerGroupResponse> rpc = service.setOwnerGroupAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.setOwnerGroup(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        callback.checkResponse();
        return;
    }
    
    /**
     * Set permissions.
     * 
     * @param session an authenticated session with the ADFS. This
     *                may be null if the ADFS is not performing authentication
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @param path path of file to change
     * @param perms permission bits
     * @throws ReportAndRetryException 
     * @throws SessionInvalidatedException 
     * @throws FileNotFoundException 
     * @throws ADFSException 
     */
    public void setPermissions(AuthenticatedSession session,
                             long lastConfigVersion, 
                             String path,
                             short perms) 
        throws ReportAndRetryException, 
               SessionInvalidatedException, 
               FileNotFoundException, 
               ADFSException {

        Log.trace("setPermissions");
        AdfsOperationDoneCallback<SetPermissionsRequest, 
                                  SetPermissionsResponse> callback
            = new AdfsOperationDoneCallback<SetPermissionsRequest, 
                                            SetPermissionsResponse>("SetPermissions",
                                                                    path, 
                                                                    ed_) 
              {
                @Override
                public Result getResult() {
                    Rpc<SetPermissionsRequest, SetPermissionsResponse> rpc = rpc_;
                    SetPermissionsResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                            return response.result();
                    }
                }
            };

        try {
            SetPermissionsRequest request = new SetPermissionsRequest();
            if(null != session) {
                request.sessionIdIs(session.sessionId());
            }
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.pathIs(path);
            // perms is already a short, so it is sent as given.
            request.permsIs(perms);
            
            AdfsService service = getService();
            Rpc<SetPermissionsRequest, 
                SetPermissionsResponse> rpc = service.setPermissionsAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.setPermissions(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        callback.checkResponse();
        return;
    }
    
    /**
     * Start an ADFS session.
     *  
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * 
     * @param username username for authentication (required)
     * @param password password for authentication (only one of password or token may be provided)
     * @param token authentication token for authentication
     * @return the session returned by the server
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public AuthenticatedSession 
    startSession(long lastConfigVersion, 
                 String username, 
                 String password, 
                 String token) 
    throws ReportAndRetryException, 
           FileNotFoundException, 
           SessionInvalidatedException, 
           ADFSException {
        // Argument checks happen before any RPC is built. Giving neither password nor token is
        // accepted.
        if(null == username) {
            throw new IllegalArgumentException("username required");
        }
        if(   (null != password)
           && (null != token)) {
            throw new IllegalArgumentException("Only one of password or token may be given");
        }
    
        AdfsOperationDoneCallback<StartSessionRequest, 
                                  StartSessionResponse> callback
            = new AdfsOperationDoneCallback<StartSessionRequest, 
                                            StartSessionResponse>("StartSession",
                                                                  ed_)
              {
                  @Override
                  public Result getResult() {
                      Rpc<StartSessionRequest, StartSessionResponse> rpc = rpc_;
                      StartSessionResponse response = rpc.response();
                      if(null == response) {
                          return null;
                      } else {
                          return response.result();
                      }
                  }
              };
    
        Rpc<StartSessionRequest, StartSessionResponse> rpc = null;
        try {
            StartSessionRequest request = new StartSessionRequest();
            // No session id is set; this call is what creates one.
            request.lastKnownConfigVersionIs(lastConfigVersion);
            request.authUserIs(username);
            if(null != password) {
                request.passwordIs(password);
            }
            if(null != token) {
            request.tokenIs(token);
            }
    
            AdfsService service = getService();
            rpc = service.startSessionAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.startSession(rpc);
            edLoop();
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
        assert null != rpc;
        
        // The returned session wraps the id exactly as the server sent it.
        return new AuthenticatedSession(rpc.response().sessionId());
    }
    
    /**
     * Close an ADFS session.
     *  
     * @param session the session to close
     * @param lastConfigVersion The last known configuration version
     *                          number. This helps to ensure that
     *                          this client talks to the correct ADFS
     *                          at any end time
     * @throws ReportAndRetryException
     * @throws FileNotFoundException
     * @throws SessionInvalidatedException
     * @throws ADFSException
     */
    public void 
    closeSession(AuthenticatedSession session, long lastConfigVersion) 
    throws ReportAndRetryException, 
           FileNotFoundException, 
           SessionInvalidatedException, 
           ADFSException {
        AdfsOperationDoneCallback<CloseSessionRequest, CloseSessionResponse> callback
            = new AdfsOperationDoneCallback<CloseSessionRequest, CloseSessionResponse>("CloseSession",
                                                                                       ed_) {
                @Override
                public Result getResult() {
                    Rpc<CloseSessionRequest, CloseSessionResponse> rpc = rpc_;
                    CloseSessionResponse response = rpc.response();
                    if(null == response) {
                        return null;
                    } else {
                        return response.result();
                    }
                }
            };
        
            try {
            CloseSessionRequest request = new CloseSessionRequest();
            request.lastKnownConfigVersionIs(lastConfigVersion);
            // Unlike the other operations, the session is required here. A null session throws
            // NullPointerException on this line, and the catch below turns it into a
            // ReportAndRetryException.
            request.sessionIdIs(session.sessionId());

            AdfsService service = getService();
            Rpc<CloseSessionRequest, CloseSessionResponse> rpc = service.closeSessionAllocateRpc();
            rpc.timeoutMsecsIs(timeoutMSecs_);
            rpc.requestIs(request);
            rpc.clientResponseCallbackIs(callback);
            service.closeSession(rpc);
            edLoop();        // Wait for completion of this rpc
        } catch(Exception e) {
            throw new ReportAndRetryException(e);
        }
        
        callback.checkResponse();
        
        return;
    } 
}
