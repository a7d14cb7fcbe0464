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

import org.apache.log4j.Logger;

// The wrapper class for the QueenRPC interface.
// It hides the details of the RpcClient interface and of the underlying socket.

public class MuleInterface {
  /**
   * Whether the server session is inside a transaction. connectToDataSource sets IDLE, fetchImpl
   * moves between IDLE and INTRANS on BEGIN, END and ABORT command statuses, and isConnected and
   * disconnect set UNKNOWN once there is no socket.
   */
  static public enum TransactionState {
    XACT_STATE_IDLE,
    XACT_STATE_INTRANS,
    XACT_STATE_UNKNOWN
  };

  /**
   * Copy direction of a statement, as found by isCopyStatement or as recorded per plan by prepare;
   * execute uses it to decide whether to wait for a COPY IN or a COPY OUT response after the
   * statement is accepted.
   */
  static public enum CopyMode {
    COPY_NONE,
    COPY_IN,
    COPY_OUT
  };

  static public enum MuleCopyMsgType { COPY_DONE, COPY_FAIL };

  /**
   * Pairs a fetch reply with the row bytes that came with it. The buffer is null when the reply
   * carried no payload and when the object was built from a locally created error, so callers must
   * check rowData for null.
   */
  static public class FetchReturn {
    public FetchReturn(ClientsFetchRet fetchRet) {
      this(fetchRet, null);
    }

    public FetchReturn() {
      this(null, null);
    }

    public FetchReturn(ClientsFetchRet fetchRet, ByteBuffer rowData) {
      fetchRet_ = fetchRet;
      rowData_ = rowData;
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
   * Client release numbers shared by all instances. Every constructor call refills them through
   * parseClientReleaseRevNumbers, and initAuthMsg copies them into each first-round authentication
   * message.
   */
  static public int CLIENT_RELEASE_NUMBER_MAJOR;
  static public int CLIENT_RELEASE_NUMBER_MINOR;
  static public int CLIENT_RELEASE_NUMBER_SUBMINOR;
  static public int CLIENT_REV_NUMBER;
  /**
   * Built from the server's feature vector once the first authentication reply passes the version
   * check. It stays null until then, so isFeatureSupportedByBothEndpoints may only be used after
   * authentication has got that far.
   */
  public FeatureBitVector muleClientFeatureBitVectorPtr_; // Retrieve from QueenRPC Auth Ret

  /**
   * Both revision strings stay empty until initReleaseRevStrings runs during authentication.
   */
  public String muleServerReleaseRev_ = ""; // Retrieve from QueenRPC Auth Ret
  public String muleClientReleaseRev_ = ""; // Retrieve from QueenRPC Auth Msg

  /**
   * The text is built by string concatenation because the literal comes first, so the three
   * numbers are joined as text with no separator: major 6, minor 10 and subminor 0 give "
   * rev:6100". A null message or reply leaves the matching field as it was.
   */
  private void initReleaseRevStrings(ClientsAuthMsg authMsg, ClientsAuthRet authRet) {
    if (authMsg != null) {
      muleClientReleaseRev_ =
          " rev:"
              + authMsg.muleReleaseNumberMajor()
              + authMsg.muleReleaseNumberMinor()
              + authMsg.muleReleaseNumberSubMinor();
    }

    if (authRet != null) {
      muleServerReleaseRev_ =
          " rev:"
              + authRet.muleReleaseNumberMajor()
              + authRet.muleReleaseNumberMinor()
              + authRet.muleReleaseNumberSubMinor();
    }
  }

  public String getServerReleaseRevision() {
    return muleServerReleaseRev_;
  }

  public String getClientReleaseRevision() {
    return muleClientReleaseRev_;
  }

  /**
   * Delegates to the vector created from the server's reply, so it is valid only after
   * authentication has set muleClientFeatureBitVectorPtr_.
   */
  public FeatureBitVector.FeatureExists isFeatureSupportedByBothEndpoints(FeatureBitVector.FeatureSet enmFeature) {
    return muleClientFeatureBitVectorPtr_.isFeatureSupportedByBothEndpoints(enmFeature);
  }

  /**
   * Fills the static release fields from fixed text. The version string is split on a literal dot
   * into "06", "10", "00" and "01"; the first three parts parse to MAJOR 6, MINOR 10 and SUBMINOR
   * 0, and the fourth part is not read. Integer.parseInt drops the leading zeros.
   */
  private void parseClientReleaseRevNumbers() {
    CLIENT_REV_NUMBER = Integer.parseInt("45571");

    String versionStr = "06.10.00.01";
    // The dot is escaped because split takes a regex. A bare dot would match every character, and
    // split would then return an empty array.
    String[] strArr = versionStr.split("\\.");

    for (int i = 0; i < strArr.length; i++) {
      if (i == 0) {
        CLIENT_RELEASE_NUMBER_MAJOR = Integer.parseInt(strArr[0]);
      }

      if (i == 1) {
        CLIENT_RELEASE_NUMBER_MINOR = Integer.parseInt(strArr[1]);
      }

      if (i == 2) {
        CLIENT_RELEASE_NUMBER_SUBMINOR = Integer.parseInt(strArr[2]);
      }
    }
  }

  /**
   * Stamps the client release numbers on a first-round authentication message, writes the local
   * feature set into the message's feature vector through a temporary FeatureBitVector, and sets
   * the compress-message flag.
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
   * Plain connection: no SSL, no SSO and no token authentication.
   */
  public MuleInterface(String server, int port) {
    this(server, port, null, null, false);
  }

  /**
   * Only stores the settings and fills the static release numbers; no network work happens until
   * authenticate calls connectToDataSource.
   */
  public MuleInterface(
      String server,
      int port,
      SslClientContext sslContext,
      SsoClientContext ssoContext,
      boolean tokenAuthEnabled) {
    server_ = server;
    serverPort_ = port;
    sslContext_ = sslContext;
    ssoContext_ = ssoContext;
    tokenAuthEnabled_ = tokenAuthEnabled;
    parseClientReleaseRevNumbers();
  }

  /**
   * Closes the layers from the top down (HTTP client, RPC client, then socket) and nulls each one,
   * so a second call does nothing and isConnected reports false afterwards.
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
   * A reply counts as an error only if it has an error state whose sqlStateCode is non-empty. Null
   * counts as success, and so does the blank info from newErrorInfo(), which has an error state
   * with an empty code.
   */
  public static boolean isError(ClientsErrorInfo errInfo) {
    return (errInfo != null)
        && errInfo.errStateExists()
        && (errInfo.errState().sqlStateCode().length() > 0);
  }

  /**
   * Connects and logs in only when no socket is connected yet; if one is already connected, it
   * returns a blank error info without sending anything. The path is chosen in this order: token
   * authentication when enabled; then, on operating system names containing "win" or "nux", SSO
   * when an SSO context was given, otherwise a password resolved through TdWalletUtils. On any
   * other system, the password goes out unchanged.
   */
  public ClientsErrorInfo authenticate(String dbName, String userName, String passwd)
      throws Exception {

    ClientsErrorInfo errInfo = null;

    // Saved before connecting so cancelQuery can log a helper session in with the same arguments.
    // passwd_ keeps the caller's text, not the one resolved through TdWalletUtils.
    dbName_ = dbName;
    userName_ = userName;
    passwd_ = passwd;

    if (!isConnected()) {
      errInfo = connectToDataSource();

      // A failed connect leaves sock_ null, so the error is handed back as it is and a later call
      // will try to connect again.
      if (errInfo.errStateExists() && (errInfo.errState().sqlStateCode().length() > 0)) {
        return errInfo;
      }

      // Token authentication takes precedence over both SSO and password, and the passwd argument
      // is sent as the token.
      if (tokenAuthEnabled_) {
        muleLogger_.info("Mule Interface using Auth token for user " + userName + " for database " + dbName);
        return authenticateWithToken(dbName, userName, passwd);
      }

      /* Check OS Type for Authentication */
      if ((os_.indexOf("win") >= 0) || (os_.indexOf("nux") >= 0)) {
        // os_ is the lower-cased os.name, so these checks ignore case. On these systems, an SSO
        // context, when given, replaces password login entirely.
        if (ssoContext_ != null) {
          return authenticateSso(dbName);
        } else {
          String realPasswd = passwd; /* Password as given by the caller */
          // A password recognised by TdWalletUtils is swapped for the real one before sending. A
          // null result means the lookup failed, and the wallet's last error message is returned
          // with the transport code.
          if (TdWalletUtils.isTdWalletPassword(passwd)) {
            TdWalletUtils.TdWallet tdwallet = TdWalletUtils.generateTdWallet();
            realPasswd = tdwallet.getRealPassword(passwd);
            if (realPasswd == null) {
              return newErrorInfo(tdwallet.getLastErrorMessage(), TRANSPORT_ERROR_STRING);
            }
          }
          return authenticatePasswd(dbName, userName, realPasswd);
        }
      } else {
        return authenticatePasswd(dbName, userName, passwd);
      }
    } /* end-if (!isConnected()) */

    // Reached only when a socket was already connected; isError reads this blank info as success.
    return newErrorInfo();
  }

  /**
   * Asks the server to prepare statement under planName. On an Ok reply, the copy mode of the
   * statement text is stored under that plan name, so a later execute of the plan, which sends
   * only the name, still knows whether to run the copy handshake.
   */
  public ClientsErrorInfo prepare(String planName, String statement) throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }

