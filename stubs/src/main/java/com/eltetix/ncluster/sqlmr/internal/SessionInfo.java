// Stand-in for the SQL-MR runtime's SessionInfo (a host that cannot be had), which hands the JDBC driver the session
// token of the SQL-MR session it runs in (TokenAPI loads it by reflection for AUTOAUTHENTICATE=true). Here the token,
// the Base64 of a serialized SessionToken, comes from the system property ASTER_SESSION_TOKEN set by whoever starts
// the run (the queen stand-in issues one to a logged-in session for SELECT session_token()).
package com.eltetix.ncluster.sqlmr.internal;

public class SessionInfo {
  public static String getSessionToken() {
    return System.getProperty("ASTER_SESSION_TOKEN");
  }
}
