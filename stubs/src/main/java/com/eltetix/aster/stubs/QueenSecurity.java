// Stand-in for the Aster queen's secure logins. TLS on its port (the JDK's javax.net.ssl with a key store): after
// the driver's plaintext 'Z', requests come TLS-encrypted, replies go raw unless encrypted like the driver's
// SSLENCRYPTREADS. Single sign-on: the GSS tokens of the driver's SsoClientContext (CRED_GSS) are accepted with the
// JDK's GSS API and the keytab of a JAAS entry; the Kerberos user maps to the PostgreSQL role of its name, which the
// stand-in logs in with its own login for that role. Session tokens (what the SQL-MR runtime hands the driver):
// a logged-in session obtains one with the statement SELECT session_token(); a CRED_TOKEN login with a token it
// issued logs in as that session's user while that session lasts; any other token is refused.
package com.eltetix.aster.stubs;

import com.eltetix.aster.queen.AuthMsgType;
import com.eltetix.aster.queen.ClientsAuthMsg;
import com.eltetix.aster.queen.ClientsAuthRet;
import com.eltetix.aster.queen.SessionToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.URIParameter;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

public class QueenSecurity {

  // ClientsAuthRet with its auxAuthInfo (tag 2) written as raw bytes: the driver reads the GSS token back byte by char.
  static class AuthRet extends ClientsAuthRet {
    byte[] token_;

    @Override
    protected void serializeMessageType(ByteArrayOutputStream out, HashMap<Integer, Integer> msgLenMap)
        throws InvalidInput {
      int at = out.size();
      super.serializeMessageType(out, msgLenMap);
      if (token_ != null) {
        serializeShort((short) 2, false, out);
        serializeByteArray(token_, true, out);
        msgLenMap.put(at, out.size() - at - 4);
      }
    }
  }

  QueenSecurity(QueenService service, String queenIp, int port) {
    service_ = service;
    queenIp_ = queenIp;
    port_ = port;
  }

  // TLS on the port with the key of a key store file (PKCS12 or JKS); replies too are encrypted when encryptReplies.
  public void sslIs(String keyStore, String password, boolean encryptReplies) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(KeyStore.getInstance(new File(keyStore), password.toCharArray()), password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    encryptReplies_ = encryptReplies;
    ssl_ = ssl;
  }

  // Single sign-on: logs the service in through entry of the JAAS file; logins maps PostgreSQL roles to passwords.
  public void ssoIs(String jaasFile, String entry, Map<String, String> logins) throws Exception {
    Configuration c = Configuration.getInstance("JavaLoginConfig", new URIParameter(new File(jaasFile).toURI()));
    LoginContext lc = new LoginContext(entry, null, null, c);
    lc.login();
    logins_ = logins;
    subject_ = lc.getSubject();
  }

  // For a run, from system properties: queen.keyStore, queen.keyStorePassword, queen.sslEncryptReads;
  // queen.jaas (JAAS file) and queen.jaasEntry (default Queen), with logins for the roles single sign-on maps to.
  void configure(Properties p, Map<String, String> logins) throws Exception {
    if (p.getProperty("queen.keyStore") != null) {
      sslIs(p.getProperty("queen.keyStore"), p.getProperty("queen.keyStorePassword", ""),
          Boolean.parseBoolean(p.getProperty("queen.sslEncryptReads")));
    }
    if (p.getProperty("queen.jaas") != null) {
      ssoIs(p.getProperty("queen.jaas"), p.getProperty("queen.jaasEntry", "Queen"), logins);
    }
  }

  // The driver's socket after its 'Z': with TLS on, a TLS server socket over it; else the socket itself.
  Socket accept(Socket c) throws IOException {
    return ssl_ == null ? c : ssl_.getSocketFactory().createSocket(c, null, false);
  }

  // The authentications beyond the password: true when handled here. SSO answers the first message with CRED_GSS
  // (passwords still accepted: gssMixedMode).
  boolean authenticate(QueenService.Session s, ClientsAuthMsg m, AuthRet ret) throws Exception {
    if (!m.authMsgTypeExists() && subject_ != null) {
      ret.expectedAuthTypeIs(AuthMsgType.CRED_GSS);
      ret.gssMixedModeIs(true);
    } else if (m.authMsgType() == AuthMsgType.CRED_TOKEN && m.authData().userInfoExists()) {
      ret.expectedAuthTypeIs(AuthMsgType.CRED_TOKEN);
      s.user_ = m.authData().userInfo().userName();
      s.db_ = m.authData().userInfo().dbName();
      return true;
    } else if (m.authMsgType() == AuthMsgType.CRED_TOKEN) {
      QueenService.Session by = tokens_.get(m.authData().auxAuthInfo());
      if (by == null || by.pg_ == null || by.pg_.isClosed()) {
        throw new SQLException("invalid session token", "28000");
      }
      s.user_ = by.user_;
      service_.login(s, by.password_);
      return true;
    } else if (m.authMsgType() == AuthMsgType.CRED_GSS) {
      if (subject_ == null) {
        throw new SQLException("single sign-on is not configured", "28000");
      }
      byte[] in = m.authData().auxAuthInfo().getBytes(StandardCharsets.ISO_8859_1);
      GSSContext ctx = Subject.doAs(subject_, (PrivilegedExceptionAction<GSSContext>) () -> {
        GSSManager g = GSSManager.getInstance();
        return g.createContext(g.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
            (org.ietf.jgss.Oid) null, GSSCredential.ACCEPT_ONLY));
      });
      try {
        ret.token_ = ctx.acceptSecContext(in, 0, in.length);
        if (!ctx.isEstablished()) {
          throw new SQLException("Kerberos authentication not complete", "28000");
        }
        s.user_ = ctx.getSrcName().toString().split("@")[0];
      } catch (GSSException e) {
        throw new SQLException("Kerberos authentication failed: " + e.getMessage(), "28000");
      }
      ret.expectedAuthTypeIs(AuthMsgType.CRED_GSS);
      if (logins_.get(s.user_) == null) {
        throw new SQLException("no login for role \"" + s.user_ + "\"", "28000");
      }
      service_.login(s, logins_.get(s.user_));
      return true;
    }
    return false;
  }

  static final Pattern SESSION_TOKEN = Pattern.compile("(?is)\\s*SELECT\\s+session_token\\s*\\(\\s*\\)\\s*;?\\s*");

  // The statement SELECT session_token(): a new token of this session, as the Base64 of a SessionToken.
  String statement(QueenService.Session s, String sql) throws Exception {
    if (!SESSION_TOKEN.matcher(sql).matches()) {
      return sql;
    }
    byte[] b = new byte[24];
    random_.nextBytes(b);
    SessionToken t = new SessionToken();
    t.usernameIs(s.user_);
    t.authTokenIs(Base64.getUrlEncoder().encodeToString(b));
    t.queenIpIs(queenIp_);
    t.portIs(String.valueOf(port_));
    t.dbNameIs(s.db_);
    tokens_.put(t.authToken(), s);
    return "SELECT '" + Base64.getEncoder().encodeToString(t.serialize()) + "'::text AS session_token";
  }

  volatile boolean encryptReplies_;
  private volatile SSLContext ssl_;
  private volatile Subject subject_;
  private volatile Map<String, String> logins_;
  private final QueenService service_;
  private final String queenIp_;
  private final int port_;
  private final SecureRandom random_ = new SecureRandom();
  private final ConcurrentHashMap<String, QueenService.Session> tokens_ =
      new ConcurrentHashMap<String, QueenService.Session>();
}
