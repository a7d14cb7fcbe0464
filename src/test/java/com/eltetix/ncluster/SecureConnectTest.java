/*
 * Connects through the driver to queen servers over SSL, by Kerberos single sign-on, and with
 * session tokens, checking each login by reading current_user. A shared queen_ with neither SSL
 * nor SSO serves the token tests and the refused SSO attempt; tests that need SSL or SSO start
 * their own configured queen and close it in finally. start() runs a server on a daemon thread, so
 * a server left open does not keep the JVM alive. The Kerberos tests depend on the KDC files under
 * KDC_DIR and on the JVM-wide settings that sso() makes.
 */
package com.eltetix.ncluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetix.aster.queen.SessionToken;
import com.eltetix.aster.stubs.QueenServer;

import java.io.File;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SSL, single sign-on (Kerberos) and session-token connections through the driver to the queen stand-in. */
public class SecureConnectTest {

  /**
   * Same system properties and defaults as QueenTestBase, so both suites reach the same
   * PostgreSQL.
   */
  static final String PG = System.getProperty("aster.pg.url", "jdbc:postgresql://localhost:5432/");
  static final String USER = System.getProperty("aster.pg.user", "aster");
  static final String PASSWORD = System.getProperty("aster.pg.password", "aster");
  static final String DB = System.getProperty("aster.pg.database", "aster");
  // the KDC of stubs/kdc.sh
  static final String KDC_DIR = System.getProperty("aster.kdc.dir", "/var/lib/aster-kdc");
  static final String REALM = "ASTER.LOCAL";

