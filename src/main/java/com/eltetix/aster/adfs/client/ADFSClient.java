/*
 * Provides the client side of a file system whose namespace is split into groups registered in
 * Janus. Each public operation first checks that the client is open and used from the thread that
 * built it. It then resolves the path to the closest enclosing group and asks Janus for that
 * group's primary server. Next it reuses or opens a cached RPC client and authenticated session
 * for that server, keyed by "ip:port", and sends the request inside a RetryableOperation loop.
 * That loop reports failed nodes and refreshes the Janus config between attempts. Streams returned
 * by create and open call back into onStreamFlush, onStreamClose and SplitsGetter, and close()
 * ends every cached session and client.
 */
package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.CreateFileResponse;
import com.eltetix.aster.adfs.Dentry;
import com.eltetix.aster.adfs.DentryType;
import com.eltetix.aster.adfs.FileSplitInfo;
import com.eltetix.aster.adfs.GetMoreSplitsResponse;
import com.eltetix.aster.adfs.ListPathResponse;
import com.eltetix.aster.adfs.NewFileInfo;
import com.eltetix.aster.adfs.NewSplitInfo;
import com.eltetix.aster.adfs.OpenFileResponse;
import com.eltetix.aster.adfs.PathInfo;
import com.eltetix.aster.adfs.Result;
import com.eltetix.aster.janus.ConfigNodeInfo;
import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.Function;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A client for accessing Aster Data File Systems (ADFS) servers. This is a
 * Java client only.
 */
public class ADFSClient implements ADFSStreamFinisher {
    private static final Logger Log = Logger.getLogger(ADFSClient.class);

    /**
     * Janus service names used to build the two Janus clients; ADFS_SERVICE_NAME is also the
     * service passed when a failed node is reported.
     */
    public static final String ADFS_SERVICE_NAME = "Adfs";
    public static final String SMORE_SERVICE_NAME = "Smore";

    /**
     * Simple credentials struct.
     *
     */
    public static class Credentials {
        /**
         * Username, password and token; the constructor asserts that at most one of password and
         * token is non-null.
         */
        private String u_;
        private String p_;
        private String t_;

        /**
         * Creates credentials with no password or token, the same form the full constructor builds
         * from the user.name property when no credentials are given.
         */
        public static Credentials usernameOnly(String username) {
            return new Credentials(username, null, null);
        }

        public static Credentials withPassword(String username, String password) {
            return new Credentials(username, password, null);
        }

        public static Credentials withToken(String username, String token) {
            return new Credentials(username, null, token);
        }

        /**
         * username= adfs username password or token= adfs password or token,
         * possibly null
         */
        protected Credentials(String username, String password, String token) {
            // The assert only runs with assertions enabled; without them both a password and a
            // token would be stored.
            assert null == password || null == token;
            u_ = username;
            p_ = password;
            t_ = token;
        }

        public String username() {
            return u_;
        }

        public String password() {
            return p_;
        }

        public String token() {
            return t_;
        }

        @Override
        public String toString() {
            // Secrets are masked, so a password gives "Username=u1 password=****" and a token
            // gives "Username=u1 token=****"; with neither, only the username part appears.
            StringBuilder str = new StringBuilder("Username=");
            str.append(u_);
            if (null != p_) {
                str.append(" password=****");
            } else if (null != t_) {
                str.append(" token=****");
            }
            return str.toString();
        }
    }

    /**
     * Passed to every RPC client and stream created here, and used by finalize() to queue close()
     * as an event.
     */
    private EventDriver ed_;
    /**
     * Janus client for the ADFS service. It answers group existence, primary server lookup and
     * config version, takes node reports, and its config is refreshed between retries.
     */
    private JanusClient janusClient_;
    /**
     * Janus client for the Smore service. It is handed to every stream and is queried for
     * per-group replication factors in calculateRf.
     */
    private JanusClient janusSmoreClient_;
    private Credentials creds_;
    /**
     * RPC clients keyed by "ip:port" of the primary server; a null map is the sole marker that
     * close() has run.
     */
    private HashMap<String, ADFSRpcClient> clients_;
    /**
     * Authenticated sessions under the same "ip:port" keys as clients_, so one session per server
     * is shared by every group that server is primary for.
     */
    private HashMap<String, ADFSRpcClient.AuthenticatedSession> sessions_;
    private UnitTestEventListener tester_;
    /**
     * Id of the thread that ran the constructor; checkState rejects calls from any other thread.
     */
    private long allocatedThread_;
    /**
     * Fallbacks used when the matching system properties are absent; timeouts and delays are in
     * seconds.
     */
    private static final int DEFAULT_TIMEOUT_SECS = 600;
    private static final int DEFAULT_REPORT_DELAY_SECS = 60;
    private static final int DEFAULT_OPERATION_RETRIES = 5;
    /**
     * Octal Unix permission bits: 0640 is rw-r----- for new files and links, 0775 is rwxrwxr-x for
     * new directories.
     */
    private static final int DEFAULT_FILE_PERMS = 0640;
    private static final int DEFAULT_DIR_PERMS = 0775;

    /**
     * Constructor. Defaults user.name
     */
    public ADFSClient(EventDriver ed, String janusServerIp) throws ADFSException {
        // Port 0 and null credentials are passed on, so the username comes from the user.name
        // system property.
        this(ed, janusServerIp, (short) 0, null, null);
    }

    /**
     * Constructor. Defaults to using the user.name system property for the
     * username
     */
    public ADFSClient(EventDriver ed, String janusIp, short janusPort, Credentials creds)
            throws ADFSException {
        this(ed, janusIp, janusPort, creds, null);
    }

