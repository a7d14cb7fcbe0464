/*
 * Runs a list of non-query SQL statements as a batch update without parameters. The constructor
 * stores the statements, and prepare rejects the batch if any of them looks like a SELECT or WITH.
 * execute runs each statement with Mule.executeDirect, then fetches once to read its command
 * status. That status is decoded into a row count, and a failed fetch is kept as an error result
 * instead. Results accumulate in `result_`, which getResults exposes. The shared `hasExecuted_`
 * flag makes execute cancel the previous run first.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.aster.mule.FeatureBitVector;
import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterConnection;
import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.core.NClusterStatement;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.impl.DSIErrorResult;
import com.brameto.dsi.dataengine.interfaces.IErrorResult;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResults;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.exceptions.BadDefaultParamException;
import com.brameto.dsi.exceptions.ExecutingException;
import com.brameto.dsi.exceptions.OperationCanceledException;
import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NclusterBatchUpdateExecutor implements IQueryExecutor 
{
	private List<String> queries;
	private NClusterSettings.StatementSettings settings_ = null;
	private NClusterStatement statement_;
	/**
	 * Created once per executor and only ever appended to, so each execute call adds one result
	 * per statement.
	 */
	private ExecutionResults result_ = new ExecutionResults();
	
	public NclusterBatchUpdateExecutor(List<String> queries, NClusterStatement statement, NClusterSettings.StatementSettings inSettins) throws ErrorException
	{
		this.queries= queries;
		statement_ = statement;
		settings_ = inSettins;
		prepare(queries);
	}
	
	@Override
	public void close() 
	{
	}
	
	/**
	 * Uses the cancellation handshake when both endpoints report QUERY_CANCELLATION, and the older
	 * cancelQuery otherwise. A null error info counts as success, and only success clears
	 * `hasExecuted_`.
	 */
	@Override
	public void cancelExecute() throws ErrorException {
		statement_.getLog().logFunctionEntrance(
		"ElteTix", "NclusterBatchUpdateExecutor",	"CancelExecute");

		statement_.getLog().logDebug(
			"ElteTix", "NclusterBatchUpdateExecutor",
			"CancelExecute", "ENTER MULE: cancelQuery");
		Mule.MuleErrorInfo errInfo = null;
		try {
			FeatureBitVector.FeatureExists featureExists = Mule.isFeatureSupportedByBothEndpoints(
				this.settings_.muleStatementContext_, FeatureBitVector.FeatureSet.QUERY_CANCELLATION);
			if(featureExists == FeatureBitVector.FeatureExists.FEATURE_EXISTS) 
			{
				statement_.getLog().logInfo(
					"ElteTix", 
					"NclusterBatchUpdateExecutor", "CancelExecute", "Feature is supported");
				errInfo = Mule.handleCancelQuery(this.settings_.muleStatementContext_);
			}
			else 
			{
				statement_.getLog().logInfo(
					"ElteTix", "NclusterBatchUpdateExecutor",	"CancelExecute", 
					"Pre-6.10 cancelQuery implementaion invoked.");
				errInfo = Mule.cancelQuery(this.settings_.muleStatementContext_);
			}
		} catch (Exception e) {
			throw new MuleException(e);
		}
		if(errInfo != null && !Mule.isSuccess(errInfo)) {
			throw new MuleException(errInfo);
		}

		statement_.getLog().logDebug(
				"ElteTix", "NclusterBatchUpdateExecutor",
				"CancelExecute", "EXIT MULE: cancelQuery");
		this.settings_.hasExecuted_ = false;
	}

	/**
	 * Like cancelExecute but always takes the older cancelQuery path, without checking for the
	 * feature; execute calls it when a previous run is still marked as executed.
	 */
	public void cancelExecuteInternal() throws ErrorException 
	{
		statement_.getLog().logFunctionEntrance(
		"ElteTix", "NclusterBatchUpdateExecutor","CancelExecuteInternal");

		statement_.getLog().logDebug(
			"ElteTix", "NclusterBatchUpdateExecutor",
			"CancelExecuteInternal", "ENTER MULE: cancelQuery");
		Mule.MuleErrorInfo errInfo = null;
		try {
			statement_.getLog().logInfo(
				"ElteTix", "NclusterBatchUpdateExecutor",	"CancelExecuteInternal", 
				"Pre-6.10 cancelQuery implementaion invoked.");
			errInfo = Mule.cancelQuery(this.settings_.muleStatementContext_);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		if(errInfo != null && !Mule.isSuccess(errInfo)) {
			throw new MuleException(errInfo);
		}

		statement_.getLog().logDebug(
				"ElteTix", "NclusterBatchUpdateExecutor",
				"CancelExecuteInternal", "EXIT MULE: cancelQuery");
		this.settings_.hasExecuted_ = false;
	}
	
	@Override
	public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException 
	{
		// No parameters for batch update
		return null;
	}


	@Override
	public int getNumParams() throws ErrorException {
		return 0;
	}

	@Override
	public void pushParamData(int paramIndex, ParameterInputValue value)
			throws BadDefaultParamException, ErrorException {
		//No use Parameters for batch update
	}

	@Override
	public void pushMappedParamTypes(Map<Integer, TypeMetadata> paramTypes)
			throws ErrorException {
		//No use Parameters for batch update
	}

	@Override
	public void finalizePushedParamData() throws ErrorException {
		// No Use of Parameters
	}

	@Override
	public void clearPushedParamData() throws ErrorException {
	}

	@Override
	public void clearCancel() {
	}

	/**
	 * Sets the connection attributes, then checks each statement in order and throws on the first
	 * one isSelect accepts, so no statement is sent if any is rejected.
	 */
	public void prepare(List<String> queries) throws ErrorException 
	{		
		((NClusterConnection)statement_.getParentConnection()).setMuleConnectionAttrs();
		// A batch update must not contain queries that return rows
		statement_.getLog().logDebug(
				"ElteTix", "NCLusterQueryExecutor", "Prepare",
			"ENTER MULE: prepare. Preparing SQL query: " +
			"\"%s\" as plan \"%s\".");
		for(String sql:queries) 
		{
			if (isSelect(sql)) 
			{
				throw new NClusterException(NClusterMessageKey.AD_BATCH_UPDATE_INCLUDE_SELECT_ERROR.name());
			}
		}
	}

	@Override
	public void execute(ExecutionContexts contexts, IWarningListener warningListener) 
			throws BadDefaultParamException, ParsingException, ExecutingException, ErrorException, OperationCanceledException 
	{
		((NClusterConnection)statement_.getParentConnection()).setMuleConnectionAttrs();
		statement_.getLog().logFunctionEntrance(
				"ElteTix", "NClusterQueryExecutor", "execute");

		// A still-flagged earlier run is cancelled on the server before this batch starts.
		if (settings_.hasExecuted_) {
			cancelExecuteInternal();
		}
		for(int i=0;i<queries.size();i++) {
			Mule.MuleFetchRet fetchRet = null;
			// Set before each statement and left true after the loop.
			settings_.hasExecuted_ = true;
			
			Mule.MuleErrorInfo errInfo = null;
			try {
				errInfo = Mule.executeDirect(settings_.muleStatementContext_, queries.get(i));
			} catch (Exception e) {
				throw new MuleException(e);
			}
			// A failed statement throws at once: results already added stay in `result_` and the
			// remaining statements are not run.
			if (!Mule.isSuccess(errInfo)) {
				throw new MuleException(errInfo);
			}

			statement_.getLog().logInfo(
					"ElteTix", "NClusterQueryExecutor", "execute",
					"EXIT MULE: execute. Succeeded executing update. "+
					"sql: " + queries.get(i) + ".");
			
			try {
				// The fetch after executeDirect supplies the command status that holds the
				// affected row count.
				fetchRet = Mule.fetch(settings_.muleStatementContext_, settings_.connectionSettings_.muleFetchCount_);
			} catch (Exception e) {
				throw new MuleException(e);
			}
			// A failed fetch does not stop the batch: it is stored as an error result and the loop
			// goes on to the next statement.
			if (!Mule.isSuccess(fetchRet.errInfo_))
			{
				IErrorResult ierrResult = new DSIErrorResult(new MuleException(fetchRet.errInfo_));
				result_.addErrorResult(ierrResult,false);
			}
			else {
				// Each pass adds exactly one result, either an error or a row count, so results
				// follow statement order.
				result_.addRowCountResult(new NClusterRowCountResult(settings_));
				((NClusterRowCountResult)result_.getResults().get(i).getResult()).setRowCount(PSDecoder.decodeRowCount(fetchRet.commandStatus_));
			}
		}

	}

	@Override
	public ExecutionResults getResults() 
	{
		return result_;
	}

	/**
	 * Case-insensitive, with dot matching newlines. The first pattern tests the trimmed text for
	 * "select" followed by whitespace, so "  Select\n*" matches but "selected" does not. The other
	 * two test the untrimmed text for "(" with optional spaces and then "select", and for a
	 * leading "with" followed by whitespace.
	 */
	private boolean isSelect(String queryString) 
	{
		boolean isSelect = Pattern.matches(
			"(?i)(?s)^(' '\n\t)*select\\s.*", queryString.trim());
		boolean isSelectWithBrac = Pattern.matches(
				"(?i)(?s)^\\(\\s*select\\s.*", queryString);
		boolean isSelectWith = Pattern.matches(
				"(?i)(?s)^with\\s.*", queryString);
		
		if (isSelect || isSelectWithBrac || isSelectWith)
			return true;
		return false;
	}
	

}
