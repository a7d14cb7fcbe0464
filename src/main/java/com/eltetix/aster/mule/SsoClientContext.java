/*
 * Logs a client in through JAAS and then negotiates a GSS-API security context with the server
 * over the authenticate RPC. A login method fills subject_ from the "Client" login configuration.
 * buildSecurityContext must run after that, because it exchanges tokens inside Subject.doAs with
 * that subject. The server principal name comes from the constructor, and init sets the mechanism
 * OID on each construction. Only the argument-free login also derives the user name that
 * getUserName returns.
 */
package com.eltetix.aster.mule;

import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.queen.AuthMsgType;
import com.eltetix.aster.queen.ClientsAuthMsg;
import com.eltetix.aster.queen.ClientsAuthRet;
import com.eltetix.aster.queen.ClientsErrorInfo;
import com.eltetix.aster.queen.ClientsRpcService;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/** 
 * Client side security object 
 */
public class SsoClientContext {

	private static final Logger muleLogger_ = Logger.getLogger(SsoClientContext.class);
    /**
     * Static, so every instance shares the value and each constructor call overwrites it.
     */
    private static Oid          krb5Oid_;

	private Subject    		    subject_;
    
	private String serverPrincipalName_;
	
	private String userName;

    public SsoClientContext(String serviceName) {
        serverPrincipalName_ = serviceName;
        init();
    }

    private void init(){
    	try {
			// An exception here is only logged, so construction still succeeds.
			krb5Oid_ = new Oid("1.2.840.113554.1.2.2");
		} catch (Exception e) {
			System.out.println("sso context init error");
			muleLogger_.debug("sso context init error");
		}
    }

    /**
     * Logs in through the "Client" login configuration, supplying the given
     * user name and password to the callbacks. Throws if login fails.
     * 
     * @param username The user name to log in with
     * @param password The password associated with the user name
     */
    public void login(final String username, final String password)
            throws LoginException {
    	
        LoginContext loginCtx = null;
        // Login using the following parameters.
    	loginCtx = new LoginContext("Client",
                new CallbackHandler() {
                    public void handle(Callback[] callbacks)
                        throws IOException, UnsupportedCallbackException {
                        // Only name and password callbacks are answered, and only when the
                        // matching argument is non-null; any other callback is left untouched.
                        for (int i = 0; i < callbacks.length; i++) {
                                if (callbacks[i] instanceof NameCallback
                                    && username != null) {
                                    NameCallback nc = (NameCallback)callbacks[i];
                                    nc.setName(username);
                                } else if (callbacks[i] instanceof PasswordCallback
                                           && password != null) {
                                    PasswordCallback pw = (PasswordCallback)callbacks[i];
                                    pw.setPassword(password.toCharArray());
                                }
                        }
                    }
            } );
        loginCtx.login();
        subject_ = loginCtx.getSubject();
    }
    
    
    /**
     * No callback handler is given, so the login configuration must obtain credentials by itself.
     */
    public void login() throws LoginException {
        LoginContext loginCtx = new LoginContext("Client");
        muleLogger_.debug("get loginCtx begin to login");
        loginCtx.login();
        subject_ = loginCtx.getSubject();
        Principal p = subject_.getPrincipals().iterator().next();
        muleLogger_.debug("get Principal:" + p.getName());
        if (p != null){
        	// Keep only the part before the realm.
        	userName = p.getName().split("@")[0];
        }
    }

    /**
     * Returns null when the exchange fails. Otherwise it returns the error info from the last
     * authenticate response, or, when that response carries none, a new ClientsErrorInfo whose SQL
     * state code is an empty string.
     */
    public Object buildSecurityContext(final ClientsRpcService clientStub_) throws Exception{
		GSSContext context;
		GSSManager manager = GSSManager.getInstance();
		GSSName serverName = manager.createName(serverPrincipalName_, null);

		context = manager.createContext(serverName, krb5Oid_, null,
				GSSContext.DEFAULT_LIFETIME);
		
		// One Rpc object is reused for every round, so after the loop its response is the last one
		// the server sent.
		final Rpc<ClientsAuthMsg, ClientsAuthRet> authRpc = clientStub_.authenticateAllocateRpc();
		Boolean established = Subject.doAs(subject_, new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {
					byte[] token = new byte[0];
					// Delegation has to be requested before the context is established, so it is
					// set before the first initSecContext call.
					context.requestCredDeleg(true);
					while (!context.isEstablished()) {
						ClientsAuthMsgSso sso = new ClientsAuthMsgSso();

						// The first round passes an empty input token; each later round passes the
						// token decoded from the server's reply.
						token = context.initSecContext(token, 0, token.length);
						if (token != null) {
							muleLogger_.debug("Will send token of size " + token.length + " from initSecContext.");
							System.out.println("Will send token of size " + token.length + " from initSecContext.");
							sso.authMsgTypeIs(AuthMsgType.CRED_GSS);
							StringBuffer sb = new StringBuffer();
							// Each byte is widened to a char with its sign, so byte -1 becomes
							// char 0xFFFF. The reverse cast below keeps only the low 8 bits and
							// gives back -1, so the bytes survive the trip through a String.
							for (int i = 0; i < token.length; i++) {
								sb.append((char) token[i]);
							}
							sso.authDataMutable().auxAuthInfoIs(sb.toString());
							authRpc.requestIs(sso);
							clientStub_.authenticate(authRpc);
						}
						if (!context.isEstablished()) {
							String retToken = authRpc.response().auxAuthInfo();
							token = new byte[retToken.length()];
							// An empty reply token ends the loop without another initSecContext
							// call.
							if (retToken.length() == 0){
								break;
							}
							for (int i = 0; i < token.length; i++) {
								token[i] = (byte) retToken.charAt(i);
							}
							muleLogger_.debug("Will read input token of size " + token.length + " for processing by initSecContext");
							System.out.println("Will read input token of size " + token.length + " for processing by initSecContext");
						}
					}
					muleLogger_.debug("Context Established! ");
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });
		if (!established) {
			return null;
		}
		
		if (authRpc.response().errInfo() == null) {
			ClientsErrorInfo errInfo = new ClientsErrorInfo();
			errInfo.errStateMutable().sqlStateCodeIs("");
			return errInfo;
		}else{
			return authRpc.response().errInfo();
		}
	}
    
    /**
     * Stays null until the argument-free login has run; the user-name-and-password login never
     * sets it.
     */
    public String getUserName(){
    	return userName;
    }
}