    /**
     * Constructor. Uses user.name if no username or credentials are specified.
     */
    public ADFSClient(EventDriver ed, String janusIp, short janusPort,
            Credentials creds, UnitTestEventListener tester)
            throws ADFSException {
        // A null credentials argument becomes a username-only login taken from the JVM's user.name
        // property.
        if (null == creds) {
            creds = Credentials.usernameOnly(System.getProperty("user.name"));
        }
        assert null != creds;
        creds_ = creds;
        // A null Janus address falls back to the loopback address 127.0.0.1.
        if (null == janusIp) {
            Log.info("janusServerIp not defined. Using localhost");
            janusIp = "127.0.0.1";
        }
        assert null != janusIp;
        ed_ = ed;
        // Both Janus clients come from ClientCache for the same host and port. Any failure is
        // rethrown as ADFSException carrying only the message text.
        try {
            janusClient_ = ClientCache.janusClient(ed_, ADFS_SERVICE_NAME,
                    janusIp, janusPort);
            janusSmoreClient_ = ClientCache.janusClient(ed_,
                    SMORE_SERVICE_NAME, janusIp, janusPort);
            assert null != janusClient_;
            assert null != janusSmoreClient_;
        } catch (Exception e) {
            Log.error("init failure: ", e);
            throw new ADFSException("Failed to initialize adfs client: "
                    + e.getMessage());
        }
        tester_ = tester;
        // Capacity 1 because a client usually talks to few servers; the maps grow as more server
        // keys are added.
        clients_ = new HashMap<String, ADFSRpcClient>(1);
        sessions_ = new HashMap<String, ADFSRpcClient.AuthenticatedSession>(1);
        // Pins the client to the constructing thread; every later checkState call compares against
        // this id.
        allocatedThread_ = Thread.currentThread().getId();
    }

    /**
     * Access the underlying event driver
     */
    public EventDriver eventDriver() {
        return ed_;
    }

    /**
     * All public methods are expected to call here.
     */
    private void checkState() {
        // The thread check comes before the closed check. It throws AssertionError, an Error, so
        // the catch (Exception) blocks in the operations do not swallow it.
        long tId = Thread.currentThread().getId();
        if (allocatedThread_ != tId) {
            AssertionError ex = new AssertionError("This stream was allocated in thread "
                    + allocatedThread_
                    + " but is being used in thread "
                    + tId);
            Log.fatal("Illegal use of object between threads", ex);
            throw ex;
        }
        // Closed means clients_ is null, so any operation after close() fails here before
        // contacting Janus.
        if (isClosed()) {
            throw new IllegalStateException("This ADFS client is closed");
        }
    }

    public Credentials credentials() {
        return creds_;
    }

    /**
     * Call this when doing adfs operations is finished
     */
    public synchronized void close() {
        // A second close() finds clients_ null and returns without the thread check.
        if (null != clients_) {
            // Closing from a thread other than the constructing one throws here, leaving all
            // clients and sessions open.
            checkState();
            ADFSRpcClient client;
            ADFSRpcClient.AuthenticatedSession s;
            // Failures closing one session or client are logged and ignored, so the loop still
            // reaches every remaining server key.
            for (String key : clients_.keySet()) {
                client = clients_.get(key);
                s = null;
                if (null != sessions_) {
                    s = sessions_.get(key);
                }
                if (null != client && null != s) {
                    try {
                        // The session close carries the current Janus config version. If reading
                        // that version fails, the catch below logs it like any other close
                        // failure.
                        client.closeSession(s, janusConfigVersion());
                    } catch (final Exception e) {
                        Log.warn("Failure to close session " + s
                                + " to " + client);
                    }
                }
                try {
                    client.close();
                } catch (IOException ioe) {
                    Log.warn("Failed to close rpc client. Ignoring.");
                }
            }
            // Both maps are nulled together; isClosed() checks only clients_.
            sessions_ = null;
            clients_ = null;
        }
    }

    private boolean isClosed() {
        // Closed state derives entirely from clients_ being null; there is no separate flag.
        return null == clients_;
    }

    /**
     * Always returns true so it can sit inside an assert. The warning is logged only when
     * assertions are enabled.
     */
    private boolean finalizeAssertion() {
        if (!isClosed()) {
            final String msg = "This object was not explicitly closed";
            Log.warn(msg);
        }
        return true;
    }

    /**
     * This assists with client cleanup for callers who are not properly
     * closing the client.
     */
    @Override
    protected void finalize() throws Throwable {
        // close() is queued on the event driver instead of being called on the finalizer thread.
        // If the driver's thread is not the constructing one, checkState inside close() throws
        // when the event runs; if the client is already closed, close() returns at once.
        assert finalizeAssertion();
        Log.trace("Added close event in finalizer");
        ed_.addEvent(new Function.IFunc0<Void>() {
            public Void invoke() {
                ADFSClient.this.close();
                return null;
            }
        });
        super.finalize();
    }

    // ///////////////////////////////////////////////////////////////////////
    abstract class RetryableOperation<R> {
        /**
         * Shared retry frame for every operation here. Subclasses implement attempt() and run()
         * repeats it. opName_ is the concrete subclass's simple name, for example
         * "CreateOperation", and is used only in log lines.
         */
        public RetryableOperation(int maxRetries, int timeoutSecs) {
            timeoutSecs_ = timeoutSecs;
            maxRetries_ = maxRetries;
            opName_ = this.getClass().getSimpleName();
            originalException_ = null;
        }

        /**
         * @return result if successful
         * @throws FileNotFoundException result was not found
         * @throws ADFSException
         *             if the system is unable to complete the request
         */
        public R run() throws ADFSException, FileNotFoundException {
            // Computes an absolute deadline. A 600 second timeout gives endTime = startTime +
            // 600000 ms; the long literal keeps the multiplication from overflowing int.
            final long startTime = System.currentTimeMillis();
            final long endTime = startTime + timeoutSecs_ * 1000L;
            originalException_ = null;
            // Ends at whichever comes first, maxRetries_ attempts or the deadline. The deadline is
            // only checked after a failed attempt, so one slow attempt can run past it; with
            // maxRetries_ of 5 there are at most 5 attempts.
            for (int retry = 0; retry < maxRetries_; retry++) {
                try {
                    if (Log.isTraceEnabled()) {
                        Log.trace("Running: " + opName_);
                    }
                    // Only SessionInvalidatedException and ReportAndRetryException lead to another
                    // attempt; ADFSException, FileNotFoundException and runtime exceptions leave
                    // run() at once.
                    final R r = this.attempt();
                    assert null != failureGroupId_ : "Coding bug: Failure group id was not set for "
                            + opName_;
                    return r;
                } catch (SessionInvalidatedException e) {
                    Log.info("Session is invalid. Attempting to start a new one");
                    assert null != failureGroupId_ : "Coding bug: Failure group id was not set for "
                            + opName_;
                    ADFSClient.this.startSessionForGroup(failureGroupId_, true);
                } catch (ReportAndRetryException e) {
                    Log.debug("Caught reportandretry exception. Reporting node");
                    onReportAndRetry(e);
                }
                Log.info("Retry attempt (" + opName_ + ") #" + retry);
                // The test hook is told about each retry before the deadline check, so it also
                // fires for the attempt that used up the time.
                if (null != tester_) {
                    tester_.onOperationRetry();
                }
                final long curTime = System.currentTimeMillis();
                if (curTime >= endTime) {
                    Log.info("Timeout reached for operation (" + opName_ + ")");
                    break;
                }
            }  // end for retry
            // The cause is the first ReportAndRetryException seen, or null if every failure was a
            // session invalidation.
            throw new ADFSException(
                    "Operation timeout or retry maximum reached",
                    originalException_);
        }