  static QueenServer queen_;

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    Class.forName("com.eltetix.ncluster.Driver");
    queen_ = start(new QueenServer(0, PG));
  }

  @AfterClass
  public static void stop() throws Exception {
    queen_.close();
  }

  static QueenServer start(QueenServer q) {
    Thread t = new Thread(q::run);
    t.setDaemon(true);
    t.start();
    return q;
  }

  static String currentUser(Connection c) throws SQLException {
    try (ResultSet rs = c.createStatement().executeQuery("SELECT current_user")) {
      assertTrue(rs.next());
      return rs.getString(1);
    }
  }

  @Test(timeout = 60000)
  public void sslConnectionWithRawAndEncryptedReplies() throws Exception {
    String store = new File(tmp_.getRoot(), "queen.p12").toString();
    // keytool writes an RSA key pair with a certificate for CN=localhost into a PKCS12 store; exit
    // code 0 must confirm it before any server uses the store.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "queen",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store, "-storepass", "queenpass").inheritIO().start();
    assertEquals(0, p.waitFor());
    // Each setting of encrypted reads gets its own queen on its own port.
    for (boolean encryptReads : new boolean[] {false, true}) {
      QueenServer q = new QueenServer(0, PG);
      q.security().sslIs(store, "queenpass", encryptReads);
      start(q);
      // the key store also serves as trust store: the JDK trusts the certificate of its key entry
      String url = "jdbc:ncluster://localhost:" + q.port() + "/" + DB + "?ENABLESSL=true&SSLTRUSTSTORE=" + store
          + "&SSLTRUSTSTOREPASSWORD=queenpass&SSLENCRYPTREADS=" + encryptReads;
      try (Connection c = DriverManager.getConnection(url, USER, PASSWORD)) {
        assertEquals(USER, currentUser(c));
      } finally {
        q.close();
      }
    }
  }

  /** The Kerberos user's name and password, as the JDK's default callback handler of the JAAS login "Client". */
  public static class KerberosLogin implements CallbackHandler {
    /**
     * Answers the name and password callbacks with the test's user and password; any other
     * callback is left unanswered.
     */
    public void handle(Callback[] callbacks) {
      for (Callback c : callbacks) {
        if (c instanceof NameCallback) {
          ((NameCallback) c).setName(USER);
        } else if (c instanceof PasswordCallback) {
          ((PasswordCallback) c).setPassword(PASSWORD.toCharArray());
        }
      }
    }
  }

  /**
   * Sets JVM-wide Kerberos properties and names KerberosLogin as the default JAAS callback
   * handler, so the login gets USER and PASSWORD; returns the driver properties for an SSO
   * connection.
   */
  static Properties sso() {
    System.setProperty("java.security.krb5.kdc", "localhost");
    System.setProperty("java.security.krb5.realm", REALM);
    Security.setProperty("auth.login.defaultCallbackHandler", KerberosLogin.class.getName());
    Properties p = new Properties();
    p.setProperty("ENABLESSO", "true");
    p.setProperty("SERVICENAME", "queen/localhost@" + REALM);
    p.setProperty("KDC", "localhost");
    p.setProperty("REALM", REALM);
    p.setProperty("JAASLOGINCONF", KDC_DIR + "/jaas.conf");
    return p;
  }

  @Test(timeout = 60000)
  public void ssoConnectionAsTheKerberosUser() throws Exception {
    Properties p = sso();
    QueenServer q = new QueenServer(0, PG);
    // This queen accepts SSO through the JAAS entry "Queen" and maps USER to PASSWORD.
    q.security().ssoIs(KDC_DIR + "/jaas.conf", "Queen", Map.of(USER, PASSWORD));
    start(q);
    try (Connection c = DriverManager.getConnection("jdbc:ncluster://localhost:" + q.port() + "/" + DB, p)) {
      assertEquals(USER, currentUser(c));
    } finally {
      q.close();
    }
  }

  @Test(timeout = 60000)
  public void ssoToAQueenWithoutSsoOrToAnUnknownServiceIsRefused() throws Exception {
    try {
      // The shared queen_ has no SSO, so the driver's SSO attempt must be refused.
      DriverManager.getConnection("jdbc:ncluster://localhost:" + queen_.port() + "/" + DB, sso()).close();
      fail("connected by SSO to a queen without SSO");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("single sign on"));
    }
    QueenServer q = new QueenServer(0, PG);
    q.security().ssoIs(KDC_DIR + "/jaas.conf", "Queen", Map.of(USER, PASSWORD));
    start(q);
    Properties p = sso();
    // A service principal the KDC cannot issue a ticket for.
    p.setProperty("SERVICENAME", "nosuch/localhost@" + REALM);
    try {
      DriverManager.getConnection("jdbc:ncluster://localhost:" + q.port() + "/" + DB, p).close();
      fail("connected by SSO with no ticket for the service");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Error in authenticateSso"));
    } finally {
      q.close();
    }
  }

  static Connection withToken(String host, String token) throws SQLException {
    // The token goes through a process-wide system property that each call overwrites, read by the
    // driver when AUTOAUTHENTICATE is true.
    System.setProperty("ASTER_SESSION_TOKEN", token);
    return DriverManager.getConnection("jdbc:ncluster://" + host + ":" + queen_.port() + "/" + DB
        + "?AUTOAUTHENTICATE=true");
  }

  @Test(timeout = 60000)
  public void tokenOfALoggedInSessionLogsIn() throws Exception {
    // session_token() returns the token of this logged-in session.
    try (Connection a = DriverManager.getConnection("jdbc:ncluster://127.0.0.1:" + queen_.port() + "/" + DB,
        USER, PASSWORD); ResultSet rs = a.createStatement().executeQuery("SELECT session_token()")) {
      assertTrue(rs.next());
      try (Connection b = withToken("127.0.0.1", rs.getString(1))) {
        assertEquals(USER, currentUser(b));
      }
    }
  }

  @Test(timeout = 60000)
  public void unknownTokenOrTokenOfAnotherQueenIsRefused() throws Exception {
    // Every field matches queen_ except the auth token, which the queen never issued.
    SessionToken t = new SessionToken();
    t.usernameIs(USER);
    t.authTokenIs("forged");
    t.queenIpIs("127.0.0.1");
    t.portIs(String.valueOf(queen_.port()));
    t.dbNameIs(DB);
    // Base64 of the serialized token, the form withToken passes on.
    String forged = Base64.getEncoder().encodeToString(t.serialize());
    try {
      withToken("127.0.0.1", forged).close();
      fail("logged in with an unknown token");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("invalid session token"));
    }
    try {
      withToken("localhost", forged).close();
      fail("token for 127.0.0.1 used on localhost");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Co-ordinator IP"));
    }
  }
}