    // Stopped here, as in most requests below, so the background fetch thread is no longer using
    // the connection when this request is sent.
    terminateResultFetcherIfActive();

    // Placeholders recognised by TdWalletUtils are replaced in the statement text before it leaves
    // the client. A null result means replacement failed, and the wallet's message is returned
    // with the TDWALLET_ERROR_STRING code.
    if (TdWalletUtils.hasTdWalletPwdInQuery(statement)) {
      TdWalletUtils.TdWallet tdwallet = TdWalletUtils.generateTdWallet();
      statement = tdwallet.replaceTdWalletPwdInQuery(statement);
      if (statement == null) {
        return newErrorInfo(tdwallet.getLastErrorMessage(), TDWALLET_ERROR_STRING);
      }
    }

    Rpc<ClientsPrepareMsg, ClientsErrorInfo> prepareRpc = clientStub_.prepareAllocateRpc();
    ClientsPrepareMsg prepareMsg = new ClientsPrepareMsg();

    prepareMsg.statementIs(statement);
    prepareMsg.planNameIs(planName);

    prepareRpc.requestIs(prepareMsg);
    clientStub_.prepare(prepareRpc);
    // Ok and AppError both end by returning the server's error info, but only Ok records the copy
    // mode. Transport errors and timeouts become a connection-broken error with the transport
    // code, and any other status returns its reason with the internal code.
    switch (prepareRpc.responseStatus()) {
      case Ok:
        // Remember whether the prepared statement is a COPY IN or COPY OUT.
        // We're a bit sloppy here, and don't even check if it's a valid statement, since
        // later execute calls will either give us a valid plan name that this map knows about
        // or an "unknown plan name" error

        copyStatements_.put(planName, isCopyStatement(statement));
        break;
      case AppError:
        break;
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(prepareRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }

    // in the app error case, we return the response error info, which
    // is the ClientsErrorInfo we will pass up to top layers
    return prepareRpc.response();
  }

  // returns a ClientsFetchRet with an errinfo, in case of an error.
  // if the service is unavailable, returns a ClientsFetchRet with an error
  public FetchReturn describe(String statement, boolean isPlan) throws Exception {
    // Runs the statement in MetadataOnly mode and then fetches one row, giving the caller a fetch
    // reply for a metadata-only run; isPlan makes the server treat statement as a plan name. Every
    // failure comes back inside a FetchReturn with a null row buffer.
    if (!isConnected()) {
      return newFetchRetFromError(newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING));
    }

    terminateResultFetcherIfActive();

    // Execute statement in metadata-only mode, then fetch 1 row.

    Rpc<ClientsExecMsg, ClientsErrorInfo> execRpc = clientStub_.executeAllocateRpc();
    ClientsExecMsg execMsg = new ClientsExecMsg();

    execMsg.statementIs(statement);
    if (isPlan) {
      execMsg.typeIs(ClientsExecMsg.StatementType.PlanName);
    }
    execMsg.execModeIs(ClientsExecMsg.ExecutionMode.MetadataOnly);

