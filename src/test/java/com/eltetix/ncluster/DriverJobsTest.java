/*
 * Drives the ncluster JDBC driver through DriverManager, a DataSource and the standard JDBC
 * interfaces against the server provided by QueenTestBase, whose url_, USER, PASSWORD, DATABASE,
 * queen_ and connect() every test uses. Each test drops any leftover queen_ table first, creates
 * its own, and drops it at the end, so tests run in any order against one database. The tests
 * cover login and URL parsing, typed reads, updates and errors, prepared statements, batches,
 * several results, transactions with cursor fetches, metadata, cancellation, COPY, updatable
 * cursors and log files.
 */
package com.eltetix.ncluster;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.ArrayList;
import java.util.Properties;

import com.brameto.support.LogLevel;
import com.eltetix.aster.mule.Logger;
import com.eltetix.ncluster.jdbc.core.NClusterJDBCDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The JDBC driver's jobs, through DriverManager, against the queen stand-in.
public class DriverJobsTest extends QueenTestBase {

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  /**
   * Returns the first column of the first row as an int and fails the test if the query yields no
   * rows; the result set is closed either way.
   */
  static int count(Statement s, String sql) throws SQLException {
    try (ResultSet r = s.executeQuery(sql)) {
      assertTrue(r.next());
      return r.getInt(1);
    }
  }

