/*
 * Sends one SQL string straight to the server through the Mule layer as soon as the object is
 * built, with no prepare step. The constructor stores the statement, settings and query, then
 * calls execute(), which runs muleExecute() and fetches the first batch. That batch becomes either
 * a result set or a row-count entry in result_. The shared StatementSettings supplies the Mule
 * statement context for every call and carries the hasExecuted_ flag, which execution sets and
 * both cancel methods clear. The interface's execute(contexts, listener) does not run the query
 * again, and the parameter methods do nothing.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.aster.mule.FeatureBitVector;
import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterConnection;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.core.NClusterStatement;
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
import java.util.Map;

public class NClusterDirectExecutor implements IQueryExecutor {

	/**
	 * The query to execute with this result set.
	 */
	private String m_query = null;
	
	/**
	 * Caller-supplied settings. muleStatementContext_ and the connection's muleFetchCount_ are
	 * read from them, and hasExecuted_ is written back to them.
	 */
	private NClusterSettings.StatementSettings settings_ = null;
	
	/**
	 * Reference to the current statement that created this result set.
	 */
	private NClusterStatement statement_;
	
	/**
	 * Each call to execute() appends one entry to this object. getResults() hands out this same
	 * instance rather than a copy.
	 */
	private ExecutionResults result_ = new ExecutionResults();
	
	/**
	 * Runs the query inside the constructor, so a Mule or server failure is thrown from here and
	 * no executor is returned.
	 */
	public NClusterDirectExecutor(String query,
			NClusterStatement statement, NClusterSettings.StatementSettings inSettins) throws ErrorException {
        statement_ = statement;
        settings_ = inSettins;
        m_query = query;
        execute();
	}

	@Override
	public void cancelExecute() throws ErrorException {
		statement_.getLog().logFunctionEntrance("ElteTix", 
                "NClusterDirectExecutor", "CancelExecute");
    	statement_.getLog().logDebug("ElteTix", "NClusterDirectExecutor", 
    			"CancelExecute", "ENTER MULE: cancelQuery");
        Mule.MuleErrorInfo errInfo = null;
    	try 
    	{
			// Use handleCancelQuery() if both endpoints support query cancellation, else cancelQuery()
    		FeatureBitVector.FeatureExists featureExists = Mule.isFeatureSupportedByBothEndpoints(settings_.muleStatementContext_, FeatureBitVector.FeatureSet.QUERY_CANCELLATION);
			// Uses handleCancelQuery only when the feature check returns exactly FEATURE_EXISTS.
			// Every other FeatureExists value falls back to cancelQuery.
			if (featureExists == FeatureBitVector.FeatureExists.FEATURE_EXISTS )
			{
				statement_.getLog().logInfo("ElteTix", "NClusterDirectExecutor", 
						"CancelExecute", "Feature is supported");
				errInfo = Mule.handleCancelQuery(settings_.muleStatementContext_);
			}
			else
			{
				statement_.getLog().logInfo("ElteTix", "NClusterDirectExecutor", 
					"CancelExecute", "Pre-6.10 cancelQuery implementaion invoked.");
				errInfo = Mule.cancelQuery(settings_.muleStatementContext_);
			}
    		
    	} catch (Exception e) 
    	{
			// Any exception thrown by the Mule calls is wrapped in a MuleException.
			throw new MuleException(e);
		}
    	// A null errInfo counts as success. Only a non-null, unsuccessful result raises an error.
    	if(errInfo!=null)
    	{
    		if(!Mule.isSuccess(errInfo))
    		{
    			throw new MuleException(errInfo);
    		}
    	}
    	statement_.getLog().logDebug("ElteTix", "NClusterDirectExecutor", 
    			"CancelExecute", "EXIT MULE: cancelQuery");
    	
    	//set hasExecuted to false
		settings_.hasExecuted_ = false;
	}

	/**
	 * Same flow as cancelExecute, but it skips the feature check and always calls cancelQuery. It
	 * also clears hasExecuted_ afterwards.
	 */
	public void cancelExecuteInternal() throws ErrorException {
		
		statement_.getLog().logFunctionEntrance("ElteTix", 
                "NClusterDirectExecutor", "CancelExecuteInternal");
    	statement_.getLog().logDebug("ElteTix", "NClusterDirectExecutor", 
    			"CancelExecuteInternal", "ENTER MULE: cancelQuery");
        Mule.MuleErrorInfo errInfo = null;
    	try 
    	{
    		// Always use the pre-6.10 cancelQuery()
    		statement_.getLog().logInfo("ElteTix", 
    				"NClusterDirectExecutor", 
       				"CancelExecuteInternal", "Pre-6.10 cancelQuery implementaion invoked.");
  	    	errInfo = Mule.cancelQuery(settings_.muleStatementContext_);			
  
    	} catch (Exception e) 
    	{
			throw new MuleException(e);
		}
    	if(errInfo!=null)
    	{
    		if(!Mule.isSuccess(errInfo))
    		{
    			throw new MuleException(errInfo);
    		}
    	}
    	statement_.getLog().logDebug("ElteTix", "NClusterDirectExecutor", 
    			"CancelExecuteInternal", "EXIT MULE: cancelQuery");
    	
    	//set hasExecuted to false
		settings_.hasExecuted_ = false;
	}

	@Override
	public void clearCancel() {
		
	}

	@Override
	public void close() {
	}

	/**
	 * muleExecute() runs first and throws on failure, so fetch is attempted only after a
	 * successful executeDirect. The fetch passes the connection's muleFetchCount_ along with the
	 * query text.
	 */
	public void execute() throws ErrorException {

        Mule.MuleFetchRet fetchRet = null;

        muleExecute();

        try {
            fetchRet = Mule.fetch(settings_.muleStatementContext_, settings_.connectionSettings_.muleFetchCount_, m_query);
        } catch (Exception e) {
            throw new MuleException(e);
        }

        if (!Mule.isSuccess(fetchRet.errInfo_)) {
            throw new MuleException(fetchRet.errInfo_);
        }
        /*
		 * When the result of the query is a RowCount, the rowHeader is either
		 * null or empty
		 */
        if ((null != fetchRet.rowHeader_) && (0 != fetchRet.rowHeader_.length())) {
            // Built with an empty plan name, because a direct query has no prepared plan.
            NClusterResultSet resultSet = new NClusterResultSet(
                settings_, "", fetchRet);

            // Give the coupled Result Set the first fetched data.
            resultSet.setResultFetchReturn(fetchRet);

            // Set the result set current position
            resultSet.setCurrentResultNum(-1);

            // The result set starts at -1, before the first row. It is also told whether this
            // first fetch already reached the end of the data.
            resultSet.setEndOfDataReached_(fetchRet.endOfData_);

            // Store/Add the result set.
            result_.addResultSet(resultSet);


        }
        else {
            // Store/Add the row count.
            result_.addRowCountResult(new NClusterRowCountResult(settings_));
        }
    }

    public void muleExecute() throws ErrorException {
        // The flag is set before executeDirect is called, so it stays true even when that call
        // throws.
        settings_.hasExecuted_ = true;
        Mule.MuleErrorInfo errInfo = null;
        try {
            errInfo = Mule.executeDirect(settings_.muleStatementContext_, m_query);
        } catch (Exception e) {
            throw new MuleException(e);
        }

        // Unlike the cancel paths, a null errInfo is not special-cased here. It goes straight to
        // isSuccess.
        if (!Mule.isSuccess(errInfo)) {
            throw new MuleException(errInfo);
        }
    }

	/**
	 * The query already ran in the constructor. This method only refreshes the connection's Mule
	 * attributes and logs the entry.
	 */
	@Override
	public void execute(ExecutionContexts contexts,
			IWarningListener warningListener) throws BadDefaultParamException,
			ParsingException, ExecutingException, ErrorException,
			OperationCanceledException {
		
		((NClusterConnection) statement_.getParentConnection()).setMuleConnectionAttrs();
		statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "execute");
	}
		

	@Override
	public ExecutionResults getResults() {
		return this.result_;
	}

	@Override
	public int getNumParams() throws ErrorException {
		// Direct queries report zero parameters.
		return 0;
	}

	@Override
	public ArrayList<ParameterMetadata> getMetadataForParameters()
			throws ErrorException {
		// Returns null, not an empty list.
		return null;
	}

	@Override
	public void clearPushedParamData() throws ErrorException {
		
	}

	@Override
	public void finalizePushedParamData() throws ErrorException {
		
	}

	@Override
	public void pushParamData(int index, ParameterInputValue value)
			throws BadDefaultParamException, ErrorException {
		
	}

	@Override
	public void pushMappedParamTypes(Map<Integer, TypeMetadata> mappedTypes)
			throws ErrorException {
		
	}

}
