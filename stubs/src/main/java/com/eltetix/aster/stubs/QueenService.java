// Stand-in for the Aster queen's client service (the server side of the driver's queen RPCs, ClientsRpcService):
// every call is answered by a real PostgreSQL server through the PostgreSQL JDBC driver, one PostgreSQL
// connection per driver connection. Rows, row descriptions, command statuses and errors come from PostgreSQL.
package com.eltetix.aster.stubs;

import com.eltetix.aster.net.ProtocolMessage;
import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcResponseHeader;
import com.eltetix.aster.queen.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyOut;
import org.postgresql.core.BaseConnection;
import org.postgresql.jdbc.PgResultSetMetaData;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

public class QueenService extends ClientsRpcService {

  // One driver connection: its PostgreSQL connection, plans, and the result its fetches read.
  static class Session {
    String user_ = "", db_ = "", status_ = "";
    String password_;  // of its PostgreSQL login, for the session tokens it is issued (QueenSecurity)
    Connection pg_;
    int iso_ = Connection.TRANSACTION_READ_COMMITTED;
    long stmtId_;
    Result result_;
    volatile Object copy_;  // CopyIn/CopyOut the connection runs right after the execute reply
    final HashMap<String, String> plans_ = new HashMap<String, String>();
    final HashMap<String, Long> cursors_ = new HashMap<String, Long>();  // cursor name -> id of its DECLARE

    void resultIs(Result r) {
      if (result_ != null && result_.run_ != null) {
        try { result_.run_.get(); } catch (Exception e) { }
      }
      result_ = r;
    }

    void close() {
      try { if (pg_ != null) pg_.close(); } catch (SQLException e) { }
    }
  }

  // A statement's outcome: a row description and encoded rows, a command status, or an error.
  static class Result {
    Future<?> run_;
    SQLException err_;
    byte[] desc_;
    ArrayList<byte[]> rows_ = new ArrayList<byte[]>();
    int pos_;
    String status_;
  }

  // ClientsFetchRet written with its row description as raw bytes (tag 4): the driver reads it back byte by char.
  static class FetchRet extends ClientsFetchRet {
    byte[] desc_;

    @Override
    protected void serializeMessageType(ByteArrayOutputStream out, HashMap<Integer, Integer> msgLenMap)
        throws InvalidInput {
      int at = out.size();
      out.write(new byte[4], 0, 4);
      if (errInfoExists()) {
        serializeShort((short) 1, false, out);
        byte[] e = errInfo().serialize();
        out.write(e, 1, e.length - 1);
      }
      serializeShort((short) 3, false, out);
      serializeBoolean(endOfData(), true, out);
      if (desc_ != null) {
        serializeShort((short) 4, false, out);
        serializeByteArray(desc_, true, out);
      }
      if (commandStatusExists()) {
        serializeShort((short) 5, false, out);
        serializeString(commandStatus(), true, out);
      }
      msgLenMap.put(at, out.size() - at - 4);
    }
  }

  interface Call<R> {
    void run(Session s, R ret) throws Exception;
  }

  public QueenService(String pgUrl) {
    pgUrl_ = pgUrl;
  }

  QueenSecurity security_;
  final ConcurrentHashMap<Integer, Session> sessions_ = new ConcurrentHashMap<Integer, Session>();

