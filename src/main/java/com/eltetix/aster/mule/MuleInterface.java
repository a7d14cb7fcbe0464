/*
 * Client-side session object that opens one TCP socket to a server, layers an HTTP client and an
 * RPC client over it, and offers authentication, prepare and execute, row fetching, metadata
 * queries, copy streaming and query cancellation. Server and transport failures come back as
 * error-info style results rather than exceptions. A session begins with authenticate, which
 * connects through connectToDataSource and then runs a two-round authenticate exchange. After
 * that, most calls check isConnected, stop any background ResultFetcher and then issue one RPC
 * whose status is mapped the same way each time: Ok and application errors pass the server reply
 * through, while transport failures and timeouts become a locally built connection error. Shared
 * state includes the socket and client stack, the transaction state tracked from fetch command
 * statuses, a map of copy modes written by prepare and read by execute, and the saved credentials
 * that cancelQuery reuses on a second connection.
 */
package com.eltetix.aster.mule;

import com.eltetix.aster.net.ProtocolMessage;
import com.eltetix.aster.net.Ref;
import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.SyncConnection;
import com.eltetix.aster.net.SyncHttpClient;
import com.eltetix.aster.net.SyncRpcClient;
import com.eltetix.aster.net.SyncRpcClientOnHttp;
import com.eltetix.aster.queen.AuthMsgType;
import com.eltetix.aster.queen.CancelQueryMsg;
import com.eltetix.aster.queen.ClientsAuthData;
import com.eltetix.aster.queen.ClientsAuthMsg;
import com.eltetix.aster.queen.ClientsAuthRet;
import com.eltetix.aster.queen.ClientsCatalogMsg;
import com.eltetix.aster.queen.ClientsColumnMsg;
import com.eltetix.aster.queen.ClientsConnectionAttrMsg;
import com.eltetix.aster.queen.ClientsConstraintMsg;
import com.eltetix.aster.queen.ClientsDataTypeMsg;
import com.eltetix.aster.queen.ClientsDescribeParams;
import com.eltetix.aster.queen.ClientsErrorInfo;
import com.eltetix.aster.queen.ClientsErrorState;
import com.eltetix.aster.queen.ClientsExecMsg;
import com.eltetix.aster.queen.ClientsFetchMsg;
import com.eltetix.aster.queen.ClientsFetchRet;
import com.eltetix.aster.queen.ClientsIndexMsg;
import com.eltetix.aster.queen.ClientsPlanMsg;
import com.eltetix.aster.queen.ClientsPrepareMsg;
import com.eltetix.aster.queen.ClientsProcedureColumnMsg;
import com.eltetix.aster.queen.ClientsProcedureMsg;
import com.eltetix.aster.queen.ClientsQueenStatementInfo;
import com.eltetix.aster.queen.ClientsRelationMsg;
import com.eltetix.aster.queen.ClientsRpcService;
import com.eltetix.aster.queen.ClientsSchemaMsg;
import com.eltetix.aster.queen.ClientsSystemInfo;
import com.eltetix.aster.queen.ClientsVoidMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * One instance wraps at most one socket at a time; close and disconnect drop the whole client
 * stack, and a later authenticate builds a fresh one.
 */
public class MuleInterface {

	/**
	 * Client view of the transaction: IDLE once a connection is made, moved between IDLE and
	 * INTRANS by command statuses seen in fetchImpl, and reset to UNKNOWN on disconnect or
	 * whenever isConnected finds no socket.
	 */
	public enum TransactionState {
		XACT_STATE_IDLE, XACT_STATE_INTRANS, XACT_STATE_UNKNOWN,
	}

	/**
	 * Result of isCopyStatement; execute uses it to decide whether a copy-in or copy-out response
	 * must be read from the raw socket after the RPC succeeds.
	 */
	public enum CopyMode {
		COPY_NONE, COPY_IN, COPY_OUT
	}

	public enum MuleCopyMsgType {
		COPY_DONE, // sent from client to server: indicates the client has no
					// more data to send
		COPY_FAIL, // sent from client to server: indicates the client failed to
					// process data; error message is included
	}

	/**
	 * Pairs the decoded fetch reply with its row payload; rowData stays null when the reply
	 * carried no payload and when the result was built locally from an error.
	 */
	public static class FetchReturn {
		public FetchReturn(ClientsFetchRet fetchRet, ByteBuffer rowData) {
			fetchRet_ = fetchRet;
			rowData_ = rowData;
		}

		public FetchReturn(ClientsFetchRet fetchRet) {
			this(fetchRet, null);
		}

		public FetchReturn() {
			this(null, null);
		}

		public ClientsFetchRet fetchRet() {
			return fetchRet_;
		}

		public ByteBuffer rowData() {
			return rowData_;
		}

		private ClientsFetchRet fetchRet_;
		private ByteBuffer rowData_;
	}

	/**
	 * Client release numbers sent in every first-round authentication message; they are static and
	 * mutable, and each constructor rewrites them through parseClientReleaseRevNumbers.
	 */
	public static int CLIENT_RELEASE_NUMBER_MAJOR = 0;
	public static int CLIENT_RELEASE_NUMBER_MINOR = 0;
	public static int CLIENT_RELEASE_NUMBER_SUBMINOR = 0;
	public static int CLIENT_REV_NUMBER = 0;
	/**
	 * Feature vector built from the server's first authentication reply; it is null until an
	 * authenticate path gets that far, so isFeatureSupportedByBothEndpoints needs that first round
	 * to have been processed.
	 */
	public FeatureBitVector muleClientFeatureBitVectorPtr_;
	public String muleServerReleaseRev_ = "";
	public String muleClientReleaseRev_ = "";
	public String serverType_ = "";

	/**
	 * Builds the revision text by joining major, minor and sub-minor numbers with no separator, so
	 * 7, 0 and 0 give " rev:700". When both arguments are non-null the authRet values are applied
	 * last and win; serverType_ comes only from authRet.
	 */
	private void initReleaseRevStrings(ClientsAuthMsg authMsg,
			ClientsAuthRet authRet) {
		if (authMsg != null) {
			muleServerReleaseRev_ = " rev:" + authMsg.muleReleaseNumberMajor()
					+ authMsg.muleReleaseNumberMinor()
					+ authMsg.muleReleaseNumberSubMinor();
		}
		if (authRet != null) {
			muleServerReleaseRev_ = " rev:" + authRet.muleReleaseNumberMajor()
					+ authRet.muleReleaseNumberMinor()
					+ authRet.muleReleaseNumberSubMinor();
			serverType_ = authRet.serverType();
		}
	}

	public String getServerReleaseRevision() {
		return muleServerReleaseRev_;
	}

	public String getClientReleaseRevision() {
		return muleClientReleaseRev_;
	}

	/**
	 * Delegates to the vector taken from the last authentication reply; before that reply is
	 * processed the field is still null.
	 */
	public FeatureBitVector.FeatureExists isFeatureSupportedByBothEndpoints(
			FeatureBitVector.FeatureSet enmFeature) {
		return muleClientFeatureBitVectorPtr_
				.isFeatureSupportedByBothEndpoints(enmFeature);
	}

	/**
	 * Sets the client release numbers from the built-in revision and
	 * version strings.
	 */
	private void parseClientReleaseRevNumbers() {
		// Integer.parseInt is applied to the literal, so it must stay purely decimal or every
		// construction throws NumberFormatException.
		CLIENT_REV_NUMBER = Integer.parseInt("63672");

		String versionStr = "07.00.00.00";
		String[] strArr = versionStr.split("\\.");
		for (int i = 0; i < strArr.length; i++) {
			if (i == 0)
				CLIENT_RELEASE_NUMBER_MAJOR = Integer.parseInt(strArr[0]);
			if (i == 1)
				CLIENT_RELEASE_NUMBER_MINOR = Integer.parseInt(strArr[1]);
			if (i == 2)
				CLIENT_RELEASE_NUMBER_SUBMINOR = Integer.parseInt(strArr[2]);
		}
	}

	/**
	 * Copies parent session, statement, transaction and retry identifiers from JVM system
	 * properties into the auth message. The first three are parsed as long and the retry number as
	 * int, so a non-numeric property throws NumberFormatException out of the authenticate call.
	 */
	private void initAuthMsgSqlMrParent(ClientsAuthMsg authMsg) {
		String parentSession = System.getProperty("ASTER_SESSION_ID");
		String parentStatement = System.getProperty("ASTER_STATEMENT_ID");
		String parentTxId = System.getProperty("ASTER_TX_ID");
		String parentRetryNumber = System.getProperty("ASTER_RETRY_NUMBER");

		// Only pass sql mr parent (set corresponding auth message fields) if
		// all 4 system properties are
		// defined.
		if ((null != parentSession) && (null != parentStatement)
				&& (null != parentTxId) && (null != parentRetryNumber)) {
			muleLogger_.info("MuleInterface using parent session "
					+ parentSession + ", parent statement " + parentStatement
					+ ", parent txid " + parentTxId + ", parent retry number "
					+ parentRetryNumber);
			authMsg.sqlMrDriverFuncParentMutable().sessionIdIs(
					Long.parseLong(parentSession));
			authMsg.sqlMrDriverFuncParentMutable().statementIdIs(
					Long.parseLong(parentStatement));
			authMsg.sqlMrDriverFuncParentMutable().txIdIs(
					Long.parseLong(parentTxId));
			authMsg.sqlMrDriverFuncParentMutable().retryNumberIs(
					Integer.parseInt(parentRetryNumber));
		}
	}