        /**
         * Implementations call setFailureNode(groupId) before anything that can throw a retryable
         * exception; run() and onReportAndRetry rely on failureGroupId_ being set.
         */
        protected abstract R attempt() throws ADFSException,
                FileNotFoundException, ReportAndRetryException,
                SessionInvalidatedException;

        /**
         * Records the group's current primary server so a later failure can be reported to Janus
         * against it. If the lookup fails, only a log entry is written and the previous group and
         * node values stay in place.
         */
        protected void setFailureNode(String groupId) {
            try {
                failureNodeInfo_ = janusClient_.primaryServerInfo(groupId, false);
                assert null != failureNodeInfo_;
                failureGroupId_ = groupId;
	        } catch (Exception e) {
                Log.error("Unexpected failure setting failure node. "
                        + "Operation failures will not be reported to Janus",
                        e);
	        }
        }

        /**
         * Decides how to recover before the next attempt: a refresh only, or a report, a pause and
         * then a refresh.
         */
        private void onReportAndRetry(ReportAndRetryException e)
                throws ADFSException {
            assert null != failureGroupId_ : "Coding bug: Failure group id was not set for "
                    + opName_;
            if (Log.isDebugEnabled()) {
                Log.debug("ReportAndRetryException: " + e);
            }
            // Keeps only the first failure, so the exception that finally ends run() points at the
            // initial cause, not the last retry.
            if (null == originalException_) {
                originalException_ = e;
            }
            try {
                Result result = e.result();
                // BAD_CONFIG and NOT_PRIMARY mean the client's view of the config is stale, so
                // only the config is refreshed and no node is reported or waited on.
                if (null != result
                        && (Result.Status.BAD_CONFIG == result.status() || Result.Status.NOT_PRIMARY == result
                        .status())) {
                    Log.info("Refreshing janus config before operation retry");
                    janusClient_.refreshConfig();
                } else {
                    // Any other failure status, or a null result, reports the recorded primary to
                    // Janus. The thread then waits before refreshing so Janus has time to act on
                    // the report.
                    janusClient_.reportNode(ADFS_SERVICE_NAME,
                            failureNodeInfo_, failureGroupId_);
                    final int reportDelay = Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.delay_after_report_secs",
                                    DEFAULT_REPORT_DELAY_SECS);
                    Log.debug("Delaying for " + reportDelay + " seconds");
                    // Blocks the calling thread. The delay_after_report_secs property overrides
                    // the 60 second default; a value of 5 sleeps 5000 ms.
                    Thread.sleep(reportDelay * 1000);
                    Log.trace("Report delay complete. Refreshing janus config");
                    janusClient_.refreshConfig();
                }
            } catch (final Exception ex) {  // no retryable failures here
                final String msg = "Unexpected retry error. Throwing original error";
                Log.error(msg, ex);
                throw new ADFSException(msg, e);
            }
        }

