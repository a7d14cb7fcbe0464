package com.eltetix.ncluster.jdbc.core;

import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.dataengine.NClusterDataEngine;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.core.impl.DSIStatement;
import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

public class NClusterStatement extends DSIStatement {

	public static int FETCH_SIZE_PROP_KEY = 200;

	/** The state information associated with this statement */
	private NClusterSettings.StatementSettings settings_;
	
	/** The log object is stored locally, retrieved once at construction since needed often. */
	private ILogger logger_ = null;
	
	/**
	 * Creates a new Aster statement, associated with a connection. 
	 * @param inConnection The connection.
	 * @throws ErrorException 
	 */
	NClusterStatement(IConnection inConnection, NClusterSettings.ConnectionSettings inSettings) throws ErrorException {
		// Must come first: getParentConnection() below relies on the parent set up by the base
		// class.
		super(inConnection);
		
		settings_ = new NClusterSettings.StatementSettings();
		// Kept before the first log call, since logFunctionEntrance and the debug lines below need
		// it.
		logger_ = getParentConnection().getConnectionLog();

		LogUtilities.logFunctionEntrance(logger_);
		
		// Shared with the connection, not copied; changes made through it affect every statement
		// of that connection.
		settings_.connectionSettings_ = inSettings;
		settings_.hasExecuted_ = false;
		
		// Get a statementContext through Mule.
		
		logger_.logDebug("ElteTix", "NClusterStatement", "NClusterStatement", "ENTER MULE: getStatementContext");
		
		// Every later Mule call in this class uses this context, so it must be set before any
		// execute, cursor or close call.
		settings_.muleStatementContext_ = Mule.getStatementContext(inSettings.muleConnectionContext_);
		
		logger_.logDebug("ElteTix", "NClusterStatement", "NClusterStatement", "EXIT MULE: getStatementContext");
	}

	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(getLog());
		
		try { 
			// A failed cancel is only printed, so statementDeleted below still runs and the
			// connection always drops this statement.
			Mule.cancelQuery(settings_.muleStatementContext_); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		((NClusterConnection)this.getParentConnection()).statementDeleted(this);
	}

	@Override
	public IDataEngine createDataEngine() {
		LogUtilities.logFunctionEntrance(getLog());
		
		// We need to make sure that the statement warning listener is correct here, so that warnings
		// are thrown correctly.
		settings_.warningListener_ = getWarningListener();
		
		// The engine receives this same settings_ object, so the warning listener set above and
		// any later change are visible to it and to its executors.
		return new NClusterDataEngine(this, settings_);
	}
	
