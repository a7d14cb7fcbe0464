/*
 * Runs a statement as a direct, unprepared Mule call as soon as it is constructed, fetches the
 * first batch and records either a result set or a row-count result in result_. The later
 * execute(ExecutionContexts, IWarningListener) call only refreshes connection attributes and logs.
 * So the real work, and any failure, happens while the data engine is preparing. cancelExecute
 * asks Mule to stop the query on the shared statement context and then clears hasExecuted_.
 * Parameters are not supported: the count is zero and pushed data is ignored.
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
import com.brameto.dsi.exceptions.BadDefaultParamException;
import com.brameto.dsi.exceptions.ExecutingException;
import com.brameto.dsi.exceptions.OperationCanceledException;
import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;

public class NClusterDirectExecutor implements IQueryExecutor
{
	  private String m_query = null;
	  private NClusterSettings.StatementSettings settings_ = null;
	  private NClusterStatement statement_;
	  /**
	   * Filled once by execute() during construction; getResults returns this same object.
	   */
	  private ExecutionResults result_;

	  public NClusterDirectExecutor(String query, NClusterStatement statement, NClusterSettings.StatementSettings in_settings)
	    throws ErrorException
	  {
	    this.result_ = new ExecutionResults();

	    this.statement_ = statement;
	    this.settings_ = in_settings;

	    this.m_query = query;

	    // Runs inside the constructor, so a MuleException thrown here means no executor reaches
	    // the caller.
	    execute();
	  }
	  
	  public void cancelExecute()
		      throws ErrorException
		  {
		    this.statement_.getLog().logFunctionEntrance("ElteTix","NClusterDirectExecutor","CancelExecute");
		    this.statement_.getLog().logDebug("ElteTix","NClusterDirectExecutor","CancelExecute","ENTER MULE: cancelQuery");

		    Mule.MuleErrorInfo errInfo = null;
		    try
		    {
		      // The newer cancel call is used only when both endpoints report the
		      // QUERY_CANCELLATION feature; any other answer falls back to the older cancelQuery.
		      FeatureBitVector.FeatureSet fid = FeatureBitVector.FeatureSet.QUERY_CANCELLATION;
		      if (
		        Mule.isFeatureSupportedByBothEndpoints(this.settings_.muleStatementContext_, fid) == FeatureBitVector.FeatureExists.FEATURE_EXISTS) {
		        this.statement_.getLog().logInfo("ElteTix","NClusterDirectExecutor","CancelExecute","Feature is supported");
		  
		        errInfo = Mule.handleCancelQuery(this.settings_.muleStatementContext_);
		      } else {
		        this.statement_.getLog().logInfo("ElteTix","NClusterDirectExecutor","CancelExecute","Pre-6.10 cancelQuery implementaion invoked.");
		        errInfo = Mule.cancelQuery(this.settings_.muleStatementContext_);
		      }
		    }
		    catch (Exception e) {
		      throw new MuleException(e);
		    }

		    // A null errInfo counts as success. A failed cancel throws before hasExecuted_ is
		    // cleared, so the flag stays true.
		    if ((errInfo != null) && (!Mule.isSuccess(errInfo))) {
		      throw new MuleException(errInfo);
		    }
		    this.statement_.getLog().logDebug("ElteTix","NClusterDirectExecutor","CancelExecute","EXIT MULE: cancelQuery");

		    this.settings_.hasExecuted_ = false;
		  }

		  public void clearCancel()
		  {
		  }

		  public void close()
		  {
		  }

		  public void execute()
		    throws ErrorException
		  {
		    Mule.MuleFetchRet fetchRet = null;

		    // muleExecute sets hasExecuted_ and throws on failure, so the fetch below runs only
		    // after a successful direct execution.
		    muleExecute();
		    try
		    {
		      fetchRet = Mule.fetch(
		        this.settings_.muleStatementContext_, 
		        this.settings_.connectionSettings_.muleFetchCount_);
		    } catch (Exception e) {
		      throw new MuleException(e);
		    }
		    if (!Mule.isSuccess(fetchRet.errInfo_)) {
		      throw new MuleException(fetchRet.errInfo_);
		    }
		    // A missing or empty row header means the statement returned no columns, so a
		    // row-count result is recorded instead of a result set.
		    if ((null == fetchRet.rowHeader_) || (0 == fetchRet.rowHeader_.length())) {
		      NClusterRowCountResult rowCount = new NClusterRowCountResult(this.settings_);
		      this.result_.addRowCountResult(rowCount);
		    } else {
		      // The plan name is empty because nothing was prepared. The current result number
		      // starts at -1, and the end-of-data flag comes from this first fetch.
		      NClusterResultSet resultSet = new NClusterResultSet(this.settings_, "", fetchRet);

		      resultSet.setResultFetchReturn(fetchRet);

		      resultSet.setCurrentResultNum(-1);

		      resultSet.setEndOfDataReached_(fetchRet.endOfData_);
		      this.result_.addResultSet(resultSet);
		    }
		  }

		  public void muleExecute()
		    throws ErrorException
		  {
		    // Set before the call, so the flag is already true even when executeDirect throws or
		    // reports failure.
		    this.settings_.hasExecuted_ = true;

		    Mule.MuleErrorInfo errInfo = null;
		    try
		    {
		      errInfo = Mule.executeDirect(this.settings_.muleStatementContext_, this.m_query);
		    } catch (Exception e) {
		      throw new MuleException(e);
		    }

		    if (!Mule.isSuccess(errInfo)) {
		      throw new MuleException(errInfo);
		    }
		  }

		  public void execute(ExecutionContexts ctx, IWarningListener warningListener)
		    throws BadDefaultParamException, ParsingException, ExecutingException, ErrorException, OperationCanceledException
		  {
		    ((NClusterConnection)this.statement_.getParentConnection()).setMuleConnectionAttrs();
		    this.statement_.getLog().logFunctionEntrance("ElteTix","NClusterQueryExecutor","execute");
		  }

		  public ExecutionResults getResults()
		  {
		    return this.result_;
		  }

		  public int getNumParams()
		    throws ErrorException
		  {
		    return 0;
		  }

		  public ArrayList<ParameterMetadata> getMetadataForParameters()
		    throws ErrorException
		  {
		    return null;
		  }

		  public void clearPushedParamData()
		    throws ErrorException
		  {
		  }

		  public void finalizePushedParamData()
		    throws ErrorException
		  {
		  }

		  public void pushParamData(int argInt, ParameterInputValue paramInputValue)
		    throws BadDefaultParamException, ErrorException
		  {
		  }
}
