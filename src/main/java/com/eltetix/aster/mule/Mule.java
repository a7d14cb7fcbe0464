package com.eltetix.aster.mule;

import com.eltetix.aster.net.Ref;
import com.eltetix.aster.queen.ClientsConnectionAttrMsg;
import com.eltetix.aster.queen.ClientsDescribeParams;
import com.eltetix.aster.queen.ClientsErrorInfo;
import com.eltetix.aster.queen.ClientsErrorState;
import com.eltetix.aster.queen.ClientsFetchRet;
import com.eltetix.aster.queen.ClientsParameter;
import com.eltetix.aster.queen.ClientsQueenStatementInfo;
import com.eltetix.aster.queen.ClientsRelationMsg;
import com.eltetix.aster.queen.ClientsSystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Formatter;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static entry points over a connection's MuleInterface. Every public call that talks to the
 * server locks its ConnectionContext, because all statements of one connection share that
 * interface. The Internal methods assume the lock is already held.
 */
public final class Mule 
{
	/**
	 * Relation type. Used for narrowing down the results of relations call.
	 */
	public enum RelationType
        {
	    TABLES,   /** Only tables will be returned */
	    VIEWS,    /** Only views will be returned */
	    /**
	     * ALL adds no entry to the type list that relations passes on.
	     */
	    ALL;      /** Both tables and views will be returned */
        }

	/**
	 * Result encoding type.
	 */
	public enum ResultEncodingType 
	{
	    /** Postgres text format. */
	    PgText, 
	    /** Unknown encoding type.*/
	    EncodingUnknown
	}

	/**
	 * Error information. errorMsg_ and sqlStateCode_ are always set. severity_, detail_
	 * could be empty.
	 */
	public static class MuleErrorInfo 
	{
	    /** Message describing the error.*/
	    public String errorMsg_ = null;
	    /** Sql state code for this error.*/
	    public String sqlStateCode_ = null;
	    /** Severity of this error.*/
	    public String severity_ = null;
	    /** Detail field for this error. */
	    public String detail_ = null;
	}

	/**
	 * Mule fetch return structure.
	 */
	public static class MuleFetchRet 
	{
	    /* 
	     * The row header. May be null.
	     */
	    public String rowHeader_ = null; 
	    /** The command status.  Only valid when endOfData_ is true. Can be empty string.*/
	    public String commandStatus_ = null;
	    /** Indicates the format for the returned rows.*/
	    public ResultEncodingType encodingType_ = ResultEncodingType.EncodingUnknown;
	    /** True if no more rows available.*/
	    public boolean endOfData_ = false;
	    /** Buffer(s) containing the result rows. Each buffer holds one row.
	     */
	    public Vector<ByteBuffer> results_ = new Vector<ByteBuffer>();
	    /** Stores any error conditions..*/
	    public MuleErrorInfo errInfo_ = null;
	    /** Backing buffers holding the rows.*/
	    public Vector<RowBackingBuffer> backingBuffers_ = null; 
	}

	/**
	 * Value indicating access mode for the connection attributes.
	 */
	public enum ConnectionAccessMode 
	{
	    /**
	     * READ_ONLY is the field default in MuleConnectionAttrs, while defaultConnectionAttributes
	     * picks READ_WRITE.
	     */
	    READ_ONLY,  /** Read only mode for data. */
	    READ_WRITE  /** Read write mode for data.*/
	};

	/**
	 * Transaction isolation settings.
	 */
	public enum ConnectionTrxIsolation 
	{
	    /** Transaction isolation setting indicating read uncommitted mode*/
	    READ_UNCOMMITTED,
	    /** Transaction isolation setting indicating read committed mode*/
	    READ_COMMITTED,
	    /** Transaction isolation setting indicating repeatable read mode*/
	    REPEATABLE_READ,
	    /** Transaction isolation setting indicating serializable read mode*/
	    SERIALIZABLE
	}

	/**
	 * Connection attributes.
	 */
	public static class MuleConnectionAttrs 
	{
	    /**
	     * Mode for accessing the data.
	     */
	    public ConnectionAccessMode accessMode_ = ConnectionAccessMode.READ_ONLY;
	    /**
	     * Flag indicating asynchronous mode should be enabled.
	     */
	    public boolean asyncEnable_ = false;
	    /**
	     * Flag indicating asynchronous mode should be enabled for functions.
	     */
	    public boolean asyncFuncEnable_ = false;
	    /**
	     * Flag indicating if auto commit mode should be set.
	     */
	    public boolean autoCommit_ = false;
	    /**
	     * Name of the current catalog.
	     */
	    public String currentCatalog_ = null;
	    /**
	     * Size of a packet.
	     */
	    public int packetSize_ = 0;
	    /**
	     * Transaction setting to be set for the connection.
	     */
	    public ConnectionTrxIsolation transactionIsolation_ = ConnectionTrxIsolation.READ_UNCOMMITTED;
	}

	/**
	 * Mode of describing the parameters.
	 */
	public enum ParameterMode 
	{
	    PARAM_MODE_INPUT, /**< Input type parameter */
	    PARAM_MODE_OUTPUT,/**< Output type parameter */
	    PARAM_MODE_INPUT_OUTPUT, /**< Parameter that is both an input and output */
	    PARAM_MODE_UNKNOWN /**< Input/Output parameter unknown */
	}

	/**
	 * Information about a query parameter.
	 */
	public static class ParamDescription 
	{
	    /**
	     * Mode of the parameter.
	     */
	    public ParameterMode paramMode_ = ParameterMode.PARAM_MODE_UNKNOWN;
	    /**
	     * Type of the parameter.
	     */
	    public int paramType_ = 0;
	    /**
	     * Size of the parameter.
	     */
	    public int paramSize_ = 0;
	    /**
	     * Flag indicating if the parameter can be NULL.
	     */
	    public boolean paramNullable_ = false;
	    /**
	     * Position of the parameter.
	     */
	    public int paramPosition_ = 0;
	    /**
	     * Name of the parameter.
	     */
	    public String paramName_ = null;
	}

	/**
	 * Information about query parameters. In order to obtain this information
	 * describeParameters should be called for a prepared query.
	 */
	public static class MuleParameterDesc 
	{
	    /**
	     * Information about any error that occurred with this call.
	     */
	    public MuleErrorInfo errInfo_ = null;
	    /**
	     * Number of parameters.
	     */
	    public int numParams_ = 0;
	    /**
	     * Type of query.
	     */
	    public String queryType_ = null;
	    /**
	     * Array of ParamDescription records. The size of the array is specified by the 
	     * numParams_ field and it will be null if that value is zero.
	     *
	     */
	    public Vector<ParamDescription /*numParams_*/> params_ = null;
	}

	/**
	 * System information retrieved from Queen.
	 */
	public static class MuleSystemInfo
	{
	    /**
	     * Error information for the request.
	     */
	    public MuleErrorInfo errInfo_ = null;

	    /**
	     * Name of the database.
	     */
	    public String databaseName_ = null;

	    /**
	     * Database version.
	     */
	    public String databaseVersion_ = null;
	}

	/**
	 * Connection parameters specific to a database connection not normally shared 
	 * by statement contexts.  These parameters can be used along with a configuration 
	 * file to differentiate a connection.
	 */
	public static class ConnectionParameters
	{
	    /** Configure the connection to use Secure Sockets Layer*/
	    public boolean sslEnabled_ = false;

	    /** Flag passed to the SSL client context when SSL is enabled. */
	    public boolean sslEncryptReads_ = false;

	    /** Configure the connection to use Single Signon (SSO) */
	    public boolean ssoEnabled_ = false;

	    /** Kerberos Service Principal Name (SPN) used for SSO, required when the SSO flag is set */
	    public String ssoServicePrincipalName = null;

	    /** Must be true when sending the existing token value to MULE*/
	    public boolean tokenAuthEnabled_ = false;
	}
	
	/**
	 * Returns a new context on every call; nothing is shared between calls.
	 */
	public static ConnectionContext getConnectionContext() 
	{
		ConnectionContext connCtx = new ConnectionContext();
		return connCtx;
	}	

	/**
	 * Sets the values for connection parameters.
	 * 
	 * @param connectionCtx Database connection context required before the MULE interface can be initialized.
	 * @param params Connection properties specific to a database connection.
	 */
	public static void setConnectionParameters(ConnectionContext connectionCtx, ConnectionParameters params)
	{
	    synchronized (connectionCtx) 
	    {
	        logger_.info("sslEnabled : " + params.sslEnabled_ + ", ssoEnabled : " + params.ssoEnabled_);
	        // A false flag leaves the context untouched, so a client context set by an earlier
	        // call is not removed.
	        if (params.sslEnabled_) 
	        {
	            connectionCtx.sslClientContextIs(new SslClientContext(params.sslEncryptReads_));
	        }
	        if (params.ssoEnabled_) 
	        {
	            logger_.info("ssoServicePrincipalName: " + params.ssoServicePrincipalName);
	            connectionCtx.ssoClientContextIs(new SsoClientContext(params.ssoServicePrincipalName));
	        }
	        if (params.tokenAuthEnabled_) 
	        {
	            logger_.info("Token based Authentication flag: " + params.tokenAuthEnabled_);
	            // autoAuthenticate is only ever called with true, and a false flag leaves the
	            // connection's setting as it was.
	            connectionCtx.autoAuthenticate(params.tokenAuthEnabled_);
	        }
	    }
	}
	
	/**
	 * Create a statement context and add it to the connection context.
	 * 
	 * @param connectionCtxt Database connection context to which the statement is added.
	 * 
	 * @return A newly created statement context.
	 */
	public static StatementContext getStatementContext(ConnectionContext connectionCtxt) 
	{
	    StatementContext stmtCtxt;
	    synchronized (connectionCtxt) 
	    {
	        // Creation and registration happen under the connection lock, the same lock under
	        // which cacheDataInOpenStatements iterates statementContexts.
	        stmtCtxt = new StatementContext(connectionCtxt);
	        connectionCtxt.addStatementContext(stmtCtxt);
	    }
	    return stmtCtxt;
	}

	/**
	 * Delete a given statement context.  This deletes ths statement information 
	 * stored by the Mule layer.  It will also cancel any pending queries.
	 * 
	 * @param statementCtxt Statement context to delete.
	 */
	public static void deleteStatementContext(StatementContext statementCtxt) throws Exception
	{
	    synchronized (statementCtxt.connectionContext()) 
	    {
	        // Any unread reply is cancelled and drained before the statement is unregistered.
	        // cancelQuery takes the same monitor again, which is allowed because Java monitors are
	        // reentrant.
	        cancelQuery(statementCtxt);
	        ConnectionContext connCtxt = statementCtxt.connectionContext();
	        connCtxt.deleteStatementContext(statementCtxt);
	    }    
	}
	
	/**
	 * Authenticate a connection with the given credentials.
	 * 
	 * @param connCtxt Database connection context through which the user login.
	 * @param server Name of the Aster server.  This can be the IP address of the
	 * server or the localhost.
	 * @param port Port number on the server to connect to.
	 * @param dbname Name of the database where the database connects.
	 * @param username Username to be authenticated.
	 * @param passwd Password to be authenticated. This is the password associated with the user.
	 * 
	 * @return An error information structure.
	 */
	public static MuleErrorInfo authenticate(ConnectionContext connCtxt,
	            String server, int port,
	            String dbname,
	            String username, String passwd) throws Exception 
	{
	    assert connCtxt != null;
	    logger_.info("Authenticating user '" + username + "' for database '" + dbname + "'");
	    // The username may be null or empty only with SSO. The check runs before
	    // connectionInitialize, so a rejected name opens no connection.
	    if (!connCtxt.isSSOEnabled() && (username == null || username.length() == 0)) 
	    {
	        return createMuleErrorInfo("Invalid username", AUTHENTICATION_ERROR_SQLCODE);
	    }
	    // Initialize connection first.
	    connCtxt.connectionInitialize(server, port);
	    MuleInterface mInterface = connCtxt.muleInterface();
	    MuleErrorInfo errInfo = translateMuleErrorInfo(mInterface.authenticate(dbname, username, passwd));
	    if (isSuccess(errInfo)) 
	    {
	        // The database name is stored so that catalogs can fall back to it.
	        connCtxt.databaseIs(dbname);
	        logger_.info("Successfully authenticated");
	    }
	    else 
	    {
	        // Erase the error string and replace it with a simpler one.
	        if (errInfo.errorMsg_.equals(PASSWD_FAILURE_SERVER_STRING)) 
	        {
	            // Only an exact match is replaced, and other server messages pass through
	            // unchanged.
	            errInfo.errorMsg_ = PASSWD_FAILURE_CLIENT_STRING;
	        }
	    }
	    return errInfo;
	}
	
	/**
	 * Indicates if the feature implementation is supported at the other endpoint.
	 * 
	 * @param stmtContext Statement context for which the request is made.
	 * 
	 * @return Boolean true if it is supported.
	 */
	public static boolean isFeatureImplementationSupportedAtOtherEndpoint(StatementContext stmtContext) 
	{
	    // No connection lock is taken.
	    MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    return mInterface.muleClientFeatureBitVectorPtr_.isFeatureImplementationSupportedAtOtherEndpoint;
	}

	/**
	 * Gets the revision on the server Queen.
	 *
	 * @param stmtContext Statement context for which the request is made.
	 * 
	 * @return Revision string for the server.
	 */
	public static String getServerReleaseRevision(StatementContext stmtContext) 
	{
	    MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    return mInterface.getServerReleaseRevision();
	}
	
	public static FeatureBitVector.FeatureExists isFeatureSupportedByBothEndpoints(StatementContext stmtContext,
                FeatureBitVector.FeatureSet enmFeature) 
	{
            MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
            return mInterface.isFeatureSupportedByBothEndpoints(enmFeature);
	}