  @Test(timeout = 30000)
  public void connectsAndRefusesBadLogins() throws Exception {
    // UID and PWD in the URL go through NClusterCoreUtils.parseSubName, which splits the text
    // after "//" on '?', ',' and '&' and each piece on its first '='.
    try (Connection c = DriverManager.getConnection(url_ + "?UID=" + USER + "&PWD=" + PASSWORD);
         Statement s = c.createStatement()) {
      assertEquals(1, count(s, "SELECT 1"));
    }
    Properties p = new Properties();
    p.setProperty("user", USER);
    p.setProperty("password", PASSWORD);
    // Here the credentials come from the Properties; parseSubName copies every property whose name
    // the URL did not already set.
    try (Connection c = DriverManager.getConnection(url_, p)) {
      assertFalse(c.isClosed());
    }
    // a URL without a port takes the PORT property
    p.setProperty("PORT", String.valueOf(queen_.port()));
    // For "//localhost/<db>" the first piece has no '=', so parseSubNameMain sets DATABASE from
    // the text after '/' and Server to "localhost"; with no ':' the URL gives no PORT, so the PORT
    // property set here is kept instead of the default 2406.
    try (Connection c = DriverManager.getConnection("jdbc:ncluster://localhost/" + DATABASE, p)) {
      assertFalse(c.isClosed());
    }
    // a URL value with '=' in it is kept whole
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.executeUpdate("DROP ROLE IF EXISTS queen_eq");
      s.executeUpdate("CREATE ROLE queen_eq LOGIN PASSWORD 'p=q='");
    }
    // split("=", 2) cuts only at the first '=', so "PWD=p=q=" gives the key PWD and the value
    // "p=q=".
    try (Connection c = DriverManager.getConnection(url_ + "?UID=queen_eq&PWD=p=q=")) {
      assertFalse(c.isClosed());
    }
    // The same URL through the DataSource, with user and password supplied by setters instead.
    NClusterJDBCDataSource ds = new NClusterJDBCDataSource();
    ds.setURL(url_);
    ds.setUser(USER);
    ds.setPassword(PASSWORD);
    try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
      assertEquals(2, count(s, "SELECT 2"));
    }
    // the driver's own errors: its check of the user, PostgreSQL's refusal of the password
    String[][] bad = {{"", PASSWORD, "08004", "Invalid username"},
        {USER, PASSWORD + "-wrong", "28000", "password authentication failed"}};
    for (String[] b : bad) {
      try {
        DriverManager.getConnection(url_, b[0], b[1]).close();
        fail("logged in as '" + b[0] + "'");
      } catch (SQLException e) {
        assertEquals(b[2], e.getSQLState());
        assertTrue(e.getMessage(), e.getMessage().contains(b[3]));
      }
    }
  }

  @Test(timeout = 30000)
  public void readsTypedValues() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement();
         ResultSet r = s.executeQuery("SELECT 'h\u00e9llo'::text, 42, 9000000000, 12.50::numeric(5,2), 2.5::float8,"
             + " true, DATE '2024-02-29', TIME '13:14:15', TIMESTAMP '2024-02-29 13:14:15.5', '\\x00ff41'::bytea,"
             + " NULL::int AS \"caf\u00e9\"")) {
      assertTrue(r.next());
      assertEquals("h\u00e9llo", r.getString(1));
      assertEquals(42, r.getInt(2));
      // 9000000000 is beyond the int range, so the server types it as bigint and it is read with
      // getLong.
      assertEquals(9000000000L, r.getLong(3));
      assertEquals(new BigDecimal("12.50"), r.getBigDecimal(4));
      assertEquals(2.5, r.getDouble(5), 0);
      assertTrue(r.getBoolean(6));
      assertEquals(Date.valueOf("2024-02-29"), r.getDate(7));
      assertEquals(Time.valueOf("13:14:15"), r.getTime(8));
      assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.5"), r.getTimestamp(9));
      assertArrayEquals(new byte[] {0, (byte) 255, 65}, r.getBytes(10));
      // getInt returns 0 for SQL NULL; only wasNull tells it apart from a real zero.
      assertEquals(0, r.getInt(11));
      assertTrue(r.wasNull());
      // The non-ASCII alias checks that column labels come back decoded correctly.
      assertEquals("caf\u00e9", r.getMetaData().getColumnLabel(11));
      assertFalse(r.next());
    }
  }

  @Test(timeout = 30000)
  public void updatesWithRowCountsAndReportsErrors() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS queen_caf\u00e9");
      assertEquals(0, s.executeUpdate("CREATE TABLE queen_caf\u00e9 (a int, b text)"));
      assertEquals(2, s.executeUpdate("INSERT INTO queen_caf\u00e9 VALUES (1, 'x'), (2, 'y')"));
      // A leading block comment must not hide the row count.
      assertEquals(2, s.executeUpdate("/* all */ UPDATE queen_caf\u00e9 SET b = 'z'"));
      // CREATE TABLE AS reports the number of rows it copied, here 2.
      assertEquals(2, s.executeUpdate("CREATE TEMP TABLE queen_cta AS SELECT * FROM queen_caf\u00e9"));
      assertEquals(1, s.executeUpdate("DELETE FROM queen_caf\u00e9 WHERE a = 1"));
      try {
        s.executeUpdate("INSERT INTO queen_caf\u00e9 VALUES ('not a number')");
        fail();
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("invalid input syntax for type integer"));
      }
      assertEquals(0, s.executeUpdate("DROP TABLE queen_caf\u00e9"));
      try {
        s.executeQuery("SELECT * FROM queen_caf\u00e9");
        fail();
      } catch (SQLException e) {
        // The driver reports a missing relation with SQLState 42000.
        assertEquals("42000", e.getSQLState());
        assertTrue(e.getMessage(), e.getMessage().contains("relation \"queen_caf\u00e9\" does not exist"));
      }
    }
  }

  @Test(timeout = 30000)
  public void preparesWithParameters() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS queen_prep");
      s.executeUpdate("CREATE TABLE queen_prep (i int, t text, n numeric(6,2), d date)");
      try (PreparedStatement p = c.prepareStatement("INSERT INTO queen_prep VALUES (?, ?, ?, ?)")) {
        assertEquals(4, p.getParameterMetaData().getParameterCount());
        p.setInt(1, 7);
        // The value holds a quote and a '?' and is read back unchanged below, so a bound value is
        // never taken for another parameter marker.
        p.setString(2, "it's ?");
        p.setBigDecimal(3, new BigDecimal("3.25"));
        p.setDate(4, Date.valueOf("2024-01-02"));
        assertEquals(1, p.executeUpdate());
        p.setNull(1, Types.INTEGER);
        p.setString(2, "n");
        p.setNull(3, Types.NUMERIC);
        p.setNull(4, Types.DATE);
        assertEquals(1, p.executeUpdate());
      }
      // several statements with a parameter all run
      try (PreparedStatement p = c.prepareStatement("INSERT INTO queen_prep (i) VALUES (?); INSERT INTO queen_prep (i) VALUES (9)")) {
        p.setInt(1, 8);
        p.execute();
      }
      assertEquals(2, count(s, "SELECT count(*) FROM queen_prep WHERE i IN (8, 9)"));
      try (PreparedStatement p = c.prepareStatement("SELECT t, n, d FROM queen_prep WHERE i = ? AND d = ?")) {
        p.setInt(1, 7);
        p.setDate(2, Date.valueOf("2024-01-02"));
        try (ResultSet r = p.executeQuery()) {
          assertTrue(r.next());
          assertEquals("it's ?", r.getString(1));
          assertEquals(new BigDecimal("3.25"), r.getBigDecimal(2));
          assertEquals(Date.valueOf("2024-01-02"), r.getDate(3));
          assertFalse(r.next());
        }
      }
      // Only the second row inserted by the first prepared statement has i, n and d all NULL; the
      // rows for 8 and 9 have i set.
      assertEquals(1, count(s, "SELECT count(*) FROM queen_prep WHERE i IS NULL AND n IS NULL AND d IS NULL"));
      s.executeUpdate("DROP TABLE queen_prep");
    }
  }

  @Test(timeout = 30000)
  public void runsBatches() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS queen_batch");
      s.executeUpdate("CREATE TABLE queen_batch (a int)");
      s.addBatch("INSERT INTO queen_batch VALUES (1)");
      s.addBatch("INSERT INTO queen_batch VALUES (2)");
      s.addBatch("UPDATE queen_batch SET a = a + 10");
      // The UPDATE touches both rows inserted before it, so its count is 2.
      assertArrayEquals(new int[] {1, 1, 2}, s.executeBatch());
      try (PreparedStatement p = c.prepareStatement("INSERT INTO queen_batch VALUES (?)")) {
        for (int i = 3; i <= 5; i++) {
          p.setInt(1, i);
          p.addBatch();
        }
        assertEquals(3, p.executeBatch().length);
      }
      // After the UPDATE the first rows hold 11 and 12, and the prepared batch adds 3, 4 and 5,
      // giving 35.
      assertEquals(3 + 4 + 5 + 11 + 12, count(s, "SELECT sum(a) FROM queen_batch"));
      s.executeUpdate("DROP TABLE queen_batch");
    }
  }

  @Test(timeout = 30000)
  public void readsSeveralResultsOfOneString() throws Exception {
    for (boolean autoCommit : new boolean[] {true, false}) {
      try (Connection c = connect(); Statement s = c.createStatement()) {
        c.setAutoCommit(autoCommit);
        s.executeUpdate("DROP TABLE IF EXISTS queen_multi");
        s.executeUpdate("CREATE TABLE queen_multi (a int)");
        // With no '?', the three statements run as separate queries; execute returns false because
        // the first result is the INSERT's update count.
        assertFalse(s.execute("INSERT INTO queen_multi VALUES (1), (2); SELECT a FROM queen_multi ORDER BY a;"
            + " DELETE FROM queen_multi"));
        assertEquals(2, s.getUpdateCount());
        assertTrue(s.getMoreResults());
        try (ResultSet r = s.getResultSet()) {
          assertTrue(r.next());
          assertEquals(1, r.getInt(1));
          assertTrue(r.next());
          assertEquals(2, r.getInt(1));
          assertFalse(r.next());
        }
        // The DELETE's count of 2 follows the result set; -1 after a further false means no
        // results remain.
        assertFalse(s.getMoreResults());
        assertEquals(2, s.getUpdateCount());
        assertFalse(s.getMoreResults());
        assertEquals(-1, s.getUpdateCount());
        s.executeUpdate("DROP TABLE queen_multi");
        if (!autoCommit) {
          // With auto-commit off the DROP must be committed so the next pass and later tests start
          // clean.
          c.commit();
        }
      }
    }
  }

  @Test(timeout = 30000)
  public void commitsRollsBackAndFetchesThroughCursor() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS queen_tx");
      s.executeUpdate("CREATE TABLE queen_tx (a int)");
      c.setAutoCommit(false);
      s.executeUpdate("INSERT INTO queen_tx VALUES (1)");
      c.commit();
      s.executeUpdate("INSERT INTO queen_tx VALUES (2)");
      // The rolled-back insert of 2 is gone, leaving the sum at 1.
      c.rollback();
      assertEquals(1, count(s, "SELECT sum(a) FROM queen_tx"));
      // With a fetch size of 10 the 45 rows come in five batches, the last of 5 rows; isLast at
      // rows 10, 20, 30 and 40 has to look past the batch in hand.
      s.setFetchSize(10);
      int n = 0, sum = 0;
      try (ResultSet r = s.executeQuery("SELECT g FROM generate_series(1, 45) g")) {
        while (r.next()) {
          n++;
          sum += r.getInt(1);
          // asked twice at the end of a fetched batch, the look-ahead batch is kept
          assertEquals(n == 45, r.isLast());
          assertEquals(n == 45, r.isLast());
        }
      }
      assertEquals(45, n);
      // 1 + 2 + ... + 45 = 45 * 46 / 2 = 1035.
      assertEquals(45 * 46 / 2, sum);
      c.commit();
      c.setAutoCommit(true);
      s.executeUpdate("DROP TABLE queen_tx");
    }
  }

  static ArrayList<String> column(ResultSet r, String name) throws SQLException {
    ArrayList<String> v = new ArrayList<String>();
    // The helper takes ownership of the ResultSet and closes it after reading all rows.
    try (ResultSet x = r) {
      while (x.next()) {
        v.add(x.getString(name));
      }
    }
    return v;
  }

  @Test(timeout = 30000)
  public void describesTheDatabase() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS queen_meta");
      s.executeUpdate("CREATE TABLE queen_meta (id int PRIMARY KEY, name varchar(20) NOT NULL)");
      s.executeUpdate("CREATE INDEX queen_meta_name ON queen_meta (name)");
      // This column-level grant is what getColumnPrivileges reports for PUBLIC below.
      s.executeUpdate("GRANT SELECT (name) ON queen_meta TO PUBLIC");
      DatabaseMetaData md = c.getMetaData();
      assertEquals("PostgreSQL", md.getDatabaseProductName());
      assertFalse(md.getDatabaseProductVersion().isEmpty());
      assertFalse(md.getDriverName().isEmpty());
      assertFalse(md.getDriverVersion().isEmpty());
      assertTrue(column(md.getCatalogs(), "TABLE_CAT").contains(DATABASE));
      assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("public"));
      assertTrue(column(md.getTableTypes(), "TABLE_TYPE").contains("TABLE"));
      assertEquals("[queen_meta]", column(md.getTables(null, "public", "queen_meta", null), "TABLE_NAME").toString());
      try (ResultSet r = md.getColumns(null, "public", "queen_meta", "%")) {
        assertTrue(r.next());
        assertEquals("id", r.getString("COLUMN_NAME"));
        assertEquals(Types.INTEGER, r.getInt("DATA_TYPE"));
        assertTrue(r.next());
        assertEquals("name", r.getString("COLUMN_NAME"));
        assertEquals(Types.VARCHAR, r.getInt("DATA_TYPE"));
        // NOT NULL on name shows as columnNoNulls and "NO".
        assertEquals(DatabaseMetaData.columnNoNulls, r.getInt("NULLABLE"));
        assertEquals("NO", r.getString("IS_NULLABLE"));
        assertFalse(r.next());
      }
      assertEquals("[id]", column(md.getPrimaryKeys(null, "public", "queen_meta"), "COLUMN_NAME").toString());
      assertTrue(column(md.getTypeInfo(), "TYPE_NAME").contains("int4"));
      assertTrue(column(md.getTablePrivileges(null, "public", "queen_meta"), "PRIVILEGE").contains("SELECT"));
      assertTrue(column(md.getColumnPrivileges(null, "public", "queen_meta", "name"), "GRANTEE").contains("PUBLIC"));
      assertTrue(column(md.getIndexInfo(null, "public", "queen_meta", false, false), "INDEX_NAME").contains("queen_meta_name"));
      s.executeUpdate("DROP TABLE queen_meta");
    }
  }

  @Test(timeout = 30000)
  public void cancelsARunningStatement() throws Exception {
    // auto-commit off: the slow part is a FETCH of the server cursor, cancelled through its DECLARE
    for (boolean autoCommit : new boolean[] {true, false}) {
      try (Connection c = connect(); Statement s = c.createStatement()) {
        c.setAutoCommit(autoCommit);
        s.setFetchSize(2);
        // The other thread cancels after one second, well inside the 20-second sleep; the elapsed
        // time under 15000 ms shows the cancel cut the query short.
        Thread t = new Thread(() -> {
          try {
            Thread.sleep(1000);
            s.cancel();
          } catch (Exception e) {
            e.printStackTrace();
          }
        });
        t.start();
        long t0 = System.currentTimeMillis();
        try {
          s.executeQuery("SELECT pg_sleep(20)").next();
          fail();
        } catch (SQLException e) {
          // PostgreSQL's "canceling statement due to user request", or the driver's own "fetch was cancelled"
          assertTrue(e.getMessage(), e.getMessage().matches("(?s).*(canceling statement|fetch was cancelled).*"));
        } finally {
          // Joining in finally makes sure the cancelling thread has ended before the connection is
          // checked and closed.
          t.join();
        }
        assertTrue(System.currentTimeMillis() - t0 < 15000);
        if (!autoCommit) {
          // After the error the open transaction is rolled back before new statements run on it.
          c.rollback();
        }
        // The same statement must still run a query after the cancel.
        assertEquals(1, count(s, "SELECT 1"));
      }
    }
  }

  @Test(timeout = 30000)
  public void copiesFromAndToClientFiles() throws Exception {
    // Both paths are local temp files named in the COPY text; the test writes the input and reads
    // the output itself.
    Path in = Files.createTempFile("queen_copy", ".in"), out = Files.createTempFile("queen_copy", ".out");
    Files.write(in, "1\tx\n2\t\u00e9\n".getBytes(StandardCharsets.UTF_8));
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS queen_copy");
      s.executeUpdate("CREATE TABLE queen_copy (a int, b text)");
      s.execute("COPY queen_copy FROM '" + in + "'");
      assertEquals(2, count(s, "SELECT count(*) FROM queen_copy"));
      s.execute("COPY queen_copy TO '" + out + "'");
      // The rows come back in the same tab-separated text, including the non-ASCII character.
      assertEquals("1\tx\n2\t\u00e9\n", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
      s.executeUpdate("DROP TABLE queen_copy");
      try {
        // A failed COPY must leave the connection usable, as the SELECT 1 after it checks.
        s.execute("COPY queen_copy FROM '" + in + "'");
        fail();
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("relation \"queen_copy\" does not exist"));
      }
      assertEquals(1, count(s, "SELECT 1"));
    } finally {
      Files.delete(in);
      Files.delete(out);
    }
  }

  @Test(timeout = 30000)
  public void updatesAndDeletesThroughTheCursor() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS queen_upd");
      s.executeUpdate("CREATE TABLE queen_upd (a int, b text)");
      s.executeUpdate("INSERT INTO queen_upd VALUES (1, 'x'), (2, 'y')");
      // Auto-commit is off so the FOR UPDATE cursor and the row changes stay in one transaction
      // until the commit below.
      c.setAutoCommit(false);
      try (Statement u = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
           ResultSet r = u.executeQuery("SELECT a, b FROM queen_upd ORDER BY a FOR UPDATE")) {
        assertTrue(r.next());
        try {
          r.isLast();  // would read ahead, moving the cursor off this row
          fail();
        } catch (SQLFeatureNotSupportedException e) {
        }
        // The first row's b becomes "new" and the second row is deleted, leaving only (1, "new")
        // after the commit.
        r.updateString(2, "new");
        r.updateRow();
        assertTrue(r.next());
        r.deleteRow();
      }
      // a plain SELECT's cursor is fetched ahead of the caller's row: no change through it
      try (Statement u = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
           ResultSet r = u.executeQuery("SELECT a, b FROM queen_upd ORDER BY a")) {
        assertTrue(r.next());
        r.updateString(2, "other");
        try {
          // On a plain SELECT the driver refuses updateRow with SQLFeatureNotSupportedException.
          r.updateRow();
          fail();
        } catch (SQLFeatureNotSupportedException e) {
        }
      }
      c.commit();
      c.setAutoCommit(true);
      try (ResultSet r = s.executeQuery("SELECT a, b FROM queen_upd")) {
        assertTrue(r.next());
        assertEquals("new", r.getString(2));
        assertFalse(r.next());
      }
      s.executeUpdate("DROP TABLE queen_upd");
    }
  }

  // The driver's logs on a working session; the mule Logger follows the driver log's level
  @Test(timeout = 30000)
  public void writesItsLogFilesForASession() throws Exception {
    File dir = tmp_.newFolder();
    // LogLevel and LogPath are read from the URL like any other key; the folder path goes in as
    // given.
    try (Connection c = DriverManager.getConnection(url_ + "?LogLevel=DEBUG&LogPath=" + dir, USER, PASSWORD);
         Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT 1")) {
      assertTrue(r.next());
    }
    // The mule Logger's level now matches DEBUG.
    assertEquals(LogLevel.DEBUG.ordinal(), Logger.getLogLevel());
    assertTrue(new File(dir, "AsterJDBC.log").length() > 0);
    // Besides AsterJDBC.log, at least one per-connection log file with this prefix must exist and
    // hold data.
    String[] logs = dir.list((d, n) -> n.startsWith("NClusterJDBC_connection_"));
    assertTrue(logs.length > 0);
    assertTrue(new File(dir, logs[0]).length() > 0);
    Logger.main(new String[0]);
    // Resets the DriverManager log writer and the Logger level so later tests do not keep logging
    // at DEBUG.
    DriverManager.setLogWriter(null);
    Logger.setLogLevel(LogLevel.OFF.ordinal());
  }
}