  // Runs one call off the I/O thread; a PostgreSQL error goes back as AppError with its SQLSTATE.
  @SuppressWarnings({"unchecked", "rawtypes"})
  private <R extends ProtocolMessage> void serve(final Rpc rpc, final R ret, final Call<R> call) {
    rpc.responseIs(ret);
    pool_.execute(() -> {
      try {
        call.run(sessions_.get(rpc.tcpEndpointPair().remoteEndPoint().getPort()), ret);
      } catch (SQLException e) {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.AppError);
        try {
          errorIs(ret instanceof ClientsErrorInfo ? (ClientsErrorInfo) ret
              : (ClientsErrorInfo) ret.getClass().getMethod("errInfoMutable").invoke(ret), e);
        } catch (ReflectiveOperationException x) { }
      } catch (Throwable t) {
        rpc.responseHeader().statusIs(RpcResponseHeader.RpcStatus.MethodError);
        rpc.responseHeader().errorReasonIs(String.valueOf(t));
      }
      try {
        rpc.sendResponse();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }

  static void errorIs(ClientsErrorInfo info, SQLException e) {
    ServerErrorMessage m = e instanceof PSQLException ? ((PSQLException) e).getServerErrorMessage() : null;
    ClientsErrorState st = info.errStateMutable();
    st.errorMsgIs(m != null ? m.getMessage() : String.valueOf(e.getMessage()));
    st.sqlStateCodeIs(e.getSQLState() != null ? e.getSQLState() : "XX000");
    st.severityIs(m != null ? m.getSeverity() : "ERROR");
    if (m != null && m.getDetail() != null) {
      st.detailIs(m.getDetail());
    }
    if (m != null && m.getHint() != null) {
      st.hintIs(m.getHint());
    }
  }

  static String pattern(String s) {
    return s == null || s.isEmpty() ? null : s;
  }

  @Override
  public void authenticate(Rpc<ClientsAuthMsg, ClientsAuthRet> rpc) throws Exception {
    serve(rpc, new QueenSecurity.AuthRet(), (s, ret) -> {
      ClientsAuthMsg m = rpc.request();
      ret.muleProtocolVersionMajorIs(1);
      ret.muleProtocolVersionMinorIs(1);
      ret.expectedAuthTypeIs(AuthMsgType.CRED_PASSWD);
      ret.muleFeatureVectorMutable().add(33);
      if (security_.authenticate(s, m, ret)) {
        return;
      }
      if (m.authMsgType() != AuthMsgType.CRED_PASSWD) {
        s.user_ = m.authData().userInfo().userName();
        s.db_ = m.authData().userInfo().dbName();
        return;
      }
      login(s, m.authData().auxAuthInfo());
    });
  }

  // Opens the session's PostgreSQL connection as its user.
  void login(Session s, String password) throws SQLException {
    Properties p = new Properties();
    p.setProperty("user", s.user_);
    p.setProperty("password", s.password_ = password);
    p.setProperty("binaryTransfer", "false");
    p.setProperty("options", "-c bytea_output=escape");
    s.pg_ = DriverManager.getConnection(pgUrl_.replaceFirst("^(jdbc:postgresql://[^/?]*)(/[^?]*)?", "$1/" + s.db_), p);
  }

  @Override
  public void connectionAttrs(Rpc<ClientsConnectionAttrMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> {
      ClientsConnectionAttrMsg m = rpc.request();
      if (m.autoCommitExists() && s.pg_.getAutoCommit() != m.autoCommit()) {
        s.pg_.setAutoCommit(m.autoCommit());
      }
      int iso = new int[] {1, 2, 4, 8}[m.transactionIsolation().ordinal()];
      if (m.transactionIsolationExists() && iso != s.iso_) {
        s.pg_.setTransactionIsolation(iso);
        s.iso_ = iso;
      }
      boolean ro = m.accessMode() == ClientsConnectionAttrMsg.AccessMode.READ_ONLY;
      if (m.accessModeExists() && ro != s.pg_.isReadOnly()) {
        s.pg_.setReadOnly(ro);
      }
    });
  }

  @Override
  public void systemInfo(Rpc<ClientsVoidMsg, ClientsSystemInfo> rpc) throws Exception {
    serve(rpc, new ClientsSystemInfo(), (s, ret) -> {
      ret.databaseNameIs(s.pg_.getMetaData().getDatabaseProductName());
      ret.databaseVersionIs(s.pg_.getMetaData().getDatabaseProductVersion());
    });
  }

  @Override
  public void dataTypes(Rpc<ClientsDataTypeMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> {
      Result r = new Result();
      try (Statement st = s.pg_.createStatement()) {
        fill(r, st, "SELECT oid, typname, typlen FROM pg_type");
      }
      s.resultIs(r);
    });
  }

