/*
 * Runs a fixed list of SQL strings one after another on the backend and records one affected-row
 * count per string. The constructor calls prepare, which rejects any string isSelect classifies as
 * a query and appends one NClusterRowCountResult per string in list order. execute then sends each
 * string with executeDirect, fetches its command status and stores the decoded count in the result
 * at the same index. settings_.hasExecuted_ is shared state: execute sets it, cancelExecute clears
 * it, and a new execute cancels first while it is still set.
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
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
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
import java.util.List;
import java.util.regex.Pattern;

public class NclusterBatchUpdateExecutor implements IQueryExecutor {
    /**
     * Position in this list matches position in result_, so its order must not change after
     * prepare.
     */
    private List<String> queries;
    
    private NClusterStatement statement_;
    
    /**
     * Supplies the Mule statement context used for every backend call and the hasExecuted_ flag.
     */
    private NClusterSettings.StatementSettings settings_ = null;

    /** Set of executing results that DSI requires */
    private ExecutionResults result_;
    
    
    /**
     * Because prepare runs here, a query-like string anywhere in the list makes construction throw
     * NClusterException.
     */
    public NclusterBatchUpdateExecutor(List<String> queries, NClusterStatement statement, NClusterSettings.StatementSettings settings) throws ErrorException {
        result_ = new ExecutionResults();
        
        this.queries = queries;
        
        statement_ = statement;
        
        settings_ = settings;
        
        prepare(queries);
    }
    
    @Override
    public void cancelExecute() throws ErrorException {
        statement_.getLog().logFunctionEntrance("ElteTix", "NclusterBatchUpdateExecutor", "CancelExecute");
        statement_.getLog().logDebug("ElteTix", "NclusterBatchUpdateExecutor", "CancelExecute",
                "ENTER MULE: cancelQuery");

        Mule.MuleErrorInfo ret = null;
        try {       
            // Uses handleCancelQuery only when both endpoints report QUERY_CANCELLATION; otherwise
            // it falls back to cancelQuery.
            if(Mule.isFeatureSupportedByBothEndpoints(settings_.muleStatementContext_, FeatureBitVector.FeatureSet.QUERY_CANCELLATION) == 
                    FeatureBitVector.FeatureExists.FEATURE_EXISTS) {
                statement_.getLog().logInfo("ElteTix", "NclusterBatchUpdateExecutor", "CancelExecute", "Feature is supported");
                ret = Mule.handleCancelQuery(settings_.muleStatementContext_);
            } else {
                statement_.getLog().logInfo("ElteTix", "NclusterBatchUpdateExecutor", "CancelExecute", 
                        "Pre-6.10 cancelQuery implementaion invoked.");
                ret = Mule.cancelQuery(settings_.muleStatementContext_);
            }
        } catch (Exception ex) {
            throw new MuleException(ex);
        }       

        // A null return is not treated as a failure.
        if (null != ret  && !Mule.isSuccess(ret)) {
            throw new MuleException(ret);
        }

        statement_.getLog().logDebug("ElteTix", "NclusterBatchUpdateExecutor", "CancelExecute",
                "EXIT MULE: cancelQuery");
        // Clearing the flag keeps the next execute from cancelling again.
        settings_.hasExecuted_ = false;
    }

    @Override
    public void clearCancel() {
        
    }

    @Override
    public void close() {
        
    }

    @Override
    public void clearPushedParamData() throws ErrorException {
        
    }

    @Override
    public void finalizePushedParamData() throws ErrorException {
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters()
            throws ErrorException {
        // Batch strings carry no parameters, so no metadata and a count of zero are reported.
        return null;
    }

    @Override
    public int getNumParams() throws ErrorException {
        return 0;
    }

    /**
     * Each call appends results rather than replacing them, adding one entry per string in list
     * order.
     */
    public void prepare(List<String> queryToPrepare) throws ErrorException {

        // Set any connection attributes that were reported to the connection
        ((NClusterConnection) statement_.getParentConnection()).setMuleConnectionAttrs();

        statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare",
                "ENTER MULE: prepare. Preparing SQL query: \"%s\" as plan \"%s\".");
        // Populate result_
        for (String query : queryToPrepare) {
            // One query-like string rejects the whole batch; entries already added for earlier
            // strings stay in result_.
            if (isSelect(query)) {
                throw new NClusterException(NClusterMessageKey.AD_BATCH_UPDATE_INCLUDE_SELECT_ERROR.name());
            }
            result_.addRowCountResult(new NClusterRowCountResult(settings_));
        }
    }

    public void pushParamData(int paramPos, ParameterInputValue value)
            throws BadDefaultParamException, ErrorException {
        
    }

    @Override
    public void execute(ExecutionContexts cntxts,
            IWarningListener listener) throws BadDefaultParamException,
            ParsingException, ExecutingException, ErrorException,
            OperationCanceledException {

        // Set any connection attributes that were reported to the connection
        ((NClusterConnection) statement_.getParentConnection()).setMuleConnectionAttrs();

        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "execute");
        
        // A previous run still flagged as executing is cancelled before the new one starts.
        if (settings_.hasExecuted_) {
            cancelExecute();
        }

        // Nothing to execute.
        if (0 == result_.getResults().size()) {
            clearPushedParamData();
            return;
        }
        
        // Send ALL of these queries to the backend
        for(int i = 0; i < queries.size(); i++) {
            Mule.MuleErrorInfo ret = null;
            
            // Set before the send, so the flag stays true even when the send fails.
            settings_.hasExecuted_ = true;
            
            // Send to backend using Mule 
            try {
                ret = Mule.executeDirect(settings_.muleStatementContext_, queries.get(i));
                } catch (Exception ex) {
                throw new MuleException(ex);
            }
 
            if (!Mule.isSuccess(ret)) {
                throw new MuleException(ret);
            } else {
                statement_.getLog().logInfo("ElteTix",
                        "NClusterQueryExecutor",
                        "execute",
                        "EXIT MULE: execute. Succeeded executing update. sql: " +
                                queries.get(i) + ".");
            }
        
            Mule.MuleFetchRet fetchRet = null;

      
            // Fetch for result.
            try {
                // The fetch after executeDirect returns the command status holding the count; it
                // uses the connection fetch count, not the statement fetch size.
                fetchRet = Mule.fetch(settings_.muleStatementContext_, settings_.connectionSettings_.muleFetchCount_);
            } catch (Exception ex) {
                throw new MuleException(ex);
            }

            // Index i matches because prepare added exactly one result per string in the same
            // order, e.g. an UPDATE then a DELETE map to results 0 and 1.
            if (Mule.isSuccess(fetchRet.errInfo_)) {
                // Decode the row count
                ((NClusterRowCountResult) ((ExecutionResult) result_.getResults().get(i)).getResult()).setRowCount(
                    PSDecoder.decodeRowCount(fetchRet.commandStatus_));
            } else {
                throw new MuleException(fetchRet.errInfo_);
            }
        }
    }

    public ExecutionResults getResults(){
        return result_;
    }
    
    /**
     * 
     * This method decides if a query (raw string) is a valid SELECT statement.
     * 
     * @param sql
     *            The raw query string to be classified.
     * @return true - It's an SELECT, Else false.
     */
    private boolean isSelect(String sql) {
        // The test ignores case, and (?s) lets . cross newlines; "select" must be followed by
        // whitespace, so "select\n* from t" matches but "selected" does not. Only this first
        // pattern is tried on trimmed text.
        boolean isSelectCase = Pattern.matches(
                "(?i)(?s)^(' '\n\t)*select\\s.*", sql.trim());
        // This pattern and the WITH one test the untrimmed string, so leading whitespace before
        // "(" or "with" prevents a match.
        boolean isSelectInParanCase = Pattern.matches(
                "(?i)(?s)^\\(\\s*select\\s.*", sql);
        // Any statement that begins with WITH counts as a query, whatever follows it.
        boolean isWithCase = Pattern.matches("(?i)(?s)^with\\s.*", sql);

        if (isSelectCase || isSelectInParanCase || isWithCase) {
            return true;
        } else {
            return false;
        }
    }
}
