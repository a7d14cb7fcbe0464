package com.eltetix.aster.mule;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class serves as the context of a connection to master (queen).
 */
public class ConnectionContext {

	/**
	 * Close mule interface
	 * @throws IOException 
	 */
	public void close() throws IOException{
		// Nulling the field makes a second close() a no-op, and muleInterface() returns null
		// afterwards.
		if(mInterface_ != null){
			mInterface_.close();
			mInterface_ = null;
		}
	}
	/**
	 * Default Constructor
	 */
	public ConnectionContext() {}
	
	public void sslClientContextIs(SslClientContext sslCtxt) {
		sslContext_ = sslCtxt;
	}
	
	public void ssoClientContextIs(SsoClientContext ssoCtxt) {
		ssoContext_ = ssoCtxt;
	}
	public SsoClientContext ssoClientContext() {
		return ssoContext_;
	}
	
	public SslClientContext sslClientContext() {
		return sslContext_;
	}
	
	/**
	 * SSO is on exactly when an SsoClientContext has been set. Passing null turns it off.
	 */
	public boolean isSSOEnabled() {
		return (ssoContext_  != null);
	}
	
	public void connectionInitialize(String server, int port) {
		// The current contexts and the autoAuthenticate flag are handed over now. Changing them
		// later does not affect this interface until connectionInitialize is called again.
		mInterface_ = new MuleInterface(server, port, sslContext_, ssoContext_, autoAuthenticate_);
	}
	
	public boolean autoCommitMode() {
		return this.autoCommit_;
	}
	
	public void autoCommitModeIs(boolean autoCommit) {
		this.autoCommit_ = autoCommit;
	}
	
	public boolean autoAuthenticate(){
		return this.autoAuthenticate_;
	}
	
	public void autoAuthenticate(boolean autoAuthenticate){
		this.autoAuthenticate_ = autoAuthenticate;
	}
	
	public String database(){
		return dbName_;
	}
	
	public void databaseIs(String dbName){
		dbName_ = dbName;
	}

	/**
	 * Returns mule interface
	 * @return mule interface
	 */
	public MuleInterface muleInterface() {
		return this.mInterface_;
	}
	
	/**
	 * Add a new statement context to connection context
	 * @param stmtCtx
	 */
	public void addStatementContext(StatementContext stmtCtx) {
		// Contexts are keyed by key(), so adding one whose key is already present replaces the
		// earlier one.
		this.statementContexts_.put(stmtCtx.key(), stmtCtx);
	}
	
	/**
	 * Delete a statement context from connection context
	 * @param stmtCtx
	 */
	public void deleteStatementContext(StatementContext stmtCtx) {
		this.statementContexts_.remove(stmtCtx.key());
	}
	
	/**
	 * The live map is returned, so changes made by callers alter this connection's set of
	 * statement contexts.
	 */
	public HashMap<Long, StatementContext> statementContexts(){
		return this.statementContexts_;
	}
	
// Data members
	/**
	 * Mule Interface
	 */
	private MuleInterface mInterface_ = null;
	/**
	 * List of currently opened statement contexts.
	 */
	private HashMap<Long, StatementContext> statementContexts_ = new HashMap<Long, StatementContext>();  
	
	private boolean autoCommit_ = true;
	private boolean autoAuthenticate_ = false;
	
	private String dbName_ = null;  	// database to connect to.
	private SslClientContext sslContext_ = null;
	private SsoClientContext ssoContext_ = null;
}
