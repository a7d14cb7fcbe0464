package com.eltetix.ncluster;

import com.eltetix.aster.stubs.QueenServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.BeforeClass;

// Starts the queen stand-in in-process on a free port, against the PostgreSQL named by the system properties
// aster.pg.url, aster.pg.user, aster.pg.password, aster.pg.database (default localhost:5432, aster, aster, aster).
public abstract class QueenTestBase {
  static final String PG_URL = System.getProperty("aster.pg.url", "jdbc:postgresql://localhost:5432/");
  static final String USER = System.getProperty("aster.pg.user", "aster");
  static final String PASSWORD = System.getProperty("aster.pg.password", "aster");
  static final String DATABASE = System.getProperty("aster.pg.database", "aster");
  static QueenServer queen_;
  static String url_;

  @BeforeClass
  public static synchronized void startQueen() throws Exception {
    // queen_ is static and this method synchronized, so every subclass in the JVM shares one
    // queen, started by whichever class runs first; nothing here closes it.
    if (queen_ == null) {
      // Port 0 lets the server choose a free port, so url_ can only be built from port() after
      // construction.
      queen_ = new QueenServer(0, PG_URL);
      Thread t = new Thread(queen_::run);
      // Daemon, so the run loop does not keep the JVM alive once the tests end.
      t.setDaemon(true);
      t.start();
      url_ = "jdbc:ncluster://localhost:" + queen_.port() + "/" + DATABASE;
      // Loads the driver class so DriverManager can resolve jdbc:ncluster URLs in connect().
      Class.forName("com.eltetix.ncluster.Driver");
    }
  }

  static Connection connect() throws SQLException {
    return DriverManager.getConnection(url_, USER, PASSWORD);
  }
}