    execRpc.requestIs(execMsg);
    clientStub_.execute(execRpc);
    switch (execRpc.responseStatus()) {
      case Ok:
        // The fetcher was stopped above, which keeps the assertion in fetch satisfied.
        return fetch(1);
      case AppError:
        return newFetchRetFromError(execRpc.response());
      case TransportError:
      case Timeout:
        return newFetchRetFromError(newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
      default:
        return newFetchRetFromError(newErrorInfo(execRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
    }
  }

  // if params is null, statement is treated as a regular SQL string.
  // else, statement is a planname and params are the params to pass.
  public ClientsErrorInfo execute(String statement, Vector<String> params) throws Exception {
    // Copy mode starts as none. It is later set either from the statement text or, for plans, from
    // the map filled by prepare.
    CopyMode isCopy = CopyMode.COPY_NONE;

    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }

    terminateResultFetcherIfActive();

    if (TdWalletUtils.hasTdWalletPwdInQuery(statement)) {
      TdWalletUtils.TdWallet tdwallet = TdWalletUtils.generateTdWallet();
      statement = tdwallet.replaceTdWalletPwdInQuery(statement);
      if (statement == null) {
        return newErrorInfo(tdwallet.getLastErrorMessage(), TDWALLET_ERROR_STRING);
      }
    }

    Rpc<ClientsExecMsg, ClientsErrorInfo> execRpc = clientStub_.executeAllocateRpc();
    ClientsExecMsg execMsg = new ClientsExecMsg();

    execMsg.statementIs(statement);

    // Any non-null params, even an empty Vector, makes this a plan execution with the statement
    // used as the plan name.
    if (params != null) {
      // we're executing a plan.
      // statement is interpreted as a plan name
      // and params contain params to pass to the plan
      execMsg.typeIs(ClientsExecMsg.StatementType.PlanName);
      for (int i = 0; i < params.size(); ++i) {
        execMsg.paramsMutable().add(params.elementAt(i));
      }
    } else {
      // Only plain SQL text is scanned for COPY here; plans get their mode from copyStatements_
      // after the reply.
      isCopy = isCopyStatement(statement);
    }

    execRpc.requestIs(execMsg);
    clientStub_.execute(execRpc);
    switch (execRpc.responseStatus()) {
      case Ok:
        // if this is a plan, we need to look up the copy flag in the map
        // and set isCopy to non-NONE, if it says we have to.
        // don't overwrite the copy flag anyhow.

        if ((isCopy == CopyMode.COPY_NONE) && (copyStatements_.get(statement) != null)) {
          // The map is keyed by plan name, so plain SQL text normally finds nothing and the mode
          // stays none. A plan not prepared through this instance also stays none.
          isCopy = copyStatements_.get(statement);
        }

        // The copy response is read through copyMsgUtil_ right after the Ok reply. A false result
        // becomes an internal error, an IOException becomes a transport error, and any other
        // exception becomes an internal error; all are returned rather than thrown.
        try {
          switch (isCopy) {
            case COPY_IN:
              {
                // sendDataStrm and sendEndDataStrm later pass COPY IN data to this same
                // copyMsgUtil_ object.
                muleLogger_.debug("Recv COPY IN");
                boolean success = copyMsgUtil_.recvCopyInResponse();
  
                if (!success) {
                  return newErrorInfo("Error in COPY statement", INTERNAL_ERROR_STRING);
                }
              }
              break;

            case COPY_OUT:
              {
                // recvDataStrm later reads COPY OUT data through this same copyMsgUtil_ object.
                muleLogger_.debug("Recv COPY OUT");
                boolean success = copyMsgUtil_.recvCopyOutResponse();

                if (!success) {
                  return newErrorInfo("Error in COPY statement", INTERNAL_ERROR_STRING);
                }
              }
              break;

            default:
          }
        } catch (IOException e) {
          return newErrorInfo(e.getMessage(), TRANSPORT_ERROR_STRING);
        } catch (Exception e) {
          return newErrorInfo(e.getMessage(), INTERNAL_ERROR_STRING);
        }

        break;
      case AppError:
        break;
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(execRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }

    // in the app error case, we return the response error info, which
    // is the ClientsErrorInfo we will pass up to top layers
    return execRpc.response();
  }

  // Sends a fetch message.
  //
  // Returns a FetchReturn, which includes a ClientsFetchRet and a byte buffer
  // containing any row data delivered in the fetch operation. The byte buffer is in big endian order.
  public FetchReturn fetch(int numrows) throws Exception {
    // Only one result fetcher thread may exist, so a plain fetch must not
    // be mixed with an active threaded fetch.
    assert (resultFetcher_ == null);
    // Unlike most request methods, this neither checks isConnected nor stops a fetcher itself;
    // fetchImpl does the connection check.
    return fetchImpl(numrows);
  }

  /**
   * Hands large fetches to a background ResultFetcher. One is started only when numrows is at
   * least kThreadedFetchMinimumRows and none is running; while one runs, every call takes its next
   * result whatever numrows says. For example, threadedFetch(5000) starts a fetcher, a later
   * threadedFetch(10) still reads from it, and threadedFetch(500) with no fetcher running becomes
   * a plain fetchImpl(500).
   */
  public FetchReturn threadedFetch(int numrows) throws Exception {
    // Only large fetches are handed to the background result fetcher.
    if (numrows != 0 && numrows >= kThreadedFetchMinimumRows && resultFetcher_ == null) {
      resultFetcher_ = new ResultFetcher(this, numrows);
      resultFetcher_.start();
    }

    // The fetcher may have been started by this call or by an earlier one.
    if (resultFetcher_ != null) {
      // Get the next result produced by the running ResultFetcher.
      FetchReturn ret = resultFetcher_.nextResult();

      if (ret == null) {
        // null return implies result fetcher was interrupted
        String errStr = "fetch was cancelled/interrupted." + " Probably query cancellation was requested";
        ClientsErrorInfo err = newErrorInfo(errStr, INTERNAL_ERROR_STRING);

        ret = newFetchRetFromError(err);
      }

      ClientsFetchRet fetchRet = ret.fetchRet();
      if (fetchRet == null || fetchRet.endOfData() ||
          (fetchRet.errInfoExists() && isError(fetchRet.errInfo()))) {
        // In these scenarios, we are done making fetch requests. However, the background
        // reader thread of the ResultFetcher might still be active and go to recv
        // indefinitely. So, iff we reach this point, we should kill the thread and
        // set ResultFetcher to null
        terminateResultFetcherIfActive();
      }

      return ret;
    }

    // No result fetcher is running, so we just do an ordinary fetch.
    return fetchImpl(numrows);
  }

  /**
   * Gets the available data types in the system.
   */
  public ClientsErrorInfo dataTypes() throws Exception {
    // Asks the server for its data types. This and the metadata requests below share one pattern:
    // Ok and AppError both return the server's ClientsErrorInfo, so the caller checks it with
    // isError, while transport errors, timeouts and other statuses return locally built errors.
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsDataTypeMsg, ClientsErrorInfo> dtypesRpc = clientStub_.dataTypesAllocateRpc();
    ClientsDataTypeMsg dtypesMsg = new ClientsDataTypeMsg();

    dtypesRpc.requestIs(dtypesMsg);
    clientStub_.dataTypes(dtypesRpc);
    switch (dtypesRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return dtypesRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(dtypesRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }

  }

  /**
   * Sends an empty message through the relationTypes RPC.
   */
  public ClientsErrorInfo tableTypes() throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsVoidMsg, ClientsErrorInfo> metadataRpc =
        clientStub_.relationTypesAllocateRpc();
    ClientsVoidMsg metadataMsg = new ClientsVoidMsg();

    metadataRpc.requestIs(metadataMsg);
    clientStub_.relationTypes(metadataRpc);
    switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Sends empty strings for both catalog and schema.
   */
  public ClientsErrorInfo schemas() throws Exception {
    return schemas("", "");
  }

  /**
   * The filters are passed to the server as given; the no-argument form sends empty strings.
   */
  public ClientsErrorInfo schemas(String catalogName, String schemaName) throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsSchemaMsg, ClientsErrorInfo> metadataRpc = clientStub_.schemasAllocateRpc();
    ClientsSchemaMsg metadataMsg = new ClientsSchemaMsg();

    metadataMsg.catalogNameIs(catalogName);
    metadataMsg.schemaNameIs(schemaName);

    metadataRpc.requestIs(metadataMsg);
    clientStub_.schemas(metadataRpc);
    switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Sends an empty catalog name.
   */
  public ClientsErrorInfo catalogs() throws Exception {
    return catalogs("");
  }

  public ClientsErrorInfo catalogs(String catalogName) throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsCatalogMsg, ClientsErrorInfo> metadataRpc = clientStub_.catalogsAllocateRpc();
    ClientsCatalogMsg metadataMsg = new ClientsCatalogMsg();

    metadataMsg.catalogNameIs(catalogName);

    metadataRpc.requestIs(metadataMsg);
    clientStub_.catalogs(metadataRpc);
    switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Sends empty names and a null types list, so no type is added to the message.
   */
  public ClientsErrorInfo relations() throws Exception {
    return relations("", "", "", null);
  }

  public ClientsErrorInfo relations(String catalogName,
                                String schemaName,
                                String relationName,
                                Vector<ClientsRelationMsg.RelationType> types)
          throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsRelationMsg, ClientsErrorInfo> metadataRpc =
                                            clientStub_.relationsAllocateRpc();
    ClientsRelationMsg metadataMsg = new ClientsRelationMsg();

    metadataMsg.catalogNameIs(catalogName);
    metadataMsg.schemaNameIs(schemaName);
    metadataMsg.relationNameIs(relationName);
    // A null list sends no types; otherwise each type is copied in order.
    if (types != null) {
      for (int i = 0; i < types.size(); i++) {
        metadataMsg.typesMutable().add(types.elementAt(i));
      }
    }

    metadataRpc.requestIs(metadataMsg);
    clientStub_.relations(metadataRpc);
    switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Sends empty strings for all four name filters.
   */
  public ClientsErrorInfo columns() throws Exception {
    return columns("", "", "", "");
  }

  public ClientsErrorInfo columns(String catalogName, String schemaName, String relationName, String columnName)
          throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsColumnMsg, ClientsErrorInfo> metadataRpc = clientStub_.columnsAllocateRpc();
    ClientsColumnMsg metadataMsg = new ClientsColumnMsg();

    metadataMsg.catalogNameIs(catalogName);
    metadataMsg.schemaNameIs(schemaName);
    metadataMsg.relationNameIs(relationName);
    metadataMsg.columnNameIs(columnName);

    metadataRpc.requestIs(metadataMsg);
    clientStub_.columns(metadataRpc);
    switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Sends empty strings for all four filters.
   */
  public ClientsErrorInfo primaryKeys() throws Exception {
    return primaryKeys("", "", "", "");
  }

  /**
   * Uses the constraints RPC with exactly one constraint type, PRIMARY_KEYS, and pkName as the
   * constraint name.
   */
  public ClientsErrorInfo primaryKeys(String catalogName, String schemaName, String relationName, String pkName)
          throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsConstraintMsg, ClientsErrorInfo> metadataRpc =
        clientStub_.constraintsAllocateRpc();
      ClientsConstraintMsg metadataMsg = new ClientsConstraintMsg();

      metadataMsg.catalogNameIs(catalogName);
      metadataMsg.schemaNameIs(schemaName);
      metadataMsg.relationNameIs(relationName);
      metadataMsg.constraintNameIs(pkName);
      metadataMsg.constraintTypesMutable().add(ClientsConstraintMsg.ConstraintType.PRIMARY_KEYS);

      metadataRpc.requestIs(metadataMsg);
      clientStub_.constraints(metadataRpc);
      switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
              return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
          return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
      }
  }

  /**
   * Sends empty strings for all three filters.
   */
  public ClientsErrorInfo indexes() throws Exception {
    return indexes("", "", "");
  }

  public ClientsErrorInfo indexes(String catalogName, String schemaName, String relationName)
          throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsIndexMsg, ClientsErrorInfo> metadataRpc =
        clientStub_.indexesAllocateRpc();
    ClientsIndexMsg metadataMsg = new ClientsIndexMsg();

    metadataMsg.catalogNameIs(catalogName);
    metadataMsg.schemaNameIs(schemaName);
    metadataMsg.relationNameIs(relationName);

    metadataRpc.requestIs(metadataMsg);
    clientStub_.indexes(metadataRpc);
    switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Sends empty strings for all three filters.
   */
  public ClientsErrorInfo relationPrivileges() throws Exception {
    return relationPrivileges("", "", "");
  }

  /**
   * Reuses ClientsRelationMsg with catalog, schema and relation names but no types list, sent
   * through the relationPrivileges RPC.
   */
  public ClientsErrorInfo relationPrivileges(String catalogName, String schemaName, String relationName)
          throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsRelationMsg, ClientsErrorInfo> metadataRpc =
        clientStub_.relationPrivilegesAllocateRpc();
      ClientsRelationMsg metadataMsg = new ClientsRelationMsg();

      metadataMsg.catalogNameIs(catalogName);
      metadataMsg.schemaNameIs(schemaName);
      metadataMsg.relationNameIs(relationName);

      metadataRpc.requestIs(metadataMsg);
      clientStub_.relationPrivileges(metadataRpc);
      switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
              return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
          return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
      }
  }