	/** 
	 * Asks the server to begin a transaction.
	 * @throws ErrorException 
	 */
	public void executeBeginTransaction() throws ErrorException {
		
		logger_.logDebug("ElteTix", "ADStatement", "executeBeginTransaction", "ENTER MULE: executeDirect");
		
		Mule.MuleErrorInfo errInfo = null;
		
		try {
			// Either a failed status or an exception from the call ends up as a MuleException.
			errInfo = Mule.executeDirect(settings_.muleStatementContext_, "BEGIN TRANSACTION");
			
			if (!Mule.isSuccess(errInfo))
				throw new MuleException(errInfo);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		
		logger_.logDebug("ElteTix", "ADStatement", "executeBeginTransaction", "EXIT MULE: executeDirect");
		
		// Skip response when the user doesn't need to see it.
		logger_.logDebug("ElteTix", "NClusterStatement", "executeBeginTransaction", "ENTER MULE: fetch");
		
		Mule.MuleFetchRet fetchRet = null;
		
		try {
			// The reply to BEGIN is fetched and discarded so the statement context holds no
			// pending result.
			fetchRet = Mule.fetch(settings_.muleStatementContext_, settings_.connectionSettings_.muleFetchCount_);
			
			if (!Mule.isSuccess(fetchRet.errInfo_))
				throw new MuleException(fetchRet.errInfo_);
			
		} catch (Exception e) {
			// Every fetch failure, including a failed status, is reported only as
			// AD_INVALID_FETCH_RET; the original cause is dropped.
			throw new NClusterException(NClusterMessageKey.AD_INVALID_FETCH_RET.name());
		}		
		
		logger_.logDebug("ElteTix", "ADStatement", "executeBeginTransaction", "EXIT MULE: fetch");
	}

	/**
	 * Asks the server to complete a transaction.
	 * @throws ErrorException
	 */
	public void executeCommit() throws ErrorException {
		logger_.logDebug("ElteTix", "ADStatement", "ExecuteCommit", "ENTER MULE: executeDirect");
		
		Mule.MuleErrorInfo errInfo = null;
		
		try {
			// Same execute-then-discard-reply sequence as executeBeginTransaction.
			errInfo = Mule.executeDirect(settings_.muleStatementContext_, "COMMIT TRANSACTION");
			
			if (!Mule.isSuccess(errInfo))
				throw new MuleException(errInfo);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		
		logger_.logDebug("ElteTix", "ADStatement", "ExecuteCommit", "EXIT MULE: executeDirect");
		
		// Skip response when user doesn't want to see it.
		logger_.logDebug("ElteTix", "NClusterStatement", "ExecuteCommit", "ENTER MULE: fetch");
		
		Mule.MuleFetchRet fetchRet = null;
		
		try {
			fetchRet = Mule.fetch(settings_.muleStatementContext_, settings_.connectionSettings_.muleFetchCount_);
			
			if (!Mule.isSuccess(fetchRet.errInfo_))
				throw new MuleException(fetchRet.errInfo_);
		} catch (Exception e) {
			throw new NClusterException(NClusterMessageKey.AD_INVALID_FETCH_RET.name());
		}
		
		
		logger_.logDebug("ElteTix", "ADStatement", "ExecuteCommit", "EXIT MULE: fetch");
	}

	/**
	 * Asks the server to rollback a transction, and reverse changes made in DB.
	 * @throws ErrorException 
	 */
	public void executeRollback() throws ErrorException {
		logger_.logDebug("ElteTix", "ADStatement", "executeRollback", "ENTER MULE: executeDirect");
		
		Mule.MuleErrorInfo errInfo = null;
		
		try {
			errInfo = Mule.executeDirect(settings_.muleStatementContext_, "ROLLBACK TRANSACTION");

			if (!Mule.isSuccess(errInfo))
				throw new MuleException(errInfo);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		
		// Skip response when user doesn't want to see it.
		Mule.MuleFetchRet fetchRet = null;
		
		try {
			// Same discard step as for BEGIN and COMMIT, but without the debug lines.
			fetchRet = Mule.fetch(settings_.muleStatementContext_, settings_.connectionSettings_.muleFetchCount_);
			
			if (!Mule.isSuccess(fetchRet.errInfo_))
				throw new MuleException(fetchRet.errInfo_);
		} catch (Exception e) {
			throw new NClusterException(NClusterMessageKey.AD_INVALID_FETCH_RET.name());
		}		
		
		
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.brameto.dsi.core.impl.DSIStatement#notifyCursorNameChange(java.lang.String)
	 */
	@Override
	public void notifyCursorNameChange(String cursorName) throws ErrorException {
	    super.notifyCursorNameChange(cursorName);
		// The base statement records the name first; if it throws, Mule is not told of the change.
		Mule.setCursorName(settings_.muleStatementContext_, cursorName);
	}

	
	/**
	 * In case the existing statement is no longer valid in some sort of execute, then the statement
	 * will be reset here.
	 * @throws ErrorException 
	 */
	public void resetForExecute() throws ErrorException  {
		Mule.MuleErrorInfo errInfo = null;
		
		try {
			errInfo = Mule.closeCursor(settings_.muleStatementContext_);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		
		// Runs only after closeCursor returns; if closeCursor throws, the context state is left as
		// it was.
		settings_.muleStatementContext_.resetState();
	}	
}