  @Override
  public void prepare(Rpc<ClientsPrepareMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> {
      s.plans_.put(rpc.request().planName(), rpc.request().statement());
    });
  }

  static String plan(Session s, String name) throws SQLException {
    String sql = s.plans_.get(name);
    if (sql == null) {
      throw new SQLException("prepared statement \"" + name + "\" does not exist", "26000");
    }
    return sql;
  }

  @Override
  public void describeParameters(Rpc<ClientsPlanMsg, ClientsDescribeParams> rpc) throws Exception {
    serve(rpc, new ClientsDescribeParams(), (s, ret) -> {
      int n = marks(plan(s, rpc.request().planName())).size();
      ret.numParametersIs(n);
      for (int i = 0; i < n; i++) {
        // every parameter as varchar: the driver then hands each value over as text
        ClientsParameter p = new ClientsParameter();
        p.paramModeIs(ClientsParameter.ParameterMode.PARAMETER_MODE_INPUT);
        p.paramTypeIs(1043);
        p.paramSizeIs(10485760);
        p.paramNullableIs(true);
        p.paramPositionIs(i + 1);
        ret.paramsMutable().add(p);
      }
    });
  }

  static final Pattern CURSOR = Pattern.compile("(?is)\\s*(?:DECLARE\\s+(\\w+)\\s.*|FETCH\\s.*?(\\w+)\\s*;?\\s*)");
  static final Pattern COPY = Pattern.compile("(?is)\\s*COPY\\s.*\\s(FROM\\s+stdin|TO\\s+stdout)\\b.*");

  @Override
  public void execute(Rpc<ClientsExecMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> {
      ClientsExecMsg m = rpc.request();
      s.resultIs(null);
      String sql = m.statement();
      if (m.type() == ClientsExecMsg.StatementType.PlanName) {
        sql = plan(s, m.statement());
        ArrayList<Integer> at = marks(sql);
        for (int i = Math.min(at.size(), m.params().size()) - 1; i >= 0; i--) {
          sql = sql.substring(0, at.get(i)) + m.params().get(i) + sql.substring(at.get(i) + 1);
        }
      }
      sql = security_.statement(s, sql);
      Result r = new Result();
      if (m.execMode() == ClientsExecMsg.ExecutionMode.MetadataOnly) {
        try (PreparedStatement ps = s.pg_.prepareStatement(sql)) {
          ResultSetMetaData md = ps.getMetaData();
          r.desc_ = md == null ? null : desc(md);
        }
        s.resultIs(r);
        return;
      }
      Matcher c = COPY.matcher(sql);
      if (c.matches()) {
        BaseConnection pg = s.pg_.unwrap(BaseConnection.class);
        s.copy_ = c.group(1).toUpperCase().startsWith("FROM") ? pg.getCopyAPI().copyIn(sql)
            : pg.getCopyAPI().copyOut(sql);
        // a reply of at least 4095 bytes: the driver reads no further than this reply before the COPY bytes
        ByteArrayOutputStream pad = new ByteArrayOutputStream();
        pad.write(new byte[4096], 0, 4096);
        rpc.responsePayloadIs(pad);
        return;
      }
      // run asynchronously, so that the driver learns the statement id and can cancel it while it runs
      final Statement st = s.pg_.createStatement();
      // a cursor's FETCHes run under the id of the statement that declared it, which a cancel names
      Matcher k = CURSOR.matcher(sql);
      boolean cursor = k.matches();
      Long declared = cursor && k.group(2) != null ? s.cursors_.get(k.group(2).toLowerCase()) : null;
      final long id = declared != null ? declared : ids_.incrementAndGet();
      if (cursor && k.group(1) != null) {
        s.cursors_.put(k.group(1).toLowerCase(), id);
      }
      final String text = sql;
      running_.put(id, st);
      s.stmtId_ = id;
      r.run_ = pool_.submit(() -> {
        try {
          fill(r, st, text);
        } catch (Exception e) {
          r.err_ = e instanceof SQLException ? (SQLException) e : new SQLException(String.valueOf(e), "XX000");
        } finally {
          running_.remove(id);
          try { st.close(); } catch (SQLException e) { }
        }
      });
      s.resultIs(r);
    });
  }

  // Runs sql and keeps its rows encoded as the driver reads them, or its command status.
  static void fill(Result r, Statement st, String sql) throws Exception {
    if (!st.execute(sql)) {
      r.status_ = tag(sql, st.getUpdateCount());
      return;
    }
    try (ResultSet rs = st.getResultSet()) {
      r.desc_ = desc(rs.getMetaData());
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        String[] v = new String[n];
        for (int i = 0; i < n; i++) {
          v[i] = rs.getString(i + 1);
        }
        r.rows_.add(row(v));
      }
    }
    // Every statement that returns rows is tagged SELECT n, or FETCH n for a FETCH. PostgreSQL
    // itself tags SHOW as SHOW, EXPLAIN as EXPLAIN and INSERT ... RETURNING as INSERT 0 n.
    r.status_ = (tag(sql, 0).startsWith("FETCH") ? "FETCH " : "SELECT ") + r.rows_.size();
  }

  static final Pattern LEADING_COMMENTS = Pattern.compile("^(\\s+|--[^\n]*|/\\*(?s:.*?)\\*/)*");

  // The command tag PostgreSQL sends for sql, with row count n.
  static String tag(String sql, int n) {
    // The object in the tag is always the second word, so CREATE TEMP TABLE gives CREATE TEMP and
    // CREATE OR REPLACE VIEW gives CREATE OR, where PostgreSQL sends CREATE TABLE and CREATE VIEW.
    // A WITH ... INSERT gives WITH, TRUNCATE gives TRUNCATE and END gives END, where PostgreSQL
    // sends INSERT 0 n, TRUNCATE TABLE and COMMIT.
    String[] w = LEADING_COMMENTS.matcher(sql).replaceFirst("").split("\\s+", 3);
    String k = w[0].replaceAll("[^A-Za-z]", "").toUpperCase();
    switch (k) {
      case "INSERT":
        return "INSERT 0 " + n;
      case "UPDATE": case "DELETE": case "SELECT": case "FETCH": case "MOVE": case "COPY": case "MERGE":
        return k + " " + n;
      case "CREATE": case "DROP": case "ALTER":
        // A CREATE TABLE ... AS that stores no rows has a count of 0 here, so it is tagged CREATE
        // TABLE, where PostgreSQL sends SELECT 0.
        if (n > 0) {
          return "SELECT " + n;  // CREATE TABLE ... AS: tagged as its SELECT
        }
        return w.length > 1 ? k + " " + w[1].replaceAll("[^A-Za-z]", "").toUpperCase() : k;
      case "DECLARE": case "CLOSE":
        return k + " CURSOR";
      default:
        return k;
    }
  }

  static final Pattern DOLLAR = Pattern.compile("\\$([A-Za-z_][A-Za-z_0-9]*)?\\$");

  // Offsets of the ? markers outside quotes, comments and dollar quotes.
  static ArrayList<Integer> marks(String s) {
    ArrayList<Integer> at = new ArrayList<Integer>();
    Matcher d = DOLLAR.matcher(s);
    for (int i = 0; i >= 0 && i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'' || c == '"') {
        i = s.indexOf(c, i + 1);
      } else if (s.startsWith("--", i)) {
        i = s.indexOf('\n', i);
      } else if (s.startsWith("/*", i)) {
        i = s.indexOf("*/", i) + 1;
      } else if (c == '$' && d.region(i, s.length()).lookingAt()) {
        int e = s.indexOf(d.group(), d.end());
        i = e < 0 ? -1 : e + d.group().length() - 1;
      } else if (c == '?') {
        at.add(i);
      }
    }
    return at;
  }

  static final java.lang.reflect.Field FIELDS;
  static {
    try {
      FIELDS = PgResultSetMetaData.class.getDeclaredField("fields");
      FIELDS.setAccessible(true);
    } catch (NoSuchFieldException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  // A PostgreSQL RowDescription body for a result.
  static byte[] desc(ResultSetMetaData md) throws Exception {
    org.postgresql.core.Field[] f = (org.postgresql.core.Field[]) FIELDS.get(md.unwrap(PgResultSetMetaData.class));
    String[] names = new String[f.length];
    int[] oids = new int[f.length], mods = new int[f.length];
    for (int i = 0; i < f.length; i++) {
      names[i] = f[i].getColumnLabel();
      oids[i] = f[i].getOID();
      mods[i] = f[i].getMod();
    }
    return desc(names, oids, mods);
  }

  static byte[] desc(String[] names, int[] oids, int[] mods) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(names.length);
    for (int i = 0; i < names.length; i++) {
      d.write(names[i].getBytes(StandardCharsets.UTF_8));
      d.write(0);
      // Every column gets table OID 0, column number 0 and type size -1. A PostgreSQL
      // RowDescription carries the column's table, its attribute number and the type's length.
      d.writeInt(0);
      d.writeShort(0);
      d.writeInt(oids == null ? 25 : oids[i]);
      d.writeShort(-1);
      d.writeInt(mods == null ? -1 : mods[i]);
      d.writeShort(0);
    }
    return b.toByteArray();
  }

  // A PostgreSQL DataRow body: the values as PostgreSQL's text.
  static byte[] row(String[] v) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(v.length);
    for (String x : v) {
      byte[] y = x == null ? null : x.getBytes(StandardCharsets.UTF_8);
      d.writeInt(y == null ? -1 : y.length);
      if (y != null) {
        d.write(y);
      }
    }
    return b.toByteArray();
  }

  @Override
  public void fetch(Rpc<ClientsFetchMsg, ClientsFetchRet> rpc) throws Exception {
    final FetchRet ret = new FetchRet();
    serve(rpc, ret, (s, x) -> {
      Result r = s.result_;
      ret.endOfDataIs(true);
      if (r == null) {
        ret.commandStatusIs(s.status_);
        return;
      }
      if (r.run_ != null) {
        r.run_.get();
      }
      if (r.err_ != null) {
        s.result_ = null;
        throw r.err_;
      }
      ret.desc_ = r.desc_;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      for (int n = rpc.request().rows(); n > 0 && r.pos_ < r.rows_.size(); n--) {
        byte[] row = r.rows_.get(r.pos_++);
        d.writeInt(row.length);
        d.write(row);
      }
      if (b.size() > 0) {
        rpc.responsePayloadIs(b);
      }
      if (r.pos_ < r.rows_.size()) {
        ret.endOfDataIs(false);
        return;
      }
      s.result_ = null;
      if (r.status_ != null) {
        s.status_ = r.status_;
        ret.commandStatusIs(r.status_);
      }
    });
  }

  @Override
  public void statementInfo(Rpc<ClientsVoidMsg, ClientsQueenStatementInfo> rpc) throws Exception {
    serve(rpc, new ClientsQueenStatementInfo(), (s, ret) -> {
      ret.statementIdIs(s.stmtId_);
      ret.queenProcessIdIs(s.pg_.unwrap(BaseConnection.class).getBackendPID());
    });
  }

  @Override
  public void cancelQuery(Rpc<CancelQueryMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> {
      Statement st = running_.get(rpc.request().curStatementId());
      if (st != null) {
        st.cancel();
      }
    });
  }

  @Override
  public void discardFetchResults(Rpc<ClientsVoidMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> s.resultIs(null));
  }

  // Catalog calls: the rows of a DatabaseMetaData result, the named columns in the order the driver reads them.
  // "?X" = column X as t/f, "!X" = its negation.
  static Result meta(ResultSet rs, String... cols) throws Exception {
    Result r = new Result();
    try (ResultSet x = rs) {
      while (x.next()) {
        String[] v = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
          char c = cols[i].charAt(0);
          v[i] = c == '?' || c == '!' ? x.getString(cols[i].substring(1)) : x.getString(cols[i]);
          if (c == '?' || c == '!') {
            v[i] = v[i] != null && v[i].matches("(?i)t|true|yes") == (c == '?') ? "t" : "f";
          }
        }
        r.rows_.add(row(v));
      }
    }
    r.desc_ = desc(cols, null, null);
    r.status_ = "SELECT " + r.rows_.size();
    return r;
  }

  @Override
  public void catalogs(Rpc<ClientsCatalogMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> s.resultIs(meta(s.pg_.getMetaData().getCatalogs(), "TABLE_CAT")));
  }

  @Override
  public void schemas(Rpc<ClientsSchemaMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> s.resultIs(meta(
        s.pg_.getMetaData().getSchemas(null, pattern(rpc.request().schemaName())), "TABLE_CATALOG", "TABLE_SCHEM")));
  }

  @Override
  public void relationTypes(Rpc<ClientsVoidMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> s.resultIs(meta(s.pg_.getMetaData().getTableTypes(), "TABLE_TYPE")));
  }

  @Override
  public void relations(Rpc<ClientsRelationMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> {
      ClientsRelationMsg m = rpc.request();
      String[] types = null;
      if (!m.types().isEmpty()) {
        types = new String[m.types().size()];
        for (int i = 0; i < types.length; i++) {
          types[i] = m.types().get(i) == ClientsRelationMsg.RelationType.VIEWS ? "VIEW" : "TABLE";
        }
      }
      s.resultIs(meta(s.pg_.getMetaData().getTables(null, pattern(m.schemaName()), pattern(m.relationName()), types),
          "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
    });
  }

  @Override
  public void columns(Rpc<ClientsColumnMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> {
      ClientsColumnMsg m = rpc.request();
      Result r = meta(s.pg_.getMetaData().getColumns(null, pattern(m.schemaName()), pattern(m.relationName()),
          pattern(m.columnName())), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "TYPE_NAME", "TYPE_NAME",
          "ORDINAL_POSITION", "!IS_NULLABLE", "TYPE_NAME", "COLUMN_DEF");
      // the type's OID and typmod from pg_attribute
      try (PreparedStatement ps = s.pg_.prepareStatement("SELECT atttypid, atttypmod FROM pg_attribute"
          + " WHERE attrelid = (quote_ident(?) || '.' || quote_ident(?))::regclass AND attname = ?")) {
        for (int i = 0; i < r.rows_.size(); i++) {
          String[] v = unrow(r.rows_.get(i));
          ps.setString(1, v[1]);
          ps.setString(2, v[2]);
          ps.setString(3, v[3]);
          try (ResultSet a = ps.executeQuery()) {
            a.next();
            v[4] = a.getString(1);
            v[8] = a.getString(2);
          }
          r.rows_.set(i, row(v));
        }
      }
      s.resultIs(r);
    });
  }

  static String[] unrow(byte[] row) {
    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(row);
    String[] v = new String[b.getShort()];
    for (int i = 0; i < v.length; i++) {
      int n = b.getInt();
      if (n >= 0) {
        v[i] = new String(row, b.position(), n, StandardCharsets.UTF_8);
        b.position(b.position() + n);
      }
    }
    return v;
  }

  @Override
  public void constraints(Rpc<ClientsConstraintMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> s.resultIs(meta(s.pg_.getMetaData().getPrimaryKeys(null,
        pattern(rpc.request().schemaName()), pattern(rpc.request().relationName())),
        "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "PK_NAME", "KEY_SEQ")));
  }

  @Override
  public void indexes(Rpc<ClientsIndexMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> s.resultIs(meta(s.pg_.getMetaData().getIndexInfo(null,
        pattern(rpc.request().schemaName()), pattern(rpc.request().relationName()), false, false),
        "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "!NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "COLUMN_NAME",
        "ORDINAL_POSITION")));
  }

  @Override
  public void relationPrivileges(Rpc<ClientsRelationMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> s.resultIs(meta(s.pg_.getMetaData().getTablePrivileges(null,
        pattern(rpc.request().schemaName()), pattern(rpc.request().relationName())),
        "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "?IS_GRANTABLE")));
  }

  @Override
  public void columnPrivileges(Rpc<ClientsColumnMsg, ClientsErrorInfo> rpc) throws Exception {
    serve(rpc, new ClientsErrorInfo(), (s, ret) -> s.resultIs(meta(s.pg_.getMetaData().getColumnPrivileges(null,
        pattern(rpc.request().schemaName()), pattern(rpc.request().relationName()), pattern(rpc.request().columnName())),
        "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "?IS_GRANTABLE")));
  }

  // The COPY data phase, on the driver's raw socket right after the execute reply (PostgreSQL's own messages).
  void copy(Session s, Object op, InputStream in, OutputStream out) throws IOException {
    java.io.DataInputStream din = new java.io.DataInputStream(in);
    DataOutputStream d = new DataOutputStream(out);
    Result r = new Result();
    d.write(op instanceof CopyIn ? 'G' : 'H');
    // This CopyInResponse or CopyOutResponse lists zero columns, where PostgreSQL follows the
    // overall format with one format code per column.
    d.writeInt(7);
    d.write(0);
    d.writeShort(0);
    d.flush();
    try {
      if (op instanceof CopyIn) {
        CopyIn ci = (CopyIn) op;
        int t;
        // Any message other than CopyData ends this loop. PostgreSQL ignores Flush and Sync during
        // COPY FROM STDIN and stays in copy-in mode.
        while ((t = din.read()) == 'd') {
          byte[] b = new byte[din.readInt() - 4];
          din.readFully(b);
          try {
            if (r.err_ == null) {
              ci.writeToCopy(b, 0, b.length);
            }
          } catch (SQLException e) {
            r.err_ = e;
          }
        }
        din.readInt();
        if (r.err_ != null) {
          throw r.err_;
        }
        if (t != 'c') {
          ci.cancelCopy();
          throw new SQLException("COPY from stdin failed", "57014");
        }
        r.status_ = "COPY " + ci.endCopy();
      } else {
        CopyOut co = (CopyOut) op;
        for (byte[] b; (b = co.readFromCopy()) != null; ) {
          d.write('d');
          d.writeInt(b.length + 4);
          d.write(b);
        }
        d.write('c');
        d.writeInt(4);
        r.status_ = "COPY " + co.getHandledRowCount();
      }
      // CommandComplete and the ErrorResponse below are sent with only the length 4: no command
      // tag, no error fields and no closing zero byte, all of which PostgreSQL's messages carry.
      // The status or error reaches the driver only through the next fetch of the result stored
      // below.
      d.write('C');
    } catch (SQLException e) {
      r.err_ = e;
      if (op instanceof CopyOut) {
        // After a failed COPY TO, this stub sends CopyFail ahead of the ErrorResponse. In
        // PostgreSQL, CopyFail only goes from client to server, and the server sends just the
        // ErrorResponse.
        d.write('f');
        d.writeInt(4);
      }
      d.write('E');
    }
    d.writeInt(4);
    d.flush();
    s.resultIs(r);
  }

  private final String pgUrl_;
  private final ExecutorService pool_ = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });
  private static final AtomicLong ids_ = new AtomicLong();
  private static final ConcurrentHashMap<Long, Statement> running_ = new ConcurrentHashMap<Long, Statement>();
}
