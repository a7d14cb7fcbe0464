/*
 * Prepares several SQL statements while being constructed, then runs them in order when execute is
 * called. Each query gets its own StatementSettings with a new Mule statement context from the
 * shared connection, a cursor name built from the caller's cursor plus the query index, and a plan
 * name from a static counter. prepare() may rewrite SELECT-like queries with a LIMIT taken from
 * statement property 2, prepares the plan, and appends a result-set or row-count entry to result_.
 * execute() runs every plan, fetches to fill in row counts for row-count entries, and then marks
 * the caller's settings as executed. Index i links m_queries, planNames, settings_ and the entries
 * in result_.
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
import com.brameto.dsi.dataengine.utilities.ExecutionResultType;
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
import java.util.Vector;
import java.util.regex.Pattern;

public class 
NClusterMultiQueryExecutor implements IQueryExecutor {
	
	
	/**
	 * Shared by every instance, so plan names stay distinct across executors. Post-increment makes
	 * the first name multiplan0, then multiplan1, and so on.
	 */
	private static int s_planCounter = 0;
		
	/**
	 * The query to execute with this result set.
	 */
	private String[] m_queries = null;
	
	/**
	 * The caller's settings. Their connection settings are shared into each per-query entry, their
	 * cursor name is the base for the per-query cursor names, and their hasExecuted_ flag is read
	 * and set by execute().
	 */
	private NClusterSettings.StatementSettings in_settings_ = null;
	/**
	 * One entry per query, each holding its own statement context.
	 */
	private NClusterSettings.StatementSettings[] settings_ = null;
	
	/**
	 * Reference to the current statement that created this result set.
	 */
	private NClusterStatement statement_;
        
        /**
         * Plan name for each query, in the same order as m_queries.
         */
        private String[] planNames;

	private ExecutionResults result_ = new ExecutionResults();
	
	/**
	 * Construct the data engine instance for the query executor class for the sql queries.
	 * @throws ErrorException 
	 */
	public NClusterMultiQueryExecutor(String[] querys, 
			NClusterStatement statement, NClusterSettings.StatementSettings inSettins) throws ErrorException {
        statement_ = statement;
        in_settings_ = inSettins;
        m_queries = querys;
		// An empty query array produces no plans and no results, so execute() returns early.
		planNames = new String[m_queries.length];
        settings_ = new NClusterSettings.StatementSettings[m_queries.length];
        
        for (int i=0;i<m_queries.length;i++){
        	this.settings_[i] = new NClusterSettings.StatementSettings();
			this.settings_[i].connectionSettings_ = in_settings_.connectionSettings_;
	        this.settings_[i].hasExecuted_ = false;
	        this.settings_[i].muleStatementContext_ = Mule.getStatementContext(in_settings_.connectionSettings_.muleConnectionContext_);
	        // For example, a caller cursor "c1" with i = 2 gives the cursor name "c1_2".
	        Mule.setCursorName(this.settings_[i].muleStatementContext_, in_settings_.muleStatementContext_.cursor() + "_" + i);
	        this.planNames[i] = getPlanName();
            // Queries are prepared in order. A failure stops the constructor, so later queries are
            // never prepared.
            prepare(this.m_queries[i], this.planNames[i], this.settings_[i] );
        }
        
	}

	public void prepare(String inSqlQuery, String planName_, NClusterSettings.StatementSettings stmtSettings) throws ErrorException {
                
		Mule.MuleFetchRet execRet = null;
 	 	((NClusterConnection) statement_.getParentConnection()).setMuleConnectionAttrs();
		statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare", "ENTER MULE: prepare. Preparing SQL query: \"%s\" as plan \"%s\".");

        {
            // Property 2 holds the maximum number of rows
            Variant maxRowsVar = statement_.getProperty(2);
            // Property 2 holds the row limit. A null value or a value of 0 or less leaves the
            // query unchanged.
            if (maxRowsVar != null) {
                try {
                    final int maxRows = maxRowsVar.getInt();
                    if (maxRows > 0) {
                        if (isSelect(inSqlQuery)) {
                            //Here inSqlQuery should be a simple select query.
                            //We need to rewrite it to reduce the number of rows
                            //in the result.
                            inSqlQuery = inSqlQuery.trim();
                            // The query is trimmed first, so "select a from t ; " loses its
                            // semicolon. With maxRows 50 the result is "SELECT * FROM ( select a
                            // from t ) as _nc_generated_table LIMIT 50 ;".
                            if(inSqlQuery.charAt(inSqlQuery.length()-1) == ';'){
                                //Remove the ending ;
                                inSqlQuery = inSqlQuery.substring(0, inSqlQuery.length()-1);
                            }
                            //SELECT * FROM ( <query> ) as _nc_generated_table LIMIT <maxRows> ;
                            inSqlQuery = "SELECT * FROM ( "+
                                    inSqlQuery + " ) "+
                                    "as _nc_generated_table "+
                                    "LIMIT "+maxRows+" ;";
                        }
                    }
                } catch (Exception e) {
                    // If reading the limit throws, the error is only printed and the query is
                    // prepared without a LIMIT.
                    e.printStackTrace();
                }
            }
        }

		try {
			// The returned rowHeader_ decides below whether this query produces rows or only a row
			// count.
			execRet = Mule.prepare(stmtSettings.muleStatementContext_, planName_, inSqlQuery);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		if (!Mule.isSuccess(execRet.errInfo_)) {
			
			statement_.getLog().logError("ElteTix", "NCLusterQueryExecutor", "Prepare", execRet.errInfo_.errorMsg_);
			throw new MuleException(execRet.errInfo_);
		}
		statement_.getLog().logDebug("ElteTix", "ADQueryExecutor", "Prepare", "EXIT MULE: prepare");

		statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare", "ENTER MULE: describeParameters");
        
		/*
		 * When the result of the query is a RowCount, the rowHeader is either
		 * null or empty
		 */ 
		if ((null != execRet.rowHeader_) && (0 != execRet.rowHeader_.length())) {
		// Result sets keep their plan name. A row-count entry is a placeholder whose count is
		// filled in by execute().
		result_.addResultSet(new NClusterResultSet(stmtSettings, planName_, execRet));
		}
		else {
			result_.addRowCountResult(new NClusterRowCountResult(stmtSettings));
		}
        
	}

	@Override
	public void cancelExecute() throws ErrorException {
		
		
	}

	public void cancelExecuteInternal() throws ErrorException {
		
	}

	@Override
	public void clearCancel() {
		
	}

	@Override
	public void close() {
	}

	@Override
	public void execute(ExecutionContexts contexts,
			IWarningListener warningListener) throws BadDefaultParamException,
			ParsingException, ExecutingException, ErrorException,
			OperationCanceledException {
		
		((NClusterConnection) statement_.getParentConnection()).setMuleConnectionAttrs();
		statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "execute");
		// If the caller's statement has already run, cancelExecuteInternal is called before
		// running again.
		if (in_settings_.hasExecuted_) {
			this.cancelExecuteInternal();
		}
		
		if (0 == result_.getResults().size()) {
			return;
		}
		
		Mule.MuleFetchRet fetchRet = null;
		// Always an empty parameter list, because no parameter data is kept.
		Vector<String> params = new Vector<String>();
		Mule.MuleErrorInfo errInfo = null;
		// Plans run in index order. The first failure throws, so later plans do not run and
		// hasExecuted_ stays unchanged.
		for (int i=0;i<planNames.length;i++) {				
			try {
					errInfo = Mule.execute(settings_[i].muleStatementContext_, planNames[i], params);
                } 
                catch (Exception e) {
                	    throw new MuleException(e);
                }                

                if (!Mule.isSuccess(errInfo)) {
                        throw new MuleException(errInfo);
                }

				statement_.getLog().logInfo("ElteTix", "NClusterQueryExecutor", "execute", "EXIT MULE: execute. Succeeded executing prepared query. Plan name: " + planNames[i] + ".");
	
                // Only row-count entries are fetched here, to read the command status. Result-set
                // entries are not fetched in this method.
                if (ExecutionResultType.ROW_COUNT.equals(result_.getResults().get(i).getType())) {
                    try {
                        fetchRet = Mule.fetch(settings_[i].muleStatementContext_, settings_[i].connectionSettings_.muleFetchCount_, m_queries[i]);
                    } catch (Exception e) {
                        throw new MuleException(e);
                    }
                    if (!Mule.isSuccess(fetchRet.errInfo_)) {
                        throw new MuleException(fetchRet.errInfo_);
                    }
					if (result_.getResults().size() <= i){//no result stored yet for this query
						result_.addRowCountResult(new NClusterRowCountResult(settings_[i]));					
					}
					((NClusterRowCountResult) result_.getResults().get(i).getResult()).setRowCount(PSDecoder.decodeRowCount(fetchRet.commandStatus_));
                }
		}
		
		
		// Set only after every plan has executed without error.
		in_settings_.hasExecuted_ = true;
		
	}

	@Override
	public int getNumParams() throws ErrorException {
		return 0;
	}

	@Override
	public ArrayList<ParameterMetadata> getMetadataForParameters()
			throws ErrorException {
		// Returns an empty list, not null.
		return new ArrayList<ParameterMetadata>();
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
	
	@Override
	public ExecutionResults getResults() {
		
		return this.result_;
	}
	
	private String getPlanName() {
		String planName = "multiplan";
		
		planName += NClusterMultiQueryExecutor.s_planCounter++;
		
		return planName;
	}
	
	/**
	 * Matching is case-insensitive, and dot also matches newlines. The text must start with
	 * "select", "(" then optional whitespace and "select", or "with", each followed by whitespace.
	 * Leading whitespace makes the match fail, so " select 1" gives false, while "SELECT\n1" gives
	 * true.
	 */
	private boolean isSelect(String queryString)
    {
        boolean b1 = Pattern.matches("(?i)(?s)^select\\s.*", queryString);
        boolean b2 = Pattern.matches("(?i)(?s)^\\(\\s*select\\s.*", queryString);
        boolean b3= Pattern.matches("(?i)(?s)^with\\s.*", queryString);

        if (b1 || b2 || b3){
            return true;
        }
        else{
            return false;
        }
    }

}