	/**
	 * Execute a string query on the connected server. This is called
	 * for query without bind parameters.  
	 * 
	 * The statement can be a select/delete/update/copy/call
	 * plain sql types of statements.
	 * 
	 * @param stmtContext Statement context for the statement.
	 * @param statement The string representation of the sql query.
	 * 
	 * @return Mule error information structure.
	 */
	public static MuleErrorInfo executeDirect(StatementContext stmtContext, String statement) throws Exception
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
	    synchronized (connContext) 
	    {
	        return executeDirectInternal(stmtContext, statement);
	    }
	}

	/**
	 * Internal method to execute a direct statement on the database.
	 * @param stmtContext Statement context to be used for the query.
	 * @param statement SQL query as a string.
	 * 
	 * @return Error information if any, else empty structure. 
	 * 
	 * @throws Exception
	 */
	private static MuleErrorInfo executeDirectInternal(StatementContext stmtContext, String statement)
                throws Exception 
	{
	    ConnectionContext connContext = stmtContext.connectionContext();
	    // Reset fields in stmtContext.
	    resetForExecute(stmtContext);
    
	    // An empty statement is sent as a lone semicolon. The COPY check and the log line below
	    // still see the original text.
	    String execStmt = statement;
	    if (execStmt.length() == 0) 
	    {
	        execStmt = ";";
	    }
	    logger_.info("Executing statement :" + statement);
    
	    // COPY, INSTALL and DOWNLOAD are detected before the FOR UPDATE and cursor checks, so they
	    // are never rejected for autocommit and never wrapped in a cursor.
	    final boolean isCopy = isCopyLikeStatement(statement);
	    if (isCopy)
	    {
	        return handleCopyExecuteDirect(stmtContext, statement);
	    }
    
	    // Only text that starts with select and ends with FOR UPDATE, optionally followed by
	    // semicolons, counts here. A leading comment or parenthesis makes it a plain select.
	    boolean isForUpdate = isSelectForUpdate(execStmt);
	    if (connContext.autoCommitMode() && isForUpdate) 
	    {
	        return 
	            createMuleErrorInfo("Select .. For Update not supported in autocommit ON mode", INVALID_STATEMENT_SQLCODE);
	    }
	    // Also allow CTE queries too
	    final boolean isSelect = isSelectStatement(execStmt);
	    // Cursors are used only outside autocommit. GENERATE and DISPLAY pass this test but are
	    // not SELECT, so they are sent unwrapped and only SELECT and WITH queries are declared as
	    // cursors.
	    if (!connContext.autoCommitMode() && isRowReturningStatement(execStmt)) 
	    {
	        if (isForUpdate) 
	        {
	            stmtContext.statementTypeIs(StatementType.STMT_TYPE_UPDATABLE_CURSOR);
	        }
	        if (isSelect) 
	        {
	            // Example: with cursor c1, select * from t is sent as DECLARE c1 CURSOR FOR select
	            // * from t.
	            execStmt = "DECLARE " + stmtContext.cursor() + " CURSOR FOR " + execStmt;
	            stmtContext.usingCursorIs(true);
	        }
	    }
	    MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    if (mInterface == null) 
	    {
	        return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	    }
	    MuleErrorInfo errInfo = translateMuleErrorInfo(mInterface.execute(execStmt, null));
	    if (isSuccess(errInfo))
	    {
	        ClientsQueenStatementInfo statementInfo = mInterface.currentStatementInfo();
	        logger_.info("Statement id " + statementInfo.statementId());
	        logger_.info("queen process id " + statementInfo.queenProcessId());

	        // Set statement Id/queen Process Id returned from execute()
	        if (statementInfo.statementIdExists()) 
	        {
	            stmtContext.statementIdIs(statementInfo.statementId());
	        }
	        if (statementInfo.queenProcessIdExists()) 
	        {
	            stmtContext.queenProcessIdIs(statementInfo.queenProcessId());
	        }

	        if (stmtContext.usingCursor()) 
	        {
	            // Set state to indicate that the statement has an open cursor.
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_HASCURSOR);
	            ClientsFetchRet fetch = mInterface.fetch(1).fetchRet();
	            // For a CURSOR declaration fetch should not really return any error. However,
	            // this is how we currently detect errors in the cursor queries, by executing
	            // a FETCH immediately. Hence in case we receive an error, we save the error fetch
	            // here and replay it to the user when actual FETCH is executed.
	            if (isFetchErrored(fetch)) 
	            {
	                stmtContext.erroredFetchIs(fetch);
	            }
	        }
	        else 
	        {
	            // Without a cursor the reply stays pending on the connection in EXECUTE state. A
	            // fetch reads it later, or cacheDataInOpenStatements caches it first.
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	        }
	    }
	    else if (errInfo.errorMsg_.equals(SERVER_BUSY_FAILURE_CLIENT_STRING)) 
	    {
	        // Retry execute after cancelling the query
            MuleErrorInfo cancelErrInfo = cancelQueryInternal(stmtContext);
            if (!isSuccess(cancelErrInfo)) 
            {
                return cancelErrInfo;
            }
            logger_.info("Retrying execute query on Server busy after cancelling the query");
            // This goes back through the public executeDirect while this thread already holds the
            // connection monitor. Java monitors are reentrant, so the call does not block, and the
            // retry repeats the whole reset and classification.
            return executeDirect(stmtContext, statement);
	    }
	    
	    return errInfo;
	}

	/**
	 * Prepare a string query on the connected server.  This is called for query with 
	 * bind parameters.
	 * 
	 * The statement can be a select/delete/update/copy/call plain sql text.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param planName Name of the plan to be prepared.
	 * @param statement String containing the SQL query.
	 * 
	 * @return The fetched row and other information.
	 * 
	 * @see MuleFetchRet
	 */
	public static MuleFetchRet prepare(StatementContext stmtContext, String planName, String statement) throws Exception
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
	    synchronized (connContext) 
	    {
	        return prepareInternal(stmtContext, planName, statement);
	    }
	}

	/**
	 * Internal method to prepare a statement.
	 * 
	 * @param stmtContext Statement context for this statement.
	 * @param planName Plan name to be prepared.
	 * @param statement String containing the SQL statement.
	 * 
	 * @return The results of the prepare.
	 * 
	 * @throws Exception
	 * 
	 * @see MuleFetchRet
	 */
	private static MuleFetchRet prepareInternal(StatementContext stmtContext, String planName,
                String statement) throws Exception 
	{
	    ConnectionContext connContext = stmtContext.connectionContext();
	    // Reset fields in stmtContext.
	    resetForExecute(stmtContext);
    
	    String prepStmt = statement;
	    if (prepStmt.length() == 0) 
	    {
	        prepStmt = ";";
	    }
	    // Also allow CTE queries too
	    boolean isSelect = isSelectStatement(prepStmt);
	    // Row-returning decides whether a describe follows, while only isSelect decides whether a
	    // cursor is declared. GENERATE and DISPLAY are described but never wrapped.
	    boolean isRowReturning = isSelect || isRowReturningNonSelect(prepStmt);
	    boolean isForUpdate = isSelectForUpdate(prepStmt);
	    boolean isCopy = isCopyLikeStatement(prepStmt);
    
	    // COPY-like statements are prepared in rewritten form and get no describe.
	    if (isCopy)
	    {
	        return handleCopyPrepare(stmtContext, planName, prepStmt);
	    }
    
	    if (connContext.autoCommitMode() && isForUpdate) 
	    {
	        MuleFetchRet fetchRet =
	            createMuleFetchRetForError(createMuleErrorInfo("Select .. For Update not supported in autocommit ON mode",
	                                                           INVALID_STATEMENT_SQLCODE));
	        return fetchRet;
	    }
    
	    if (!connContext.autoCommitMode() && isSelect)
	    {
	        if (isForUpdate)
	        {
	            stmtContext.statementTypeIs(StatementType.STMT_TYPE_UPDATABLE_CURSOR);
	        }
	        prepStmt = "DECLARE " + stmtContext.cursor() + " CURSOR FOR " + prepStmt;
	        stmtContext.usingCursorIs(true);
	    }
    
	    MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    if (mInterface == null) 
	    {
	        MuleFetchRet fetchRet =
	            createMuleFetchRetForError(createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE));
	        return fetchRet;
	    }

	    logger_.info("Preparing statement '" + prepStmt + "'" 
                + " plan name:" + planName);
        
	    // In cursor mode this prepares the DECLARE form under planName, the plan that execute
	    // later runs.
	    ClientsErrorInfo prepareRet = mInterface.prepare(planName, prepStmt);
	    if (isErrorInfoErrored(prepareRet)) 
	    {
	        return createMuleFetchRetForError(translateMuleErrorInfo(prepareRet));
	    }
    
	    // Statements that return no rows skip describe. The result carries only the error info of
	    // prepare, which is empty on success.
	    if (!isRowReturning) 
	    {
	        return createMuleFetchRet(null, "", false, 
                    com.eltetix.aster.queen.ResultEncodingType.PG_TEXT,
                    null, prepareRet, null);
	    }
    
	    if (!stmtContext.usingCursor()) 
	    {
	        // This covers autocommit SELECT and any GENERATE or DISPLAY: the plan just prepared is
	        // described as is.
	        return handleDescribe(stmtContext, planName, statement, true /* isPlan */);
	    }
    
	    // For updatable cursor or select statement, handle prepare differently
	    String cursorPlan = planName + stmtContext.cursor();
	    // A second plan, named planName followed by the cursor name, holds the bare query without
	    // FOR UPDATE, and its describe supplies the row description. planName keeps the DECLARE
	    // form for execute. Example: plan p1 with cursor c1 gives the describe plan p1c1.
	    String descStmt = statement;
	    if (isForUpdate) 
	    {
	        descStmt = trimForUpdate(descStmt);
	    }

	    logger_.info("Preparing statement '" + descStmt + "'" 
                + " plan name:" + cursorPlan);

	    prepareRet = mInterface.prepare(cursorPlan, descStmt);
	    if (isErrorInfoErrored(prepareRet)) 
	    {
	        return createMuleFetchRetForError(translateMuleErrorInfo(prepareRet));
	    }
	    // The caller's original text, not descStmt, is used for any POSITION excerpt in a describe
	    // error.
	    return handleDescribe(stmtContext, cursorPlan, statement, true /* isPlan */);
	}

	/**
	 * Check if the statement returns rows from select, 
	 * generate series or display.
	 * 
	 * @param statement String containing the SQL statement.
	 * 
	 * @return Boolean true if the query is a select/row return statement.
	 */
	private static boolean isRowReturningStatement(String statement) 
	{
	    return isSelectStatement(statement) || isRowReturningNonSelect(statement);
	}

	/**
	 * Return true for non-select statements which return rows.
	 * 
	 * @param statement String containing the SQL statement.
	 * 
	 * @return Boolean true if the statement is a non-select query.
	 */
	private static boolean isRowReturningNonSelect(String statement)
	{
	    statement = statement.trim();
	    // GENERATE and DISPLAY return rows without being SELECT. A leading comment is not skipped
	    // here.
	    Pattern generateRegex = Pattern.compile("(?i)(?s)^\\s*generate\\s+.*", Pattern.CASE_INSENSITIVE);
	    Pattern displayRegex = Pattern.compile("(?i)(?s)^\\s*display\\s+.*", Pattern.CASE_INSENSITIVE);
	    return generateRegex.matcher(statement).matches() || displayRegex.matcher(statement).matches();
	}

	/**
	 * Return true for select statements.
	 * 
	 * @param statement String containing the SQL statement.
	 * @return Boolean true if the statement is a select query.
	 */
	private static boolean isSelectStatement(String statement)
	{
	    statement = statement.trim();
	    Pattern selectRegex = Pattern.compile("(?i)(?s)^(/\\*.*\\*/)?\\s*\\(*\\s*select\\s+.*", Pattern.CASE_INSENSITIVE);
	    Pattern selectBracRegex = Pattern.compile("(?i)(?s)^\\(\\s*select\\s.*", Pattern.CASE_INSENSITIVE);
	    Pattern selectWithRegex = Pattern.compile("(?i)(?s)^(/\\*.*\\*/)?\\s*\\(*\\s*with\\s+.*", Pattern.CASE_INSENSITIVE);
	    if (selectRegex.matcher(statement).matches()
                || selectBracRegex.matcher(statement).matches()
                || selectWithRegex.matcher(statement).matches()) 
	    {
	        return true;
	    }

	    return false;
	}

	/**
	 * Return true for select for update statements.
	 *
	 * @param statement String containing the SQL statement.
	 * @return Boolean true if the statement is a select with a 'for update' clause.
	 */
	private static boolean isSelectForUpdate(String statement)
	{
	    statement = statement.trim();
	    // The pattern is anchored at both ends: the text must start with select and end with FOR
	    // UPDATE, optionally followed by semicolons. select * from t for update; matches, while
	    // select * from t for update nowait does not.
	    final Pattern selectRegex =
                Pattern.compile("^select\\s.*\\sfor\\s+update\\s*;*$", Pattern.CASE_INSENSITIVE);

	    if (selectRegex.matcher(statement).matches())
	    {
	        return true;
	    }
	    return false;
	}

	/**
	 * Checks for statements like copy, copy from, install and download
	 * 
	 * @param statement String containing the SQL statement.
	 * @return Boolean true if the statement is a copy like statement.
	 */
	private static boolean isCopyLikeStatement(String statement)
	{
	    // An optional leading block comment or opening parenthesis may come before the keyword.
	    statement = statement.trim();
	    // Match statements like copy, install file, download file.
	    final Pattern copyInRegex =
                Pattern.compile("^(/\\*.*\\*/)?\\s*copy\\s.*", Pattern.CASE_INSENSITIVE);
	    final Pattern copyInBracRegex =
                Pattern.compile("^\\(\\s*copy\\s.*", Pattern.CASE_INSENSITIVE);
	    // INSTALL and DOWNLOAD count only when the word file appears somewhere after the keyword.
	    final Pattern installRegex =
	        Pattern.compile("^(/\\*.*\\*/)?\\s*install\\s.*file\\s.*", Pattern.CASE_INSENSITIVE);
	    final Pattern installBracRegex =
                Pattern.compile("^\\(\\s*install\\s.*file\\s.*", Pattern.CASE_INSENSITIVE);
	    final Pattern downloadRegex =
                Pattern.compile("^(/\\*.*\\*/)?\\s*download\\s.*file\\s.*", Pattern.CASE_INSENSITIVE);
	    final Pattern downloadBracRegex =
                Pattern.compile("^\\(\\s*download\\s.*file\\s.*", Pattern.CASE_INSENSITIVE);
	    if (copyInRegex.matcher(statement).matches() 
                || copyInBracRegex.matcher(statement).matches()
                || installRegex.matcher(statement).matches() 
                || installBracRegex.matcher(statement).matches()
                || downloadRegex.matcher(statement).matches() 
                || downloadBracRegex.matcher(statement).matches()) 
	    {
	        return true;
	    }

	    return false;
	}

	/**
	 * Replaces a trailing FOR UPDATE, and any semicolons after it, with one semicolon. The match
	 * is case-insensitive and anchored at the end, so only the tail changes. Example: select a
	 * from t for update; becomes select a from t;
	 */
	private static String trimForUpdate(String statement) 
	{
	    final Pattern forUpdateRegex =
                Pattern.compile("\\s+for\\s+update\\s*;*$", Pattern.CASE_INSENSITIVE);
	    return forUpdateRegex.matcher(statement).replaceAll(";");
	}

	/**
	 * Issue a get describe command for plan or cursor.
	 * 
	 * @param stmtContext Statement context that has an existing connection.
	 * @param planName Name of the plan for which describe is to be executed.
	 * @param statement String containing the SQL command or the original select command.
	 * @param isPlan Indicates if the 'planName' is a plan.
	 * 
	 * @return The describe return value for the check if the call 
	 * was successful. 
	 */
	private static MuleFetchRet handleDescribe(StatementContext stmtContext, String planName,
                String statement, boolean isPlan)
                throws Exception 
	{
	    final MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);      
	    // Only errors whose message contains the busy text are retried. Any other error is
	    // returned with a POSITION excerpt built from statement.
	    MuleInterface.FetchReturn fetchRet = mInterface.describe(planName, isPlan);
      
	    ClientsErrorInfo errInfo = 
                (fetchRet.fetchRet().errInfoExists()) ? fetchRet.fetchRet().errInfo() : null;
	    // The loop runs until describe returns no error or a non-busy error, and each pass first
	    // cancels whatever reply is pending for the statement.
	    while (errInfo != null && isErrorInfoErrored(errInfo)) 
	    {
	        if (errInfo.errState().errorMsg().indexOf(SERVER_BUSY_FAILURE_SERVER_STRING) < 0) 
	        {
	            return createMuleFetchRetForError(translateMuleErrorInfo(fetchRet.fetchRet().errInfo(), statement));
	        }
	        // Retry
	        MuleErrorInfo cancelErrInfo = cancelQueryInternal(stmtContext);
	        if (!isSuccess(cancelErrInfo)) 
	        {
	            return createMuleFetchRetForError(cancelErrInfo);
	        }
	        logger_.info("Retrying execute query on Server busy after cancelling the query");
	        fetchRet = mInterface.describe(planName, isPlan);
	        errInfo = 
                    (fetchRet.fetchRet().errInfoExists()) ? fetchRet.fetchRet().errInfo() : null;
	    }
	    return translateMuleFetchRet(fetchRet);
	}

	/**
	 * Execute a prepared plan.  This call is implemented for statements with bind parameters.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param planName Name of the plan to be executed.
	 * @param params Input Parameter values for the plan.
	 * 
	 * @return Mule error information structure for any failures in the execute.
	 */
	public static MuleErrorInfo execute(StatementContext stmtContext, String planName,
            Vector<String> params) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
	    synchronized (connContext) 
	    {
	        return executeInternal(stmtContext, planName, params);
	    }
	}
	
	/**
	 * Internal method to execute a plan.
	 * 
	 * @param stmtContext Context for the statement.
	 * @param planName Name of the plan being executed.
	 * @param params Input params.
	 * 
	 * @return The error information structure of any failures.
	 */
	private static MuleErrorInfo executeInternal(StatementContext stmtContext, String planName,
	                                             Vector<String> params)
                throws Exception 
	{
	    final ConnectionContext connContext = stmtContext.connectionContext();
	    logger_.info("Executing plan name: " + planName);
	    // All statements of a connection share one MuleInterface. In autocommit mode, every
	    // statement still in EXECUTE state has its unread reply read into its cache before this
	    // plan is sent on that interface.
	    if (connContext.autoCommitMode()) 
	    {
	        // Handle previously open cursors
	        cacheDataInOpenStatements(connContext);
	    }

	    // reset following fields in the statement context
	    stmtContext.clearCachedResults();
	    // A replayed error or leftover rows from an earlier execute of this statement must not
	    // show up in the results of this one.
	    stmtContext.erroredFetchIs(null);

	    final StatementType stmtType = stmtContext.statementType();
	    // The type was stored by handleCopyPrepare when this plan was prepared.
	    // describeParametersInternal rejects COPY-like plans that have markers, and params is not
	    // passed on here.
	    if (isStmtTypeLikeCopy(stmtType))
	    {
	        return handleCopyExecute(stmtContext, planName);
	    }

	    final MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    if (mInterface == null) 
	    {
	        return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	    }

	    Vector<String> vec = new Vector<String> ();
	    int i = 0;
	    for (String param : params)
	    {
	        // i counts every parameter, nulls included, so logged indexes match positions in
	        // params.
	        logger_.debug("Parameter [" + (i++) + " : " + param);
	        if (param != null) 
	        {
	            // Each non-null value is wrapped as $tag$value$tag$ with a tag of random lowercase
	            // letters, so quotes and backslashes inside the value need no escaping. The tag
	            // starts at three letters.
	            int tagLength = 3;
	            String rndStr = getRandomString(tagLength);
	            // The delimiter tag must not occur inside the parameter value.
	            while (param.contains("$" + rndStr + "$"))
	            {
	                // Each clash makes the next tag one letter longer. Example: for the value
	                // x$abc$y and a drawn tag abc, the value contains $abc$, so a four-letter tag
	                // is drawn next. The loop ends once the value does not contain $tag$.
	                rndStr = getRandomString(++tagLength);
	            }
	            // Append these dollar delimited characters around the parameter string to handle
	            // special characters in parameters.
	            vec.add("$"+rndStr+"$"+param+"$"+rndStr+"$");
	        }
	        else 
	        {
	            // A Java null is sent as the bare keyword NULL, never as a quoted string.
	            vec.add("NULL");
	        }
	    }
	    
	    final ClientsErrorInfo clientsErrInfo = mInterface.execute(planName, vec);
	    final MuleErrorInfo errInfo = translateMuleErrorInfo(clientsErrInfo);
	    if (isSuccess(errInfo))
	    {
	        final ClientsQueenStatementInfo statementInfo = mInterface.currentStatementInfo();
	        logger_.info("Statement id " + statementInfo.statementId());
	        logger_.info("queen process id " + statementInfo.queenProcessId());

	        // Set statement Id/queen Process Id returned from execute()
	        if (statementInfo.statementIdExists()) 
	        {
	            stmtContext.statementIdIs(statementInfo.statementId());
	        }
	        if (statementInfo.queenProcessIdExists()) 
	        {
	            stmtContext.queenProcessIdIs(statementInfo.queenProcessId());
	        }

	        // Set the execution state
	        if (stmtContext.usingCursor()) 
	        {
	            // Set state to indicate that the statement has an open cursor.
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_HASCURSOR);
	            ClientsFetchRet fetch = mInterface.fetch(1).fetchRet();
	            // For a CURSOR declaration fetch should not really return any error. However,
	            // this is how we currently detect errors in the cursor queries, by executing
	            // a FETCH immediately. Hence in case we receive an error, we save the error fetch
	            // here and replay it to the user when actual FETCH is executed.
	            if (isFetchErrored(fetch)) 
	            {
	                stmtContext.erroredFetchIs(fetch);
	            }
	        }
	        else 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	        }
	    }
	    // Retry if Server Busy
	    else if (errInfo.errorMsg_.equals(SERVER_BUSY_FAILURE_CLIENT_STRING)) 
	    {
	        // Retry execute after cancelling the query
	        final MuleErrorInfo cancelErrInfo = cancelQueryInternal(stmtContext);
	        if (!isSuccess(cancelErrInfo)) 
	        {
	            return cancelErrInfo;
	        }
	        logger_.info("Retrying execute query on Server busy after cancelling the query");
	        // The retry rebuilds the dollar quoting from the original params with fresh tags. Each
	        // busy reply costs one cancel, and the recursion continues until a reply is not busy
	        // or the cancel fails.
	        return executeInternal(stmtContext, planName, params);
	    }
	        
	    return errInfo;
	}

	/**
	 * Generates a random string of specified number of characters.
	 * 
	 * @param len Number of characters in the string.
	 * 
	 * @return String of requested length.
	 */
	private static String getRandomString(int len)
	{
	    assert len > 0;

	    final StringBuilder randChars = new StringBuilder();
	    // A fresh Random is created per call. executeInternal checks each tag against the value,
	    // so a clash does not depend on chance.
	    final Random generator = new Random();
	    for (int i = 0; i < len; i++) 
	    {
	        randChars.append(RANDOM_CHARS.charAt(generator.nextInt(25)));
	    }

	    return randChars.toString();
	}

	/**
	 * Fetch the next 'numRows' number of rows.  This executes FETCH
	 * commands on the server if there is a cursor open.
	 * 
	 * @param stmtContext Statement context that was used for executing the query.
	 * @param numRows Number of rows to be fetched.
	 * @param statement Statement corresponding to the plan.
	 * 
	 * @return Mule fetch return structure containing the results.
	 * 
	 * @see MuleFetchRet
	 */
	public static MuleFetchRet fetch(StatementContext stmtContext, int numRows, String statement) throws Exception
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
	    synchronized (connContext) 
	    {
	        return fetchInternal(stmtContext, numRows, statement);
	    }
	}

	/**
	 * Fetch the next 'numRows' number of rows.  This executes FETCH
	 * commands on the server if there is a cursor open.
	 * 
	 * @param stmtContext Statement context that was used for executing the query.
	 * @param numRows Number of rows to be fetched.
	 * 
	 * @return Mule fetch return structure containing the results.
	 * 
	 * @see MuleFetchRet
	 */
	public static MuleFetchRet fetch(StatementContext stmtContext, int numRows) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
	    synchronized (connContext) 
	    {
	        return fetchInternal(stmtContext, numRows);
	    }
	}

	/**
	 * Fetch the next 'numRows' number of rows.  This executes FETCH
	 * commands on the server if there is a cursor open.
	 * 
	 * @param stmtContext Statement context that was used for executing the query.
	 * @param numRows Number of rows to be fetched.
	 * @param statement Statement corresponding to the plan.
	 * 
	 * @return Mule fetch return structure containing the results.
	 * 
	 * @see MuleFetchRet
	 */
	private static MuleFetchRet fetchInternal(StatementContext stmtContext, int numRows, String statement)
                throws Exception 
	{
	    final MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    if (mInterface == null) 
	    {
	        MuleFetchRet fetchRet =
	            createMuleFetchRetForError(createMuleErrorInfo("Connection not initialized",
	                                                           CONNECTION_FAILURE_SQLCODE));
	        return fetchRet;
	    }

	    MuleFetchRet fetchRet = null;
	    // FETCHDONE answers with an empty end-of-data result without contacting the server.
	    // HASCURSOR runs a FETCH on the cursor. RESULTS_CACHED serves only from the cache. Any
	    // other state, normally EXECUTE, reads the pending reply into the cache.
	    switch (stmtContext.execState()) 
	    {
	        case STMT_STATE_FETCHDONE:
	            // End of data, return an empty fetchRet.  This is analogous to performing
	            // another fetch after receiving the last row data.
	            fetchRet = createMuleFetchRet(null, "", true, 
                        com.eltetix.aster.queen.ResultEncodingType.PG_TEXT, /* encType */
	                null /* results */, null /* errInfo */, null /* backingBuffers */);
	            break;
	        case STMT_STATE_HASCURSOR:
	            // If there is a cursor open, issue a 'fetch' query for the cursor.
	            if (stmtContext.erroredFetch() != null) 
	            {
	                fetchRet = translateMuleFetchRet(
                            new MuleInterface.FetchReturn(stmtContext.erroredFetch()));
	                break;
	            }
	            // This fetch is retrieving results for cursor.
	            final String fetchSqlCommand = formatFetchSqlCommand(
                        stmtContext.statementType() == StatementType.STMT_TYPE_UPDATABLE_CURSOR,
	                numRows, stmtContext.cursor());
                        
	            logger_.info("cursor fetch command:" + fetchSqlCommand);
	            // Any error state counts here, even one with an empty SQL state code, unlike
	            // isErrorInfoErrored.
	            ClientsErrorInfo errInfo = mInterface.execute(fetchSqlCommand, null);
	            if (errInfo.errStateExists()) 
	            {
	                // Return the error of the FETCH command.
	                fetchRet = createMuleFetchRetForError(translateMuleErrorInfo(errInfo));
	                break;
	            }

	            // Reads the whole reply of this FETCH, which holds at most numRows rows, or a
	            // single row for an updatable cursor.
	            fetchAndCacheData(stmtContext, null);

	            // Return the cached results.
	            fetchRet = getCachedFetchRet(stmtContext, numRows);
	            break;
	        case STMT_STATE_RESULTS_CACHED:
	            fetchRet = getCachedFetchRet(stmtContext, numRows);
	            break;
	        default:
	            // Reads until at least numRows rows are cached or end of data arrives, then hands
	            // out at most numRows rows.
	            fetchAndCacheData(stmtContext, numRows);
	            if (stmtContext.erroredFetch() != null) 
	            {
	                // Passing statement adds a POSITION excerpt to this error, which the
	                // two-argument overload does not do.
	                fetchRet = translateMuleFetchRet(new MuleInterface.FetchReturn(stmtContext.erroredFetch()),
                                                         statement);
	            }
	            else 
	            {
	                // Return only the cached results.
	                fetchRet = getCachedFetchRet(stmtContext, numRows);
	            }
	            break;
	    }//switch

	    // FETCHDONE makes the next call return an empty end-of-data result without a round trip.
	    if (fetchRet.endOfData_) 
	    {
	        // If end of data is reached, set the statement state to fetch done.
	        // This is the case which handles commands like generate series/call plain.
	        stmtContext.execStateIs(StatementExecState.STMT_STATE_FETCHDONE);
	    }
    
	    return fetchRet;
	}

	/**
	 * Fetch the next 'numRows' number of rows.  This executes FETCH
	 * commands on the server if there is a cursor open.
	 * 
	 * @param stmtContext Statement context that was used for executing the query.
	 * @param numRows Number of rows to be fetched.
	 * 
	 * @return Mule fetch return structure containing the results.
	 * 
	 * @see MuleFetchRet
	 */
	private static MuleFetchRet fetchInternal(StatementContext stmtContext, int numRows)
                throws Exception 
	{
	    final MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    if (mInterface == null) 
	    {
	        MuleFetchRet fetchRet =
	            createMuleFetchRetForError(createMuleErrorInfo("Connection not initialized",
	                                                           CONNECTION_FAILURE_SQLCODE));
	        return fetchRet;
	    }

	    MuleFetchRet fetchRet = null;
	    switch (stmtContext.execState()) 
	    {
	        case STMT_STATE_FETCHDONE:
	            // End of data, return an empty fetchRet.  This is analogous to performing
	            // another fetch after receiving the last row data.
	            fetchRet = createMuleFetchRet(null, "", true, 
                        com.eltetix.aster.queen.ResultEncodingType.PG_TEXT, /* encType */
                        null /* results */, null /* errInfo */, null /* backingBuffers */);
	            break;
	        case STMT_STATE_HASCURSOR:
	            // If there is a cursor open, issue a 'fetch' query for the cursor.
	            if (stmtContext.erroredFetch() != null) 
	            {
	                fetchRet = translateMuleFetchRet(new MuleInterface.FetchReturn(stmtContext.erroredFetch()));
	                break;
	            }
	            // This fetch is retrieving results for cursor.
	            final String fetchSqlCommand =
	                formatFetchSqlCommand(stmtContext.statementType() == StatementType.STMT_TYPE_UPDATABLE_CURSOR,
	                                      numRows, stmtContext.cursor());
	            logger_.info("cursor fetch command:" + fetchSqlCommand);
	            final ClientsErrorInfo errInfo = mInterface.execute(fetchSqlCommand, null);
	            if (errInfo.errStateExists()) 
	            {
	                // Return the error of the FETCH command.
	                fetchRet = createMuleFetchRetForError(translateMuleErrorInfo(errInfo));
	                break;
	            }

	            fetchAndCacheData(stmtContext, null);

	            // Return the cached results.
	            fetchRet = getCachedFetchRet(stmtContext, numRows);
	            break;
	        case STMT_STATE_RESULTS_CACHED:
	            fetchRet = getCachedFetchRet(stmtContext, numRows);
	            break;
	        default:
	            fetchAndCacheData(stmtContext, numRows);
	            if (stmtContext.erroredFetch() != null) 
	            {
	                // This overload builds the error without a statement, so it carries no
	                // POSITION excerpt.
	                fetchRet = translateMuleFetchRet(new MuleInterface.FetchReturn(stmtContext.erroredFetch()));
	            }
	            else 
	            {
	                // Return only the cached results.
	                fetchRet = getCachedFetchRet(stmtContext, numRows);
	            }
	            break;
	    }

	    if (fetchRet.endOfData_) 
	    {
	        // If end of data is reached, set the statement state to fetch done.
	        // This is the case which handles commands like generate series/call plain.
	        stmtContext.execStateIs(StatementExecState.STMT_STATE_FETCHDONE);
	    }
    
	    return fetchRet;
	}

	/**
	 * Translate the fetch return from Queen to the format used by Mule.
	 * 
	 * @param miFetchRet Fetch structure returned from MuleInterface.
	 * 
	 * @return Mule fetch return structure containing the results.
	 * 
	 * @see MuleFetchRet
	 */
	private static MuleFetchRet translateMuleFetchRet(MuleInterface.FetchReturn miFetchRet)
                throws UnsupportedEncodingException 
	{
	    // Rows arrive either as one packed rowData buffer or as a list, and both become a single
	    // RowBackingBuffer. Each results_ entry comes from its rowOffsets, and backingBuffers_
	    // returns that buffer alongside the rows.
	    ClientsFetchRet fetchRet = miFetchRet.fetchRet();
	    ClientsErrorInfo errInfo = fetchRet.errInfoExists() ? fetchRet.errInfo() : null;

	    final Vector<ByteBuffer> results;
	    final Vector<RowBackingBuffer> backingBuffers = new Vector<RowBackingBuffer>();
	    final ByteBuffer rowData = miFetchRet.rowData();
	    // No rows gives an empty results vector and an empty backingBuffers vector, not null.
	    if (rowData == null && fetchRet.rows().isEmpty()) 
	    {
	        results = new Vector<ByteBuffer>();
	    }
	    else 
	    {
	        final RowBackingBuffer rowBackingBuffer;
	        if (rowData != null) 
	        {
	            assert fetchRet.rows().isEmpty();
	            rowBackingBuffer = new RowBackingBuffer(rowData);
	        }
	        else 
	        {
	            rowBackingBuffer = new RowBackingBuffer(fetchRet.rows(), fetchRet.rows().size());
	        }

	        results = new Vector<ByteBuffer>();
	        assert results != null;
	        for (RowBackingBuffer.RowData data : rowBackingBuffer.rowOffsets()) 
	        {
	            results.add(data.row());
	        }
	        backingBuffers.add(rowBackingBuffer);
	    }
      
	    return createMuleFetchRet(fetchRet.rowDesc(), fetchRet.commandStatus(),
	                              fetchRet.endOfData(), fetchRet.encType(),
	                              results, errInfo, backingBuffers);
	}

	/**
	 * Translate the fetch return from Queen to the format used by Mule.
	 * 
	 * @param miFetchRet Fetch structure returned from MuleInterface.
	 * @param statement Statement corresponding to the plan.
	 * 
	 * @return Mule fetch return structure containing the results.
	 * 
	 * @see MuleFetchRet
	 */
	private static MuleFetchRet translateMuleFetchRet(MuleInterface.FetchReturn miFetchRet, String statement)
                throws UnsupportedEncodingException
	{
	    ClientsFetchRet fetchRet = miFetchRet.fetchRet();
	    ClientsErrorInfo errInfo = fetchRet.errInfoExists() ? fetchRet.errInfo() : null;

	    final Vector<ByteBuffer> results;
	    final Vector<RowBackingBuffer> backingBuffers = new Vector<RowBackingBuffer>();
	    final ByteBuffer rowData = miFetchRet.rowData();
    
	    if (rowData == null && fetchRet.rows().isEmpty()) 
	    {
	        results = new Vector<ByteBuffer>();
	    }
	    else 
	    {
	        final RowBackingBuffer rowBackingBuffer;
	        if (rowData != null) 
	        {
	            assert fetchRet.rows().isEmpty();
	            rowBackingBuffer = new RowBackingBuffer(rowData);
	        }
	        else 
	        {
	            rowBackingBuffer = new RowBackingBuffer(fetchRet.rows(), fetchRet.rows().size());
	        }

	        results = new Vector<ByteBuffer>();
	        assert results != null;
	        for (RowBackingBuffer.RowData data : rowBackingBuffer.rowOffsets()) 
	        {
	            results.add(data.row());
	        }
	        backingBuffers.add(rowBackingBuffer);
	    }

	    return createMuleFetchRet(fetchRet.rowDesc(), fetchRet.commandStatus(),
	                              fetchRet.endOfData(), fetchRet.encType(),
	                              results, errInfo, backingBuffers, statement);
	}
	
	/**
	 * Form a fetch command based on the incoming parameters and cursor
	 * characteristics.
	 * 
	 * @param isUpdatableCursor Indicates if the current operation is with
	 * an updatable cursor.
	 * @param numRows Number of rows to be fetched.
	 * @param cursorName Name of the cursor where the fetch takes place.
	 * 
	 * @return The FETCH command string.
	 */
	private static String formatFetchSqlCommand(boolean isUpdatableCursor, int numRows, String cursorName)
	{
	    // Updatable cursors always fetch a single row with NEXT, whatever numRows is, and other
	    // cursors ask for numRows. Example: numRows 100 with cursor c1 gives FETCH 100 FROM c1.
	    StringBuilder fetchStmt = new StringBuilder();
	    fetchStmt.append("FETCH ");
	    if (isUpdatableCursor)
	    {
	        fetchStmt.append("NEXT");
	    } 
	    else 
	    {
	        fetchStmt.append(numRows);
	    }
	    fetchStmt.append(" FROM " + cursorName);
	    return fetchStmt.toString();
	}

	/**
	 * Get the next set of rows from the cache in the statement context.
	 * 
	 * @param stmtContext Statement context that was used for executing the query.
	 * @param numrows Number of rows to be fetched.
	 * 
	 * @return Mule fetch return structure containing the cached results.
	 * 
	 * @see MuleFetchRet
	 */
	private static MuleFetchRet getCachedFetchRet(StatementContext stmtContext, int numrows)
                throws UnsupportedEncodingException
	{
	    if (stmtContext.erroredFetch() != null) 
	    {
	        logger_.info("returning cached error");
	        MuleFetchRet fetchRet = translateMuleFetchRet(new MuleInterface.FetchReturn(stmtContext.erroredFetch()));
	        return fetchRet;
	    }

	    long rowsToRetrieve = Math.min(numrows, stmtContext.numCachedRows());
	    final Vector<ByteBuffer> results = new Vector<ByteBuffer>();
	    final Vector<RowBackingBuffer> backingBuffers = new Vector<RowBackingBuffer>();
	    stmtContext.consumeCachedRows(rowsToRetrieve, results, backingBuffers);
	    // Only end of data is reached if we have no more cached data and EOD is set
	    // in the cached backing buffers or stmt context.
	    final boolean endOfData = stmtContext.endOfDataReached() && stmtContext.numCachedRows() == 0;
	    return createMuleFetchRet(stmtContext.rowDesc(), stmtContext.commandStatus(),
	                              endOfData, stmtContext.encType(),
	                              results, null /* errInfo */, backingBuffers);

	}

	/**
	 * Retrieve catalog information.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure. 
	 */
	public static MuleErrorInfo catalogs(StatementContext stmtContext) throws Exception 
	{
	    return catalogs(stmtContext, "");
	}

	/**
	 * Retrieve catalog for catalog-name information.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which the information is required.
	 * 
	 * @return Error information if any, else empty structure. 
	 */    
	public static MuleErrorInfo catalogs(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();

	    synchronized (connContext)
	    {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);

	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }
      
	        MuleErrorInfo errInfo = null;
	        // A null or empty name falls back to the database stored by authenticate.
	        if (catalogName == null || catalogName.length() == 0) 
	        {
	            errInfo = translateMuleErrorInfo(mInterface.catalogs(connContext.database()));
	        }
	        else 
	        {
	            errInfo = translateMuleErrorInfo(mInterface.catalogs(catalogName));
	        }
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            // Outside autocommit the whole result is cached now, which leaves the statement in
	            // RESULTS_CACHED. In autocommit it stays in EXECUTE and is read on fetch, or
	            // cached when another statement runs.
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Retrieve data types information.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo dataTypes(StatementContext stmtContext) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext)
	    {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null)
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }

	        MuleErrorInfo errInfo = translateMuleErrorInfo(mInterface.dataTypes());
	        if (isSuccess(errInfo))
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            // The caching rule here is the same as in catalogs.
	            if (!connContext.autoCommitMode())
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Retrieve information on table types.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo tableTypes(StatementContext stmtContext) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext)
        {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }

	        MuleErrorInfo errInfo = translateMuleErrorInfo(mInterface.tableTypes());
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Returns all schemas from every catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo schemas(StatementContext stmtContext) throws Exception 
	{
	    return schemas(stmtContext, "", "");
	}

	/**
	 * Returns all the schemas from the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which schema information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo schemas(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return schemas(stmtContext, catalogName, "");
	}

	/**
	 * Returns all the schemas from the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which schema information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo schemas(StatementContext stmtContext, String catalogName, String schemaName) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext)
        {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }

	        MuleErrorInfo errInfo = translateMuleErrorInfo(mInterface.schemas(catalogName, schemaName));
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Retrieve relation information.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relations(StatementContext stmtContext) throws Exception 
	{
	    return relations(stmtContext, "", "", "", RelationType.ALL);
	}

	/**
	 * Retrieve relation information for the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relations(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return relations(stmtContext, catalogName, "", "", RelationType.ALL);
	}

	/**
	 * Retrieve relation information for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relations(StatementContext stmtContext, String catalogName,
                String schemaName) throws Exception
	{
	    return relations(stmtContext, catalogName, schemaName, "", RelationType.ALL);
	}

	/**
	 * Retrieve relation information for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * @param relationName Least-significant name of relation.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relations(StatementContext stmtContext, String catalogName,
                String schemaName, String relationName) throws Exception
	{
	    return relations(stmtContext, catalogName, schemaName, relationName, RelationType.ALL);
	}

	/**
	 * Returns information for Table relations.  Can be filtered by catalog, schema and 
	 * pattern.  The tables can be filtered based on the type of relation.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * @param relationName Least-significant name of relation.
	 * @param type Type of relation to be filtered.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relations(StatementContext stmtContext, String catalogName,
                String schemaName, String relationName, RelationType type) throws Exception
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext)
        {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        Vector<ClientsRelationMsg.RelationType> types = new Vector<ClientsRelationMsg.RelationType> ();
	        // ALL adds no entry, so the type list passed on is empty.
	        if (type == RelationType.TABLES) 
	        {
	            types.add(ClientsRelationMsg.RelationType.TABLES);
	        }
	        else if (type == RelationType.VIEWS)
	        {
	            types.add(ClientsRelationMsg.RelationType.VIEWS);
	        }
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null)
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }
      
	        MuleErrorInfo errInfo = 
                translateMuleErrorInfo(mInterface.relations(catalogName, schemaName, relationName,types));
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Returns information for all columns.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columns(StatementContext stmtContext) throws Exception 
	{
	    return columns(stmtContext, "", "", "", "");
	}

	/**
	 * Returns information for columns for the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columns(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return columns(stmtContext, catalogName, "", "", "");
	}

	/**
	 * Returns information for columns for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columns(StatementContext stmtContext, String catalogName,
                String schemaName) throws Exception
	{
	    return columns(stmtContext, catalogName, schemaName, "", "");
	}

	/**
	 * Returns information for columns for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * @param relationName Least-significant name of relation.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columns(StatementContext stmtContext, String catalogName, String schemaName, String relationName) 
	    throws Exception 
	{
	    return columns(stmtContext, catalogName, schemaName, relationName, "");
	}

	/**
	 * Returns column information for the columns matching the specified criteria.  
	 * Can be filtered by catalog, schema, relation name and column-pattern criterion.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * @param relationName Least-significant name of relation.
	 * @param columnName Column name for which information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columns(StatementContext stmtContext, String catalogName,
                String schemaName, String relationName, String columnName) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();

	    synchronized (connContext)
        {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null)
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }
      
	        MuleErrorInfo errInfo = 
                translateMuleErrorInfo(mInterface.columns(catalogName, schemaName, relationName, columnName));
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Returns primary key information for all.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo primaryKeys(StatementContext stmtContext) throws Exception 
	{
	    return primaryKeys(stmtContext, "", "", "", "");
	}

	/**
	 * Returns primary key information for the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo primaryKeys(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return primaryKeys(stmtContext, catalogName, "", "", "");
	}

	/**
	 * Returns primary key information for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo primaryKeys(StatementContext stmtContext, String catalogName,
                String schemaName) throws Exception
	{
	    return primaryKeys(stmtContext, catalogName, schemaName, "", "");
	}

	/**
	 * Returns primary key information for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * @param relName Least-significant name of relation.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo primaryKeys(StatementContext stmtContext, String catalogName,
                String schemaName, String relName) throws Exception 
	{
	    return primaryKeys(stmtContext, catalogName, schemaName, relName, "");
	}

	/**
	 * Retrieve primary key information.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * @param relName Least-significant name of relation.
	 * @param pkName Primary key name.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo primaryKeys(StatementContext stmtContext, String catalogName,
                String schemaName, String relName, String pkName) throws Exception
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext) 
	    {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }
      
	        MuleErrorInfo errInfo = 
                translateMuleErrorInfo(mInterface.primaryKeys(catalogName, schemaName, relName, pkName));
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Returns index information for all catalogs, schemas and relations.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo indexes(StatementContext stmtContext) throws Exception 
	{
	    return indexes(stmtContext, "", "", "");
	}

	/**
	 * Returns index information for the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo indexes(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return indexes(stmtContext, catalogName, "", "");
	}

	/**
	 * Returns index information for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo indexes(StatementContext stmtContext, String catalogName,
                String schemaName) throws Exception
	{
	    return indexes(stmtContext, catalogName, schemaName, "");
	}

	/**
	 * Returns index information for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * @param relationName Least-significant name of relation.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo indexes(StatementContext stmtContext, String catalogName,
                String schemaName, String relationName) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext) 
	    {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }
      
	        MuleErrorInfo errInfo = 
                translateMuleErrorInfo(mInterface.indexes(catalogName, schemaName, relationName));
	        if (isSuccess(errInfo))
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	                {
	                    fetchAndCacheData(stmtContext, null);
	                }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Retrieve table privilege information for all catalogs, schemas and relations.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relationPrivileges(StatementContext stmtContext) throws Exception 
	{
	    return relationPrivileges(stmtContext, "", "", "");
	}

	/**
	 * Retrieve table privilege information for the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relationPrivileges(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return relationPrivileges(stmtContext, catalogName, "", "");
	}

	/**
	 * Retrieve table privilege information for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which the information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relationPrivileges(StatementContext stmtContext, String catalogName,
                String schemaName) throws Exception
	{
	    return relationPrivileges(stmtContext, catalogName, schemaName, "");
	}

	/**
	 * Retrieve table privilege information for the specified catalog, schema and table.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which information is required.  Cannot be null.
	 * @param schemaName Schema for which information is required.
	 * @param relationName Least-significant name of relation for which the information is 
	 * required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo relationPrivileges(StatementContext stmtContext,
                String catalogName, String schemaName, String relationName) throws Exception
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext) 
	    {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }
      
	        MuleErrorInfo errInfo = 
                translateMuleErrorInfo(mInterface.relationPrivileges(catalogName, schemaName,
                                                                               relationName));
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Retrieve column privilege information for all.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columnPrivileges(StatementContext stmtContext) throws Exception 
	{
	    return columnPrivileges(stmtContext, "", "", "", "");
	}

	/**
	 * Retrieve column privilege information for the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which the information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columnPrivileges(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return columnPrivileges(stmtContext, catalogName, "", "", "");
	}

	/**
	 * Retrieve column privilege information for the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which the information is required.  Cannot be null.
	 * @param schemaName Schema for which the information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columnPrivileges(StatementContext stmtContext, String catalogName,
                String schemaName) throws Exception 
	{
	    return columnPrivileges(stmtContext, catalogName, schemaName, "", "");
	}

	/**
	 * Retrieve column privilege information for the specified catalog, schema and table.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which the information is required.  Cannot be null.
	 * @param schemaName Schema for which the information is required.
	 * @param relationName Least-significant name of table for which the information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columnPrivileges(StatementContext stmtContext, String catalogName,
                String schemaName, String relationName) throws Exception 
	{
	    return columnPrivileges(stmtContext, catalogName, schemaName, relationName, "");
	}

	/**
	 * Retrieve column privilege information for the specified catalog, schema, table and column.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which the information is required.  Cannot be null.
	 * @param schemaName Schema for which the information is required.
	 * @param relationName Least-significant name of table for which the information is required.
	 * @param columnName Column for which the information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo columnPrivileges(StatementContext stmtContext, String catalogName,
                String schemaName, String relationName, String columnName) throws Exception
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext)
        {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }
      
	        MuleErrorInfo errInfo = 
                translateMuleErrorInfo(mInterface.columnPrivileges(catalogName, schemaName,
                                                                               relationName, columnName));
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Return full list of procedures in all catalogs.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo procedures(StatementContext stmtContext) throws Exception 
	{
	    return procedures(stmtContext, "", "", "");
	}

	/**
	 * Return full list of procedures in the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which procedures information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo procedures(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return procedures(stmtContext, catalogName, "", "");
	}

	/**
	 * Return full list of procedures in the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which procedures information is required.  Cannot be null.
	 * @param schemaName Schema for which procedures information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo procedures(StatementContext stmtContext, String catalogName,
                String schemaName) throws Exception
	{
	    return procedures(stmtContext, catalogName, schemaName, "");
	}

	/**
	 * Return full list of procedures in the specified catalog and schema matching a name.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which procedures information is required.  Cannot be null.
	 * @param schemaName Schema for which procedures information is required.
	 * @param procName Procedure name.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo procedures(
            StatementContext stmtContext, String catalogName, String schemaName, String procName)
                throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
    
	    synchronized (connContext) 
	    {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);
      
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }
      
	        MuleErrorInfo errInfo = 
	            translateMuleErrorInfo(mInterface.procedures(catalogName, schemaName, procName));
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Return full list of procedure columns in all catalogs.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo procedureColumns(StatementContext stmtContext) throws Exception 
	{
	    return procedureColumns(stmtContext, "", "", "", "");
	}

	/**
	 * Return full list of procedure columns in the specified catalog.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which procedure information is required.  Cannot be null.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	
	public static MuleErrorInfo procedureColumns(StatementContext stmtContext, String catalogName) throws Exception 
	{
	    return procedureColumns(stmtContext, catalogName, "", "", "");
	}

	/**
	 * Return full list of procedure columns in the specified catalog and schema.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which procedure information is required.  Cannot be null.
	 * @param schemaName Schema for which procedure information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo procedureColumns(StatementContext stmtContext, String catalogName,
                String schemaName) throws Exception 
	{
	    return procedureColumns(stmtContext, catalogName, schemaName, "", "");
	}

	/**
	 * Return full list of procedure columns in the specified catalog and schema
	 * matching a procedure name.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which procedure information is required.  Cannot be null.
	 * @param schemaName Schema for which procedure information is required.
	 * @param procName Name of the procedure.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo procedureColumns(StatementContext stmtContext, String catalogName,
                String schemaName, String procName) throws Exception 
	{
	    return procedureColumns(stmtContext, catalogName, schemaName, procName, "");
	}

	/**
	 * Return full list of procedure columns in the specified catalog and schema matching
	 * a procedure column.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param catalogName Catalog for which procedure information is required.  Cannot be null.
	 * @param schemaName Schema for which procedure information is required.
	 * @param procName Name of the procedure.
	 * @param procColumnName Column which the information is required.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo procedureColumns(StatementContext stmtContext, String catalogName,
                String schemaName, String procName, String procColumnName) throws Exception
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();

	    synchronized (connContext) 
	    {
	        // Reset fields in stmtContext.
	        resetForExecute(stmtContext);

	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        if (mInterface == null) 
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }

	        MuleErrorInfo errInfo = 
                translateMuleErrorInfo(mInterface.procedureColumns(catalogName, schemaName,
                                                                               procName, procColumnName));
	        if (isSuccess(errInfo)) 
	        {
	            stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	            if (!connContext.autoCommitMode()) 
	            {
	                fetchAndCacheData(stmtContext, null);
	            }
	        }
	        return errInfo;
	    }
	}

	/**
	 * Reset statement fields for a subsequent execute call on the same statement. This
	 * clears cached fetch results too for auto-commit case.
	 * 
	 * @param stmtCtxt Statement context to reset.
	 */
	private static void resetForExecute(StatementContext stmtCtxt) throws Exception
	{
	    ConnectionContext connCtxt = stmtCtxt.connectionContext();
	    // All statements of a connection share one MuleInterface. In autocommit mode, unread
	    // replies of statements in EXECUTE state are cached before this statement sends anything
	    // new.
	    if (connCtxt.autoCommitMode()) 
	    {
	        // in autoCommit mode, cache all data from all open statements.
	        cacheDataInOpenStatements(connCtxt);
	    }
	    // Must run before resetState, because closeCursorInternal decides from usingCursor and
	    // execState.
	    closeCursorInternal(stmtCtxt);
	    stmtCtxt.resetState();
	}

	/**
	 * Caches data in all open statements.
	 * 
	 * @param connCtxt Connection context of interest.
	 */
	private static void cacheDataInOpenStatements(ConnectionContext connCtxt) throws Exception
	{
	    // Keep lock on connCtxt, since all the statements must be from the same connCtxt
	    for (Map.Entry<Long, StatementContext> entry : connCtxt.statementContexts().entrySet())
	    {
	        StatementContext stmtContext = entry.getValue();
	        // Only statements in EXECUTE state have an unread reply on the shared interface;
	        // RESULTS_CACHED statements are already local. The calling statement is included when
	        // it is in EXECUTE.
	        if (stmtContext.execState() == StatementExecState.STMT_STATE_EXECUTE) 
	        {
	            fetchAndCacheData(stmtContext, null);
	        }
	    }
	}

	/**
	 * Reads result chunks from the connection's single MuleInterface into this statement's cache.
	 * A null numRows means read until end of data. A stored fetch error blocks all further reads
	 * until execute sets erroredFetch back to null.
	 */
	private static void fetchAndCacheData(StatementContext context, Integer numRows)
                throws Exception 
	{
	    final MuleInterface mInterface = muleInterfaceFromStmtContext(context);
	    boolean fetchAll = (numRows == null);
	    // Only cache data if no fetch error and cached rows are less than requested,
	    // or user wants all data
	    if (!(context.erroredFetch() == null &&
                (fetchAll || context.numCachedRows() <= numRows))) 
	    {
	        return;
	    }
    
	    // For a full read each request asks for Integer.MAX_VALUE rows, so a single call may bring
	    // the whole result.
	    final int rowsToFetch = !fetchAll ? numRows : Integer.MAX_VALUE;

	    // Fetch all data.
	    int totalFetched = 0;
	    // While fetchAll is set the loop runs until end of data or an error. Otherwise it stops
	    // once the cache holds numRows rows. Each pass appends at most one RowBackingBuffer to the
	    // cache.
	    while (fetchAll || context.numCachedRows() < numRows) 
	    {
	        // Updatable cursors use the plain fetch and every other type uses threadedFetch.
	        // Either way a reply carries rows as one packed rowData buffer or as a row list, and
	        // the assert below checks that both are never present.
	        MuleInterface.FetchReturn miFetch =
	            (context.statementType() == StatementType.STMT_TYPE_UPDATABLE_CURSOR ?
	             mInterface.fetch(rowsToFetch) : mInterface.threadedFetch(rowsToFetch));
	        final ClientsFetchRet fetch = miFetch.fetchRet();
	        if (isFetchErrored(fetch)) 
	        {
	            context.erroredFetchIs(fetch);
	            break;
	        }
	        if (fetch.rowDesc().length() > 0) {
              // For queries like CALL which return rows but do not have
              // 'endOfData' set, just save the rowDesc
	            context.rowDescIs(fetch.rowDesc());
	        }
	        // Only a non-empty command status overwrites the stored one, so an empty status on a
	        // later chunk keeps the earlier value.
	        if (fetch.commandStatus().length() > 0) {
	            context.commandStatusIs(fetch.commandStatus());
	        }
	        if (miFetch.rowData() != null) {
	            assert fetch.rows().isEmpty();
	            RowBackingBuffer backingBuffer = new RowBackingBuffer(miFetch.rowData());
	            context.addCachedResult(backingBuffer);
	            totalFetched += backingBuffer.numRows();
	        }
	        else if (!fetch.rows().isEmpty()) {
	            RowBackingBuffer backingBuffer =
	                new RowBackingBuffer(fetch.rows(), fetch.rows().size());
	            context.addCachedResult(backingBuffer);
	            totalFetched += backingBuffer.numRows();
	        }
	        logger_.debug("Fetched  rows:" + totalFetched);
	        // In HASCURSOR state every FETCH command ends with its own end of data, so this only
	        // closes the reply of that one FETCH. The cursor is exhausted only when a FETCH came
	        // back with no rows at all.
	        if (fetch.endOfData()) 
	        {
	            if (context.execState() == StatementExecState.STMT_STATE_HASCURSOR) 
	            {
	                if (totalFetched == 0) 
	                {
	                    // closeCursorInternal sets FETCHDONE, and the line after next overwrites
	                    // it with RESULTS_CACHED, so these calls must keep this order.
	                    closeCursorInternal(context);
	                    context.setEndOfDataReached();
	                    // Set to RESULTS_CACHED state indicating we are done with
	                    // the server side cursor and it is a cache-only state.
	                    context.execStateIs(StatementExecState.STMT_STATE_RESULTS_CACHED);
	                    logger_.info("Received all data for the cursorized query");
	                }
	                logger_.info("Received all data for the cursor");
	            }
	            else 
	            {
	                // Without a cursor, a partial read keeps EXECUTE state. endOfDataReached then
	                // lets getCachedFetchRet report end once the cache is drained, and
	                // fetchInternal then moves the statement to FETCHDONE.
	                if (fetchAll) 
	                {
	                    context.execStateIs(StatementExecState.STMT_STATE_RESULTS_CACHED);
	                }
	                context.setEndOfDataReached();
	            }
	            break;
	        }
	    }
	}

	/**
	 * Sets a new cursor name for the given statement.
	 * 
	 * @param stmtContext Statement context for which the cursor name is to be set.
	 * @param cursorName Name of the cursor.
	 */
	public static void setCursorName(StatementContext stmtContext, String cursorName)
	{
	    assert stmtContext != null;
	    stmtContext.cursorIs(cursorName);
	}

	/**
	 * Set connection attributes on the connected server.
	 * 
	 * @param connContext Connection context to set the properties.
	 * @param mConnAttrs Connection attributes structure specifying the attributes.
	 * 
	 * @return Error information if any, else empty structure.
	 */
	public static MuleErrorInfo setConnectionAttributes(ConnectionContext connContext,
                MuleConnectionAttrs mConnAttrs) throws Exception
	{
	    assert connContext != null;
	    synchronized (connContext)
	    {
	        MuleInterface mInterface = connContext.muleInterface();
	        if (mInterface == null)
	        {
	            return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	        }

	        ClientsConnectionAttrMsg connAttrs = new ClientsConnectionAttrMsg();
	        switch (mConnAttrs.accessMode_)
	        {
	            case READ_WRITE:
	                connAttrs.accessModeIs(ClientsConnectionAttrMsg.AccessMode.READ_WRITE);
	                break;
	            case READ_ONLY:
	                connAttrs.accessModeIs(ClientsConnectionAttrMsg.AccessMode.READ_ONLY);
	                break;
	            default:
	                assert false; // Should never happen in the absence of bugs.
	                break;
	        }
	        connAttrs.asyncEnableIs(mConnAttrs.asyncEnable_);
	        connAttrs.asyncDbcFuncEnableIs(mConnAttrs.asyncFuncEnable_);
	        // Need to keep a cached copy of autocommit mode in the connection context.
	        connContext.autoCommitModeIs(mConnAttrs.autoCommit_);
	        connAttrs.autoCommitIs(mConnAttrs.autoCommit_);
	        if (mConnAttrs.currentCatalog_ != null)
	        {
	            connAttrs.currentCatalogIs(mConnAttrs.currentCatalog_);
	        }
	        else 
	        {
	            // A null catalog is sent as an empty string.
	            connAttrs.currentCatalogIs("");
	        }
	        connAttrs.packetSizeIs(mConnAttrs.packetSize_);
	        switch (mConnAttrs.transactionIsolation_)
	        {
	            case READ_UNCOMMITTED:
	                connAttrs.transactionIsolationIs(ClientsConnectionAttrMsg.TransactionIsolation.TRX_READ_UNCOMMITTED);
	                break;
	            case READ_COMMITTED:
	                connAttrs.transactionIsolationIs(ClientsConnectionAttrMsg.TransactionIsolation.TRX_READ_COMMITTED);
	                break;
	            case REPEATABLE_READ:
	                connAttrs.transactionIsolationIs(ClientsConnectionAttrMsg.TransactionIsolation.TRX_REPEATABLE_READ);
	                break;
	            case SERIALIZABLE:
	                connAttrs.transactionIsolationIs(ClientsConnectionAttrMsg.TransactionIsolation.TRX_SERIALIZABLE);
	                break;
	            default:
	                assert false; // Should never happen in the absence of bugs.
	                break;
	        }
	        return translateMuleErrorInfo(mInterface.connectionAttributes(connAttrs));
	    }
	}

	/**
	 * Get the default connection attributes for Mule connect.
	 * 
	 * @return Default connection attributes.
	 */
	public static MuleConnectionAttrs defaultConnectionAttributes()
	{
	    MuleConnectionAttrs connAttrs = new MuleConnectionAttrs();
	    assert connAttrs != null;
    
	    // READ_WRITE, autocommit on and SERIALIZABLE here differ from the field defaults in
	    // MuleConnectionAttrs, which are READ_ONLY, off and READ_UNCOMMITTED.
	    connAttrs.accessMode_ = ConnectionAccessMode.READ_WRITE;
	    connAttrs.asyncEnable_ = true;
	    connAttrs.asyncFuncEnable_ = true;

	    connAttrs.autoCommit_ = true;
	    connAttrs.currentCatalog_ = null;
	    // 5 << 20 = 5,242,880 bytes.
	    connAttrs.packetSize_ = (5 << 20);
	    connAttrs.transactionIsolation_ = ConnectionTrxIsolation.SERIALIZABLE;

	    return connAttrs;
	}

	/**
	 * Get information about parameters for the given plan.
	 * 
	 * @param stmtContext Statement context for which the request is made.
	 * @param planName Name of the plan for which the information is required.
	 * 
	 * @return Parameter description structure containing all information.
	 */
	public static MuleParameterDesc describeParameters(StatementContext stmtContext, String planName) 
	    throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
	    synchronized (connContext) 
	    {
	        return describeParametersInternal(stmtContext, planName);
	    }
	}

	private static MuleParameterDesc describeParametersInternal(StatementContext stmtContext, String planName)
                throws Exception 
	{
		logger_.info("Describing parameters for plan '" + planName + "'");
		MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
		if (mInterface == null) 
		{
		    MuleParameterDesc desc = new MuleParameterDesc();
		    desc.errInfo_ = createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
		    return desc;
		}
		MuleParameterDesc paramDesc = translateMuleParameterDesc(mInterface.describeParams(planName));
		// Return an error if the command is a COPY command and the number of parameters is non zero.
		final StatementType stmtType = stmtContext.statementType();
		// The statement type was stored by handleCopyPrepare. A COPY-like plan with any parameter
		// marker is refused, and the returned structure then carries only the error.
		if (isStmtTypeLikeCopy(stmtType) && paramDesc.numParams_ != 0) 
		{
		    MuleParameterDesc desc = new MuleParameterDesc();
		    desc.errInfo_ = 
                    createMuleErrorInfo("Parameter markers are not supported with COPY/INSTALL/DOWNLOAD statements",
                                        INVALID_STATEMENT_SQLCODE);
		    return desc;
		}
		return paramDesc;
	}

	/**
	 * Determines if the statement type is like COPY.
	 * 
	 * @param stmtType Statement type to check.
	 * @return Boolean true if the statement type is 'like' copy.
	 */
	private static boolean isStmtTypeLikeCopy(StatementType stmtType)
	{
	    return (stmtType == StatementType.STMT_TYPE_COPY_IN ||
                stmtType == StatementType.STMT_TYPE_COPY_OUT ||
	        stmtType == StatementType.STMT_TYPE_INSTALL ||
	        stmtType == StatementType.STMT_TYPE_DOWNLOAD);
	}

	private static MuleParameterDesc translateMuleParameterDesc(ClientsDescribeParams describeParams)
	{
		MuleParameterDesc paramDesc = new MuleParameterDesc();

		if (describeParams.errInfoExists()) 
		{
		    paramDesc.errInfo_ = translateMuleErrorInfo(describeParams.errInfo());
		}
		else 
		{
		    // Missing error info becomes a success structure with empty strings.
		    paramDesc.errInfo_ = translateMuleErrorInfo(null);
		}

		// numParams_ drives the loop below, so params() must hold at least that many entries.
		// params_ stays null when the count is zero.
		paramDesc.numParams_ = describeParams.numParameters();

		paramDesc.params_ = null;
		if (paramDesc.numParams_ > 0) {
		    paramDesc.params_ = new Vector<ParamDescription> ();
		}

		paramDesc.queryType_ = null;
		if (describeParams.queryTypeExists()) 
		{
		    paramDesc.queryType_ = describeParams.queryType();
		}

		Vector<ClientsParameter> params = describeParams.params();
		for (int i = 0; i < paramDesc.numParams_; ++i)
		{
		    ParamDescription desc = new ParamDescription();

		    ClientsParameter param = params.get(i);
		    // A mode not listed here keeps PARAM_MODE_UNKNOWN, the ParamDescription default.
		    switch (param.paramMode())
		    {
		        case PARAMETER_MODE_INPUT:
		            desc.paramMode_ = ParameterMode.PARAM_MODE_INPUT;
		            break;
		        case PARAMETER_MODE_OUTPUT:
		            desc.paramMode_ = ParameterMode.PARAM_MODE_OUTPUT;
		            break;
		        case PARAMETER_MODE_INPUT_OUTPUT:
		            desc.paramMode_ = ParameterMode.PARAM_MODE_INPUT_OUTPUT;
		            break;
		        case PARAMETER_MODE_UNKNOWN:
		            desc.paramMode_ = ParameterMode.PARAM_MODE_UNKNOWN;
		            break;
		        default:
		            break;
		    }
		    desc.paramType_ = param.paramType();
		    desc.paramSize_ = param.paramSize();
		    desc.paramNullable_ = param.paramNullable();
		    desc.paramPosition_ = param.paramPosition();
		    if (param.paramNameExists()) 
		    {
		        desc.paramName_ = param.paramName();
		    }
		    else 
		    {
		        desc.paramName_ = null;
		    }
		    paramDesc.params_.add(desc);
		}
		return paramDesc;
	}

	/**
	 * Requests system information from the server.
	 * 
	 * @param connContext Connection context for which the information is required.
	 * 
	 * @return System information.
	 */
	public static MuleSystemInfo getSystemInfo(ConnectionContext connContext) throws Exception 
	{
		assert connContext != null;
		synchronized (connContext) 
		{
		    MuleInterface mInterface = connContext.muleInterface();
		    if (mInterface == null) 
		    {
		        MuleSystemInfo sysInfo = new MuleSystemInfo();
		        sysInfo.errInfo_ = createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
		        sysInfo.databaseName_ = null;
		        sysInfo.databaseVersion_ = null;
		        return sysInfo;
		    }

		    return translateMuleSystemInfo(mInterface.systemInfo());
		}
	}

	/**
	 * Translate the system info from Queen to the the format used by Mule.
	 * 
	 * @param systemInfo System information return structure.
	 * 
	 * @return Translated system information structure.
	 */
	private static MuleSystemInfo translateMuleSystemInfo(ClientsSystemInfo systemInfo)
	{
		MuleSystemInfo sysInfo = new MuleSystemInfo();

		ClientsErrorInfo errInfo = systemInfo.errInfoExists() ? systemInfo.errInfo() : null;
		sysInfo.errInfo_ = translateMuleErrorInfo(errInfo);
		sysInfo.databaseName_ = systemInfo.databaseName();
		sysInfo.databaseVersion_ = systemInfo.databaseVersion();

		return sysInfo;
	}

	/**
	 * Cancels an executing query on the connection server.
	 * 
	 * @param stmtContext Statement context for which the request is made.
	 * 
	 * @return Error information, empty structure for success.
	 */
	public static MuleErrorInfo cancelQuery(StatementContext stmtContext) throws Exception 
	{
	    ConnectionContext connContext = stmtContext.connectionContext();
	    synchronized (connContext) 
	    {
	        return cancelQueryInternal(stmtContext);
	    }
	}

	/**
	 * Internal method called to cancel the queries on the server.
	 * 
	 * @param stmtContext Statement context for the request.
	 * 
	 * @return Error information if any, else empty structure. 
	 */
	private static MuleErrorInfo cancelQueryInternal(StatementContext stmtContext) throws Exception 
	{
	    // Handle the case where we don't have data cached. In that case
	    // send a cancel command followed by fetch.
	    if (stmtContext.execState() == StatementExecState.STMT_STATE_EXECUTE)
	    {
	        // Only EXECUTE has an unread server reply. The cancel is followed by fetch(1) to
	        // consume that reply, and in other states nothing is sent.
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	        mInterface.cancelQuery();
	        ClientsFetchRet fetchRet = mInterface.fetch(1).fetchRet();
	        if (isFetchErrored(fetchRet)) 
	        {
	            return translateMuleErrorInfo(fetchRet.errInfo());
	        }
	    }
	    // Also reached when nothing was cancelled, so the statement always ends in FETCHDONE.
	    // After a fetch error above, the state is left unchanged.
	    stmtContext.execStateIs(StatementExecState.STMT_STATE_FETCHDONE);
	    return createMuleErrorInfo();
	}

	/**
	 * Close cursor on the given statement context.
	 * 
	 * @param stmtContext Statement context to be used.
	 * 
	 * @return Error information if any.  If call is success, empty structure.
	 */
	public static MuleErrorInfo closeCursor(StatementContext stmtContext) throws Exception 
	{
	    assert stmtContext != null;
	    ConnectionContext connContext = stmtContext.connectionContext();
	    synchronized (connContext) 
	    {
	        return closeCursorInternal(stmtContext);
	    }
	}

	/**
	 * Internal method to close the cursor.
	 * 
	 * @param stmtCtxt Statement context for the statement.
	 * 
	 * @return Error information if any.  Else empty structure.
	 */
	private static MuleErrorInfo closeCursorInternal(StatementContext stmtCtxt) throws Exception
	{
	    // Only a cursor in HASCURSOR state is closed; otherwise success is returned without a
	    // server call. CLOSE is sent as a plain statement, and its reply is consumed with
	    // fetch(1).
	    if (stmtCtxt.usingCursor() && stmtCtxt.execState() == StatementExecState.STMT_STATE_HASCURSOR) 
	    {
	        logger_.info("Closing cursor " + stmtCtxt.cursor());
	        final String closeCursorStmt = "CLOSE " + stmtCtxt.cursor();
	        MuleInterface mInterface = muleInterfaceFromStmtContext(stmtCtxt);
	        ClientsErrorInfo errInfo = mInterface.execute(closeCursorStmt, null);
	        if (errInfo.errStateExists()) 
	        {
	            return translateMuleErrorInfo(errInfo);
	        }
	        ClientsFetchRet fetchRet = mInterface.fetch(1).fetchRet();
	        if (isFetchErrored(fetchRet)) 
	        {
	            return translateMuleErrorInfo(fetchRet.errInfo());
	        }
	        // FETCHDONE keeps a second call from sending CLOSE again.
	        stmtCtxt.execStateIs(StatementExecState.STMT_STATE_FETCHDONE);
	    }
	    return createMuleErrorInfo();
	}

	/**
	 * Close the network connection for a database connection.
	 * 
	 * @param connCtxt Context for which the disconnect request is made.
	 */
	public static void disconnect(ConnectionContext connCtxt) throws IOException 
	{
	    assert connCtxt != null;
	    // No lock is taken, and open statements are not cancelled or closed first.
	    connCtxt.close();
	}

	/**
	 * Check if the error information indicates success for a call.
	 * 
	 * @param errInfo Error information structure to check.
	 * 
	 * @return Boolean true if the error information indicates success.
	 */
	public static boolean isSuccess(MuleErrorInfo errInfo)
	{
	    // Success means an empty SQL state code. Every MuleErrorInfo built in this class has a
	    // non-null code, but handleCancelQuery can return null instead.
	    return errInfo.sqlStateCode_.length() == 0;
	}

	/**
	 * Handles cancel query initiated by the user while the query is being executed
	 * on the server.
	 * 
	 * @param stmtContext Statement context of a statement which has the query being executed.
	 * 
	 * @return Error information for the request.
	 * 
	 * @throws Exception
	 */
	public static MuleErrorInfo handleCancelQuery(StatementContext stmtContext) throws Exception
	{
	    // A zero statement id or process id means no successful execute has stored them, so
	    // nothing is cancelled and null is returned. Callers must check for null before calling
	    // isSuccess. This method takes no connection lock.
	    if (stmtContext.getStatementId() == 0 || stmtContext.getQueenProcessId() == 0)
	    {
	        logger_.info("handleCancelQuery called before successful execute call");
	        return null;
	    }

	    logger_.info("handleCancelQuery");
	    logger_.info("Cancelling statement id " + stmtContext.getStatementId());
	    
	    final MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    final MuleErrorInfo errInfo = translateMuleErrorInfo(mInterface.cancelQuery(stmtContext));

	    if (isSuccess(errInfo)) 
	    {
	        logger_.info("handleCancelQuery:  Discarding fetch results");
	        // A failure while discarding is only logged, and the result of the cancel itself is
	        // returned.
	        try 
	        {
	            MuleErrorInfo discardFetchErrInfo = translateMuleErrorInfo(mInterface.discardFetchResults());
	            if (!isSuccess(discardFetchErrInfo))
	            {
	                final String errMsg = "handleCancelQuery: Error in 'discardFetchResults': " + discardFetchErrInfo.errorMsg_;
	                logger_.debug(errMsg);
	            }
	        }
	        catch (Exception e) 
	        {
	            final String errMsg = "handleCancelQuery: Error in 'discardFetchResults': " + e.getMessage();
	            logger_.debug(errMsg);
	        }
	    }
	    return errInfo;
	}

	/**
	 * Process the prepare part of copy method.
	 * 
	 * @param stmtContext Statement context to be used for the request.
	 * @param planName Name of the plan to be prepared.
	 * @param statement SQL statement to be prepared.
	 * 
	 * @return State of the fetch.
	 */
	private static MuleFetchRet handleCopyPrepare(StatementContext stmtContext, String planName, String statement)
	    throws Exception
	{
	    MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    if (mInterface == null) 
	    {
	        MuleFetchRet fetchRet =
	            createMuleFetchRetForError(createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE));
	        return fetchRet;
	    }
    
	    final Ref<String> commandStr = new Ref<String> (null);
	    final Ref<String> errorMsg = new Ref<String> (null);
	    final Ref<String> copyFileName = new Ref<String> (null);
	    final Ref<StatementType> stmtType = new Ref<StatementType> (StatementType.STMT_TYPE_UNKNOWN);
    
	    // strip any sql prefix and put it back just before the "copy | install | download"
	    // statement
	    String sqlPrefix = null;
	    final Pattern prefixPattern = Pattern.compile("(\\s*/\\*.*\\*/)(.*)");
	    final Matcher m = prefixPattern.matcher(statement);
	    if (m.matches()) 
	    {
	        sqlPrefix = m.group(1);
	        statement = m.group(2);
	    }

	    if (!extractCopyFileConstructCommand(statement, commandStr, copyFileName, errorMsg, stmtType)) 
	    {
	        MuleFetchRet fetchRet = createMuleFetchRetForError(createMuleErrorInfo(errorMsg.val(), SYNTAX_ERROR_SQLSTATE));
	        return fetchRet;
	    }
    
	    // Storing the type and the local file name lets a later execute of this plan route to
	    // handleCopyExecute with the right file.
	    stmtContext.statementTypeIs(stmtType.val());
	    stmtContext.copyFileNameIs(copyFileName.val());

	    // put back the sqlprefix if it was present.
	    String command = sqlPrefix == null ? commandStr.val() : sqlPrefix + " " + commandStr.val();
	    ClientsErrorInfo prepareRet = mInterface.prepare(planName, command);
	    if (isErrorInfoErrored(prepareRet)) 
	    {
	        return createMuleFetchRetForError(translateMuleErrorInfo(prepareRet));
	    }
	    // COPY-like plans get no describe, and the result carries only the error info of prepare.
	    return createMuleFetchRet(null, "", false, 
                com.eltetix.aster.queen.ResultEncodingType.PG_TEXT,
	        null, prepareRet, null);
	}

	/**
	 * Execute a statement with the given stmtContext. This method is called for
	 * commands typically executed using the 'executeDirect'.
	 * 
	 * @param stmtContext Statement context to be used for the query.
	 * @param statement SQL statement to be prepared.
	 * 
	 * @return Error information, if any.  Empty structure  for success.
	 */
	private static MuleErrorInfo handleCopyExecuteDirect(StatementContext stmtContext, String statement)
	    throws Exception
	{
	    final MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    if (mInterface == null) 
	    {
	        return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	    }
    
	    final Ref<String> commandStr = new Ref<String> (null);
	    final Ref<String> errorMsg = new Ref<String> (null);
	    final Ref<String> copyFileName = new Ref<String> (null);
	    final Ref<StatementType> stmtType = new Ref<StatementType> (StatementType.STMT_TYPE_UNKNOWN);

	    // strip any sql prefix and put it back just before the "copy | install | download"
	    // statement
	    String sqlPrefix = null;
	    final Pattern prefixPattern = Pattern.compile("(\\s*/\\*.*\\*/)(.*)");
	    final Matcher m = prefixPattern.matcher(statement);
	    if (m.matches()) 
	    {
	        sqlPrefix = m.group(1);
	        statement = m.group(2);
	    }

	    if (!extractCopyFileConstructCommand(statement, commandStr, copyFileName, errorMsg, stmtType)) 
	    {
	        return createMuleErrorInfo(errorMsg.val(), SYNTAX_ERROR_SQLSTATE);
	    }
	    // put back the sqlprefix if it was present.
	    String command = sqlPrefix == null ? commandStr.val() : sqlPrefix + " " + commandStr.val();
	    stmtContext.statementTypeIs(stmtType.val());
	    stmtContext.copyFileNameIs(copyFileName.val());

	    return handleCopyExecuteInternal(stmtContext, command, null);
	}

	/**
	 * Parses COPY ... FROM|TO file, INSTALL FILE file [alias | schema / alias] and DOWNLOAD FILE
	 * [alias | schema / alias] file. Tokens before the first keyword, such as a leftover comment,
	 * are skipped. On success outCommandStr holds the rewritten command, outFileName holds the
	 * local path without quotes, and stmtType holds the type. On failure errorMessage names the
	 * offending token and false is returned.
	 */
	private static boolean extractCopyFileConstructCommand(String statement,
	                                                       Ref<String> outCommandStr,
	                                                       Ref<String> outFileName,
	                                                       Ref<String> errorMessage,
	                                                       Ref<StatementType> stmtType)
	{
	    boolean stmtTypeKeywordFound = false;
	    boolean secondKeywordFound = false;
	    final String errorPrefix = "Syntax error at or near ";

	    // Separators without double quote, single quote and '?'
	    String separators = " \r\n\t()/;";
	    final Vector<String> tokenVec = tokenizeQuery(statement, separators);
	    int i = 0;

	    // Scan for the statement keyword and the second keyword
	    // (copy from | copy to | install file | download file).
	    for (i = 0; i < tokenVec.size(); ++i) 
	    {
	        String str = tokenVec.get(i);

	        if (!stmtTypeKeywordFound)
	        {
	            if (str.equalsIgnoreCase("copy")) 
	            {
	                stmtTypeKeywordFound = true;
	                stmtType.valIs(StatementType.STMT_TYPE_COPY_IN);
	            }
	            else if (str.equalsIgnoreCase("install")) 
	            {
	                stmtTypeKeywordFound = true;
	                stmtType.valIs(StatementType.STMT_TYPE_INSTALL);
	            }
	            else if (str.equalsIgnoreCase("download")) 
	            {
	                stmtTypeKeywordFound = true;
	                stmtType.valIs(StatementType.STMT_TYPE_DOWNLOAD);
	            }
	        }
	        else 
	        {
	            if (secondKeywordFound)
	            {
	                break;
	            }
	            // For COPY, any tokens may sit between copy and FROM or TO, such as a table name
	            // or a column list. The first FROM or TO decides COPY_IN versus COPY_OUT.
	            if (stmtType.val() == StatementType.STMT_TYPE_COPY_IN) 
	            {
	                if (str.equalsIgnoreCase("from")) 
	                {
	                    stmtType.valIs(StatementType.STMT_TYPE_COPY_IN);
	                    secondKeywordFound = true;
	                    break;
	                }
	                if (str.equalsIgnoreCase("to")) 
	                {
	                    stmtType.valIs(StatementType.STMT_TYPE_COPY_OUT);
	                    secondKeywordFound = true;
	                    break;
	                }
	            }
	            else if (stmtType.val() == StatementType.STMT_TYPE_INSTALL ||
	                     stmtType.val() == StatementType.STMT_TYPE_DOWNLOAD) 
	            {
	                // INSTALL and DOWNLOAD must be followed directly by FILE, and any other token
	                // is a syntax error.
	                if (str.equalsIgnoreCase("file")) 
	                {
	                    secondKeywordFound = true;
	                    break;
	                }
	                errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i) +"\"");
	                return false;
	            }
	        }//if-else
	    }//for

	    // After a break, i points at FROM, TO or FILE and moves on to the file token. If no second
	    // keyword was found, the loop ended at size and this check fails with the last token named
	    // in the error.
	    i++;
	    // We cannot have a 'copy' or 'download' command alone. 
	    // Also, we cannot have a 'copy from' or 'copy to' in the end of the query.
	    if (i >= tokenVec.size())
	    {
	        errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(tokenVec.size()-1) +"\"");
	        return false;
	    }

	    if (stmtType.val() == StatementType.STMT_TYPE_COPY_IN 
                || stmtType.val() == StatementType.STMT_TYPE_COPY_OUT) 
	    {
	        // The file token must be ? or a quoted path.
	        Ref<String> fileName = new Ref<String> (tokenVec.get(i));
	        Ref<String> aName = new Ref<String> ("");
	        if (!validateFileNameAndExtractAlias(fileName, aName)) 
	        {
	            errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i) +"\"");
	            return false;
	        }

	        // Reconstruct the query in case we have '?'
	        if (aName.val().length() == 0 && fileName.val() == "?") 
	        {
	            outCommandStr.valIs(reconstructQuery(tokenVec));
	            outFileName.valIs(fileName.val());
	            return true;
	        }

	        // Reconstruct the query with 'stdin' or 'stdout' as the filename.
	        if (stmtType.val() == StatementType.STMT_TYPE_COPY_IN) 
	        {
	            // The quoted path is replaced by stdin or stdout, so the data travels over the
	            // connection stream while the path goes to outFileName. Example: copy t from
	            // '/tmp/d.csv' becomes copy t from stdin ; with file name /tmp/d.csv.
	            tokenVec.set(i, "stdin");
	        }
	        else 
	        {
	            tokenVec.set(i, "stdout");
	        }

	        outCommandStr.valIs(reconstructQuery(tokenVec));
	        outFileName.valIs(fileName.val());
	        return true;
	    }
	    else if (stmtType.val() == StatementType.STMT_TYPE_INSTALL)//form the command 
	    {
	        // The tokens left after the file decide the form. With none, the alias is
	        // $$basename$$, so '/tmp/f.jar' gives INSTALL FILE $$f.jar$$ ;. With one, that token
	        // is the alias. With three, schema / alias gives INSTALL FILE alias IN SCHEMA schema
	        // ;. Any other count is an error.
	        Ref<String> fileName = new Ref<String> (tokenVec.get(i++));
	        Ref<String> aName = new Ref<String> ("");
	        if (!validateFileNameAndExtractAlias(fileName, aName)) 
	        {
	            errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i-1) +"\"");
	            return false;
	        }

	        if (tokenVec.size() - i == 3) 
	        {
	            if (tokenVec.get(i+1).compareTo("/") != 0) 
	            {
	                errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i+1) +"\"");
	                return false;
	            }
	            outCommandStr.valIs("INSTALL FILE " + tokenVec.get(i+2) + " IN SCHEMA " + tokenVec.get(i) + " ;");
	            outFileName.valIs(fileName.val());
	            return true;
	        }
	        else if (tokenVec.size() - i == 1) 
	        {
	            outCommandStr.valIs("INSTALL FILE " + tokenVec.get(i) + " ;");
	            outFileName.valIs(fileName.val());
	            return true;
	        }
	        else if (tokenVec.size() - i == 0) 
	        {
	            outCommandStr.valIs("INSTALL FILE " + aName.val() + " ;");
	            outFileName.valIs(fileName.val());
	            return true;
	        }
	        else 
	        {
	            errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i) +"\"");
	            return false;
	        }
	    }
	    else if (stmtType.val() == StatementType.STMT_TYPE_DOWNLOAD) // form the command
	    {
	        // The forms are decided by the tokens left after FILE. One means the quoted file
	        // alone, aliased by its basename. Two means an alias, then the file. Four means schema
	        // / alias file. Example: download file s / a '/tmp/a.jar' gives DOWNLOAD FILE a FROM
	        // SCHEMA s ; and writes to /tmp/a.jar.
	        if (tokenVec.size() - i == 1) 
	        {
	            Ref<String> fileName = new Ref<String> (tokenVec.get(i++));
	            Ref<String> aName = new Ref<String> ("");
	            if (!validateFileNameAndExtractAlias(fileName, aName)) 
	            {
	                errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i-1) +"\"");
	                return false;
	            }

	            outCommandStr.valIs("DOWNLOAD FILE " + aName.val() + " ;");
	            outFileName.valIs(fileName.val());
	            return true;
	        }
	        else if (tokenVec.size() - i == 2) 
	        {
	            Ref<String> aliasName = new Ref<String> (tokenVec.get(i++));
	            Ref<String> fileName = new Ref<String> (tokenVec.get(i++));
	            Ref<String> aName = new Ref<String> ("");
	            if (!validateFileNameAndExtractAlias(fileName, aName)) 
	            {
	                errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i-1) +"\"");
	                return false;
	            }

	            outCommandStr.valIs("DOWNLOAD FILE " + aliasName.val() + " ;");
	            outFileName.valIs(fileName.val());
	            return true;
	        }
	        else if (tokenVec.size() - i == 4) 
	        {
	            if (tokenVec.get(i+1).compareTo("/") != 0) 
	            {
	                errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i+1) +"\"");
	                return false;
	            }

	            String schemaName = tokenVec.get(i);
	            String aliasName = tokenVec.get(i+2);
	            Ref<String> fileName = new Ref<String> (tokenVec.get(i+3));
	            Ref<String> aName = new Ref<String> ("");
	            if (!validateFileNameAndExtractAlias(fileName, aName)) 
	            {
	                errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i+3) +"\"");
	                return false;
	            }
	            outCommandStr.valIs("DOWNLOAD FILE " + aliasName + " FROM SCHEMA " + schemaName + " ;");
	            outFileName.valIs(fileName.val());
	            return true;
	        }
	        else 
	        {
	            errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i) +"\"");
	            return false;
	        }
	    }
	    else {
	        errorMessage.valIs(errorPrefix + "\"" +tokenVec.get(i) +"\"");
	        return false;
	    }
	}

	/**
	 * Reconstruct the given SQL statement.
	 * 
	 * @param strVector String vector with the tokenized statement.
	 * 
	 * @return String representation of the query.
	 */
	private static String reconstructQuery(Vector<String> strVector)
	{
	    // Joins the tokens with single spaces and appends ;. For example copy, t, from, stdin
	    // gives copy t from stdin ;. Original spacing and dropped separators are not restored.
	    StringBuilder query = new StringBuilder();
	    for (int i = 0; i < strVector.size(); ++i) 
	    {
	        query.append(strVector.get(i));
	        query.append(" ");
	    }
	    query.append(";");
	    return query.toString();
	}

	/**
	 * String to vector of tokens.
	 * 
	 * @param str Query string with the full query.
	 * @param sep Separator string.
	 * 
	 * @return Tokenized string.
	 */
	private static Vector<String> tokenize(String str, String sep)
	{
	    // StringTokenizer treats every character of sep as a delimiter and skips empty tokens, so
	    // a//b yields a and b.
	    Vector<String> tokenVector = new Vector<String> ();
	    StringTokenizer tokenizer = new StringTokenizer(str, sep);
	    while (tokenizer.hasMoreTokens()) 
	    {
	        tokenVector.add(tokenizer.nextToken());
	    }

	    return tokenVector;
	}

	/**
	 * Tokenize the query statement into a vector of strings. Quoted strings are kept
	 * together and the characters '(', ')' and '/' are returned as separate tokens.
	 * 
	 * @param queryStmt String containing the SQL query.
	 * @param separators Separator characters.
	 * 
	 * @return String vector of tokens.
	 */
	private static Vector<String> tokenizeQuery(String queryStmt, String separators)
	{
	    // Splits on the separator characters outside quotes. Quoted text, with its quotes, stays
	    // one token, and '(', ')' and '/' become tokens of their own; other separators are
	    // dropped. Example with the COPY separators: copy t (a) from '/tmp/x y.csv'; gives copy,
	    // t, (, a, ), from, '/tmp/x y.csv'.
	    Vector<String> tokenVector = new Vector<String> ();
	    String quote = "\"'";
	    char quoteChar = '"';
	    final char escapeChar = '\\';
	    boolean inQuote = false;
	    boolean inSeparator = false;

	    StringBuilder query = new StringBuilder();

	    // Null or empty input yields one empty token, so callers that read the last token never
	    // index an empty vector.
	    if (queryStmt == null || queryStmt.length() == 0) 
	    {
	        tokenVector.add("");
	        return tokenVector;
	    }

	    for (int i = 0; i<queryStmt.length(); ++i)
	    {
	        char currentChar = queryStmt.charAt(i);
	        // A backslash and the character after it are kept together, inside or outside quotes,
	        // so an escaped quote or separator neither ends nor splits a token. A backslash as the
	        // last character ends the scan.
	        if (currentChar == escapeChar)
	        {
	            query.append(currentChar);
	            // Skip the escape character
	            if (i >= queryStmt.length()-1) 
	            {
	                if (query.length() > 0) 
	                {
	                    tokenVector.add(query.toString());
	                }
	                return tokenVector;
	            }
	            currentChar = queryStmt.charAt(++i);
	            query.append(currentChar);
	        }
	        else 
	        {
	            if (inQuote) 
	            {
	                // If we encounter quote character in the quoted string, skip it
	                if ((currentChar == '\'') && ( i+1 < queryStmt.length()) 
	                    && (queryStmt.charAt(i+1) == '\'')) 
	                {
	                    // A doubled single quote is copied as two quote characters and does not
	                    // close the token. This applies inside either quote style.
	                    query.append(currentChar);
	                    ++i;
	                    query.append(currentChar);
	                }
	                // If we encounter the ending quote character, add the query and clear.
	                else if (currentChar == quoteChar) 
	                {
	                    // Resetting quoteChar has no effect on its own, because it is set again
	                    // whenever the next quote opens.
	                    quoteChar = '"';
	                    inQuote = false;
	                    query.append(currentChar);
	                    tokenVector.add(query.toString());
	                    // Clear query for processing in the next iteration.
	                    query = new StringBuilder();
	                }
	                else 
	                {
	                    query.append(currentChar);
	                }
	            }
	            // If already in a separator
	            else if (!inQuote && inSeparator) 
	            {
	                // A quote that follows a separator is appended here as an ordinary character
	                // and then also switches on quoted mode below.
	                if (separators.indexOf(currentChar) < 0) 
	                {
	                    // Beginning of query text, so append current char
	                    inSeparator = false;
	                    query.append(currentChar);
	                }
	                if (currentChar == '(' || currentChar == ')' || currentChar == '/') 
	                {
	                    query = new StringBuilder();
	                    query.append(currentChar);
	                    tokenVector.add(query.toString());
	                    query = new StringBuilder();
	                }
	                else if (quote.indexOf(currentChar) >= 0) 
	                {
	                    quoteChar = quote.charAt(quote.indexOf(currentChar));
	                    inQuote = true;
	                }
	            }
	            // If not quoted or a separator
	            else if (!inQuote && !inSeparator) 
	            {
	                if (separators.indexOf(currentChar) >= 0) 
	                {
	                    inSeparator = true;
	                    if (query.length() > 0) 
	                    {
	                        tokenVector.add(query.toString());
	                    }
	                    if (currentChar == '(' || currentChar == ')' || currentChar == '/') 
	                    {
	                        query = new StringBuilder();
	                        query.append(currentChar);
	                        tokenVector.add(query.toString());
	                    }
	                    query = new StringBuilder();
	                }
	                else if (quote.indexOf(currentChar) >= 0)
	                {
	                    // A quote glued to a word, as in ab'cd', first emits ab as its own token.
	                    if (query.length() > 0) 
	                    {
	                        tokenVector.add(query.toString());
	                        query = new StringBuilder();
	                    }
	                    query.append(currentChar);
	                    quoteChar = quote.charAt(quote.indexOf(currentChar));
	                    inQuote = true;
	                }
	                else 
	                {
	                    query.append(currentChar);
	                }
	            }
	        }
	    }

	    if (query.length() > 0) 
	    {
	        tokenVector.add(query.toString());
	    }

	    return tokenVector;
	}



	/**
	 * Accepts ? or a token wrapped in matching single or double quotes, and returns false for
	 * anything else. A quoted token has its quotes stripped in place, and aliasName becomes $$
	 * plus the last path component plus $$, splitting on both / and \. Example: '/opt/lib/f.jar'
	 * gives /opt/lib/f.jar and $$f.jar$$, while '' gives an empty name and an empty alias.
	 */
	private static boolean validateFileNameAndExtractAlias(Ref<String> fileName, Ref<String> aliasName)
	{
	    char quoteChar = fileName.val().charAt(0);
	    aliasName.valIs("");
	    char endChar = fileName.val().charAt(fileName.val().length()-1);

	    if (quoteChar == '?') 
	    {
	        fileName.valIs("?");
	        aliasName.valIs("");
	        return true;
	    }
	    else if (quoteChar == '\'' || quoteChar == '"') 
	    {
	        if (endChar != quoteChar) 
	        {
	            return false;
	        }
	        // strip quotes
	        fileName.valIs(fileName.val().substring(1,fileName.val().length()-1));
	        // tokenize to extract alias
	        Vector<String> fileVec = tokenize(fileName.val(),"\\/");
	        if (fileVec.size() > 0) 
	        {
	            aliasName.valIs("$$" + fileVec.get(fileVec.size()-1) + "$$");
	        }
	        else 
	        {
	            aliasName.valIs("");
	        }
	    }
	    else 
	    {
	        return false;
	    }

	    return true;
	}

	/**
	 * Execute the plan in copy mode. Dispatches to handleCopyExecuteInternal for
	 * actual query execute.
	 * 
	 * @param stmtContext Statement context for which the execute is made.
	 * @param planName Name of the plan to be executed.
	 * 
	 * @return Error information for success or failure.
	 */
	private static MuleErrorInfo handleCopyExecute(StatementContext stmtContext, String planName)
	    throws Exception
	{
	    final Vector<String> vec = new Vector<String> ();
	    return handleCopyExecuteInternal(stmtContext, planName, vec);
	}

	/**
	 * Internal method to perform the actual execute.
	 * 
	 * @param stmtContext Statement context for which the request is made.
	 * @param planNameOrStmt Name of the plan (when invoked through execute) or the sql query (when
	 * invoked through execute_direct). This is passed to Queen execute().
	 * @param params Vector of parameters (valid only for execute).
	 * 
	 * @return Error information for success or failure. 
	 */
	private static MuleErrorInfo handleCopyExecuteInternal(StatementContext stmtContext,
	                                                       String planNameOrStmt,
	                                                       Vector<String> params)
	    throws Exception
	{
	    final MuleInterface mInterface = muleInterfaceFromStmtContext(stmtContext);
	    if (mInterface == null) 
	    {
	        return createMuleErrorInfo("Connection not initialized", CONNECTION_FAILURE_SQLCODE);
	    }
    
	    // Callers pass null params with statement text and an empty vector with a plan name.
	    MuleErrorInfo errInfo = translateMuleErrorInfo(mInterface.execute(planNameOrStmt, params));
	    if (!isSuccess(errInfo)) 
	    {
	        // After a failed execute one more reply is read, and an error in that reply wins over
	        // the execute's own error.
	        ClientsFetchRet fetch = mInterface.fetch(1).fetchRet();
	        if (isFetchErrored(fetch)) 
	        {
	            return translateMuleErrorInfo(fetch.errInfo());
	        }
	        return errInfo;
	    }
    
	    // EXECUTE marks a pending server reply, which is the state cancelQueryInternal acts on.
	    stmtContext.execStateIs(StatementExecState.STMT_STATE_EXECUTE);
	    switch (stmtContext.statementType()) 
	    {
	        case STMT_TYPE_COPY_IN:
	            errInfo = handleCopyIn(mInterface, stmtContext.copyFileName());
	            break;
	        case STMT_TYPE_COPY_OUT:
	            errInfo = handleCopyOut(mInterface, stmtContext.copyFileName());
	            break;
	        case STMT_TYPE_INSTALL:
	            errInfo = handleInstall(mInterface, stmtContext.copyFileName());
	            break;
	        case STMT_TYPE_DOWNLOAD:
	            errInfo = handleDownload(mInterface, stmtContext.copyFileName());
	            break;
	        default:
	            // This return skips reading the completion reply.
	            return createMuleErrorInfo("Invalid Statement Type for COPY", INVALID_STATEMENT_SQLCODE);
	    }

	    // Reads the server's completion reply for the transfer. If both sides failed, the local
	    // transfer error is returned and the server's error is dropped.
	    ClientsFetchRet fetch = mInterface.fetch(1).fetchRet();
	    if (isFetchErrored(fetch)) 
	    {
	        if (!isSuccess(errInfo)) 
	        {
	            return errInfo;
	        }
	        return translateMuleErrorInfo(fetch.errInfo());
	    }
	    return errInfo;
	}
	
	/**
	 * Handle COPY IN invoked on the client side.
	 * 
	 * @param mInterface Mule interface used for the connection.
	 * @param fileName Name of the file to process.
	 * 
	 * @return Error information for the call.
	 */
	private static MuleErrorInfo handleCopyIn(MuleInterface mInterface, String fileName) throws IOException
	{
	    ByteBuffer buff = null;
	    String res;
	    boolean copySucc = true;
	    final File file = new File(fileName);
	    MuleErrorInfo errInfo = null;

	    // A missing or unreadable file still ends the data stream, and the completion reply is
	    // then read in handleCopyExecuteInternal. The caller sees the local error.
	    if (file.isFile() && file.canRead()) 
	    {
	        BufferedReader inputFp = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
	        // readLine strips CR, LF or CRLF, and each line is sent with a single LF. A CRLF file
	        // therefore arrives with LF endings, and a last line without a newline gains one.
	        // Lines are decoded with the platform default charset and re-encoded as UTF-8.
	        while ((res = inputFp.readLine()) != null)
	        {
	            buff = ByteBuffer.wrap((res + "\n").getBytes("UTF-8"));
	            buff.order(ByteOrder.BIG_ENDIAN);
	            mInterface.sendDataStrm(buff);
	        }
	        try 
	        {
	            // copySucc is never set to false, so the stream is always ended as successful, in
	            // the error branch too. MuleCopyException is ignored here, and the completion
	            // fetch afterwards reports the server's result.
	            mInterface.sendEndDataStrm(copySucc);
	        }
	        catch (MuleCopyException e)
	        {
	            // Nothing to do.
	        }
	        if (null != inputFp) 
	        {
	            inputFp.close();
	        }
	    }
	    else 
	    {
	        String errMsg = "Error opening file (" + fileName + ") for COPY IN";
	         // Each UTF-8 byte of the message becomes one char.
	         final byte bytes[] = errMsg.getBytes("UTF-8");
	        StringBuffer val = new StringBuffer();
	        for (int i = 0; i < bytes.length; i++)
	        {
	                final char ch = (char)bytes[i];
	                val.append(ch);
	        }
	        errMsg = val.toString();

	        errInfo = createMuleErrorInfo(errMsg, IOERROR_SQLSTATE);
	        try 
	        {
	            mInterface.sendEndDataStrm(copySucc);
	        }
	        catch (MuleCopyException e)
	        {
	            // Nothing to do.
	        }
	    }
	    return (errInfo != null ? errInfo : createMuleErrorInfo());
	}

	/**
	 * Handles a copy out to a file.
	 * 
	 * @param mInterface Mule interface used for the connection.
	 * @param fileName Name of the file to process.
	 * 
	 * @return Error information for the call.
	 */
	private static MuleErrorInfo handleCopyOut(MuleInterface mInterface, String fileName)
	    throws IOException
	{
	    boolean firstError = true;
	    final File file = new File(fileName);
	    MuleErrorInfo errInfo = null;

	    // An existing file that cannot be written is refused before anything is read from the
	    // stream. FileOutputStream creates a missing file and truncates an existing one.
	    if (file.exists() && !file.canWrite()) 
	    {
	        final String errMsg = "Error opening file (" + fileName + ") for COPY OUT";
	        errInfo = createMuleErrorInfo(errMsg, IOERROR_SQLSTATE);
	        return errInfo;
	    }
	    FileOutputStream outputFp = new FileOutputStream(file);
	    for (;;) 
	    {
	        Ref<Integer> dataLen = new Ref<Integer> (0);
	        ByteBuffer buff = null;
	        try 
	        {
	            buff = mInterface.recvDataStrm(dataLen);
	        }
	        catch 
	            (MuleCopyException e)
	        {
	            // Stop reading on a copy stream error.
	            break;
	        }
	        // Both -1 and -2 from recvDataStrm end the stream.
	        if (dataLen.val() == -1 || dataLen.val() == -2) 
	        {
	            break;
	        }
	        try 
	        {
	            outputFp.write(buff.array());
	        }
	        catch (IOException e) 
	        {
	            // Only the first write failure is recorded. Receiving goes on, so the stream is
	            // still read to its end.
	            if (firstError) 
	            {
	                errInfo = createMuleErrorInfo("ERROR: Could not write COPY out data", IOERROR_SQLSTATE);
	            }
	            firstError = false;
	        }
	    } // for

	    if (null != outputFp) 
	    {
	        outputFp.close();
	    }
	    return (errInfo != null ? errInfo : createMuleErrorInfo());
	}

	/**
	 * Download data to the given file name.
	 * 
	 * @param mInterface Mule interface used for the connection.
	 * @param fileName Name of the file to process.
	 * 
	 * @return Error information for the call.
	 */
	private static MuleErrorInfo handleDownload(MuleInterface mInterface, String fileName)
	    throws Exception
	{
	    MuleErrorInfo errInfo = null;
	    final File file = new File(fileName);

	    if (file.exists() && !file.canWrite()) 
	    {
	        String errMsg = "Error opening file (" + fileName + ") for DOWNLOAD";
	        errInfo = createMuleErrorInfo(errMsg, IOERROR_SQLSTATE);
	        return errInfo;
	    }

	    // Fetch all rows to verify success before writing to file
	    MuleInterface.FetchReturn miFetch = mInterface.fetch(MAX_FETCH_ROWS);
	    ClientsFetchRet fetch = miFetch.fetchRet();
    
	    if (isFetchErrored(fetch))
	    {
	        return translateMuleErrorInfo(fetch.errInfo());
	    }
	    else if (miFetch.rowData() != null && fetch.rowDescExists()) 
	    {
	        String rowDesc = fetch.rowDesc();
	        byte[] rowDescChars = rowDesc.getBytes("UTF-8");
	        final ByteBuffer buff = ByteBuffer.wrap(rowDescChars);
	        buff.order(ByteOrder.BIG_ENDIAN);
	        // The first two bytes of the row description, read big-endian, are taken as the column
	        // count, and DOWNLOAD must return exactly one column.
	        short colCount = buff.getShort();
	        if (colCount != 1)
	        {
	            errInfo = createMuleErrorInfo("ERROR: Invalid data received as part of DOWNLOAD", INTERNAL_ERROR_STRING);
	            return errInfo;
	        }
	        FileOutputStream outputFp = new FileOutputStream(file);

	        do 
	        {
	            if (miFetch.rowData() != null) 
	            {
	                RowBackingBuffer rbbData = new RowBackingBuffer(miFetch.rowData());
	                // Each fetch must carry exactly one row.
	                if (rbbData.numRows() != 1) {
	                    errInfo = createMuleErrorInfo("ERROR: Invalid data received as part of DOWNLOAD", INTERNAL_ERROR_STRING);
	                    return errInfo;
	                }
                
	                Ref<Integer> retLen = new Ref<Integer> (0);
	                ByteBuffer data = rbbData.rowOffsets().get(0).row();
	                // The value length is a big-endian int at byte offset 2 of the row, and the
	                // escaped file data starts at offset 6. A length of -1 ends the download with
	                // success.
	                int offset = 2;
	                int dataLen = data.getInt(offset);
	                if (dataLen == -1) 
	                {
	                    outputFp.close();
	                    return createMuleErrorInfo();
	                }
	                offset += 4;
	                // The data uses the octal escaping produced for INSTALL. retLen receives the
	                // decoded length, which is at most dataLen. Example: the eight bytes \101\102
	                // decode to AB with retLen 2.
	                byte[] unescapedBuffer = unescapeBytea(data.array(), offset, dataLen, retLen);
	                if (unescapedBuffer == null) 
	                {
	                    errInfo = createMuleErrorInfo("Error in processing data for file ", IOERROR_SQLSTATE);
	                    outputFp.close();
	                    return errInfo;
	                }
	                try 
	                {
	                    outputFp.write(unescapedBuffer, 0, retLen.val());
	                }
	                catch (IOException e) 
	                {
	                    errInfo = createMuleErrorInfo("ERROR: Could not write DOWNLOAD data", IOERROR_SQLSTATE);
	                    outputFp.close();
	                    return errInfo;
	                }
	            }
	            // End of data is checked after the write, so the rows of the last chunk are
	            // written before returning.
	            if (fetch.endOfData()) 
	            {
	                outputFp.close();
	                return createMuleErrorInfo();
	            }
	            miFetch = mInterface.fetch(MAX_FETCH_ROWS);
	            fetch = miFetch.fetchRet();
	        }
	        while (!isFetchErrored(fetch));

	        outputFp.close();
	        // Reached only when a later fetch fails. The file is closed with whatever was written
	        // so far and is not removed.
	        return translateMuleErrorInfo(fetch.errInfo());
	    }
	    else 
	    {
	        // Also reached when the first reply has no packed rowData or no row description.
	        errInfo = createMuleErrorInfo("ERROR: Invalid data received as part of DOWNLOAD", INTERNAL_ERROR_STRING);
	        return errInfo;
	    }
	}

	/**
	 * Handle install file.
	 * 
	 * @param mInterface Mule interface used for the connection.
	 * @param fileName Name of the file to process.
	 * 
	 * @return Error information for the call.
	 */
	private static MuleErrorInfo handleInstall(MuleInterface mInterface, String fileName) throws IOException
	{
	    boolean success = true;
	    ByteBuffer buff = null;
	    Ref<Integer> escapedFileLength = new Ref<Integer> (0);
	    byte[] fileBuffer = null;
	    // 512 × 1024 = 524,288 bytes per read. Escaping turns each byte into 4, so a full block is
	    // sent as 2,097,152 bytes.
	    final int blockSize = 512 * 1024; // 512K
	    MuleErrorInfo errInfo = null;
	    // Closing quote, CRLF, then a terminator line holding only backslash-dot, followed by
	    // CRLF.
	    final String endQuoteNewLine = "'\r\n\\.\r\n";
	    final File file = new File(fileName);

	    if (file.isFile() && file.canRead()) 
	    {
	        fileBuffer = new byte[blockSize];
	        // The file goes out as one quoted literal: the opening quote here, escaped blocks in
	        // the loop, then endQuoteNewLine.
	        buff = ByteBuffer.wrap("'".getBytes());
	        buff.order(ByteOrder.BIG_ENDIAN);
	        mInterface.sendDataStrm(buff);
	    }
	    else 
	    {
	        String errMsg = "Error opening file (" + fileName + ") for INSTALL";
	        errInfo = createMuleErrorInfo(errMsg, IOERROR_SQLSTATE);
	        success = false;
	    }

	    FileInputStream inputFp = success ? new FileInputStream(file) : null;
	    while (success) 
	    {
	        int bytesRead = 0;
	        try 
	        {
	            // read may return fewer than blockSize bytes. Only bytesRead bytes are escaped, so
	            // a short last block is not padded.
	            bytesRead = inputFp.read(fileBuffer);
	            if (bytesRead < 0) 
	            {
	                break;
	            }
	        }
	        catch (IOException e) 
	        {
	            String errMsg = "Error reading file (" + fileName + ") for INSTALL";
	            errInfo = createMuleErrorInfo(errMsg, IOERROR_SQLSTATE);
	            success = false;
	            break;
	        }
	        byte[] escapedFileBuffer = escapeBytea(fileBuffer, bytesRead, escapedFileLength);
	        buff = ByteBuffer.wrap(escapedFileBuffer);
	        buff.order(ByteOrder.BIG_ENDIAN);
	        mInterface.sendDataStrm(buff);
	    }

	    if (success) 
	    {
	        buff = ByteBuffer.wrap(endQuoteNewLine.getBytes("UTF-8"));
	        buff.order(ByteOrder.BIG_ENDIAN);
	        mInterface.sendDataStrm(buff);
	    }
	    if (null != inputFp) 
	    {
	        inputFp.close();
	    }
	    try 
	    {
	        // success is false only when the file could not be opened or read, and that failure is
	        // passed to the stream end.
	        mInterface.sendEndDataStrm(success);
	    }
	    catch (MuleCopyException e)
	    {
	        // Nothing to do.
	    }
	    return (errInfo != null ? errInfo : createMuleErrorInfo());
	}

	/**
	 * Escape processing for byte array.
	 * 
	 * @param from Byte array to process.
	 * @param fromLength Number of bytes in the array.
	 * @param toLength Return parameter indicating the length of the byte array.
	 * 
	 * @return Encoded byte array.
	 */
	private static byte[] escapeBytea(byte[] from, int fromLength, Ref<Integer> toLength)
	    throws UnsupportedEncodingException
	{
	    byte[] result = null;
	    final int encodedByteSize = 4;
	    toLength.valIs(encodedByteSize*fromLength);
	    result = new byte[toLength.val() + 1];
	    result[0] = 0;

	    StringBuilder sb = new StringBuilder();
	    Formatter formatter = new Formatter(sb);

	    for (int i = 0; i < fromLength; ++i) 
	    {
	        // Every byte becomes a backslash and three octal digits. Formatter prints a negative
	        // byte as unsigned, so 65 gives \101 and -1 gives \377, and the output is always 4 ×
	        // fromLength bytes.
	        formatter.format("\\%03o", from[i]);

	    }

	    result = sb.toString().getBytes("UTF-8");
	    return result;
	}

	/**
	 * Limiting the first digit to 0–3 keeps three octal digits within 0..255, since \377 is 255.
	 */
	private static boolean ISFIRSTOCTDIGIT(byte CH)
	{
	    return (CH >= '0' && CH <= '3');
	}
	private static boolean ISOCTDIGIT(byte CH)
	{
	    return (CH >= '0' && CH <= '7');
	}
	private static int OCTVAL(byte CH)
	{
	    return (CH - '0');
	}

	/**
	 * Decodes strtext from strtextoffset for strtextlen bytes. \\ yields one backslash. A
	 * backslash followed by three octal digits, the first of them 0 to 3, yields one byte. Any
	 * other byte is copied. A backslash before anything else is dropped, and the next byte is
	 * copied on the following pass. Returns null only for null input. retbuflen receives the
	 * decoded length, and the returned array can be longer than that.
	 */
	private static byte[] unescapeBytea(byte[] strtext, int strtextoffset, int strtextlen, Ref<Integer> retbuflen)
	{
	    if (strtext == null) 
	    {
	        return null;
	    }

	    byte[] buffer = new byte[strtextlen + 1];
	    int i = strtextoffset;
	    int j = 0;
	    while (i < strtextlen+strtextoffset) 
	    {
	        switch (strtext[i])
	        {
	            case '\\':
	                i++;
	                if (strtext[i] == '\\')
	                {
	                    buffer[j++] = strtext[i++];
	                }
	                else 
	                {
	                    if ((ISFIRSTOCTDIGIT(strtext[i])) &&
	                        (ISOCTDIGIT(strtext[i + 1])) &&
	                        (ISOCTDIGIT(strtext[i + 2])))
	                    {
	                        // Example: the digits 1, 0, 1 give 1, then (1 << 3) + 0 = 8, then (8
	                        // << 3) + 1 = 65.
	                        int val = OCTVAL(strtext[i++]);
	                        val = (val << 3) + OCTVAL(strtext[i++]);
	                        val = (val << 3) + OCTVAL(strtext[i++]);
	                        buffer[j++] = (byte)val;
	                    }
	                }
	                break;

	            default:
	                buffer[j++] = strtext[i++];
	                break;
	        }
	    }

	    int buflen = j;
	    retbuflen.valIs(buflen);
	    return buffer;
	}

	// Create an empty MuleErrorInfo indicating success.
	private static MuleErrorInfo createMuleErrorInfo()
	{
	    return createMuleErrorInfo("", "", "", "");
	}

	// Create MuleErrorInfo from the errorMsg and sqlCode.
	private static MuleErrorInfo createMuleErrorInfo(String errMsg, String sqlCode)
	{
	    return createMuleErrorInfo(errMsg, sqlCode, "", "");
	}

	private static MuleErrorInfo createMuleErrorInfo(String errMsg, String sqlStateCode,
                String severity, String detail)
	{
	    // Empty inputs become empty strings and other inputs are kept, so every field ends up
	    // non-null. All four arguments must be non-null.
	    MuleErrorInfo merrInfo = new MuleErrorInfo();
	    if (errMsg.length() != 0) 
	    {
	        merrInfo.errorMsg_ = errMsg;
	    }
	    else 
	    {
	        merrInfo.errorMsg_ = "";
	    }
	    if (sqlStateCode.length() != 0) 
	    {
	        merrInfo.sqlStateCode_ = sqlStateCode;
	    }
	    else 
	    {
	        merrInfo.sqlStateCode_ = "";
	    }
	    if (severity.length() != 0) 
	    {
	        merrInfo.severity_ = severity;
	    }
	    else 
	    {
	        merrInfo.severity_ = "";
	    }
	    if (detail.length() != 0) 
	    {
	        merrInfo.detail_ = detail;
	    }
	    else 
	    {
	        merrInfo.detail_ = "";
	    }   
	    return merrInfo;
	}

	// Create MuleErrorInfo from the errorMsg, sqlStateCode, severity, detail, position and statement string.
	private static MuleErrorInfo createMuleErrorInfo(String errMsg, String sqlStateCode,
                String severity, String detail,
                String position, String statement)
                throws UnsupportedEncodingException 
	{
	    // Appends the statement, or a window of it around the error, as: message POSITION: p
	    // "excerpt". position must be a decimal integer string, since Integer.valueOf throws
	    // NumberFormatException for anything else.
	    MuleErrorInfo merrInfo = new MuleErrorInfo();
	    if (errMsg.length() != 0) 
	    {
	        int startIndex;
	        int endIndex;
	        // Each UTF-8 byte becomes one char, so position and the 60-character limit count
	        // bytes, not characters.
	        final byte bytes[] = statement.getBytes("UTF-8");

	        statement = "";
	        for (int i = 0; i < bytes.length; i++) 
	        {
	                statement += (char)bytes[i];
	        }
	        
	        errMsg += " POSITION: " + position + " \"";

	        // Statements longer than 60 are cut to a window running from 50 before position to 10
	        // after it, with ... marking a cut at either end. Example: for length 100 and position
	        // 70 the window is 20 to 80, with ... on both sides. For position 30 the window is 0
	        // to 60, with no leading ... and a trailing ... because 40 < 100. For position 95 the
	        // window is 45 to 100 with no trailing ...
	        if (statement.length() > 60) 
	        {
	            if ((Integer.valueOf(position).intValue()) > 50) 
	            {
	                errMsg += "...";
	            }
	            startIndex = ((Integer.valueOf(position).intValue()) > 50) 
                    ? Integer.valueOf(position).intValue() - 50 
	                : 0;
	            endIndex = (startIndex == 0) 
                    ? 60 - startIndex 
	                : (Integer.valueOf(position).intValue() + 10 > statement.length()) 
	                    ? statement.length()  
	                    : Integer.valueOf(position).intValue() + 10;
	            errMsg += statement.subSequence(startIndex,endIndex);
	            if ((Integer.valueOf(position).intValue() + 10) < statement.length()) 
	            {
	                errMsg += "...";
	            }
	        }
	        else 
	        {
	            // Statements of 60 bytes or fewer appear in full.
	            errMsg += statement;
	        }
	        errMsg += "\"";
	        merrInfo.errorMsg_ = errMsg;
	    }
	    else 
	    {
	        merrInfo.errorMsg_ = "";
	    }
    
	    if (sqlStateCode.length() != 0) 
	    {
	        merrInfo.sqlStateCode_ = sqlStateCode;
	    }
	    else 
	    {
	        merrInfo.sqlStateCode_ = "";
	    }
    
	    if (severity.length() != 0) 
	    {
	        merrInfo.severity_ = severity;
	    }
	    else 
	    {
	        merrInfo.severity_ = "";
	    }
    
	    if (detail.length() != 0) {
	        merrInfo.detail_ = detail;
	    }
	    else 
	    {
	        merrInfo.detail_ = "";
	    }
    
	    return merrInfo;
	}

	private static MuleInterface muleInterfaceFromStmtContext(StatementContext context)
	{
	    return context.connectionContext().muleInterface();
	}

	// Create a fetch return with empty rowHeader_, commandStatus_, results_ and
	// set the given 'err' to errInfo_.
	private static MuleFetchRet createMuleFetchRetForError(MuleErrorInfo err)
	{
	    MuleFetchRet fetchRet = new MuleFetchRet();
	    assert fetchRet != null;
	    // The other fields keep the MuleFetchRet defaults: endOfData_ false, empty results_, and
	    // null rowHeader_, commandStatus_ and backingBuffers_.
	    fetchRet.errInfo_ = err;
	    return fetchRet;
	}

   
	// Check if error state exists and sql state code in the error state is not empty.
	private static boolean isErrorInfoErrored(ClientsErrorInfo errInfo)
	{
	    if (!errInfo.errStateExists()) 
	    {
	        return false;
	    }
    
	    final ClientsErrorState errState = errInfo.errState();
	    // An error state with an empty SQL state code counts as no error.
	    if (errState.sqlStateCode().length() > 0) 
	    {
	        return true;
	    }
	    return false;
	}
	
	private static MuleErrorInfo translateMuleErrorInfo(ClientsErrorInfo errInfo)
	{
	    if (errInfo == null || !errInfo.errStateExists()) 
	    {
	        return createMuleErrorInfo("", "", "", "");
	    }
	    else 
	    {
	        ClientsErrorState errState = errInfo.errState();
	        return createMuleErrorInfo(errState.errorMsg(), errState.sqlStateCode(),
	                                   errState.severity(), errState.detail());
	    }
	}
   
	private static MuleErrorInfo translateMuleErrorInfo(ClientsErrorInfo errInfo,
                String statement)
                throws UnsupportedEncodingException
	{
	    if (errInfo == null || !errInfo.errStateExists()) 
	    {
	        return createMuleErrorInfo("", "", "", "");
	    }
	    else 
	    {
	        ClientsErrorState errState = errInfo.errState();
	        // A POSITION excerpt is added only when a non-empty position was sent.
	        if (errState.positionExists() && !(errState.position().equals(""))) 
	        {
	            return createMuleErrorInfo(errState.errorMsg(), errState.sqlStateCode(),
	                                       errState.severity(), errState.detail(),
	                                       errState.position(), statement);
	        }
	        else {
	            return createMuleErrorInfo(errState.errorMsg(), errState.sqlStateCode(),
	                                       errState.severity(), errState.detail());
	        }
	    }
	}
   
	// Helper method to create MuleFetchRet from individual elements in the struct.
	private static MuleFetchRet createMuleFetchRet(String rowHeader, String commandStatus,
	                                               boolean endOfData,
                com.eltetix.aster.queen.ResultEncodingType encType, /* encoding type */
	        Vector<ByteBuffer> results,
	        ClientsErrorInfo errInfo,
	        Vector<RowBackingBuffer> backingBuffers,
	        String statement)
                throws UnsupportedEncodingException 
	{
	    MuleFetchRet mfetchRet = new MuleFetchRet();
	    assert mfetchRet != null;
 
	    if (rowHeader != null) 
	    {
	        mfetchRet.rowHeader_ = rowHeader;
	    }
	    else 
	    {
	        mfetchRet.rowHeader_ = null;
	    }

	    if (commandStatus != null) 
	    {
	        mfetchRet.commandStatus_ = commandStatus;
	    }
	    else 
	    {
	        // commandStatus_ is never null here, while rowHeader_ may be null.
	        mfetchRet.commandStatus_ = "";
	    }
    
	    mfetchRet.endOfData_ = endOfData;

	    switch (encType)
	    {
	        case PG_TEXT:
	            mfetchRet.encodingType_ = ResultEncodingType.PgText;
	            break;
	        // Any encoding other than PG_TEXT maps to EncodingUnknown.
	        default:
	            mfetchRet.encodingType_ = ResultEncodingType.EncodingUnknown;
	            break;
	    }
    
	    mfetchRet.results_ = results;
	    mfetchRet.errInfo_ = translateMuleErrorInfo(errInfo, statement);
	    mfetchRet.backingBuffers_ = backingBuffers;
	    return mfetchRet;
	}
   
	// Helper method to create MuleFetchRet from individual elements in the struct.
	private static MuleFetchRet createMuleFetchRet(String rowHeader, String commandStatus,
	                                               boolean endOfData,
                com.eltetix.aster.queen.ResultEncodingType encType, /* encoding type */
	        Vector<ByteBuffer> results,
	        ClientsErrorInfo errInfo,
	        Vector<RowBackingBuffer> backingBuffers)
	{
	    MuleFetchRet mfetchRet = new MuleFetchRet();
	    assert mfetchRet != null;
 
	    if (rowHeader != null) {
	        mfetchRet.rowHeader_ = rowHeader;
	    }
	    else 
	    {
	        mfetchRet.rowHeader_ = null;
	    }

	    if (commandStatus != null) 
	    {
	        mfetchRet.commandStatus_ = commandStatus;
	    }
	    else 
	    {
	        mfetchRet.commandStatus_ = "";
	    }
    
	    mfetchRet.endOfData_ = endOfData;

	    switch (encType)
	    {
	    case PG_TEXT:
	        mfetchRet.encodingType_ = ResultEncodingType.PgText;
	        break;
	    default:
	        mfetchRet.encodingType_ = ResultEncodingType.EncodingUnknown;
	        break;
	    }
    
	    mfetchRet.results_ = results;
	    mfetchRet.errInfo_ = translateMuleErrorInfo(errInfo);
	    mfetchRet.backingBuffers_ = backingBuffers;
	    return mfetchRet;
	}

	// Check if fetch has errored.
	private static boolean isFetchErrored(ClientsFetchRet fetch)
	{
	    if (!fetch.errInfoExists()) 
	    {
	        return false;
	    }
    
	    return isErrorInfoErrored(fetch.errInfo());
	}

	private static final Logger logger_ = Logger.getLogger(Mule.class);

	// Invalid statement sql code used in the errors returned by the com.eltetix.aster.mule layer.
	private static final String INVALID_STATEMENT_SQLCODE = "26000";

	// Error message indicating failure
	private static final String CONNECTION_FAILURE_SQLCODE = "08006";

	// SQL state corresponding to syntax error
	private static final String SYNTAX_ERROR_SQLSTATE = "42601";

	// SQLState corresponding to IOError
	private static final String IOERROR_SQLSTATE = "58030";

	// Generic Internal Error SQLSTATE
	private static final String INTERNAL_ERROR_STRING = "XX000";

	// Maximum number of rows to be fetched
	private static final int MAX_FETCH_ROWS = Integer.MAX_VALUE;

	private static final String AUTHENTICATION_ERROR_SQLCODE = "08004";

	// Error string returned for a password failure from server/client
	private static final String PASSWD_FAILURE_SERVER_STRING = "An internal error has occurred.";
	private static final String PASSWD_FAILURE_CLIENT_STRING = "Invalid Password.";
	
	// Server busy string returned by server
	private static final String SERVER_BUSY_FAILURE_SERVER_STRING = "Server busy";
	/**
	 * This has the same text as the server string. Execute paths compare the translated message
	 * for equality, while handleDescribe searches the raw message for the server string.
	 */
	private static final String SERVER_BUSY_FAILURE_CLIENT_STRING = "Server busy";

	// String containing random characters
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz";
}