	/**
	 * Fills the fields shared by every first-round authentication message: the static client
	 * release numbers, the local feature set pushed into the message's feature vector, and the
	 * compressMessage flag set to true.
	 */
	private void initAuthMsg(ClientsAuthMsg authMsg) {
		authMsg.muleReleaseNumberMajorIs(CLIENT_RELEASE_NUMBER_MAJOR);
		authMsg.muleReleaseNumberMinorIs(CLIENT_RELEASE_NUMBER_MINOR);
		authMsg.muleReleaseNumberSubMinorIs(CLIENT_RELEASE_NUMBER_SUBMINOR);
		authMsg.muleReleaseRevNumberIs(CLIENT_REV_NUMBER);
		FeatureBitVector bitVector = new FeatureBitVector(null);
		bitVector.pushLocalFeature(authMsg.muleFeatureVectorMutable());
		authMsg.compressMessageIs(true);
	}

	/**
	 * Plain connection: no SSL context, no SSO context and token authentication off.
	 */
	public MuleInterface(String server, int port) {
		this(server, port, null, null, false);
	}

	/**
	 * Only stores connection settings; no socket is opened until authenticate runs, so isConnected
	 * is false right after construction.
	 */
	public MuleInterface(String server, int port,
			SslClientContext sslContext, SsoClientContext ssoContext,
			boolean tokenAuthEnabled) {
		super();

		server_ = server;
		serverPort_ = port;
		sslContext_ = sslContext;
		ssoContext_ = ssoContext;
		tokenAuthEnabled_ = tokenAuthEnabled;

		// Runs on every construction, rewriting the shared static release numbers.
		parseClientReleaseRevNumbers();
	}

	/**
	 * Tears the stack down top to bottom, HTTP client, RPC client, then socket, nulling each field
	 * so repeated calls skip what is already closed and isConnected reports false afterwards.
	 */
	public void close() throws IOException {
		if (httpClient_ != null) {
			httpClient_.close();
			httpClient_ = null;
		}
		if (rpcClient_ != null) {
			rpcClient_.close();
			rpcClient_ = null;
		}
		if (sock_ != null) {
			sock_.close();
			sock_ = null;
		}
	}

	/**
	 * An error is recognised only by a non-empty SQL state code; a null info, one without an error
	 * state, or one built by newErrorInfo() with an empty code all count as success.
	 */
	public static boolean isError(ClientsErrorInfo errInfo) {
		return (errInfo != null && errInfo.errStateExists() && errInfo
				.errState().sqlStateCode().length() > 0);
	}

	/**
	 * Returns the first failure met or the result of the chosen authentication path, with an empty
	 * error info meaning success. When a socket is already connected it sends nothing and reports
	 * success, so a live connection is never re-authenticated with new credentials.
	 */
	public ClientsErrorInfo authenticate(String dbName, String userName,
			String passwd) throws Exception {
		ClientsErrorInfo errInfo = null;

		muleLogger_.info("MuleInterface authenticate - begin");

		// save user credentials for the current connection to this server
		// used during cancellation
		dbName_ = dbName;
		// The credentials are stored before anything can fail so that cancelQuery can log in a
		// second connection with the same values; passwd_ keeps the caller's string, before any
		// wallet resolution.
		userName_ = userName;
		passwd_ = passwd;

		if (!isConnected()) {
			muleLogger_.debug("Establishing connection");

			// connectToDataSource returns a non-null error info, empty on success, so its SQL
			// state is read directly here instead of through isError.
			errInfo = connectToDataSource();
			if (errInfo.errStateExists()
					&& errInfo.errState().sqlStateCode().length() > 0) {
				muleLogger_.error("Failed to connect to data source");
				return errInfo;
			}

			// Path order matters: token authentication wins over everything, then platforms other
			// than Windows and Linux go straight to password authentication, then an SSO context
			// is used if present, and only then is a wallet password resolved.
			if (tokenAuthEnabled_) {
				muleLogger_.info("Mule Interface using Auth token for user "
						+ userName + " for database " + dbName);
				return authenticateWithToken(dbName, userName, passwd);
			}
			// os_ is lower-cased, so for example "mac os x" contains neither "win" nor "nux" and
			// sends the raw password with no SSO and no wallet lookup, while "linux" contains
			// "nux" and continues below.
			if (os_.indexOf("win") < 0 && os_.indexOf("nux") < 0) {
				return authenticatePasswd(dbName, userName, passwd);
			}
			if (ssoContext_ != null) {
				return authenticateSso(dbName);
			}
			String realPasswd = passwd;
			// A wallet reference in the password is exchanged for the real password; a null result
			// ends authentication with the wallet's last error message under the transport SQL
			// state code.
			if (TdWalletUtils.isTdWalletPassword(passwd)) {
				TdWalletUtils.TdWallet tdwallet = TdWalletUtils
						.generateTdWallet();
				realPasswd = tdwallet.getRealPassword(passwd);
				if (realPasswd == null) {
					return newErrorInfo(tdwallet.getLastErrorMessage(),
							TRANSPORT_ERROR_STRING);
				}
			}
			return authenticatePasswd(dbName, userName, realPasswd);
		}

		muleLogger_.info("MuleInterface authenticate - end. Already connected");
		// Success here is the empty error info; nothing is sent to the server.
		return newErrorInfo();
	}