        private String opName_;
        private Exception originalException_;
        private int timeoutSecs_;
        private int maxRetries_;
        /**
         * Group and primary node of the most recent setFailureNode call, reused by each retry of
         * the same operation.
         */
        private ConfigNodeInfo failureNodeInfo_;
        private String failureGroupId_;
    }

    /**
     * @return the current config version in hand
     */
    private long janusConfigVersion() throws ADFSException {
        // Any Janus failure while reading the known config version becomes an ADFSException, which
        // run() does not retry.
        try {
            return janusClient_.lastKnownConfigVersion();
        } catch (final Exception e) {
            throw new ADFSException(e);
        }
    }

    /**
     * Ties an RPC client to the session opened on that same server; both are asserted non-null.
     */
    protected static class ClientSessionPair {
        public ClientSessionPair(ADFSRpcClient client,
                ADFSRpcClient.AuthenticatedSession session) {
            assert null != client;
            assert null != session;
            client_ = client;
            session_ = session;
        }

        public ADFSRpcClient client() {
            return client_;
        }

        public ADFSRpcClient.AuthenticatedSession session() {
            return session_;
        }

        private ADFSRpcClient.AuthenticatedSession session_;
        private ADFSRpcClient client_;
    }

    /**
     * Looks up the primary server of a group, then reuses or creates the cached RPC client and
     * session for it. Every other operation here reaches this through startSessionForGroup.
     */
    class StartSessionOperation extends RetryableOperation<ClientSessionPair> {
        public StartSessionOperation(String groupId, boolean forceRefresh) {
            // Each limit is resolved in order: a per-operation system property, then the general
            // operation_* property, then the class default. Integer.getInteger falls back when a
            // property is missing or not a valid integer.
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.StartSession.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.StartSession.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            groupId_ = groupId;
            forceRefresh_ = forceRefresh;
        }

        @Override
        protected ClientSessionPair attempt() throws ADFSException,
                FileNotFoundException, ReportAndRetryException,
                SessionInvalidatedException {
            // The failure node is recorded before the Janus lookup so a ReportAndRetryException
            // from the server lookup or session start is reported against this group.
            setFailureNode(groupId_);
            try {
                InetSocketAddress addr = janusClient_.primaryServerAddress(
                        groupId_, true);
                // A null address means Janus knows no live primary. The ADFSException raised here
                // is wrapped again below and is not retried.
                if (null == addr) {
                    throw new ADFSException(
                            "No primary server alive for group: " + groupId_);
                }
                final String ip = addr.getAddress().getHostAddress();
                final short port = (short) addr.getPort();
                if (null == ip || -1 == port) {
                    throw new ADFSException(
                            "Unexpected failure determining target server for group "
                                    + groupId_);
                }
                if (Log.isDebugEnabled()) {
                    Log.debug("Group " + groupId_ + " will use adfs server "
                            + ip + ":" + port);
                }
                final String key = ip + ":" + port;
                ADFSRpcClient client = null;
                // On a forced refresh the cached client is closed and replaced; otherwise an
                // existing client is reused and a new one is only built when none is cached.
                synchronized(clients_) {
                    client = clients_.get(key);
                    if (null != client && forceRefresh_) {
                        client.close();
                        client = null;
                    }
                    if (null == client) {
                        client = new ADFSRpcClient(ip, port, ed_);
                        clients_.put(key, client);
                    }
                }
                assert null != client;
                ADFSRpcClient.AuthenticatedSession session = null;
                synchronized(sessions_) {
                    session = sessions_.get(key);
                    // A new session is started when none is cached for the server or when a
                    // refresh is forced. Otherwise the session already opened on that server is
                    // returned.
                    if (null == session || forceRefresh_) {
                        session = client.startSession(
                                janusConfigVersion(), creds_.username(),
                                creds_.password(), creds_.token());
                        if (Log.isDebugEnabled()) {
                            Log.debug("New session started: " + session);
                        }
                        sessions_.put(key, session);
                    } else {
                        if (Log.isDebugEnabled()) {
                            Log.debug("Re-using existing session: " + session);
                        }
                    }
                }
                assert null != session;
                return new ClientSessionPair(client, session);
            } catch (final ReportAndRetryException e) {
                throw e;
            } catch (final Exception e) {
                throw new ADFSException(e);
            }
        }

        private String groupId_;
        private boolean forceRefresh_;
    }

    /**
     * Normal entry point: reuses whatever client and session are cached for the group's primary
     * server.
     */
    protected ClientSessionPair startSessionForGroup(String groupId)
            throws FileNotFoundException, ADFSException {
        return startSessionForGroup(groupId, false);
    }

    /*
     * Find a server to use for the specified group and start a client session
     */
    protected ClientSessionPair startSessionForGroup(String groupId,
            boolean forceRefresh)
            throws FileNotFoundException, ADFSException {
        // Runs its own retry loop with its own limits. When called from another operation's
        // attempt(), the two loops nest and their retries multiply.
        return new StartSessionOperation(groupId, forceRefresh).run();
    }

    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Search up the directory hierarchy for the group that is responsible for
     * the specified path.
     *
     * @param filepath
     *                to check
     * @return the name of the group in Janus. This will be the closest
     *         directory to the filepath.
     */
    protected String pathToGroup(ADFSFilepath filepath, boolean failIfNotFound)
            throws ADFSException {
        if (null == filepath) {
            throw new IllegalArgumentException("file name/path required");
        }
        if (Log.isDebugEnabled()) {
            Log.debug("Resolving group for " + filepath);
        }
        // Walks from the given path upward through parent(), asking Janus once per level whether a
        // group has exactly that path. For example /data/x/f is checked itself, then each parent
        // in turn, and the first match wins; the walk stops when parent() returns null.
        ADFSFilepath pathToCheck = filepath;
        while (null != pathToCheck) {
            if (Log.isTraceEnabled()) {
                Log.trace("Path to check=" + pathToCheck);
            }
            try {
                if (!janusClient_.groupExists(pathToCheck.path())) {
                    pathToCheck = pathToCheck.parent();
                    continue;
                }
                if (Log.isDebugEnabled()) {
                    Log.debug("Group " + pathToCheck.path()
                            + " will be used for " + filepath);
                }
                return pathToCheck.path();
            } catch (final Exception e) {
                throw new ADFSException("Unexpected janus error", e);
            }
        }
        Log.warn("No group found for path=" + filepath);
        // Every caller here passes true, so none of them receives the null return.
        if (failIfNotFound) {
            throw new ADFSException(
                    "/ directory not initialized in this system");
        }
        return null;
    }

    /*
     * Create the specified item.
     */
    public OutputStream create(ADFSFilepath filepath) throws ADFSException,
            FileNotFoundException {
        // Block size, size estimate and replication factor go to the server as null, with default
        // file permissions.
        return create(filepath, null, null);
    }

    public OutputStream create(ADFSFilepath filepath, Long blockSize)
            throws ADFSException, FileNotFoundException {
        return create(filepath, blockSize, null, null);
    }

    public OutputStream create(ADFSFilepath filepath, Long blockSize,
            Long estimatedBytes) throws ADFSException, FileNotFoundException {
        return create(filepath, blockSize, estimatedBytes, null);
    }

    /**
     * Creates a file on the group owning its path and wraps the returned handle and initial splits
     * in an output stream.
     */
    class CreateOperation extends RetryableOperation<OutputStream> {
        public CreateOperation(ADFSFilepath filepath, Long blockSize,
                Long estimatedBytes, Integer rf, int perms,
                ADFSStreamFinisher finisher) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.CreateFile.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.CreateFile.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
            blockSize_ = blockSize;
            estimatedBytes_ = estimatedBytes;
            rf_ = rf;
            finisher_ = finisher;
            perms_ = perms;
        }

        @Override
        protected OutputStream attempt() throws ADFSException,
                FileNotFoundException, ReportAndRetryException,
                SessionInvalidatedException {
            // The group, the failure node and the session are resolved again on every attempt, so
            // a retry after a config refresh targets the new primary.
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            final CreateFileResponse response = cs.client().createFile(
                    cs.session(), janusConfigVersion(),
                    filepath_.path(), blockSize_,
                    estimatedBytes_, rf_, perms_);
            final NewFileInfo info = response.info();
            if (Log.isDebugEnabled()) {
                Log.debug("File " + filepath_.path()
                        + " created with handle " + response.handle()
                        + " num splits=" + info.splitMap().splits().size());
            }
            // The stream keeps the config version and RPC client used here. onStreamFlush and
            // onStreamClose compare them later to decide if the handle is still valid. The
            // SplitsGetter lets the stream ask the same group for more splits on this handle.
            return new ADFSOutputStream(janusSmoreClient_, janusConfigVersion(),
                    cs.client(), response.handle(),
                    filepath_.path(), finisher_, ed_, info.blockSize(),
                    info.splitMap().splits(),
                    new SplitsGetter(response.handle(), groupId));
        }

        private ADFSFilepath filepath_;
        private Long blockSize_;
        private Long estimatedBytes_;
        private Integer rf_;
        private ADFSStreamFinisher finisher_;
        private int perms_;
    }

    public OutputStream create(ADFSFilepath filepath, Long blockSize,
            Long estimatedBytes, Integer rf) throws ADFSException,
            FileNotFoundException {
        // No explicit permissions means 0640.
        return create(filepath, blockSize, estimatedBytes, rf, DEFAULT_FILE_PERMS);
    }

    public synchronized OutputStream create(ADFSFilepath filepath, Long blockSize,
            Long estimatedBytes, Integer rf, int perms)
                throws ADFSException, FileNotFoundException {
        // Public methods are synchronized and call checkState before building the operation, so a
        // closed client never reaches the network.
        checkState();
        return new CreateOperation(filepath, blockSize, estimatedBytes, rf,
                perms,
                this).run();
    }

    // ////////////////////////////////////////////////////////////////////////
    class OpenOperation extends RetryableOperation<ADFSInputStream> {
        /**
         * Public entry starts the symbolic link count at 0.
         */
        public OpenOperation(ADFSFilepath filepath,
                ADFSStreamFinisher finisher) {
            this(filepath, 0, finisher);
        }

        protected OpenOperation(ADFSFilepath filepath, int symlinkCount,
                ADFSStreamFinisher finisher) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.OpenFile.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.OpenFile.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
            symlinkCount_ = symlinkCount;
            finisher_ = finisher;
        }

        @Override
        protected ADFSInputStream attempt() throws ADFSException,
                FileNotFoundException, ReportAndRetryException,
                SessionInvalidatedException {
            // Each link hop opens a nested OpenOperation with the count raised by one. The
            // operation that would follow a 17th link fails here; a chain back to the start
            // therefore stops after 17 opens.
            if (symlinkCount_ > 16) {
                throw new ADFSException(
                        "Too many symbolic links detected. Circular ref?");
            }
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            final OpenFileResponse response = cs.client().openFile(
                    cs.session(), janusConfigVersion(), filepath_.path());
            if (Log.isDebugEnabled()) {
                Log.debug("File " + filepath_.path()
                        + " opened with handle " + response.handle());
            }
            // A regular entry becomes an input stream of the reported size. When the dentry has no
            // split map, a null split list is passed on.
            if (DentryType.SYMBOLIC_LINK != response.dentry().type()) {
                final Dentry.File file = response.dentry().file();
                List<FileSplitInfo> splits = null;
                if (null != file.splitMap()) {
                    splits = file.splitMap().splits();
                }
                return new ADFSInputStream(janusSmoreClient_,
                        response.handle(),
                        filepath_.path(),
                        ed_,
                        file.size(),
                        splits,
                        finisher_);
            } else {
                // A link is resolved by opening its target as a new path with its own retry loop
                // and budget. The group of the target is resolved afresh, so the target may live
                // on a different server.
                final String target = response.dentry().link().target();
                Log.info(filepath_.path()
                        + " is a link. Resolving to " + target);
                return new OpenOperation(new ADFSFilepath(target),
                        symlinkCount_ + 1,
                        finisher_).run();
            }
        }

        private ADFSFilepath filepath_;
        private int symlinkCount_;
        private ADFSStreamFinisher finisher_;
    }

    public synchronized ADFSInputStream open(ADFSFilepath filepath)
            throws ADFSException, FileNotFoundException {
        checkState();
        return new OpenOperation(filepath, this).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    public synchronized OutputStream append(ADFSFilepath path) throws ADFSException {
        // The state check runs first, so a closed client or wrong thread reports that error rather
        // than "Not supported"; otherwise this always throws.
        checkState();
        throw new ADFSException("Not supported");
    }

    // ///////////////////////////////////////////////////////////////////////
    class UnlinkOperation extends RetryableOperation<Void> {
        /**
         * Limits come from the DeletePath properties, the same names RmdirOperation reads.
         */
        public UnlinkOperation(ADFSFilepath path) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.DeletePath.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.DeletePath.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            path_ = path;
        }

        @Override
        protected Void attempt() throws ADFSException, FileNotFoundException,
                ReportAndRetryException, SessionInvalidatedException {
            // Deletes the path through the group owning it. The request is the same deletePath
            // call RmdirOperation sends.
            final String groupId = pathToGroup(path_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            cs.client().deletePath(cs.session(), janusConfigVersion(),
                    path_.path());
            return null;
        }

        private ADFSFilepath path_;
    }

    public synchronized void unlink(ADFSFilepath path) throws ADFSException,
            FileNotFoundException {
        checkState();
        new UnlinkOperation(path).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class RenameOperation extends RetryableOperation<Void> {
        /**
         * Fixed limits of 5 attempts and 20 seconds; unlike the other operations, rename reads no
         * system properties.
         */
        private static final int MAX_RETRIES = 5;
        private static final int TIMEOUT_SECS = 20;

        public RenameOperation(ADFSFilepath src, ADFSFilepath dst) {
            super(MAX_RETRIES, TIMEOUT_SECS);
            src_ = src;
            dst_ = dst;
        }

        @Override
        protected Void attempt() throws ADFSException, FileNotFoundException,
                ReportAndRetryException, SessionInvalidatedException {
            // A null destination throws IllegalArgumentException, which run() does not retry.
            if (null == dst_) {
                throw new IllegalArgumentException("Destination required");
            }
            assert null != src_;
            assert null != dst_;
            // Identical paths and renaming the root are refused before any Janus or server call.
            if (src_.path().equals(dst_.path())) {
                throw new ADFSException(
                        "Source and destination cannot be the same");
            } else if (src_.isRoot()) {
                throw new ADFSException(
                        "Rename of / is not possible");
            }
            // If the destination is an existing directory, the source is moved inside it under its
            // own basename, so /a/f.txt to the directory /b becomes /b/f.txt. A destination that
            // does not exist is used as given. The updated dst_ persists, so a retry stats the
            // already extended path.
            try {
                final ADFSStat fStat = stat(dst_);
                if (DentryType.DIRECTORY == fStat.type()) {
                    final ADFSFilepath newDst = dst_.append(src_.basename());
                    if (Log.isDebugEnabled()) {
                        Log.debug("Destination " + dst_
                                + " is a directory. Assuming destination should be: "
                                + newDst);
                    }
                    dst_ = newDst;
                }
            } catch (final FileNotFoundException e) {
                // ignore
            }
            // The request goes to the group owning the source path; the destination is only sent
            // as a path string.
            final String groupId = pathToGroup(src_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            cs.client().renamePath(cs.session(), janusConfigVersion(),
                    src_.path(), dst_.path());
            return null;
        }

        private ADFSFilepath src_;
        private ADFSFilepath dst_;
    }

    public synchronized void rename(ADFSFilepath src, ADFSFilepath dst) throws ADFSException,
            FileNotFoundException {
        checkState();
        new RenameOperation(src, dst).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class LinkOperation extends RetryableOperation<Void> {
        public LinkOperation(ADFSFilepath target, ADFSFilepath link,
                int perms) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.CreateLink.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
	                                DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.CreateLink.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            target_ = target;
            link_ = link;
            perms_ = perms;
        }

        @Override
        protected Void attempt() throws ADFSException, FileNotFoundException,
                ReportAndRetryException, SessionInvalidatedException {
            if (null == link_) {
                throw new IllegalArgumentException("Link required");
            }
            // The group is chosen from the target path, not from where the link itself is created.
            final String groupId = pathToGroup(target_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            cs.client().createLink(cs.session(), janusConfigVersion(), 
                    target_.path(), link_.path(), perms_);
            return null;
        }

        private ADFSFilepath target_;
        private ADFSFilepath link_;
        private int perms_;
    }

    public void link(ADFSFilepath target, ADFSFilepath link) throws ADFSException,
            FileNotFoundException {
        // This overload checks state, then calls the three-argument version, which runs the
        // operation without a checkState of its own.
        checkState();
        link(target, link, DEFAULT_FILE_PERMS);
    }

    public synchronized void link(ADFSFilepath target, ADFSFilepath link,
            int perms) throws ADFSException,
            FileNotFoundException {
        new LinkOperation(target, link, perms).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class MkdirOperation extends RetryableOperation<Void> {
        public MkdirOperation(ADFSFilepath filepath, int perms) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.Mkdir.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.Mkdir.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            // perms are the Unix mode bits sent with createDir.
            filepath_ = filepath;
            perms_ = perms;
        }

        @Override
        protected Void attempt() throws ADFSException, FileNotFoundException,
                ReportAndRetryException, SessionInvalidatedException {
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            // If the resolved group is exactly this path, Janus already has a group for the
            // directory, so it is rejected before any server call.
            if (groupId.equals(filepath_.path())) {
                throw new ADFSException(
                        "Directory already exists: " + filepath_.path());
            }
            final ClientSessionPair cs = startSessionForGroup(groupId);
            cs.client().createDir(cs.session(), janusConfigVersion(), 
                    filepath_.path(), perms_);
            return null;
        }

        private ADFSFilepath filepath_;
        private int perms_;
    }

    public synchronized void mkdir(ADFSFilepath filepath) throws ADFSException,
            FileNotFoundException {
        // No explicit permissions means 0775; the synchronized lock is held while the two-argument
        // overload runs.
        mkdir(filepath, DEFAULT_DIR_PERMS);
    }

    public void mkdir(ADFSFilepath filepath, int perms) throws ADFSException,
            FileNotFoundException {
        checkState();
        new MkdirOperation(filepath, perms).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class RmdirOperation extends RetryableOperation<Void> {
        /**
         * Limits come from the RmDir properties; the request is the same deletePath call used by
         * unlink.
         */
        public RmdirOperation(ADFSFilepath filepath) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.RmDir.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.RmDir.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
        }

        @Override
        protected Void attempt() throws ADFSException, FileNotFoundException,
                ReportAndRetryException, SessionInvalidatedException {
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            cs.client().deletePath(cs.session(), janusConfigVersion(), filepath_
                    .path());
            return null;
        }

        private ADFSFilepath filepath_;
    }

    public synchronized void rmdir(ADFSFilepath filepath) throws ADFSException,
            FileNotFoundException {
        checkState();
        new RmdirOperation(filepath).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class LsOperation extends RetryableOperation<List<ADFSStat>> {
        /**
         * Lists a directory's entries or a single file as ADFSStat values sorted by path.
         */
        public LsOperation(ADFSFilepath filepath) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.ListPath.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.ListPath.timeout_secs",
                                    Integer
                                            .getInteger(
                                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
        }

        @Override
        protected List<ADFSStat> attempt() throws ADFSException,
                FileNotFoundException, ReportAndRetryException,
                SessionInvalidatedException {
            // Determine if it's a file or directory entry
            final ADFSStat fStat = stat(filepath_);
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            final ListPathResponse response = cs.client().listPath(
                    cs.session(), janusConfigVersion(), filepath_.path());
            if (!response.pathsExists()) {
                throw new AssertionError("paths missing from response");
            }
            final List<PathInfo> infos = response.paths().entries();
            // The vector starts at the listed entry count and receives exactly one ADFSStat per
            // PathInfo.
            final Vector<ADFSStat> result = new Vector<ADFSStat>(infos.size());
            if (Log.isTraceEnabled()) {
                Log.trace("Entry list follows for " + filepath_.path());
            }
            ADFSFilepath entry;
            for (final PathInfo info : infos) {
                // A directory's entries are named by appending each returned name to the directory
                // path. A file must come back as exactly one entry, which keeps the given path.
                if (DentryType.DIRECTORY == fStat.type()) {
                    entry = filepath_.append(info.name());
                } else {
                    if (1 != infos.size()) {
                        throw new AssertionError(
                                "Should only have receivd one entry");
                    }
                    entry = filepath_;
                }
                if (Log.isTraceEnabled()) {
                    Log.trace("name: " + info.name());
                    Log.trace("entry: " + entry.path());
                }
                // Each entry's replication factor is computed here, costing one Smore query per
                // split of each listed file.
                result.add(new ADFSStat(entry, info.dentry(), calculateRf(info.dentry())));
            } // end for info
            // Sorted by String.compareTo on the full path, which compares UTF-16 code units, so
            // "B" comes before "a".
            Collections.sort(result, new ADFSStatComparator());
            return result;
        } // end attempt

        private ADFSFilepath filepath_;

        private class ADFSStatComparator implements Comparator<ADFSStat> {
            public int compare(ADFSStat left, ADFSStat right) {
                return left.path().path().compareTo(right.path().path());
            }
        }
    }

    public synchronized List<ADFSStat> list(ADFSFilepath filepath)
            throws ADFSException,
            FileNotFoundException {
        checkState();
        return new LsOperation(filepath).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class ExistsOperation extends RetryableOperation<Boolean> {
        /**
         * Reads the ListPath property names, so exists shares retry limits with list and stat.
         */
        public ExistsOperation(ADFSFilepath filepath) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.ListPath.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.ListPath.timeout_secs",
                                    Integer
                                            .getInteger(
                                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
        }

        @Override
        protected Boolean attempt() throws ADFSException,
                FileNotFoundException, ReportAndRetryException,
                SessionInvalidatedException {
            // Group resolution is outside the try: a Janus failure there surfaces as
            // ADFSException, not as false.
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            try {
                final ClientSessionPair cs = startSessionForGroup(groupId);
                final ListPathResponse response = cs.client().listPath(
                        cs.session(), janusConfigVersion(), filepath_.path());
                if (!response.pathsExists()) {
                    throw new AssertionError("paths missing from response");
                }
                return true;
            } catch (final ReportAndRetryException e) {
                throw e;
            } catch (final FileNotFoundException e) {
                Log.debug("Assuming file doesn't exist. Failure="
                        + e.getMessage());
                return false;
            }
        } // end attempt()

        private ADFSFilepath filepath_;
    }

    public synchronized boolean exists(ADFSFilepath filepath) throws ADFSException {
        checkState();
        try {
            // attempt() turns every FileNotFoundException into false, so the catch below is only
            // for the checked exception run() declares.
            return new ExistsOperation(filepath).run().booleanValue();
        } catch (final FileNotFoundException e) {
            throw new AssertionError("FileNotFoundException should never happen");
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    class ChangeRFOperation extends RetryableOperation<Boolean> {
        /**
         * rf is the replication factor sent to the server for the path.
         */
        public ChangeRFOperation(ADFSFilepath filepath, short rf) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.ChangeRF.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.ChangeRF.timeout_secs",
                                    Integer
                                            .getInteger(
                                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
            rf_ = rf;
        }

        @Override
        protected Boolean attempt() throws ADFSException,
                FileNotFoundException, ReportAndRetryException,
                SessionInvalidatedException {
            Log.trace("changeRF()");
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            // Only ReportAndRetryException is retried. Any other failure,
            // SessionInvalidatedException included, is logged and returns false, so callers see
            // false rather than an exception.
            try {
                final ClientSessionPair cs = startSessionForGroup(groupId);
                cs.client().changeRF(cs.session(), janusConfigVersion(), filepath_.path(), rf_);
                return true;
            } catch (final ReportAndRetryException e) {
                throw e;
            } catch (final Exception e) {
                Log.error("change RF failure: " + e.getMessage());
                return false;
            }
        } // end attempt()

        private ADFSFilepath filepath_;
        private short rf_;
    }

    public synchronized boolean changeRF(ADFSFilepath filepath, short rf)
            throws ADFSException,
            FileNotFoundException {
        checkState();
        return new ChangeRFOperation(filepath, rf).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class StatOperation extends RetryableOperation<ADFSStat> {
        public StatOperation(ADFSFilepath filepath) {
            // Reads the ListPath property names, shared with list and exists.
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.ListPath.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.ListPath.timeout_secs",
                                    Integer
                                            .getInteger(
                                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
        }

        @Override
        protected ADFSStat attempt() throws ADFSException,
                FileNotFoundException, ReportAndRetryException,
                SessionInvalidatedException {
            Log.trace("stat()");
            // A null path throws IllegalArgumentException, which run() does not retry.
            if (null == filepath_) {
                throw new IllegalArgumentException("filepath");
            }
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            // list only the entry itself
            final ListPathResponse response = cs.client().listPath(
                    cs.session(), janusConfigVersion(), filepath_.path(),
                    false);
            // Exactly one entry is expected; anything else raises AssertionError, which bypasses
            // the retry loop.
            if (1 != response.paths().entries().size()) {
                throw new AssertionError("Unexpected number of entries returned");
            }
            // elementAt shows the entries come back as a Vector; index 0 is the path itself.
            final PathInfo info = response.paths().entries().elementAt(0);
            // The stat carries the path as given by the caller, not a name from the response.
            return new ADFSStat(filepath_, info.dentry(), calculateRf(info.dentry()));
        } // end attempt()

        private ADFSFilepath filepath_;
    }

    /**
     * Returns the lowest replication factor among the groups holding the file's splits. Non-files,
     * files without a split map and files with no splits give 0.
     */
    private short calculateRf(Dentry dentry) throws ADFSException {
        if (!dentry.fileExists() || !dentry.file().splitMapExists()) {
            return (short)0;
        }
        List<FileSplitInfo> splits = dentry.file().splitMap().splits();
        if (0 == splits.size()) {
            return 0;
        }
        // -1 marks "no value yet", so the first split always sets result; with split groups at rf
        // 3, 2 and 3 the value goes to 3, then 2, and stays 2.
        short result = -1;
        try {
            for (FileSplitInfo split : splits) {
                final String groupId = split.groupId();
                // One Smore query per split, even when several splits share a group.
                final short rf = janusSmoreClient_.rfFor(groupId);
                if (-1 == result || rf < result) {
                    if (Log.isTraceEnabled()) {
                        Log.trace("Group " + groupId + " rf is " + rf);
                    }
                    result = rf;
                }
            }
        } catch (final Exception e) {
            throw new ADFSException("RF Calculation failure", e);
        }
        assert result >= 0;
        return result;
    }

    public synchronized ADFSStat stat(ADFSFilepath filepath) throws ADFSException,
            FileNotFoundException {
        checkState();
        return new StatOperation(filepath).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class SetTimesOperation extends RetryableOperation<Void> {
        public SetTimesOperation(ADFSFilepath filepath, long atime, long mtime) {
            super(Integer
                    .getInteger(
                            "com.eltetix.aster.adfs.SetTimes.retries",
                            Integer
                                    .getInteger(
                                            "com.eltetix.aster.adfs.operation_retries",
                                            DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.SetTimes.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
            atime_ = atime;
            mtime_ = mtime;
        }

        @Override
        protected Void attempt() throws ADFSException, FileNotFoundException,
                ReportAndRetryException, SessionInvalidatedException {
            Log.trace("settimes()");
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            // A time of -1 is sent as null while any other value is sent as given, so setTimes(p,
            // -1, t) passes only the second time.
            cs.client().setTimes(
                    cs.session(),
                    janusConfigVersion(),
                    filepath_.path(),
                    (-1 != atime_ ? new Long(atime_) : null),
                    (-1 != mtime_ ? new Long(mtime_) : null));
            return null;
        } // end attempt()

        private ADFSFilepath filepath_;
        private long atime_;
        private long mtime_;
    }

    public synchronized void setTimes(ADFSFilepath filepath, long atime, long mtime)
            throws ADFSException,
            FileNotFoundException {
        checkState();
        new SetTimesOperation(filepath, atime, mtime).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class SetOwnerOperation extends RetryableOperation<Void> {
        public SetOwnerOperation(ADFSFilepath filepath, String owner, String group) {
            super(Integer.getInteger(
                    "com.eltetix.aster.adfs.SetOwner.retries", Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.operation_retries",
                                    DEFAULT_OPERATION_RETRIES)),
                    Integer.getInteger(
                            "com.eltetix.aster.adfs.SetOwner.timeout_secs",
                            Integer.getInteger(
                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
            owner_ = owner;
            group_ = group;
        }

        @Override
        protected Void attempt() throws ADFSException, FileNotFoundException,
                ReportAndRetryException, SessionInvalidatedException {
            Log.trace("setowner()");
            // owner and group are passed through as given, with no checks here.
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            cs.client().setOwnerGroup(cs.session(), janusConfigVersion(), filepath_.path(), owner_,
                    group_);
            return null;
        } // end attempt()

        private ADFSFilepath filepath_;
        private String owner_;
        private String group_;
    }

    public synchronized void setOwner(ADFSFilepath filepath, String owner, String group)
            throws ADFSException,
            FileNotFoundException {
        checkState();
        new SetOwnerOperation(filepath, owner, group).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    class SetPermissionOperation extends RetryableOperation<Void> {
        /**
         * perms are Unix mode bits, carried as a short.
         */
        public SetPermissionOperation(ADFSFilepath filepath, short perms) {
            super(Integer
                    .getInteger(
                            "com.eltetix.aster.adfs.SetPermission.retries",
                            Integer
                                    .getInteger(
                                            "com.eltetix.aster.adfs.operation_retries",
                                            DEFAULT_OPERATION_RETRIES)),
                    Integer
                            .getInteger(
                                    "com.eltetix.aster.adfs.SetPermission.timeout_secs",
                                    Integer
                                            .getInteger(
                                                    "com.eltetix.aster.adfs.operation_timeout_secs",
                                                    DEFAULT_TIMEOUT_SECS)));
            filepath_ = filepath;
            perms_ = perms;
        }

        @Override
        protected Void attempt() throws ADFSException, FileNotFoundException,
                ReportAndRetryException, SessionInvalidatedException {
            Log.trace("setperms()");
            final String groupId = pathToGroup(filepath_, true);
            setFailureNode(groupId);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            cs.client().setPermissions(cs.session(), janusConfigVersion(), filepath_.path(), perms_);
            return null;
        } // end attempt()

        private ADFSFilepath filepath_;
        private short perms_;
    }

    public synchronized void setPermission(ADFSFilepath filepath, short perms)
            throws ADFSException,
            FileNotFoundException {
        checkState();
        new SetPermissionOperation(filepath, perms).run();
    }

    // ///////////////////////////////////////////////////////////////////////
    public void onStreamClose(final ADFSOutputStream stream)
            throws ADFSException, ReportAndRetryException,
            SessionInvalidatedException, FileNotFoundException {
        // Called by an output stream when it closes. It runs once, outside the retry frame, is not
        // synchronized and does not call checkState.
        final String groupId = pathToGroup(new ADFSFilepath(stream.path()), true);
        try {
            final long configVersion = janusConfigVersion();
            final ClientSessionPair cs = startSessionForGroup(groupId);
            // After a config change, the handle is only accepted when the RPC client now cached
            // for the group equals the one the stream was created with; otherwise the close fails.
            if (configVersion != stream.configVersion()) {
                if (cs.client().equals(stream.rpcClient())) {
                    // same rpc client; the handle is still usable
                } else {
                    throw new ADFSException(
                            "System configuration changed. Handle is not valid");
                }
            }
            // The stream's split list is sent with the close, using the current config version
            // rather than the stream's.
            cs.client().closeFile(cs.session(), configVersion, stream.handle(), stream.splits());
        } catch (final ReportAndRetryException e) {
            try {
                janusClient_.reportNode(ADFS_SERVICE_NAME, groupId);
            } catch (final Exception ex) {
                Log.warn("Failed to report node: ", ex);
            }
            throw new ADFSException(e.getCause());
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    public void onStreamClose(final ADFSInputStream stream) {
        // Closing an input stream never throws: any failure, including group resolution, is logged
        // at info level and dropped.
        try {
            final long configVersion = janusConfigVersion();
            final String groupId = pathToGroup(new ADFSFilepath(stream.path()), true);
            final ClientSessionPair cs = startSessionForGroup(groupId);
            cs.client().closeFile(cs.session(), configVersion, stream.handle(), null);
        } catch (final Exception e) {
            Log.info("Consuming close() failure for input stream: "
                    + e.getMessage());
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    public void onStreamFlush(final ADFSOutputStream stream)
            throws ADFSException, ReportAndRetryException,
            SessionInvalidatedException, FileNotFoundException {
        // Same validity rule as closing an output stream, but any ReportAndRetryException or
        // SessionInvalidatedException propagates unchanged to the stream.
        final String groupId = pathToGroup(new ADFSFilepath(stream.path()), true);
        final long configVersion = janusConfigVersion();
        final ClientSessionPair cs = startSessionForGroup(groupId);
        if (configVersion != stream.configVersion()
                && !cs.client().equals(stream.rpcClient())) {
            throw new ADFSException("System configuration changed. Handle is not valid");
        }
        cs.client().flushFile(cs.session(), configVersion, stream.handle(), stream.splits());
    }

    // ///////////////////////////////////////////////////////////////////////
    private class SplitsGetter implements ADFSSplitsGetter {
        /**
         * Bound to the handle and group of the file being created, so each request goes to that
         * group's current primary.
         */
        public SplitsGetter(long handle, String groupId) {
            handle_ = handle;
            groupId_ = groupId;
        }

        @Override
        public List<NewSplitInfo> fetchMoreSplits(Long estimatedBytes)
                throws ADFSException, ReportAndRetryException,
                SessionInvalidatedException {
            try {
                // Resolves the session at call time, which may be a newly cached one after a
                // refresh. ReportAndRetryException is passed on; other failures become
                // ADFSException.
                final ClientSessionPair cs = startSessionForGroup(groupId_);
                final GetMoreSplitsResponse response = cs.client().getMoreSplits(
                        cs.session(),
                        janusConfigVersion(),
                        handle_,
                        estimatedBytes);
                // Returns the splits the server granted for the estimated extra bytes.
                return response.splitMap().splits();
            } catch (final ReportAndRetryException e) {
                Log.error("getmoresplits failure on handle: " + handle_);
                throw e;
            } catch (final Exception e) {
                Log.error("getmoresplits failure on handle: " + handle_);
                throw new ADFSException("Failed to getmoresplits " , e);
            }
        } // end fetchMoreSplits

        private long handle_;
        private String groupId_;
    }

    // ///////////////////////////////////////////////////////////////////////
    public static interface UnitTestEventListener {
        /**
         * Called whenever an operation has been retried
         */
        public void onOperationRetry();
    }
}  // end ADFSClient
