/*
 * Prepares each statement of a multi-statement text as its own named Mule plan at construction,
 * then runs the plans in order when execute is called. Each plan gets a fresh statement context
 * from the shared connection context but keeps the caller's connection settings. result_ receives
 * exactly one entry per plan in the same order, so index i of result_, planNames and settings_ all
 * refer to the same statement. Row counts for non-query statements are fetched after each plan
 * runs. The caller's settings only carry the hasExecuted_ flag.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterConnection;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.core.NClusterStatement;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.ExecutionResultType;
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
import java.util.Vector;
import java.util.regex.Pattern;

public class NClusterMultiQueryExecutor implements IQueryExecutor {

    /**
     * Static and never reset, so names stay distinct across executors: the first plans are
     * multiplan0, multiplan1 and so on.
     */
    private static int s_planCounter = 0;

    private String[] m_queries = null;
    private NClusterSettings.StatementSettings in_settings_ = null;
    private NClusterSettings.StatementSettings[] settings_ = null;
    private NClusterStatement statement_;
    private String[] planNames;
    private ExecutionResults result_;

    public NClusterMultiQueryExecutor(String[] query, NClusterStatement statement, NClusterSettings.StatementSettings in_settings) throws ErrorException{
        result_ = new ExecutionResults();
        statement_ = statement;
        in_settings_ = in_settings;
        m_queries = query;
        //Preparing queries
        planNames = new String[m_queries.length];
        settings_ = new NClusterSettings.StatementSettings[m_queries.length];
        for (int l = 0; l < m_queries.length; ++l) {
            settings_[l] = new NClusterSettings.StatementSettings();
            settings_[l].connectionSettings_ = in_settings_.connectionSettings_;
            settings_[l].hasExecuted_ = false;
            settings_[l].muleStatementContext_ = Mule.getStatementContext(in_settings_.connectionSettings_.muleConnectionContext_);
            planNames[l] = getPlanName();
            // A failure while preparing one statement throws out of the constructor, so the
            // statements after it are not prepared.
            prepare(m_queries[l], planNames[l], settings_[l]);
        }
    }

    public void  prepare(String sqlQuery, String planName, NClusterSettings.StatementSettings in_settings_)throws ErrorException{
        String query2Send = sqlQuery;
        ((NClusterConnection)statement_.getParentConnection()).setMuleConnectionAttrs();
        statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare",
            "ENTER MULE: prepare. Preparing SQL query: \"%s\" as plan \"%s\".");
        // Reads statement property 2 as an int. A positive value wraps SELECT-like text in an
        // outer query with a LIMIT. Zero, negative or unreadable values leave the text unchanged.
        Variant v = statement_.getProperty(2);
        if (v != null ) {
            try {
                int maxRows = v.getInt();
                if (maxRows > 0) {
                    if (isSelect(sqlQuery)) {
                        // Example with a limit of 10: "select a from t;  " loses its trailing
                        // whitespace and one final semicolon, then becomes "SELECT * FROM ( select
                        // a from t ) as _nc_generated_table LIMIT 10 ;".
                        query2Send = query2Send.replaceAll("\\s+$", "");
                        if (query2Send.charAt(query2Send.length()-1) == ';') {
                            query2Send = query2Send.substring(0, query2Send.length()-1);
                        }
                        query2Send = "SELECT * FROM ( " + query2Send + " ) as _nc_generated_table LIMIT " + maxRows + " ;";
                    }
                }
            } catch ( Exception nfe ) {
              nfe.printStackTrace();
            }
        }
        Mule.MuleFetchRet fetchRet = null;
        try
        {
            // Prepares the possibly rewritten text under the plan name; the returned row header
            // tells whether the statement yields columns.
            fetchRet = Mule.prepare(in_settings_.muleStatementContext_, planName,  query2Send);

        } catch (Exception e) {
            throw new MuleException(e);
        }

        if (!Mule.isSuccess(fetchRet.errInfo_)) {
            statement_.getLog().logError("ElteTix", "NCLusterQueryExecutor", "Prepare",
                fetchRet.errInfo_.errorMsg_);
            throw new MuleException(fetchRet.errInfo_);
        }

        statement_.getLog().logDebug("ElteTix", "ADQueryExecutor", "Prepare", "EXIT MULE: prepare");

        statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare", "ENTER MULE: describeParameters");

        // The entry's position matches the plan's index, which execute relies on when it looks up
        // result i.
        if ((null != fetchRet.rowHeader_) && (0 != fetchRet.rowHeader_.length())) {
            result_.addResultSet(new NClusterResultSet(in_settings_, planName, fetchRet));
        } else
            result_.addRowCountResult(new NClusterRowCountResult(in_settings_));
    }

    public void execute(ExecutionContexts paramExecutionContexts, IWarningListener warningListener)throws BadDefaultParamException, ParsingException, ExecutingException,
                                       ErrorException, OperationCanceledException {
        ((NClusterConnection)statement_.getParentConnection()).setMuleConnectionAttrs();
        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "execute");

        // hasExecuted_ is on the caller's settings and is set only after every plan has run.
        if (in_settings_.hasExecuted_)
            cancelExecute();

        // The constructor adds one result per query or throws, so this early return happens only
        // for an empty query array.
        if (0 == result_.getResults().size()) {
            return;
        }

        Mule.MuleErrorInfo errInfo = null;

        // An empty vector is passed as the parameter list, since these plans take no parameters.
        Vector tmp = new Vector();

        Mule.MuleFetchRet fetchRet = null;
        for (int i = 0; i < planNames.length; i++) {
            try {
              errInfo = Mule.execute(settings_[i].muleStatementContext_, planNames[i], tmp);
            }
            catch (Exception e) {
              throw new MuleException(e);
            }
            if (!Mule.isSuccess(errInfo)) {
              throw new MuleException(errInfo);
            }
            statement_.getLog().logInfo("ElteTix", "NClusterQueryExecutor", "execute",
                  "EXIT MULE: execute. Succeeded executing prepared query. Plan name: " + planNames[i] + ".");
            // Result-set entries are not fetched here. Only row-count entries trigger a fetch, and
            // its commandStatus_ is decoded into the update count.
            if (ExecutionResultType.ROW_COUNT.equals(((ExecutionResult)result_.getResults().get(i)).getType())) {
                //In case of DB insert/update a MuleFetchRet object has to be retrieved from Mule
                //to get an update count.

              try {
                    fetchRet = Mule.fetch(settings_[i].muleStatementContext_, settings_[i].connectionSettings_.muleFetchCount_);
                } catch (Exception e) {
                    throw new MuleException(e);
                }
                if (!Mule.isSuccess(fetchRet.errInfo_)) {
                    throw new MuleException(fetchRet.errInfo_);
                }


                // Adds a row-count entry when result_ has none at index i, so the get(i) below has
                // an entry to update.
                if (result_.getResults().size() <= i) {
                  result_.addRowCountResult(new NClusterRowCountResult(settings_[i]));
                }

                ((NClusterRowCountResult)((ExecutionResult)result_.getResults().get(i)).getResult()).setRowCount(PSDecoder.decodeRowCount(fetchRet.commandStatus_));
            }
        }
        // Not reached when any plan fails: the flag then stays unchanged, although the plans
        // before the failure have already run.
        in_settings_.hasExecuted_ = true;
        
    }

    public void close()
    {
    }

    public void cancelExecute()throws ErrorException{
    }

    public void clearCancel()
    {
    }

    public int getNumParams()throws ErrorException    {
        return 0;
    }

    /**
     * Returns an empty list, where the direct executor returns null.
     */
    public ArrayList<ParameterMetadata> getMetadataForParameters()
				throws ErrorException {
		return new ArrayList();
	}

    public ExecutionResults getResults()
    {
      return this.result_;
    }

    public void clearPushedParamData()
            throws ErrorException
            {
    }

    public void pushParamData(int paramInt, ParameterInputValue value)            throws BadDefaultParamException, ErrorException    {
    }

    public void finalizePushedParamData()            throws ErrorException    {
    }

    private String getPlanName(){
        return "multiplan"+ s_planCounter++;
    }
    /**
     * Each pattern must match from the first character, case-insensitively and across newlines:
     * "select", "( select" or "with", each followed by whitespace. Leading whitespace or a comment
     * makes the text count as non-select, so " select 1" returns false.
     */
    private boolean isSelect(String sqlQuery){
        //pattern 1 "select ..."
        boolean select1 = Pattern.matches("(?i)(?s)^select\\s.*", sqlQuery);
        //pattern 2 "(select )..."
        boolean select2 = Pattern.matches("(?i)(?s)^\\(\\s*select\\s.*", sqlQuery);
        //pattern 3 "With "
        boolean select3 = Pattern.matches("(?i)(?s)^with\\s.*", sqlQuery);
        if(select1 || select2 || select3){
            return true;
        }
        return false;
    }


}