	/**
	 * Sends the statement under a plan name and, on success, records in copyStatements_ whether
	 * that plan is a copy so a later execute of the plan knows to read the copy response.
	 */
	public ClientsErrorInfo prepare(String planName, String statement)
			throws Exception {
		muleLogger_.info("MuleInterface prepare - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		// Stops any background fetcher before this RPC is issued on the same connection; the
		// metadata and execute methods below do the same.
		terminateResultFetcherIfActive();
		// Wallet password references inside the SQL text are replaced before sending; a null
		// replacement is reported with the wallet's message and a "TWERR" state code, and nothing
		// is sent.
		if (TdWalletUtils.hasTdWalletPwdInQuery(statement)) {
			TdWalletUtils.TdWallet tdwallet = TdWalletUtils.generateTdWallet();
			statement = tdwallet.replaceTdWalletPwdInQuery(statement);
			if (statement == null) {
				muleLogger_.error("TD wallet error: " + tdwallet.getLastErrorMessage());
				return newErrorInfo(tdwallet.getLastErrorMessage(), "TWERR");
			}
		}
		// Allocate, fill, send: the stub call records status and response on the same Rpc object,
		// which the switch below reads.
		Rpc<ClientsPrepareMsg, ClientsErrorInfo> prepareRpc = clientStub_
				.prepareAllocateRpc();
		ClientsPrepareMsg prepareMsg = new ClientsPrepareMsg();
		prepareMsg.statementIs(statement);
		prepareMsg.planNameIs(planName);
		prepareRpc.requestIs(prepareMsg);

		muleLogger_.info("Calling prepare RPC");

		clientStub_.prepare(prepareRpc);
		switch (prepareRpc.responseStatus()) {
		case Ok:
			muleLogger_.info("prepare RPC returned OK");
			// The map is keyed by plan name, the copy mode is judged from the statement after
			// wallet replacement, and preparing the same name again overwrites the entry.
			copyStatements_.put(planName, isCopyStatement(statement));
			break;
		case AppError:
			break;
		case TransportError:
		case Timeout:
			muleLogger_.error("prepare RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("prepare RPC returned unknown error");
			return newErrorInfo(prepareRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}

		muleLogger_.error("prepare RPC returned App error");
		// Reached for Ok and AppError alike, so callers must test the returned info with isError
		// rather than rely on the status.
		return prepareRpc.response();
	}

	/**
	 * Runs the statement, or a prepared plan when isPlan is true, in metadata-only mode and then
	 * returns the outcome of a fetch of one row; failures at either step come back inside the
	 * FetchReturn's error info.
	 */
	public FetchReturn describe(String statement, boolean isPlan)
			throws Exception {
		muleLogger_.info("MuleInterface describe - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newFetchRetFromError(newErrorInfo("Transport disconnected",
					TRANSPORT_ERROR_STRING));
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsExecMsg, ClientsErrorInfo> execRpc = clientStub_
				.executeAllocateRpc();
		ClientsExecMsg execMsg = new ClientsExecMsg();
		execMsg.statementIs(statement);

		if (isPlan)
			execMsg.typeIs(ClientsExecMsg.StatementType.PlanName);

		execMsg.execModeIs(ClientsExecMsg.ExecutionMode.MetadataOnly);
		execRpc.requestIs(execMsg);

		muleLogger_.info("Calling execute RPC");

		clientStub_.execute(execRpc);
		switch (execRpc.responseStatus()) {
		case Ok:
			// fetch asserts that no ResultFetcher exists, which holds here because
			// terminateResultFetcherIfActive ran above.
			muleLogger_.info("execute RPC returned OK");

			// if no error found, run a fetch to retrieve the data
			return fetch(1);
		case AppError:
			muleLogger_.error("execute RPC returned App error");
			return newFetchRetFromError(execRpc.response());
		case TransportError:
		case Timeout:
			muleLogger_.error("execute RPC returned Transport/Timeout error");
			return newFetchRetFromError(newErrorInfo(CONNECTION_ERROR_STRING,
					TRANSPORT_ERROR_STRING));
		default:
			muleLogger_.error("execute RPC returned unknown error");
			return newFetchRetFromError(newErrorInfo(
					execRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
		}
	}

	/**
	 * Executes SQL text, or a prepared plan when params is non-null, in which case the statement
	 * string is the plan name and each parameter string is appended in order. For copy statements
	 * it also consumes the server's copy-in or copy-out response from the raw socket, after which
	 * the caller streams data with sendDataStrm and sendEndDataStrm, or with recvDataStrm.
	 */
	public ClientsErrorInfo execute(String statement, Vector<String> params)
			throws Exception {
		muleLogger_.info("MuleInterface execute - begin");

		CopyMode isCopy = CopyMode.COPY_NONE;

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		if (TdWalletUtils.hasTdWalletPwdInQuery(statement)) {
			TdWalletUtils.TdWallet tdwallet = TdWalletUtils.generateTdWallet();
			statement = tdwallet.replaceTdWalletPwdInQuery(statement);
			if (statement == null) {
				muleLogger_.error("TD wallet error: " + tdwallet.getLastErrorMessage());
				return newErrorInfo(tdwallet.getLastErrorMessage(), "TWERR");
			}
		}
		Rpc<ClientsExecMsg, ClientsErrorInfo> execRpc = clientStub_
				.executeAllocateRpc();
		ClientsExecMsg execMsg = new ClientsExecMsg();
		execMsg.statementIs(statement);
		// An empty params vector still marks the statement as a plan name; only null means plain
		// SQL text.
		if (params != null) {
			execMsg.typeIs(ClientsExecMsg.StatementType.PlanName);
			// Parameters are sent as strings in vector order, matching the plan's placeholders by
			// position.
			for (int i = 0; i < params.size(); i++)
				execMsg.paramsMutable().add(params.elementAt(i));
		} else {
			// Copy detection from the text applies only to plain SQL; plans rely on the mode
			// prepare stored.
			isCopy = isCopyStatement(statement);
		}
		execRpc.requestIs(execMsg);

		muleLogger_.info("Calling execute RPC");

		clientStub_.execute(execRpc);
		switch (execRpc.responseStatus()) {
		case Ok:
			muleLogger_.info("execute RPC returned OK");

			// For a plan, statement holds the plan name, so this lookup finds the mode recorded by
			// prepare; for plain text it only hits when the text equals a prepared plan name.
			if (isCopy == CopyMode.COPY_NONE) {
				CopyMode cpymd = copyStatements_.get(statement);
				if (cpymd != null)
					isCopy = cpymd;
			}

			try {
				switch (isCopy) {
				case COPY_IN:
					muleLogger_.debug("Recv COPY IN");
					// Get response from Server for copy in message
					if (!copyMsgUtil_.recvCopyInResponse()) {
						muleLogger_.error("Error in COPY statement");
						return newErrorInfo("Error in COPY statement",
								INTERNAL_ERROR_STRING);
					}
					break;
				case COPY_OUT:
					muleLogger_.debug("Recv COPY OUT");
					// Get response from Server for copy out message
					if (!copyMsgUtil_.recvCopyOutResponse()) {
						muleLogger_.error("Error in COPY statement");
						return newErrorInfo("Error in COPY statement",
								INTERNAL_ERROR_STRING);
					}
					break;
				case COPY_NONE:
					break;
				default:
					break;
				}
			} catch (IOException e) {
				// IOExceptions during the copy handshake are reported with the transport state
				// code, any other exception with the internal one.
				return newErrorInfo(e.getMessage(), TRANSPORT_ERROR_STRING);
			} catch (Exception e) {
				return newErrorInfo(e.getMessage(), INTERNAL_ERROR_STRING);
			}

			break;
		case AppError:
			break;
		case TransportError:
		case Timeout:
			muleLogger_.error("execute RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("execute RPC returned unknown error");
			return newErrorInfo(execRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}

		muleLogger_.error("execute RPC returned App error");
		// Ok without a copy failure and AppError both end here, returning the server's own error
		// info.
		return execRpc.response();
	}

	/**
	 * Direct, single-threaded fetch; the assert, active only with assertions enabled, states that
	 * it must not be used while a threaded fetch is in progress.
	 */
	public FetchReturn fetch(int numrows) throws Exception {
		muleLogger_.info("MuleInterface fetch - begin");

		assert (resultFetcher_ == null);
		return fetchImpl(numrows);
	}

	/**
	 * With no fetcher running, a request of at least kThreadedFetchMinimumRows starts one, so 5000
	 * rows starts a fetcher while 500 goes straight to fetchImpl. Once started, each call takes
	 * the fetcher's next result whatever numrows is, until end of data, an error or a missing
	 * result stops it.
	 */
	public FetchReturn threadedFetch(int numrows) throws Exception {
		muleLogger_.debug("MuleInterface threadedFetch - begin");

		// numrows != 0 is already implied by the minimum-row test; the null check keeps a second
		// fetcher from being started.
		if (numrows != 0 && numrows >= kThreadedFetchMinimumRows
				&& resultFetcher_ == null) {
			// jump start the ResultFetcher
			resultFetcher_ = new ResultFetcher(this, numrows);
			resultFetcher_.start();
		}

		// if a ResultFetcher is outstanding
		if (resultFetcher_ != null) {
			FetchReturn ret = resultFetcher_.nextResult();

			// A null from nextResult is turned into an internal error so callers always get a
			// FetchReturn; that error then stops the fetcher below.
			if (ret == null) {
				String errStr = "fetch was cancelled/interrupted. Probably query cancellation was requested";
				muleLogger_.debug(errStr);

				ClientsErrorInfo err = newErrorInfo(errStr,
						INTERNAL_ERROR_STRING);

				// we did not receive anything back from the Server
				ret = newFetchRetFromError(err);
			}

			ClientsFetchRet fetchRet = ret.fetchRet();
			// Terminating here means the next threadedFetch call starts over: a fresh fetcher for
			// a large request, or a direct fetchImpl call otherwise.
			if (fetchRet == null ||
					/* we reached the end of the query's result */
					fetchRet.endOfData() ||
					/* there was an error */
					(fetchRet.errInfoExists() && isError(fetchRet.errInfo()))) {
				// terminate the result fetcher
				terminateResultFetcherIfActive();
			}

			return ret;
		} else {
			return fetchImpl(numrows);
		}
	}

	/**
	 * Metadata call shape used from here on: refuse when disconnected, stop any fetcher, send one
	 * RPC, then return the server's error info for Ok and AppError, the connection-broken message
	 * for TransportError and Timeout, and the RPC's own error reason with the internal state code
	 * for any other status.
	 */
	public ClientsErrorInfo dataTypes() throws Exception {
		muleLogger_.info("MuleInterface dataTypes - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsDataTypeMsg, ClientsErrorInfo> dtypesRpc = clientStub_
				.dataTypesAllocateRpc();
		ClientsDataTypeMsg dtypesMsg = new ClientsDataTypeMsg();
		dtypesRpc.requestIs(dtypesMsg);

		muleLogger_.info("Calling dataTypes RPC");

		clientStub_.dataTypes(dtypesRpc);
		switch (dtypesRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.info("dataTypes RPC returned OK/AppError");
			return dtypesRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_.error("dataTypes RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("dataTypes RPC returned unknown error");
			return newErrorInfo(dtypesRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Sends a request with no fields through the relationTypes RPC and maps its status as in
	 * dataTypes.
	 */
	public ClientsErrorInfo tableTypes() throws Exception {
		muleLogger_.info("MuleInterface tableTypes - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsVoidMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.relationTypesAllocateRpc();
		ClientsVoidMsg metadataMsg = new ClientsVoidMsg();
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling relationTypes RPC");

		clientStub_.relationTypes(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.info("relationTypes RPC returned OK/AppError");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("relationTypes RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("relationTypes RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Convenience overload passing empty catalog and schema names.
	 */
	public ClientsErrorInfo schemas() throws Exception {
		return schemas("", "");
	}

	/**
	 * Only the two names are sent; the reply status is mapped like every other metadata call.
	 */
	public ClientsErrorInfo schemas(String catalogName, String schemaName)
			throws Exception {
		muleLogger_.info("MuleInterface schemas - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsSchemaMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.schemasAllocateRpc();
		ClientsSchemaMsg metadataMsg = new ClientsSchemaMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling schemas RPC");

		clientStub_.schemas(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.info("schemas RPC returned OK/AppError");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("schemas RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("schemas RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Convenience overload passing an empty catalog name.
	 */
	public ClientsErrorInfo catalogs() throws Exception {
		return catalogs("");
	}

	public ClientsErrorInfo catalogs(String catalogName) throws Exception {
		muleLogger_.info("MuleInterface catalogs - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}

		terminateResultFetcherIfActive();

		Rpc<ClientsCatalogMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.catalogsAllocateRpc();
		ClientsCatalogMsg metadataMsg = new ClientsCatalogMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling catalogs RPC");

		clientStub_.catalogs(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("catalogs RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("catalogs RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("catalogs RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Convenience overload with empty names and a null type list, which sends no relation types.
	 */
	public ClientsErrorInfo relations() throws Exception {
		return relations("", "", "", null);
	}

	public ClientsErrorInfo relations(String catalogName, String schemaName,
			String relationName, Vector<ClientsRelationMsg.RelationType> types)
			throws Exception {
		muleLogger_.info("MuleInterface relations - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsRelationMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.relationsAllocateRpc();
		ClientsRelationMsg metadataMsg = new ClientsRelationMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataMsg.relationNameIs(relationName);
		// Each requested relation type is appended in order; null or an empty vector adds none.
		if (types != null) {
			for (int i = 0; i < types.size(); i++) {
				metadataMsg.typesMutable().add(types.elementAt(i));
			}
		}
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling relations RPC");

		clientStub_.relations(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("relations RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("relations RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("relations RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Convenience overload with all four names empty.
	 */
	public ClientsErrorInfo columns() throws Exception {
		return columns("", "", "", "");
	}

	/**
	 * Builds a column message from catalog, schema, relation and column names and returns the
	 * mapped status of the columns RPC.
	 */
	public ClientsErrorInfo columns(String catalogName, String schemaName,
			String relationName, String columnName) throws Exception {
		muleLogger_.info("MuleInterface columns - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsColumnMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.columnsAllocateRpc();
		ClientsColumnMsg metadataMsg = new ClientsColumnMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataMsg.relationNameIs(relationName);
		metadataMsg.columnNameIs(columnName);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling columns RPC");

		clientStub_.columns(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("columns RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_.error("columns RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("columns RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	public ClientsErrorInfo primaryKeys() throws Exception {
		return primaryKeys("", "", "", "");
	}

	/**
	 * Primary keys travel through the general constraints RPC: pkName becomes the constraint name
	 * and the constraint type list holds PRIMARY_KEYS alone.
	 */
	public ClientsErrorInfo primaryKeys(String catalogName, String schemaName,
			String relationName, String pkName) throws Exception {
		muleLogger_.info("MuleInterface primaryKeys - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsConstraintMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.constraintsAllocateRpc();
		ClientsConstraintMsg metadataMsg = new ClientsConstraintMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataMsg.relationNameIs(relationName);
		metadataMsg.constraintNameIs(pkName);
		metadataMsg.constraintTypesMutable().add(
				ClientsConstraintMsg.ConstraintType.PRIMARY_KEYS);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling constraints RPC");

		clientStub_.constraints(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("constraints RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("constraints RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("constraints RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	public ClientsErrorInfo indexes() throws Exception {
		return indexes("", "", "");
	}

	/**
	 * Indexes are requested by catalog, schema and relation names only.
	 */
	public ClientsErrorInfo indexes(String catalogName, String schemaName,
			String relationName) throws Exception {
		muleLogger_.info("MuleInterface indexes - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsIndexMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.indexesAllocateRpc();
		ClientsIndexMsg metadataMsg = new ClientsIndexMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataMsg.relationNameIs(relationName);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling indexes RPC");

		clientStub_.indexes(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("indexes RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_.error("indexes RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("indexes RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	public ClientsErrorInfo relationPrivileges() throws Exception {
		return relationPrivileges("", "", "");
	}

	/**
	 * Reuses the relation message type with no relation types added; only the three names are
	 * filled.
	 */
	public ClientsErrorInfo relationPrivileges(String catalogName,
			String schemaName, String relationName) throws Exception {
		muleLogger_.info("MuleInterface relationPrivileges - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsRelationMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.relationPrivilegesAllocateRpc();
		ClientsRelationMsg metadataMsg = new ClientsRelationMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataMsg.relationNameIs(relationName);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling relationPrivileges RPC");

		clientStub_.relationPrivileges(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_
					.error("relationPrivileges RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("relationPrivileges RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("relationPrivileges RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	public ClientsErrorInfo columnPrivileges() throws Exception {
		return columnPrivileges("", "", "", "");
	}

	/**
	 * Reuses the column message built by columns, sent through the columnPrivileges RPC instead.
	 */
	public ClientsErrorInfo columnPrivileges(String catalogName,
			String schemaName, String relationName, String columnName)
			throws Exception {
		muleLogger_.info("MuleInterface columnPrivileges - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsColumnMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.columnPrivilegesAllocateRpc();
		ClientsColumnMsg metadataMsg = new ClientsColumnMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataMsg.relationNameIs(relationName);
		metadataMsg.columnNameIs(columnName);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling columnPrivileges RPC");

		clientStub_.columnPrivileges(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_
					.error("columnPrivileges RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("columnPrivileges RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_
					.error("columnPrivileges RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	public ClientsErrorInfo procedures() throws Exception {
		return procedures("", "", "");
	}

	/**
	 * procName fills the procedure name field; status mapping matches the other metadata calls.
	 */
	public ClientsErrorInfo procedures(String catalogName,
			String schemaName, String procName) throws Exception {
		muleLogger_.info("MuleInterface procedures - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsProcedureMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.proceduresAllocateRpc();
		ClientsProcedureMsg metadataMsg = new ClientsProcedureMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataMsg.procedureNameIs(procName);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling procedures RPC");

		clientStub_.procedures(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_
					.error("procedures RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("procedures RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_
					.error("procedures RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	public ClientsErrorInfo procedureColumns() throws Exception {
		return procedureColumns("", "", "", "");
	}

	/**
	 * procColumnName is sent as the procedure column field alongside the three names.
	 */
	public ClientsErrorInfo procedureColumns(String catalogName,
			String schemaName, String procName, String procColumnName)
			throws Exception {
		muleLogger_.info("MuleInterface procedure - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsProcedureColumnMsg, ClientsErrorInfo> metadataRpc = clientStub_
				.procedureColumnsAllocateRpc();
		ClientsProcedureColumnMsg metadataMsg = new ClientsProcedureColumnMsg();
		metadataMsg.catalogNameIs(catalogName);
		metadataMsg.schemaNameIs(schemaName);
		metadataMsg.procedureNameIs(procName);
		metadataMsg.procedureColumnIs(procColumnName);
		metadataRpc.requestIs(metadataMsg);

		muleLogger_.info("Calling procedureColumns RPC");

		clientStub_.procedureColumns(metadataRpc);
		switch (metadataRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_
					.error("procedureColumns RPC returned OK/App error");
			return metadataRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("procedureColumns RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_
					.error("procedureColumns RPC returned unknown error");
			return newErrorInfo(metadataRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * The caller builds the attribute message; it is placed on the RPC as given.
	 */
	public ClientsErrorInfo connectionAttributes(
			ClientsConnectionAttrMsg connAttrs) throws Exception {
		muleLogger_.info("MuleInterface connectionAttributes - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsConnectionAttrMsg, ClientsErrorInfo> connAttrRpc = clientStub_
				.connectionAttrsAllocateRpc();
		connAttrRpc.requestIs(connAttrs);

		muleLogger_.info("Calling connectionAttrs RPC");

		clientStub_.connectionAttrs(connAttrRpc);
		switch (connAttrRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("connectionAttrs RPC returned OK/App error");
			return connAttrRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("connectionAttrs RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("connectionAttrs RPC returned unknown error");
			return newErrorInfo(connAttrRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Sends one chunk of copy-in data over the socket through copyMsgUtil_ rather than the RPC
	 * layer; copyMsgUtil_ is created in connectToDataSource, so this needs an open connection.
	 */
	public void sendDataStrm(ByteBuffer data) throws IOException {
		copyMsgUtil_.sendCopyInData(data);
	}

	/**
	 * Ends the copy-in stream, passing isSuccess unchanged to the copy utility.
	 */
	public void sendEndDataStrm(boolean isSuccess) throws IOException,
			MuleCopyException {
		copyMsgUtil_.sendCopyInEndOfData(isSuccess);
	}

	/**
	 * Reads the next copy-out chunk from the socket; ret is filled by the copy utility alongside
	 * the returned buffer.
	 */
	public ByteBuffer recvDataStrm(Ref<Integer> ret) throws IOException,
			MuleCopyException {
		return copyMsgUtil_.getCopyOutData(ret);
	}

	public CopyMode isCopyStatement(String statement) {
		// trim lets "  copy ..." still match the anchored patterns; a null statement throws
		// NullPointerException here.
		statement = statement.trim();

		// matches() needs the whole trimmed text to match and '.' does not cross line breaks
		// without DOTALL, so a statement split over lines after the keyword gives COPY_NONE.
		Pattern copyInRegex = Pattern.compile(
				"^(/\\*.*\\*/)?\\s*copy\\s.*stdin.*", Pattern.CASE_INSENSITIVE);
		Pattern copyInBracRegex = Pattern.compile("^\\(\\s*copy\\s.*stdin.*",
				Pattern.CASE_INSENSITIVE);

		Pattern installRegex = Pattern.compile(
				"^(/\\*.*\\*/)?\\s*install\\s.*file\\s.*",
				Pattern.CASE_INSENSITIVE);
		Pattern installBracRegex = Pattern.compile(
				"^\\(\\s*install\\s.*file\\s.*", Pattern.CASE_INSENSITIVE);

		// COPY_IN is tested first, so text naming both stdin and stdout is classified as COPY_IN.
		if (copyInRegex.matcher(statement).matches()
				|| copyInBracRegex.matcher(statement).matches()
				|| installRegex.matcher(statement).matches()
				|| installBracRegex.matcher(statement).matches())
			return CopyMode.COPY_IN;

		Pattern copyOutRegex = Pattern.compile(
				"^(/\\*.*\\*/)?\\s*copy\\s.*stdout.*", Pattern.CASE_INSENSITIVE);
		Pattern copyOutBracRegex = Pattern.compile(
				"^\\(\\s*copy\\s.*stdout.*", Pattern.CASE_INSENSITIVE);
		if (copyOutRegex.matcher(statement).matches()
				|| copyOutBracRegex.matcher(statement).matches())
			return CopyMode.COPY_OUT;

		return CopyMode.COPY_NONE;
	}

	/**
	 * Asks for the parameter description of a prepared plan; local failures are wrapped into a
	 * ClientsDescribeParams through its error-info field so the return type stays the same.
	 */
	public ClientsDescribeParams describeParams(String planName)
			throws Exception {
		muleLogger_.info("MuleInterface describeParams - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newDescribeParamsFromError(newErrorInfo(
					"Transport disconnected", TRANSPORT_ERROR_STRING));
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsPlanMsg, ClientsDescribeParams> paramsRpc = clientStub_
				.describeParametersAllocateRpc();
		ClientsPlanMsg planMsg = new ClientsPlanMsg();
		planMsg.planNameIs(planName);
		paramsRpc.requestIs(planMsg);

		muleLogger_.info("Calling describeParameters RPC");

		clientStub_.describeParameters(paramsRpc);
		switch (paramsRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("describeParameters RPC returned OK/App error");
			return paramsRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("describeParameters RPC returned Transport/Timeout error");
			return newDescribeParamsFromError(newErrorInfo(
					CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
		default:
			muleLogger_
					.error("describeParameters RPC returned unknown error");

			return newDescribeParamsFromError(newErrorInfo(
					paramsRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
		}
	}

	/**
	 * Same pattern as describeParams, with local failures wrapped into a ClientsSystemInfo.
	 */
	public ClientsSystemInfo systemInfo() throws Exception {
		muleLogger_.info("MuleInterface systemInfo - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newSystemInfoFromError(newErrorInfo(
					"Transport disconnected", TRANSPORT_ERROR_STRING));
		}
		terminateResultFetcherIfActive();

		ClientsVoidMsg msg = new ClientsVoidMsg();
		Rpc<ClientsVoidMsg, ClientsSystemInfo> sysRpc = clientStub_
				.systemInfoAllocateRpc();
		sysRpc.requestIs(msg);

		muleLogger_.info("Calling systemInfo RPC");

		clientStub_.systemInfo(sysRpc);
		switch (sysRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("systemInfo RPC returned OK/App error");
			return sysRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_.error("systemInfo RPC returned Transport/Timeout error");
			return newSystemInfoFromError(newErrorInfo(
					CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
		default:
			muleLogger_.error("systemInfo RPC returned unknown error");
			return newSystemInfoFromError(newErrorInfo(
					sysRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
		}
	}

	/**
	 * Unlike the calls around it, this leaves an active ResultFetcher running before sending its
	 * RPC; local failures are wrapped into a ClientsQueenStatementInfo.
	 */
	public ClientsQueenStatementInfo currentStatementInfo() throws Exception {
		muleLogger_.info("MuleInterface currentStatementInfo - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newStatementInfoFromError(newErrorInfo(
					"Transport disconnected", TRANSPORT_ERROR_STRING));
		}

		ClientsVoidMsg msg = new ClientsVoidMsg();
		Rpc<ClientsVoidMsg, ClientsQueenStatementInfo> sysRpc = clientStub_
				.statementInfoAllocateRpc();
		sysRpc.requestIs(msg);

		muleLogger_.info("Calling statementInfo RPC");

		clientStub_.statementInfo(sysRpc);
		switch (sysRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("statementInfo RPC returned OK/App error");
			return sysRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("statementInfo RPC returned Transport/Timeout error");
			return newStatementInfoFromError(newErrorInfo(
					CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
		default:
			muleLogger_.error("statementInfo RPC returned unknown error");
			return newStatementInfoFromError(newErrorInfo(
					sysRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
		}
	}

	/**
	 * Stops any local fetcher and then sends the discardFetchResults RPC, mapping its status like
	 * the metadata calls.
	 */
	public ClientsErrorInfo discardFetchResults() throws Exception {
		muleLogger_.info("MuleInterface discardFetchResults - begin");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
		}
		terminateResultFetcherIfActive();

		Rpc<ClientsVoidMsg, ClientsErrorInfo> discardRpc = clientStub_
				.discardFetchResultsAllocateRpc();
		ClientsVoidMsg discardRpcMsg = new ClientsVoidMsg();
		discardRpc.requestIs(discardRpcMsg);

		muleLogger_.info("Calling discardFetchResults RPC");

		clientStub_.discardFetchResults(discardRpc);
		switch (discardRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_
					.error("discardFetchResults RPC returned OK/App error");
			return discardRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_
					.error("discardFetchResults RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_
					.error("discardFetchResults RPC returned unknown error");
			return newErrorInfo(discardRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Order is fixed: stop the fetcher, close the client stack, then mark the transaction state
	 * UNKNOWN.
	 */
	public void disconnect() throws IOException, InterruptedException {
		muleLogger_.info("MuleInterface disconnect - begin");

		terminateResultFetcherIfActive();

		close();
		transactionState_ = TransactionState.XACT_STATE_UNKNOWN;
	}

	/**
	 * With no socket it also forces the transaction state to UNKNOWN. Otherwise it reports
	 * Socket.isConnected, which stays true once a connection was made even if the peer later drops
	 * it, so a broken link shows up as RPC transport errors.
	 */
	public boolean isConnected() {
		if (sock_ == null) {
			transactionState_ = TransactionState.XACT_STATE_UNKNOWN;
			return false;
		} else {
			return sock_.isConnected();
		}
	}

	public TransactionState transactionState() {
		return transactionState_;
	}

	/**
	 * Lets another thread unblock this client: off Windows it clears the RPC client's
	 * retry-on-interrupt flag and interrupts the fetcher's thread if one exists. rpcClient_ is set
	 * only by connectToDataSource and cleared by close.
	 */
	public void kickMuleFromBlockingOp() {
		// Not done on Windows
		if (os_.indexOf("win") < 0) {
			// if we are blocked on RPC, kick mule out of that
			rpcClient_.retryOnInterruptIs(false);

			// if we are blocked on fetch
			if (resultFetcher_ != null) {
				resultFetcher_.interruptThread();
			}
		}
	}

	/**
	 * Local only: stops the background fetcher and sends nothing to the server; server-side
	 * cancellation is the StatementContext overload.
	 */
	public void cancelQuery() throws InterruptedException {
		muleLogger_.info("MuleInterface cancelQuery - begin");

		terminateResultFetcherIfActive();
	}

	// the following is protocol level stuff

	private ClientsErrorInfo connectToDataSource() throws IOException,
			ProtocolMessage.InvalidInput {
		// Builds the connection stack in a fixed order: socket connect, one 'Z' byte written to
		// the socket, the HTTP client over the socket, a raw SyncConnection for copy data, the
		// HTTP-based RPC client and finally the service stub. A failed connect or write closes and
		// nulls the socket so isConnected stays false, and returns a transport error instead of
		// throwing.
		muleLogger_.debug("MuleInterface connectToDataSource - begin");

		// Create a new socket
		sock_ = new Socket();
		// Connect to the server
		try {
			sock_.connect(new InetSocketAddress(server_, serverPort_));
		} catch (IOException e) {
			sock_.close();
			sock_ = null;
			muleLogger_.error("Connect error: " + e.getMessage());
			return newErrorInfo("Failed to connect to " + server_
					+ ". Please check the host address.", TRANSPORT_ERROR_STRING);
		}
		try {
			// Written before any HTTP traffic; a failure here is handled like a failed connect.
			sock_.getOutputStream().write('Z');
		} catch (IOException e) {
			sock_.close();
			sock_ = null;
			muleLogger_.error("Transport Error: Failed to connect to server");
			return newErrorInfo(
					"Transport Error: Failed to connect  to the server",
					TRANSPORT_ERROR_STRING);
		}

		// Create the HTTP Client - which sits on top of this socket connection,
		// and stays with the connection until
		// we close this socket
		// TODO - set SSL options, set SO_RCVBUF & SO_SNDBUF etc.
		SyncHttpClient.SslGlobals globals = null;
		// With SSL configured, writes are always encrypted and read encryption follows the
		// context; without it, null globals are passed.
		if (sslContext_ != null) {
			globals = new SyncHttpClient.SslGlobals();
			globals.encryptedReads_ = sslContext_.sslEncryptReads();
			globals.encryptWrites_ = true;
		}
		// The HTTP client and the SyncConnection below both wrap the same socket.
		httpClient_ = new SyncHttpClient(sock_, globals);

		// create synchronous interface
		SyncConnection syncConn = new SyncConnection(sock_);

		// copy data goes over the socket directly
		copyMsgUtil_ = new CopyMsgUtil(syncConn, null, null);

		// the following statements create the SyncRpcClient that talks to the
		// SyncHttpClient.
		// We *always* create an RpcClient that talks over HTTP.
		// RpcClient <--> HttpClient <--> HTTP over socket
		rpcClient_ = new SyncRpcClientOnHttp(httpClient_, true);

		// The stub is what every RPC method here calls; the transaction state becomes IDLE once it
		// exists.
		clientStub_ = ClientsRpcService.clientStub(rpcClient_);

		transactionState_ = TransactionState.XACT_STATE_IDLE;

		return newErrorInfo();
	}

	/**
	 * Logs in through the SSO context and takes the user name from it, sends the first-round auth
	 * message, validates the protocol version, requires the server to expect CRED_GSS, and then
	 * lets the context finish over the stub. The context's result is returned as a
	 * ClientsErrorInfo; a null result is an internal error.
	 */
	private ClientsErrorInfo authenticateSso(String dbName) throws Exception {
		muleLogger_.info("MuleInterface authenticateSso - begin");

		// Authenticate the user and db info - get SSO target info from
		// SSOContext
		ssoContext_.login();
		// The user name comes from the SSO context after login; the caller's user name and
		// password are not used on this path.
		String userName = ssoContext_.getUserName();

		ClientsAuthMsg authMsg = new ClientsAuthMsg();
		ClientsAuthData authData = new ClientsAuthData();
		initAuthMsg(authMsg);
		muleLogger_.info("Authenticating using SSO for user " + userName
				+ " for database " + dbName);

		authData.userInfoMutable().userNameIs(userName);
		authData.userInfoMutable().dbNameIs(dbName);

		authMsg.authDataMutable().userInfoMutable().userNameIs(userName);
		authMsg.authDataMutable().userInfoMutable().dbNameIs(dbName);

		// First round: release numbers, feature vector and user and database names; the reply
		// carries the server's version, features and the credential type it expects.
		Rpc<ClientsAuthMsg, ClientsAuthRet> authRpc = clientStub_
				.authenticateAllocateRpc();
		authRpc.requestIs(authMsg);

		muleLogger_.info("Calling authenticate RPC");

		clientStub_.authenticate(authRpc);
		switch (authRpc.responseStatus()) {
		case Ok:
			muleLogger_.info("authenticate RPC returned OK");
			break;
		case AppError:
			muleLogger_.error("authenticate RPC returned App error");
			// On AppError the error is taken from the auth reply's errInfo field.
			return authRpc.response().errInfo();
		case TransportError:
		case Timeout:
			muleLogger_.error("authenticate RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_.error("authenticate RPC returned unknown error");
			return newErrorInfo(authRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}

		/*
		 * check the response for the server version and connected database
		 */
		ClientsAuthRet authRet = authRpc.response();

		// TODO Need to fix hard-coded version number

		authMsg.muleProtocolVersionIs(MULE_PROTOCOL_VERSION);

		// Compares the protocol version just set on the local message with the numbers in the
		// reply, using the rule in validateProtocolVersion.
		if (!validateProtocolVersion(authMsg, authRet)) {
			muleLogger_.error("Mule Protocol Version Mismatch");
			return newErrorInfo(VERSION_MISMATCH_ERROR_STRING,
					TRANSPORT_ERROR_STRING);
		}

		// Features and revision strings are recorded before the auth-type check, so they are set
		// even when that check fails.
		muleClientFeatureBitVectorPtr_ = new FeatureBitVector(
				authRet.muleFeatureVectorMutable());

		initReleaseRevStrings(authMsg, authRet);

		// Only CRED_GSS is accepted here; any other expected type yields an error naming the user
		// and database.
		if (authRet.expectedAuthType() != AuthMsgType.CRED_GSS) {
			StringBuilder errStr = new StringBuilder();
			errStr.append("Server does not support single sign on authentication:");
			errStr.append("Username: ");
			errStr.append(userName);
			errStr.append(" Database: " + dbName);

			muleLogger_.error(errStr.toString());
			return newErrorInfo(errStr.toString(), TRANSPORT_ERROR_STRING);
		}

		// The context returns Object; a non-null value that is not a ClientsErrorInfo would fail
		// the cast with ClassCastException.
		Object result = ssoContext_.buildSecurityContext(clientStub_);
		if (result != null) {
			ClientsErrorInfo errorInfo = (ClientsErrorInfo) result;

			muleLogger_.info("MuleInterface authenticateSso - end. Authenticated");
			return errorInfo;
		}

		muleLogger_.error("Error in authenticateSso");
		return newErrorInfo("Error in authenticateSso", INTERNAL_ERROR_STRING);
	}

	/**
	 * Two rounds over one connection: the first message carries identity, release numbers and
	 * features; after the version and auth-type checks, a second, new message carries only the
	 * password as auxiliary auth info with type CRED_PASSWD and compression on. The second reply's
	 * errInfo is returned for both Ok and AppError.
	 */
	private ClientsErrorInfo authenticatePasswd(String dbName, String userName,
			String passwd) throws Exception {
		muleLogger_.info("MuleInterface authenticatePasswd - begin");

		ClientsAuthMsg authMsg = new ClientsAuthMsg();
		ClientsAuthData authData = new ClientsAuthData();
		initAuthMsg(authMsg);
		muleLogger_.info("Authenticating using passwd for user " + userName
				+ " for database " + dbName);
		authData.userInfoMutable().userNameIs(userName);
		authData.userInfoMutable().dbNameIs(dbName);

		authMsg.authDataMutable().userInfoMutable().userNameIs(userName);
		authMsg.authDataMutable().userInfoMutable().dbNameIs(dbName);

		Rpc<ClientsAuthMsg, ClientsAuthRet> authRpc = clientStub_
				.authenticateAllocateRpc();
		authRpc.requestIs(authMsg);

		muleLogger_.info("Calling authenticate RPC");

		clientStub_.authenticate(authRpc);
		switch (authRpc.responseStatus()) {
		case Ok:
			muleLogger_.info("authenticate RPC returned OK");
			break;
		case AppError:
			muleLogger_.error("authenticate RPC returned App error");
			return authRpc.response().errInfo();
		case TransportError:
		case Timeout:
			muleLogger_.error("authenticate RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_	.error("authenticate RPC returned unknown error");
			return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
		}

		// Authenticate user provided password
		//
		ClientsAuthRet authRet = authRpc.response();

		// TODO Need to fix hard-coded version number

		authMsg.muleProtocolVersionIs(MULE_PROTOCOL_VERSION);

		if (!validateProtocolVersion(authMsg, authRet)) {
			muleLogger_	.error("Mule Protocol Version Mismatch");
			return newErrorInfo(VERSION_MISMATCH_ERROR_STRING, TRANSPORT_ERROR_STRING);
		}

		muleClientFeatureBitVectorPtr_ = new FeatureBitVector(authRet.muleFeatureVectorMutable());
		initReleaseRevStrings(authMsg, authRet);

		// Accepted when the server expects CRED_PASSWD or reports mixed mode, so a server
		// expecting CRED_GSS with gssMixedMode true still gets the password.
		if (authRet.expectedAuthType() != AuthMsgType.CRED_PASSWD
				&& !authRet.gssMixedMode()) {
			StringBuilder errStr = new StringBuilder();
			errStr.append("Server does not support password based authentication:");
			errStr.append(" Username: " + userName);
			errStr.append(" Database: " + dbName);

			muleLogger_.error(errStr.toString());
			return newErrorInfo(errStr.toString(), TRANSPORT_ERROR_STRING);
		}

		// The second message is built from scratch, so it does not repeat the names, release
		// numbers or feature vector from the first round.
		authMsg = new ClientsAuthMsg();
		authMsg.authDataMutable().auxAuthInfoIs(passwd);
		authMsg.authMsgTypeIs(AuthMsgType.CRED_PASSWD);
		authMsg.compressMessageIs(true);

		authRpc = clientStub_.authenticateAllocateRpc();
		authRpc.requestIs(authMsg);

		muleLogger_.info("Calling authenticate RPC");

		clientStub_.authenticate(authRpc);
		switch (authRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("authenticate RPC returned OK/App error");
			return authRpc.response().errInfo();
		case TransportError:
		case Timeout:
			muleLogger_	.error("authenticate RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_	.error("authenticate RPC returned unknown error");
			return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Like the password path, but both messages are typed CRED_TOKEN, both carry the optional
	 * parent identifiers from system properties, and the server must expect CRED_TOKEN exactly
	 * with no mixed-mode exception. The token travels in the second message's auxiliary auth info.
	 */
	private ClientsErrorInfo authenticateWithToken(String dbName,
			String userName, String token) throws Exception {
		muleLogger_.info("MuleInterface authenticateWithToken - begin");

		ClientsAuthMsg authMsg = new ClientsAuthMsg();
		ClientsAuthData authData = new ClientsAuthData();
		initAuthMsg(authMsg);
		initAuthMsgSqlMrParent(authMsg);

		muleLogger_.info("Authenticating using token for user " + userName
				+ " for database " + dbName);
		authData.userInfoMutable().userNameIs(userName);
		authData.userInfoMutable().dbNameIs(dbName);

		authMsg.authDataMutable().userInfoMutable().userNameIs(userName);
		authMsg.authDataMutable().userInfoMutable().dbNameIs(dbName);
		authMsg.authMsgTypeIs(AuthMsgType.CRED_TOKEN);

		Rpc<ClientsAuthMsg, ClientsAuthRet> authRpc = clientStub_
				.authenticateAllocateRpc();
		authRpc.requestIs(authMsg);

		muleLogger_.info("Calling authenticate RPC");

		clientStub_.authenticate(authRpc);
		switch (authRpc.responseStatus()) {
		case Ok:
			muleLogger_.info("authenticate RPC returned OK");
			break;
		case AppError:
			muleLogger_.error("authenticate RPC returned App error");
			return authRpc.response().errInfo();
		case TransportError:
		case Timeout:
			muleLogger_.error("authenticate RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_	.error("authenticate RPC returned unknown error");
			return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
		}

		// Authenticate user provided token
		//
		ClientsAuthRet authRet = authRpc.response();

		// TODO Need to fix hard-coded version number

		authMsg.muleProtocolVersionIs(MULE_PROTOCOL_VERSION);

		if (!validateProtocolVersion(authMsg, authRet)) {
			muleLogger_	.error("Mule Protocol Version Mismatch");
			return newErrorInfo(VERSION_MISMATCH_ERROR_STRING, TRANSPORT_ERROR_STRING);
		}

		muleClientFeatureBitVectorPtr_ = new FeatureBitVector(
				authRet.muleFeatureVectorMutable());
		initReleaseRevStrings(authMsg, authRet);

		if (authRet.expectedAuthType() != AuthMsgType.CRED_TOKEN) {
			StringBuilder errStr = new StringBuilder();
			errStr.append("Server does not support token based authentication:");
			errStr.append(" Username: " + userName);
			errStr.append(" Database: " + dbName);

			muleLogger_.error(errStr.toString());
			return newErrorInfo(errStr.toString(), TRANSPORT_ERROR_STRING);
		}

		authMsg = new ClientsAuthMsg();
		// The parent identifiers are added again because this second message starts empty.
		initAuthMsgSqlMrParent(authMsg);
		authMsg.authDataMutable().auxAuthInfoIs(token);
		authMsg.authMsgTypeIs(AuthMsgType.CRED_TOKEN);
		authMsg.compressMessageIs(true);

		authRpc = clientStub_.authenticateAllocateRpc();
		authRpc.requestIs(authMsg);

		muleLogger_.info("Calling authenticate RPC");

		clientStub_.authenticate(authRpc);
		switch (authRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("authenticate RPC returned OK/App error");
			return authRpc.response().errInfo();
		case TransportError:
		case Timeout:
			muleLogger_	.error("authenticate RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_	.error("authenticate RPC returned unknown error");
			return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Sends one fetch request for up to numrows rows and turns the reply into a FetchReturn: it
	 * updates the transaction state from the command status and, if a payload came back, wraps it,
	 * inflates it when the reply marks it compressed, and sets big-endian order. fetch and
	 * threadedFetch reach this when no background fetcher serves the call.
	 */
	protected FetchReturn fetchImpl(int numrows) throws Exception {
		muleLogger_.debug("MuleInterface fetchImpl - begin. Fetching upto "
				+ numrows + " rows");

		if (!isConnected()) {
			muleLogger_.error("Transport disconnected");
			return newFetchRetFromError(newErrorInfo("Transport disconnected",
					TRANSPORT_ERROR_STRING));
		}

		ClientsFetchMsg fetchMsg = new ClientsFetchMsg();
		fetchMsg.rowsIs(numrows);
		Rpc<ClientsFetchMsg, ClientsFetchRet> fetchRpc = clientStub_
				.fetchAllocateRpc();
		fetchRpc.requestIs(fetchMsg);

		muleLogger_.info("Calling fetch RPC");

		clientStub_.fetch(fetchRpc);
		switch (fetchRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_.error("fetch RPC returned OK/App error");

			// The command status is read for AppError replies too, so a failed fetch can still
			// move the transaction state.
			String cmdStatus = fetchRpc.response().commandStatus();

			// BEGIN moves IDLE to INTRANS, END or ABORT move INTRANS back to IDLE, and any other
			// status, or one seen in the other state, changes nothing; END while IDLE leaves it
			// IDLE.
			if (cmdStatus.length() > 0) {
				if (cmdStatus.equals("BEGIN")
						&& transactionState_ == TransactionState.XACT_STATE_IDLE) {
					transactionState_ = TransactionState.XACT_STATE_INTRANS;
				} else if ((cmdStatus.equals("END") || cmdStatus.equals("ABORT"))
						&& transactionState_ == TransactionState.XACT_STATE_INTRANS) {
					transactionState_ = TransactionState.XACT_STATE_IDLE;
				}
			}

			// bb stays null when the reply has no payload, giving a FetchReturn with no row data.
			ByteBuffer bb = null;
			if (fetchRpc.responsePayload() != null) {

				// Convert the response payload to a ByteBuffer
				bb = ByteBuffer.wrap(fetchRpc.responsePayload().toByteArray());

				// If the mssage is compressed, uncompress it
				if (fetchRpc.response().isMsgCompressed()) {

					// Call Uncompress Code
					boolean decompressionFailed = false;
					// fetchMsgLength from the reply sizes the inflate buffer; inflate and stream
					// errors become an internal-error FetchReturn instead of an exception.
					String errMsg = "";
					try {
						bb = uncompressPayload(bb, fetchRpc.response()
								.fetchMsgLength());
					} catch (java.util.zip.DataFormatException ex) {
						decompressionFailed = true;
						errMsg = "Decompression of Fetch Message failed. "
								+ ex.getMessage();
					} catch (java.io.IOException ex) {
						decompressionFailed = true;
						errMsg = "Decompression of Fetch Message failed. "
								+ ex.getMessage();
					}
					// if Decompression failed then create error info object and
					// return
					if (decompressionFailed) {
						muleLogger_.error(errMsg);
						return newFetchRetFromError(newErrorInfo(errMsg,
								INTERNAL_ERROR_STRING));
					}
				}// End Message Uncompression

				// Ensure correct byte ordering
				bb.order(ByteOrder.BIG_ENDIAN);

			}

			// The order is set on whichever buffer is kept, original or inflated, and Ok and
			// AppError both return the server reply with it.
			return new FetchReturn(fetchRpc.response(), bb);
		case TransportError:
		case Timeout:
			muleLogger_	.error("fetch RPC returned Transport/Timeout error");
			return newFetchRetFromError(newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
		default:
			muleLogger_	.error("fetch RPC returned unknown error");
			return newFetchRetFromError(newErrorInfo(fetchRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
		}
	}

	/*
	 * To support query cancellation a new connection a created to the server by
	 * usingthe credentials already saved in the member variables dbName_,
	 * userName_, passwd_ It is important that all these are saved in their
	 * respective member variables as soon as the authenticate class is called
	 * for the first time the connection to the server
	 */
	public ClientsErrorInfo cancelQuery(StatementContext stmtContext)
			throws Exception {
		// Opens a second connection with the stored credentials and the SSL and SSO settings of
		// the statement's connection context, passing its autoAuthenticate flag as the token-auth
		// switch, sends the cancel RPC for the statement and queen process ids, and disconnects
		// that connection on both the login-failure and normal paths. It needs authenticate to
		// have stored dbName_, userName_ and passwd_ on this instance first.
		muleLogger_.info("MuleInterface prepare - begin");

		muleLogger_.info("Creating a new special client interface "
				+ "just for cancellation");

		MuleInterface cancelClient = new MuleInterface(server_, serverPort_,
				stmtContext.connectionContext().sslClientContext(),
				stmtContext.connectionContext().ssoClientContext(),
				stmtContext.connectionContext().autoAuthenticate());

		ClientsErrorInfo errInfo = cancelClient.authenticate(dbName_,
				userName_, passwd_);
		// A failed login on the cancel connection is returned unchanged, after that connection is
		// closed.
		if (isError(errInfo)) {
			cancelClient.disconnect();
			return errInfo;
		}

		muleLogger_.info("Cancelling query");
		errInfo = cancelClient.cancelQueryInternal(
				stmtContext.getStatementId(),
				stmtContext.getQueenProcessId());

		muleLogger_.info("Disconnecting the special client for cancellation");
		cancelClient.disconnect();

		return errInfo;
	}

	/**
	 * Runs on the cancel connection's own stub, not the one carrying the query; statuses map as in
	 * the other RPCs.
	 */
	private ClientsErrorInfo cancelQueryInternal(long statementId,
			long queenprocessId) throws Exception {
		muleLogger_.info("MuleServer cancelQueryInternal - begin. "
				+ "Canceling statement " + statementId
				+ " run by queen process " + queenprocessId
				+ " from cancelClient");

		Rpc<CancelQueryMsg, ClientsErrorInfo> cancelQueryRpc = clientStub_
				.cancelQueryAllocateRpc();

		CancelQueryMsg cancelMsg = new CancelQueryMsg();
		cancelMsg.curStatementIdIs(statementId);
		cancelMsg.queenProcessIdIs(queenprocessId);

		cancelQueryRpc.requestIs(cancelMsg);

		muleLogger_.info("Calling cancalQuery RPC");

		clientStub_.cancelQuery(cancelQueryRpc);
		switch (cancelQueryRpc.responseStatus()) {
		case Ok:
		case AppError:
			muleLogger_	.error("cancalQuery RPC returned OK/App error");
			return cancelQueryRpc.response();
		case TransportError:
		case Timeout:
			muleLogger_	.error("cancalQuery RPC returned Transport/Timeout error");
			return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
		default:
			muleLogger_	.error("cancalQuery RPC returned unknown error");
			return newErrorInfo(cancelQueryRpc.responseErrorReason(),
					INTERNAL_ERROR_STRING);
		}
	}

	/**
	 * Inflates zlib data in chunks of inflatedLen bytes, appending each chunk to a stream until
	 * the Inflater reports finished. Input is the buffer's whole backing array, so the buffer must
	 * wrap exactly the compressed bytes, as fetchImpl's ByteBuffer.wrap does.
	 */
	protected ByteBuffer uncompressPayload(ByteBuffer compressedBuf,
			int inflatedLen) throws java.util.zip.DataFormatException,
			java.io.IOException {

		long time1 = System.currentTimeMillis();

		Inflater iflr;
		ByteArrayOutputStream baos;
		byte inflatedArr[];
		iflr = new Inflater();
		baos = new ByteArrayOutputStream();
		iflr.setInput(compressedBuf.array());
		inflatedArr = new byte[inflatedLen];
		try {
			int size;
			while (!iflr.finished()) {
				size = iflr.inflate(inflatedArr);
				// Zero output while the inflater needs more input or a dictionary means the data
				// ended early; without this check the loop would repeat forever.
				if (size == 0 && (iflr.needsInput() || iflr.needsDictionary())) {
					throw new java.util.zip.DataFormatException("Incomplete compressed data");
				}
				baos.write(inflatedArr, 0, size);
			}
		} // end of try
		catch (java.util.zip.DataFormatException dfe) {
			throw dfe;

		} // end of catch
		finally {
			// end() frees the inflater's native memory on every path, including the rethrown
			// DataFormatException.
			iflr.end();
			try {
				if (baos != null)
					baos.close();
			} catch (java.io.IOException ioe) {
				throw ioe;

			} // end of catch 2
		} // end of finally
			// Create ByteBuffer
		ByteBuffer dcompressedBuffer = ByteBuffer.wrap(baos.toByteArray());

		// The elapsed milliseconds are only logged at trace level.
		long time2 = System.currentTimeMillis();
		muleLogger_	.trace("Time required to uncompress message: "+ (time2 - time1));

		return dcompressedBuffer;
	}

	/**
	 * Stops and forgets the background fetcher; called before most RPCs here and by threadedFetch
	 * once a result ends the stream.
	 */
	private void terminateResultFetcherIfActive() throws InterruptedException {
		if (resultFetcher_ != null) {
			// we have a ResultFetcher running
			muleLogger_.info("Terminating result fetcher");

			resultFetcher_.stop();
			resultFetcher_ = null;
		}
	}

	/**
	 * Accepts the client when its major protocol version is below the server's, or equal with a
	 * minor version not above the server's; a reply lacking either field is rejected. With client
	 * (1,1), server (1,2) or (2,0) passes and server (1,0) fails.
	 */
	private static boolean validateProtocolVersion(ClientsAuthMsg authMsg,
			ClientsAuthRet authRet) {
		assert (authMsg != null);
		assert (authRet != null);

		long serverMajor, serverMinor;
		long clientMajor, clientMinor;
		if (authRet.muleProtocolVersionMajorExists()
				&& authRet.muleProtocolVersionMinorExists()) {
			// the server reports its protocol version
			serverMajor = authRet.muleProtocolVersionMajor();
			serverMinor = authRet.muleProtocolVersionMinor();
			clientMajor = authMsg.muleProtocolVersionMajor();
			clientMinor = authMsg.muleProtocolVersionMinor();
			if (clientMajor < serverMajor) {
				return true;
			}
			if (clientMajor == serverMajor && clientMinor <= serverMinor) {
				return true;
			}
			return false;
		} else {
			// the server does not report a protocol version; treated as a
			// mismatch
			return false;
		}
	}

	/**
	 * This and the next three helpers copy a locally built error into the error-info field of a
	 * method's reply type, so callers check one shape for both server and local errors.
	 */
	private static ClientsDescribeParams newDescribeParamsFromError(
			ClientsErrorInfo err) throws ProtocolMessage.InvalidInput {
		ClientsDescribeParams descParams = new ClientsDescribeParams();
		descParams.errInfoMutable().cloneFrom(err);
		return descParams;
	}

	private static ClientsSystemInfo newSystemInfoFromError(
			ClientsErrorInfo err) throws ProtocolMessage.InvalidInput {
		ClientsSystemInfo sysInfo = new ClientsSystemInfo();
		sysInfo.errInfoMutable().cloneFrom(err);
		return sysInfo;
	}

	private static ClientsQueenStatementInfo newStatementInfoFromError(
			ClientsErrorInfo err) throws ProtocolMessage.InvalidInput {
		ClientsQueenStatementInfo statmentInfo = new ClientsQueenStatementInfo();
		statmentInfo.errInfoMutable().cloneFrom(err);
		return statmentInfo;
	}

	private static FetchReturn newFetchRetFromError(ClientsErrorInfo errInfo)
			throws ProtocolMessage.InvalidInput {
		ClientsFetchRet fetchRet = new ClientsFetchRet();
		fetchRet.errInfoMutable().cloneFrom(errInfo);
		return new FetchReturn(fetchRet);
	}

	/**
	 * Empty message and empty SQL state code, which isError treats as success.
	 */
	private static ClientsErrorInfo newErrorInfo()
			throws ProtocolMessage.InvalidInput {
		return newErrorInfo("", "", "", "");
	}

	private static ClientsErrorInfo newErrorInfo(String errmsg,
			String sqlStateCode) throws ProtocolMessage.InvalidInput {
		return newErrorInfo(errmsg, sqlStateCode, "", "");
	}

	/**
	 * Fills a fresh error state with the four strings as given and copies it into the info's error
	 * state.
	 */
	private static ClientsErrorInfo newErrorInfo(String errmsg,
			String sqlStateCode, String severity, String detail)
			throws ProtocolMessage.InvalidInput {
		ClientsErrorInfo errInfo = new ClientsErrorInfo();
		ClientsErrorState errRet = new ClientsErrorState();

		errRet.errorMsgIs(errmsg);
		errRet.sqlStateCodeIs(sqlStateCode);
		errRet.severityIs(severity);
		errRet.detailIs(detail);

		errInfo.errStateMutable().cloneFrom(errRet);
		return errInfo;
	}

	/**
	 * Lower-cased once at class load; authenticate and kickMuleFromBlockingOp test it for the
	 * "win" and "nux" substrings.
	 */
	private static final String os_ = System.getProperty("os.name")
			.toLowerCase();

	/**
	 * Requests of at least this many rows start a background ResultFetcher in threadedFetch.
	 */
	private static final int kThreadedFetchMinimumRows = 1000;
	/**
	 * SQL state codes put on locally built errors: the first for transport and connection
	 * failures, the second for internal failures.
	 */
	private static final String TRANSPORT_ERROR_STRING = "08006";
	private static final String INTERNAL_ERROR_STRING = "XX000";
	private static final String TDWALLET_ERROR_STRING = "TWERR";
	/**
	 * Message used whenever an RPC reports TransportError or Timeout.
	 */
	private static final String CONNECTION_ERROR_STRING = "Database connection broken";
	/**
	 * Set on the local auth message just before validateProtocolVersion compares versions.
	 */
	private static final String MULE_PROTOCOL_VERSION = "1.1";
	private static final String VERSION_MISMATCH_ERROR_STRING = "Version mismatch detected between nCluster server and this client. Please upgrade your client to the same version as the nCluster server you are connecting to."
			+ '\n'
			+ "If you are still having difficulties, please contact either your nCluster Administrator or Aster Technical Support.";

	private static final Logger muleLogger_ = Logger
			.getLogger(MuleInterface.class);

	/**
	 * Null means not connected; connectToDataSource sets it, close clears it, and isConnected keys
	 * off it.
	 */
	private Socket sock_ = null;
	private String server_ = null;
	private int serverPort_ = -1;
	private SslClientContext sslContext_ = null;
	private SsoClientContext ssoContext_ = null;
	/**
	 * Makes authenticate take the token path ahead of every other method.
	 */
	private boolean tokenAuthEnabled_ = false;

	/**
	 * Client stack built in connectToDataSource and released by close.
	 */
	private SyncHttpClient httpClient_ = null;
	private SyncRpcClient rpcClient_ = null;
	private ClientsRpcService clientStub_ = null;
	private TransactionState transactionState_ = TransactionState.XACT_STATE_UNKNOWN;
	/**
	 * Non-null only while a threaded fetch is in progress; set by threadedFetch and cleared by
	 * terminateResultFetcherIfActive.
	 */
	private ResultFetcher resultFetcher_ = null;
	private CopyMsgUtil copyMsgUtil_ = null;
	/**
	 * Copy mode per prepared plan name, written by prepare and read by execute; nothing here
	 * removes entries.
	 */
	private HashMap<String, CopyMode> copyStatements_ = new HashMap<String, CopyMode>();

	/**
	 * Credentials from the last authenticate call on this instance, reused by cancelQuery to log
	 * in a second connection; passwd_ holds the string as it was passed in.
	 */
	private String dbName_, userName_, passwd_;
}