  /**
   * Sends empty strings for all four filters.
   */
  public ClientsErrorInfo columnPrivileges() throws Exception {
    return columnPrivileges("", "", "", "");

  }

  /**
   * Reuses ClientsColumnMsg, sent through the columnPrivileges RPC.
   */
  public ClientsErrorInfo columnPrivileges(String catalogName, String schemaName, String relationName,
          String columnName)
          throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsColumnMsg, ClientsErrorInfo> metadataRpc =
            clientStub_.columnPrivilegesAllocateRpc();
    ClientsColumnMsg metadataMsg = new ClientsColumnMsg();

    metadataMsg.catalogNameIs(catalogName);
    metadataMsg.schemaNameIs(schemaName);
    metadataMsg.relationNameIs(relationName);
    metadataMsg.columnNameIs(columnName);

    metadataRpc.requestIs(metadataMsg);
    clientStub_.columnPrivileges(metadataRpc);
    switch (metadataRpc.responseStatus()) {
    case Ok:
      // intentional fall through
    case AppError:
            return metadataRpc.response();
    case TransportError:
    case Timeout:
      return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
    default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Sends empty strings for all three filters.
   */
  public ClientsErrorInfo procedures() throws Exception {
    return procedures("", "", "");
  }

  public ClientsErrorInfo procedures(String catalogName, String schemaName, String procName)
          throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsProcedureMsg, ClientsErrorInfo> metadataRpc =
        clientStub_.proceduresAllocateRpc();
    ClientsProcedureMsg metadataMsg = new ClientsProcedureMsg();

    metadataMsg.catalogNameIs(catalogName);
    metadataMsg.schemaNameIs(schemaName);
    metadataMsg.procedureNameIs(procName);

    metadataRpc.requestIs(metadataMsg);
    clientStub_.procedures(metadataRpc);
    switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Sends empty strings for all four filters.
   */
  public ClientsErrorInfo procedureColumns() throws Exception {
    return procedureColumns("", "", "", "");
  }

  public ClientsErrorInfo procedureColumns(String catalogName, String schemaName, String procName,
          String procColumnName)
          throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsProcedureColumnMsg, ClientsErrorInfo> metadataRpc =
        clientStub_.procedureColumnsAllocateRpc();
    ClientsProcedureColumnMsg metadataMsg = new ClientsProcedureColumnMsg();

    metadataMsg.catalogNameIs(catalogName);
    metadataMsg.schemaNameIs(schemaName);
    metadataMsg.procedureNameIs(procName);
    metadataMsg.procedureColumnIs(procColumnName);

    metadataRpc.requestIs(metadataMsg);
    clientStub_.procedureColumns(metadataRpc);
    switch (metadataRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return metadataRpc.response();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(metadataRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  // Update Connection attributes.
  public ClientsErrorInfo connectionAttributes(ClientsConnectionAttrMsg connAttrs) throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsConnectionAttrMsg, ClientsErrorInfo> connAttrRpc =
        clientStub_.connectionAttrsAllocateRpc();

    // The caller builds the whole attribute message, and it is sent as passed.
    connAttrRpc.requestIs(connAttrs);
    clientStub_.connectionAttrs(connAttrRpc);

      switch(connAttrRpc.responseStatus()) {
        case Ok:
          // intentional fall through
        case AppError:
          return connAttrRpc.response();
        case TransportError:
        case Timeout:
          return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
        default:
          return newErrorInfo(connAttrRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
      }
  }

  /**
   * Passes COPY IN data straight to copyMsgUtil_ without a connection check or a fetcher stop. It
   * depends on copyMsgUtil_, which exists only after connectToDataSource has run.
   */
  public void sendDataStrm(ByteBuffer data) throws IOException {
    copyMsgUtil_.sendCopyInData(data);
  }

  // isSuccess true means send a CopyDone, false means CopyFailed
  public void sendEndDataStrm(boolean isSuccess) throws IOException, MuleCopyException {
    copyMsgUtil_.sendCopyInEndOfData(isSuccess);
  }

  /**
   * Returns the next COPY OUT chunk from copyMsgUtil_, which also fills ret.
   */
  public ByteBuffer recvDataStrm(Ref<Integer> ret) throws IOException, MuleCopyException {
    return copyMsgUtil_.getCopyOutData(ret);
  }

  public CopyMode isCopyStatement(String statement) {
    // Trimming lets leading whitespace come before the comment or bracket; the patterns themselves
    // only allow whitespace directly before the keyword.
    statement = statement.trim();

    /*
     *  A leading C-style comment before the statement is allowed.
     */
    Pattern copyInRegex = Pattern.compile("^(/\\*.*\\*/)?\\s*copy\\s.*stdin.*",
                                          Pattern.CASE_INSENSITIVE);

    /* 'Copy ... stdin' statement beginning with a "(" */
    Pattern copyInBracRegex = Pattern.compile("^\\(\\s*copy\\s.*stdin.*",
                                          Pattern.CASE_INSENSITIVE);

    /* Pattern for matching INSTALL FILE statements */
    Pattern installRegex = Pattern.compile("^(/\\*.*\\*/)?\\s*install\\s.*file\\s.*", 
                                        Pattern.CASE_INSENSITIVE);
    /* 'install file' statement beginning with a "(" */
    Pattern installBracRegex = Pattern.compile("^\\(\\s*install\\s.*file\\s.*",
                                        Pattern.CASE_INSENSITIVE);

    // COPY IN is tested first, so text that mentions both directions, such as "copy t to stdout
    // with stdin", is treated as COPY IN.
    if (copyInRegex.matcher(statement).matches() || copyInBracRegex.matcher(statement).matches()
           || installRegex.matcher(statement).matches() || installBracRegex.matcher(statement).matches() 
      ) {
      return CopyMode.COPY_IN;
    }

    /*
     *  A leading C-style comment before the statement is allowed.
     */
    Pattern copyOutRegex = Pattern.compile("^(/\\*.*\\*/)?\\s*copy\\s.*stdout.*",
                                           Pattern.CASE_INSENSITIVE);

    /* 'Copy ... stdout' statement beginning with a "(" */
    Pattern copyOutBracRegex = Pattern.compile("^\\(\\s*copy\\s.*stdout.*",
                                           Pattern.CASE_INSENSITIVE);

    if (copyOutRegex.matcher(statement).matches() || copyOutBracRegex.matcher(statement).matches()) {
      return CopyMode.COPY_OUT;
    }

    return CopyMode.COPY_NONE;
  }


  // Sends a metadata message to the queen 
  public ClientsDescribeParams describeParams(String planName) throws Exception {
    // Describes the parameters of a prepared plan. Local failures are wrapped in a fresh
    // ClientsDescribeParams whose errInfo holds the error, so callers read every error from one
    // field.
    if (!isConnected()) {
      return newDescribeParamsFromError(newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING));
    }

    terminateResultFetcherIfActive();
    Rpc<ClientsPlanMsg, ClientsDescribeParams> paramsRpc =
                      clientStub_.describeParametersAllocateRpc();
    ClientsPlanMsg planMsg = new ClientsPlanMsg();

    planMsg.planNameIs(planName);

    // serialize and send down the pipe.

    paramsRpc.requestIs(planMsg);
    clientStub_.describeParameters(paramsRpc);

    switch (paramsRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return paramsRpc.response();
      case TransportError:
      case Timeout:
        return newDescribeParamsFromError(newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
      default:
        return newDescribeParamsFromError(newErrorInfo(paramsRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
    }
  }

  /**
   * Same pattern as describeParams, with local errors placed in a fresh ClientsSystemInfo.
   */
  public ClientsSystemInfo systemInfo() throws Exception {
    if (!isConnected()) {
      return newSystemInfoFromError(newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING));
    }

    terminateResultFetcherIfActive();
    ClientsVoidMsg msg = new ClientsVoidMsg();
    
    Rpc<ClientsVoidMsg, ClientsSystemInfo> sysRpc =
                        clientStub_.systemInfoAllocateRpc();
    sysRpc.requestIs(msg);

    clientStub_.systemInfo(sysRpc);

    switch (sysRpc.responseStatus()) {
      case Ok:
                // intentional fall through
      case AppError:
        return sysRpc.response();
      case TransportError:
                // intentional fall through
      case Timeout:
        return newSystemInfoFromError(newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
      default:
        return newSystemInfoFromError(newErrorInfo(sysRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
    }
  }

  // get statment ID and last statement run in running queen process id
  public ClientsQueenStatementInfo currentStatementInfo() throws Exception {
    if (!isConnected()) {
      return newStatementInfoFromError(newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING));
    }

    // Any active result fetcher is left running here.
    ClientsVoidMsg msg = new ClientsVoidMsg();
    Rpc<ClientsVoidMsg, ClientsQueenStatementInfo> sysRpc =
                        clientStub_.statementInfoAllocateRpc();
    sysRpc.requestIs(msg);

    clientStub_.statementInfo(sysRpc);

    switch (sysRpc.responseStatus()) {
      case Ok:
                // intentional fall through
      case AppError:
        return sysRpc.response();
      case TransportError:
                // intentional fall through
      case Timeout:
        return newStatementInfoFromError(newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
      default:
        return newStatementInfoFromError(newErrorInfo(sysRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
    }

  }

  /**
   * Asks the server to drop pending fetch results once the local fetcher has been stopped.
   */
  public ClientsErrorInfo discardFetchResults() throws Exception {
    if (!isConnected()) {
      return newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING);
    }
    terminateResultFetcherIfActive();

    Rpc<ClientsVoidMsg, ClientsErrorInfo> discardRpc =
                        clientStub_.discardFetchResultsAllocateRpc();
    ClientsVoidMsg discardRpcMsg = new ClientsVoidMsg();

    discardRpc.requestIs(discardRpcMsg);
    clientStub_.discardFetchResults(discardRpc);

    switch (discardRpc.responseStatus()) {
      case Ok:
          // intentional fall through
      case AppError:
          return discardRpc.response();
      case TransportError:
            // intentional fall through
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(discardRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * The fetcher is stopped before close so its thread is not left reading from a socket that is
   * being closed. The state then becomes UNKNOWN even if a transaction was open.
   */
  public void disconnect() throws IOException, InterruptedException {
    terminateResultFetcherIfActive();
    close();
    transactionState_ = TransactionState.XACT_STATE_UNKNOWN;
  }

  /**
   * Socket.isConnected stays true after a socket is closed, so this relies on close() nulling
   * sock_. With no socket, it also resets the transaction state to UNKNOWN as a side effect.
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

  // sends an interrupt to mule
  // Does nothing on Windows.
  public void kickMuleFromBlockingOp() {
    // On systems whose name contains "win", nothing is interrupted.
    if (os_.indexOf("win") >= 0) {
      return;
    }

    // Retry on interrupt is switched off on the RPC client and is not switched back on anywhere in
    // this class. Then the fetcher thread, if any, is interrupted, and threadedFetch turns the
    // resulting null result into a cancelled-fetch error.
    rpcClient_.retryOnInterruptIs(false);
    if (resultFetcher_ != null) {
      resultFetcher_.interruptThread();
    }
  }

  // Connects the socket to the database, then layers HTTP and Rpc on top of it.
  private ClientsErrorInfo connectToDataSource() throws IOException, ProtocolMessage.InvalidInput {
    // Builds the connection chain in a fixed order: raw socket, one byte, optional SSL settings,
    // HTTP client, a SyncConnection for copy traffic, the RPC client over HTTP, and the service
    // stub. Either early failure closes the socket and sets sock_ to null, so isConnected stays
    // false and the error goes back to authenticate.
    sock_ = new Socket();

    try {
      sock_.connect(new InetSocketAddress(server_, serverPort_));
    } catch (IOException e) {
      sock_.close();
      sock_ = null;
      muleLogger_.info("Connect error: " + e.getMessage());
      return newErrorInfo("Failed to connect to " + server_ + ". Please check the host address.", TRANSPORT_ERROR_STRING);
    }

    // Send a single marker byte before the rest of the protocol starts.
    try {
      // The byte goes out on the raw stream before any HTTP layer exists, so it is the first thing
      // written to the server.
      sock_.getOutputStream().write(90);
    } catch(IOException e) {
      sock_.close();
      sock_ = null;
      return newErrorInfo("Transport Error: Failed to connect  to the server", TRANSPORT_ERROR_STRING);
    }

    // SSL settings for the HTTP client, only when an SSL context is given.
    SyncHttpClient.SslGlobals globals = null;
    // With an SSL context, writes are always encrypted and reads only when the context asks for
    // it; without one, null globals are passed to the HTTP client.
    if (sslContext_ != null) {
      globals = new SyncHttpClient.SslGlobals();
      globals.encryptedReads_ = sslContext_.sslEncryptReads();
      globals.encryptWrites_ = true;
    }

    httpClient_ = new SyncHttpClient(sock_, globals);
    SyncConnection syncConn = new SyncConnection(sock_);
    // Copy traffic uses its own SyncConnection on the same socket, outside the HTTP and RPC
    // layers.
    copyMsgUtil_ = new CopyMsgUtil(syncConn, null, null);
    rpcClient_ = new SyncRpcClientOnHttp(httpClient_, true);
    clientStub_ = ClientsRpcService.clientStub(rpcClient_);
    transactionState_ = TransactionState.XACT_STATE_IDLE; // a newly connected socket starts outside a transaction

    return newErrorInfo();
  }

  // Single Sign On(SSO) user credentials are retrieved from the ClientContext
  private ClientsErrorInfo authenticateSso(String dbName) throws Exception {
    // Logs in through the SSO context and takes the user name from it. The first authenticate RPC
    // sends the user and database. On Ok, the protocol version is checked, the feature vector and
    // release strings are recorded, and the server must expect CRED_GSS; buildSecurityContext then
    // carries out the rest of the exchange over clientStub_. A non-null result is cast to
    // ClientsErrorInfo and returned, and a null result becomes an internal error.
    ssoContext_.login();
    final String userName = ssoContext_.getUserName();

    ClientsAuthMsg authMsg = new ClientsAuthMsg();
    ClientsAuthData authData = new ClientsAuthData();

    initAuthMsg(authMsg);

    muleLogger_.info("Authenticating using SSO for user " + userName + " for database " + dbName);

    // set up auth data
    authData.userInfoMutable().userNameIs(userName);
    authData.userInfoMutable().dbNameIs(dbName);

    // allocate auth message, with auth data

    authMsg.authDataMutable().userInfoMutable().userNameIs(userName);
    authMsg.authDataMutable().userInfoMutable().dbNameIs(dbName);

    // allocate rpc, generate request and send the incoming authmsg

    Rpc<ClientsAuthMsg, ClientsAuthRet> authRpc = clientStub_.authenticateAllocateRpc();
    authRpc.requestIs(authMsg);
    clientStub_.authenticate(authRpc);

    switch(authRpc.responseStatus()) {
    case Ok:
      final ClientsAuthRet authRet = authRpc.response();
      // Set on the local message so that validateProtocolVersion can read the client version from
      // it.
      authMsg.muleProtocolVersionIs(MULE_PROTOCOL_VERSION);

      if(!validateProtocolVersion(authMsg, authRet)) {
        return newErrorInfo(VERSION_MISMATCH_ERROR_STRING, TRANSPORT_ERROR_STRING);
      }

      // Reached only after the version check passes, so a rejected server leaves the feature
      // vector and revision strings unchanged.
      muleClientFeatureBitVectorPtr_ = new FeatureBitVector(authRet.muleFeatureVectorMutable());
      initReleaseRevStrings(authMsg, authRet);

      // The reply names the credential type the server wants; any type other than GSS ends with an
      // error naming the user and database.
      if (authRet.expectedAuthType() != AuthMsgType.CRED_GSS) {
        final StringBuilder errStr = new StringBuilder();
        errStr.append("Server does not support single sign on authentication:");
        errStr.append("Username: ");
        errStr.append(userName);
        errStr.append(" Database: " + dbName);
        muleLogger_.error(errStr.toString());
        return newErrorInfo(errStr.toString(), TRANSPORT_ERROR_STRING);
      }

      final Object result = ssoContext_.buildSecurityContext(clientStub_);

      if (result != null) {
        final ClientsErrorInfo errorInfo = (ClientsErrorInfo) result;
        return errorInfo;
      }

      return newErrorInfo("Error in authenticateSso", INTERNAL_ERROR_STRING);
    case AppError:
      // On AppError, the error info inside the authentication reply is returned.
      return authRpc.response().errInfo();
    case TransportError:
    case Timeout:
      return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
    default:
      return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  // encapsulate the rpc stuff needed to authenticate ourselves.
  private ClientsErrorInfo authenticatePasswd(String dbName, String userName, String passwd)
      throws Exception {
    // Logs in with a password in two rounds on the same connection. The first message carries the
    // release numbers, feature vector, user and database; the reply is checked for protocol
    // version and must ask for CRED_PASSWD. The second, fresh message carries only the password,
    // its type and the compression flag, and the error info of that reply is the result for both
    // Ok and AppError.
    ClientsAuthMsg authMsg = new ClientsAuthMsg();
    ClientsAuthData authData = new ClientsAuthData();

    initAuthMsg(authMsg);

    muleLogger_.info("Authenticating using passwd for user " + userName + " for database " + dbName);

    // set up auth data
    authData.userInfoMutable().userNameIs(userName);
    authData.userInfoMutable().dbNameIs(dbName);

    // allocate auth message, with auth data

    authMsg.authDataMutable().userInfoMutable().userNameIs(userName);
    authMsg.authDataMutable().userInfoMutable().dbNameIs(dbName);

    // allocate rpc, generate request and send the incoming authmsg

    Rpc<ClientsAuthMsg, ClientsAuthRet> authRpc = clientStub_.authenticateAllocateRpc();
    authRpc.requestIs(authMsg);
    clientStub_.authenticate(authRpc);

    switch(authRpc.responseStatus()) {
    case Ok:
      final ClientsAuthRet authRet = authRpc.response();
      authMsg.muleProtocolVersionIs(MULE_PROTOCOL_VERSION);

      if(!validateProtocolVersion(authMsg, authRet)) {
        return newErrorInfo(VERSION_MISMATCH_ERROR_STRING, TRANSPORT_ERROR_STRING);
      }

      muleClientFeatureBitVectorPtr_ = new FeatureBitVector(authRet.muleFeatureVectorMutable());
      initReleaseRevStrings(authMsg, authRet);

      if (authRet.expectedAuthType() != AuthMsgType.CRED_PASSWD) {
        final StringBuilder errStr = new StringBuilder();
        errStr.append("Server does not support password based authentication:");
        errStr.append(" Username: " + userName);
        errStr.append(" Database: " + dbName);
        muleLogger_.error(errStr.toString());
        return newErrorInfo(errStr.toString(), TRANSPORT_ERROR_STRING);
      }

      // we get here only when CRED_PASSWD is allowed

      // allocate auth message, with auth data
      authMsg = new ClientsAuthMsg();
      // Release numbers, user and database are not set again on this second message.
      authMsg.authDataMutable().auxAuthInfoIs(passwd);
      authMsg.authMsgTypeIs(AuthMsgType.CRED_PASSWD);
      authMsg.compressMessageIs(true);

      // allocate rpc, generate request and send
      authRpc = clientStub_.authenticateAllocateRpc();
      authRpc.requestIs(authMsg);
      clientStub_.authenticate(authRpc);

      switch(authRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return authRpc.response().errInfo();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
      }
    case AppError:
      return authRpc.response().errInfo();
    case TransportError:
    case Timeout:
      return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
    default:
      return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }

  }

  // encapsulate the rpc stuff needed to authenticate ourselves.
  private ClientsErrorInfo authenticateWithToken(String dbName, String userName, String token)
      throws Exception {
    // Runs the same two rounds as authenticatePasswd, except that the first message is already
    // typed CRED_TOKEN, the server must reply that it expects CRED_TOKEN, and the second message
    // carries the token in the field used for the password.
    ClientsAuthMsg authMsg = new ClientsAuthMsg();
    ClientsAuthData authData = new ClientsAuthData();

    initAuthMsg(authMsg);

    muleLogger_.info("Authenticating using token for user " + userName + " for database " + dbName);

    // set up auth data
    authData.userInfoMutable().userNameIs(userName);
    authData.userInfoMutable().dbNameIs(dbName);

    // allocate auth message, with auth data

    authMsg.authDataMutable().userInfoMutable().userNameIs(userName);
    authMsg.authDataMutable().userInfoMutable().dbNameIs(dbName);
    authMsg.authMsgTypeIs(AuthMsgType.CRED_TOKEN);

    // allocate rpc, generate request and send the incoming authmsg

    Rpc<ClientsAuthMsg, ClientsAuthRet> authRpc = clientStub_.authenticateAllocateRpc();
    authRpc.requestIs(authMsg);
    clientStub_.authenticate(authRpc);

    switch(authRpc.responseStatus()) {
    case Ok:
      final ClientsAuthRet authRet = authRpc.response();
      authMsg.muleProtocolVersionIs(MULE_PROTOCOL_VERSION);

      if(!validateProtocolVersion(authMsg, authRet)) {
        return newErrorInfo(VERSION_MISMATCH_ERROR_STRING, TRANSPORT_ERROR_STRING);
      }

      muleClientFeatureBitVectorPtr_ = new FeatureBitVector(authRet.muleFeatureVectorMutable());
      initReleaseRevStrings(authMsg, authRet);

      if (authRet.expectedAuthType() != AuthMsgType.CRED_TOKEN) {
        final StringBuilder errStr = new StringBuilder();
        errStr.append("Server does not support token based authentication:");
        errStr.append(" Username: " + userName);
        errStr.append(" Database: " + dbName);
        muleLogger_.error(errStr.toString());
        return newErrorInfo(errStr.toString(), TRANSPORT_ERROR_STRING);
      }

      // we get here only when CRED_TOKEN is allowed

      // allocate auth message, with auth data
      authMsg = new ClientsAuthMsg();
      authMsg.authDataMutable().auxAuthInfoIs(token);
      authMsg.authMsgTypeIs(AuthMsgType.CRED_TOKEN);
      authMsg.compressMessageIs(true);

      // allocate rpc, generate request and send
      authRpc = clientStub_.authenticateAllocateRpc();
      authRpc.requestIs(authMsg);
      clientStub_.authenticate(authRpc);

      switch(authRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        return authRpc.response().errInfo();
      case TransportError:
      case Timeout:
        return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
      default:
        return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
      }
    case AppError:
      return authRpc.response().errInfo();
    case TransportError:
    case Timeout:
      return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
    default:
      return newErrorInfo(authRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }

  }

  // Implements fetch() for the given number of rows.
  protected FetchReturn fetchImpl(int numrows) throws Exception {
    // Sends one fetch for numrows rows. For Ok and AppError alike, it updates the transaction
    // state from the reply's command status and unpacks any row payload. For example, with the
    // state IDLE, a "BEGIN" status moves it to INTRANS, and a later "END" or "ABORT" moves it back
    // to IDLE; a "BEGIN" seen while UNKNOWN or already INTRANS changes nothing.
    if (!isConnected()) {
      return newFetchRetFromError(newErrorInfo("Transport disconnected", TRANSPORT_ERROR_STRING));
    }

    ClientsFetchMsg fetchMsg = new ClientsFetchMsg();
    fetchMsg.rowsIs(numrows);

    // Issue request and wait for the fetched result to come back.
    Rpc<ClientsFetchMsg, ClientsFetchRet> fetchRpc =
                clientStub_.fetchAllocateRpc();
    fetchRpc.requestIs(fetchMsg);
    clientStub_.fetch(fetchRpc);
    switch(fetchRpc.responseStatus()) {
      case Ok:
        // intentional fall through
      case AppError:
        // BEGIN/END/ABORT status is piggybacked on FetchRet
        String cmdStatus = fetchRpc.response().commandStatus();
        // An empty status leaves the state unchanged.
        if (cmdStatus.length() > 0) {
          if (cmdStatus.equals("BEGIN")
              && (transactionState_ == TransactionState.XACT_STATE_IDLE)) {
            transactionState_ = TransactionState.XACT_STATE_INTRANS;
          } else if ((cmdStatus.equals("END") || cmdStatus.equals("ABORT"))
                && (transactionState_ == TransactionState.XACT_STATE_INTRANS)) {
            transactionState_ = TransactionState.XACT_STATE_IDLE;
          }
        }
        ByteBuffer bb = null;

        // No payload leaves the row buffer null.
        if (fetchRpc.responsePayload() != null) {
          bb = ByteBuffer.wrap(fetchRpc.responsePayload().toByteArray());
          // Uncompress only if the fetch message is compressed
          if (fetchRpc.response().isMsgCompressed()) {
            boolean decompressionFailed = false;
            String errMsg = "";
            try {
              // fetchMsgLength from the reply sizes the inflater's output chunk. Decompression
              // failures are returned as an internal error inside the FetchReturn instead of being
              // thrown.
              bb = uncompressPayload(bb, fetchRpc.response().fetchMsgLength());
            } catch (DataFormatException ex) {
              decompressionFailed = true;
              errMsg = "Decompression of Fetch Message failed. " + ex.getMessage();
            } catch (IOException ex) {
              decompressionFailed = true;
              errMsg = "Decompression of Fetch Message failed. " + ex.getMessage();
            }
            if (decompressionFailed) {
              return newFetchRetFromError(newErrorInfo(errMsg, INTERNAL_ERROR_STRING));
            }
          }
          // ByteBuffer.wrap already yields big-endian order; setting it explicitly fixes the order
          // that callers use to decode rows.
          bb.order(ByteOrder.BIG_ENDIAN);
        }

        return new FetchReturn(fetchRpc.response(), bb);
      case TransportError:
      case Timeout:
        return newFetchRetFromError(newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING));
      default:
        return newFetchRetFromError(newErrorInfo(fetchRpc.responseErrorReason(), INTERNAL_ERROR_STRING));
    }
  }

  // Cancel any active query for this connection
  public ClientsErrorInfo cancelQuery(StatementContext stmtContext) throws Exception {
    // Cancels through a second, short-lived MuleInterface built with the same server and port,
    // taking its SSL, SSO and token settings from the statement's connection context, with
    // autoAuthenticate filling the token flag. It logs in with the arguments saved by the last
    // authenticate, sends the cancel for the statement id and queen process id, and disconnects
    // the helper after either a login error or the cancel reply. This instance's fetcher and
    // transaction state are not touched.
    ClientsErrorInfo errInfo = null;
    // A new mule connection is created and authenticated for sending the request.
    MuleInterface cancelClient =
            new MuleInterface(
                    server_,
                    serverPort_,
                    stmtContext.connectionContext().sslClientContext(),
                    stmtContext.connectionContext().ssoClientContext(),
                    stmtContext.connectionContext().autoAuthenticate());
    errInfo = cancelClient.authenticate(dbName_, userName_, passwd_);
    if (isError(errInfo)) {
      cancelClient.disconnect();
      return errInfo;
    }
    errInfo = cancelClient.cancelQueryInternal(stmtContext.getStatementId(), stmtContext.getQueenProcessId());
    cancelClient.disconnect();
    return errInfo;
  }

  // Implements cancel query message
  private ClientsErrorInfo cancelQueryInternal(long statementId, long queenprocessId) throws Exception {
    // Skips the connection check and fetcher stop done by the public requests; it is only called
    // on the freshly authenticated helper in cancelQuery. Transport errors and timeouts map to the
    // same connection-broken error.
    Rpc<CancelQueryMsg, ClientsErrorInfo> cancelQueryRpc =
                        clientStub_.cancelQueryAllocateRpc();
    CancelQueryMsg cancelMsg = new CancelQueryMsg();

    cancelMsg.curStatementIdIs(statementId);
    cancelMsg.queenProcessIdIs(queenprocessId);
    muleLogger_.info("Canceling statement " + statementId + " run by queen process " + queenprocessId + " from cancelClient");

    cancelQueryRpc.requestIs(cancelMsg);
    clientStub_.cancelQuery(cancelQueryRpc);

    switch(cancelQueryRpc.responseStatus()) {
    case Ok:
      // intentional fall through
    case AppError:
      return cancelQueryRpc.response();
    case TransportError:
      return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
    case Timeout:
      return newErrorInfo(CONNECTION_ERROR_STRING, TRANSPORT_ERROR_STRING);
    default:
      return newErrorInfo(cancelQueryRpc.responseErrorReason(), INTERNAL_ERROR_STRING);
    }
  }

  /**
   * Inflates the whole backing array of compressedBuf, which fetchImpl creates with
   * ByteBuffer.wrap so the array is exactly the payload. inflatedLen only sets the size of each
   * output chunk; output is collected in a ByteArrayOutputStream, so a longer result arrives over
   * several loop passes. For example, with inflatedLen 4096 and 10000 inflated bytes, the loop
   * might write 4096, 4096 and then 1808 bytes.
   */
  protected ByteBuffer uncompressPayload(ByteBuffer compressedBuf, int inflatedLen)
          throws DataFormatException, IOException {
    long time1 = System.currentTimeMillis();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Inflater iflr = new Inflater();
    iflr.setInput(compressedBuf.array());
    byte[] inflatedArr = new byte[inflatedLen];
    try {
      while (!iflr.finished()) {
        int size = iflr.inflate(inflatedArr);
        // Zero output while the inflater wants more input or a dictionary means the data can never
        // finish; throwing ends a loop that would otherwise never stop.
        if (size == 0 && (iflr.needsInput() || iflr.needsDictionary())) {
          throw new DataFormatException("Incomplete compressed data");
        }
        baos.write(inflatedArr, 0, size);
      }
    } catch (DataFormatException ex) {
      throw ex;
    } finally {
      // Inflater.end frees the native zlib memory, and it runs on success and failure alike.
      iflr.end();
      try {
        if (baos != null)
    baos.close();
      } catch (IOException ex) {
        throw ex;
      }
    }
    ByteBuffer dcompressedBuffer = ByteBuffer.wrap(baos.toByteArray());
    long time2 = System.currentTimeMillis();
    muleLogger_.trace("Time required to uncompress message: " + (time2 - time1));
    return dcompressedBuffer;
  }

  /**
   * stop() runs before the field is cleared so the thread is shut down first; clearing the field
   * lets the next large threadedFetch start a fresh fetcher.
   */
  private void terminateResultFetcherIfActive() throws InterruptedException {
    if (resultFetcher_ != null) {
      resultFetcher_.stop();
      resultFetcher_ = null;
    }
  }


  /**
   * Accepts when the client's version is not newer than the server's: a client major below the
   * server major, or equal majors with the client minor at most the server minor. A reply lacking
   * either server field is rejected. For example, client 1.1 passes against server 1.2 or 2.0 and
   * fails against server 1.0 or 0.9.
   */
  private static boolean validateProtocolVersion(ClientsAuthMsg authMsg, ClientsAuthRet authRet) {
    assert(authMsg != null);
    assert(authRet != null);

    if(! authRet.muleProtocolVersionMajorExists() ||
       ! authRet.muleProtocolVersionMinorExists()) {
      return false;
    }

    long serverMajor = authRet.muleProtocolVersionMajor();
    long serverMinor = authRet.muleProtocolVersionMinor();

    long clientMajor = authMsg.muleProtocolVersionMajor();
    long clientMinor = authMsg.muleProtocolVersionMinor();

    if(clientMajor < serverMajor) {
      return true;
    }
    if(clientMajor == serverMajor &&
       clientMinor <= serverMinor) {
      return true;
    }

    return false;
  }

  // local helper methods for error handling/returning.
  private static ClientsDescribeParams newDescribeParamsFromError(ClientsErrorInfo err)
                                                    throws ProtocolMessage.InvalidInput {
    // Wraps a locally built error in a fresh reply of the type the caller expects, so transport
    // and internal errors reach callers through the same errInfo field as server errors. The three
    // helpers below do the same for their reply types.
    ClientsDescribeParams descParams = new ClientsDescribeParams();
    descParams.errInfoMutable().cloneFrom(err);
    return descParams;
  }

  private static ClientsSystemInfo newSystemInfoFromError(ClientsErrorInfo err)
                                                    throws ProtocolMessage.InvalidInput {
    ClientsSystemInfo sysInfo = new ClientsSystemInfo();
    sysInfo.errInfoMutable().cloneFrom(err);
    return sysInfo;
  }

  private static ClientsQueenStatementInfo newStatementInfoFromError(ClientsErrorInfo err)
                                                throws ProtocolMessage.InvalidInput {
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

  private static ClientsErrorInfo newErrorInfo()
                                                      throws ProtocolMessage.InvalidInput {
    // Blank error: the error state is present but every field is empty, which isError treats as
    // success.
    return newErrorInfo( "", "", "", "");
  }

  private static ClientsErrorInfo newErrorInfo(String errmsg, String sqlStateCode)
                                                      throws ProtocolMessage.InvalidInput {
    return newErrorInfo(errmsg, sqlStateCode, "" , "");
  }

  /**
   * Always fills an error state, so isError depends only on whether sqlStateCode is empty.
   */
  private static ClientsErrorInfo newErrorInfo(String errmsg, String sqlStateCode,
                                               String severity, String detail)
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
   * Read once when the class loads and lower-cased, so the "win" and "nux" checks in authenticate
   * and kickMuleFromBlockingOp ignore case.
   */
  private static final String os_ = System.getProperty("os.name").toLowerCase();
  /**
   * Smallest numrows for which threadedFetch starts a background ResultFetcher.
   */
  private static final int kThreadedFetchMinimumRows = 1000;
  /**
   * SQL state codes placed in locally built errors; all are non-empty, so isError reports them.
   */
  private static final String TRANSPORT_ERROR_STRING = "08006";
  private static final String INTERNAL_ERROR_STRING = "XX000";
  private static final String TDWALLET_ERROR_STRING = "TWERR";
  /**
   * Message text rather than a code; it is paired with the transport code for transport errors and
   * timeouts.
   */
  private static final String CONNECTION_ERROR_STRING = "Database connection broken";
  /**
   * Client protocol version stamped on the local authentication message before
   * validateProtocolVersion compares it with the server's.
   */
  private static final String MULE_PROTOCOL_VERSION = "1.1";
  private static final String VERSION_MISMATCH_ERROR_STRING = "Version mismatch detected between nCluster server and this client. "
                                                  + "Please upgrade your client to the same version as the nCluster server you are connecting to.\n"
                                                  + "If you are still having difficulties, please contact either your nCluster Administrator or Aster Technical Support.";
  private static final Logger muleLogger_ = Logger.getLogger(MuleInterface.class);

  // stuff we need to keep around to interface with the raw socket
  // and to keep information vended to us form the stub around

  private Socket sock_ = null;
  /**
   * Connection target and options from the constructor, reused by cancelQuery for its helper
   * session.
   */
  private String server_ = null;
  private int serverPort_ = -1;
  private SslClientContext sslContext_ = null;
  private SsoClientContext ssoContext_ = null;
  private boolean tokenAuthEnabled_ = false;

  /**
   * Layers created by connectToDataSource on sock_ and closed by close(); clientStub_ sends every
   * RPC.
   */
  private SyncHttpClient httpClient_ = null;
  private SyncRpcClient rpcClient_ = null;
  private ClientsRpcService clientStub_ = null;
  /**
   * Stays UNKNOWN until a connection is made.
   */
  private TransactionState transactionState_ = TransactionState.XACT_STATE_UNKNOWN;
  /**
   * At most one background fetcher exists; the field is non-null only between a large
   * threadedFetch and terminateResultFetcherIfActive.
   */
  private ResultFetcher resultFetcher_ = null;
  /**
   * Created with the connection; reads and writes copy messages for execute and for the data
   * stream methods.
   */
  private CopyMsgUtil copyMsgUtil_ = null;

  /**
   * Copy mode per prepared plan name. Preparing again under the same name overwrites the entry,
   * and entries are kept for the life of the instance.
   */
  private HashMap<String, CopyMode> copyStatements_ = new HashMap<String, CopyMode>();

  /**
   * Arguments of the last authenticate call, kept for cancelQuery; the password is stored exactly
   * as the caller passed it.
   */
  private String dbName_;
  private String userName_;
  private String passwd_;
}
