/*
 * Runs one SQL statement for a driver statement through the Mule client calls. The constructor
 * takes a fresh plan name, stores the statement and its settings, and prepares the query right
 * away, so a row-count result or a result set is already in the results list before any execute.
 * Parameter values reach execute either inline in each execution context or earlier through
 * pushParamData, which stores byte chunks by parameter set and parameter number;
 * finalizePushedParamData then joins those chunks and escapes binary data into text. execute turns
 * each context into a vector of strings for Mule; several parameter sets on an INSERT are merged
 * into one multi-row INSERT under a separate plan, and otherwise the prepared plan runs once per
 * set. The hasExecuted_ flag in the shared settings makes the next execute cancel the previous run
 * first.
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
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResultType;
import com.brameto.dsi.dataengine.utilities.ExecutionResults;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.ParameterType;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.dsi.exceptions.BadDefaultParamException;
import com.brameto.dsi.exceptions.ExecutingException;
import com.brameto.dsi.exceptions.OperationCanceledException;
import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.io.UnsupportedEncodingException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class NClusterQueryExecutor implements IQueryExecutor {

    /**
     * Shared by all executors so each one gets a distinct plan name; incrementAndGet keeps the
     * names distinct even when executors are built on several threads, and the first name handed
     * out is plan1.
     */
    private static final AtomicInteger s_planCounter = new AtomicInteger(0);
    private String m_query = null;
    /**
     * Per-statement settings, also handed to every result this executor creates; they hold the
     * Mule statement context, the max row limit and the hasExecuted_ flag.
     */
    private NClusterSettings.StatementSettings settings_ = null;

    /**
     * Read only by getNumParams; while it is false the executor reports zero parameters.
     */
    private boolean isParameterized_ = false;

    private NClusterStatement statement_;
    /**
     * Plan prepared by the constructor; every execute that is not a batch INSERT runs this plan
     * again.
     */
    private String planName_;
    /**
     * Parameter description from the most recent mulePrepare, read by getMetadataForParameters.
     */
    private Mule.MuleParameterDesc paramDesc_;
    /**
     * Prepare reply from the most recent mulePrepare, reused to build a new result set when a
     * query that returns rows is executed.
     */
    private Mule.MuleFetchRet prepareRet = null;

    /**
     * Filled by mulePrepare and rewritten by execute; the type of its first entry decides whether
     * execute fetches a row count.
     */
    private ExecutionResults result_ = new ExecutionResults();
    /**
     * Filled once by getMetadataForParameters and returned as is on later calls.
     */
    private ArrayList<ParameterMetadata> parameters_ = new ArrayList<ParameterMetadata>();
    
    /**
     * Builds the executor and prepares the query at once, so a query that Mule rejects makes
     * construction itself throw.
     */
    public NClusterQueryExecutor(String query,
                                NClusterStatement statement,
								NClusterSettings.StatementSettings inSettins)
   											throws ErrorException {
 	   
 	   planName_ = getPlanName();
 	   this.statement_ = statement;
 	   this.settings_ = inSettins;
 	   m_query = query;
 	   
 	   // prepare reads statement_ and settings_, so this call must stay after the assignments
 	   // above.
 	   prepare(m_query);
    }

    /**
     * Cancels the running query. The newer cancel call is used only when both endpoints report the
     * query-cancellation feature; otherwise the older cancelQuery is used. A thrown exception or a
     * non-success reply becomes a MuleException, and hasExecuted_ is cleared only after a
     * successful cancel.
     */
    @Override
    public void cancelExecute() throws ErrorException {
   	 statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "CancelExecute");
     statement_.getLog().logDebug("ElteTix", "NClusterQueryExecutor", "CancelExecute", "ENTER MULE: cancelQuery");

     Mule.MuleErrorInfo errInfo = null;
     
     try {
         FeatureBitVector.FeatureExists featureExists =
         Mule.isFeatureSupportedByBothEndpoints(settings_.muleStatementContext_,
    		 FeatureBitVector.FeatureSet.QUERY_CANCELLATION);
    	 
    	 if( featureExists == FeatureBitVector.FeatureExists.FEATURE_EXISTS )
    	 {
    		 statement_.getLog().logInfo("ElteTix", "NClusterQueryExecutor", "CancelExecute", "Feature is supported");
    		 errInfo = Mule.handleCancelQuery(settings_.muleStatementContext_);

    	 } else {
    		 statement_.getLog().logInfo("ElteTix", "NClusterQueryExecutor",
    				 "CancelExecute", "Pre-6.10 cancelQuery implementaion invoked.");
    		 errInfo = Mule.cancelQuery(settings_.muleStatementContext_);
    	 }
     } catch(Exception e){
         throw new MuleException(e);
       }
     
     // A null reply counts as success; only a reply that is present and not successful raises an
     // error.
     if (errInfo != null) {
        if (!Mule.isSuccess(errInfo)) {
            throw new MuleException(errInfo);
        }
     }
     statement_.getLog().logDebug("ElteTix", "NClusterQueryExecutor", "CancelExecute", "EXIT MULE: cancelQuery");
     settings_.hasExecuted_ = false;
    }

    /**
     * Always uses the older cancelQuery call and skips the feature check. execute calls it to stop
     * a previous run before starting another. Errors are handled as in cancelExecute.
     */
    @Override
    public void cancelExecuteInternal()  throws ErrorException {
   	 statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "CancelExecuteInternal");
     statement_.getLog().logDebug("ElteTix", "NClusterQueryExecutor", "CancelExecuteInternal", "ENTER MULE: cancelQuery");

     Mule.MuleErrorInfo errInfo = null;
     try {
		  statement_.getLog().logInfo("ElteTix", "NClusterQueryExecutor",
					  "CancelExecuteInternal",
					  "Pre-6.10 cancelQuery implementaion invoked.");
		  errInfo = Mule.cancelQuery(settings_.muleStatementContext_);
     } catch(Exception e){
         throw new MuleException(e);
       }
     
     if (errInfo != null) {
     if (!Mule.isSuccess(errInfo)) {
         throw new MuleException(errInfo);
     }
     }
     statement_.getLog().logDebug("ElteTix", "NClusterQueryExecutor", "CancelExecuteInternal", "EXIT MULE: cancelQuery");
     settings_.hasExecuted_ = false;
    }

    @Override
    public void clearCancel() {
    }

    /**
     * Left empty, so the call execute makes when there are no results has no effect, and pushed
     * data stays in m_pushedParamData.
     */
    @Override
    public void clearPushedParamData() throws ErrorException {
    }

    @Override
    public void close() {
    }

    /**
     * Applies the connection attributes, copies the max-rows property into the settings, then
     * prepares the query under this executor's own plan name.
     */
    @Override
    public void prepare(String inSqlQuery) throws ErrorException {

    // Apply the connection attributes before talking to Mule.
    ((NClusterConnection)statement_.getParentConnection()).setMuleConnectionAttrs();

    statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare",
            "ENTER MULE: prepare. Preparing SQL query: \"%s\" as plan \"%s\".");

    	// For max rows
		Variant temp = statement_.getProperty( 2 );
		// The value is stored as settings_.maxRow; if it cannot be read as an int, the stack trace
		// is printed and maxRow keeps its previous value.
		if( temp != null ) {
			try {
				int maxRows = temp.getInt();
				settings_.maxRow = maxRows;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		mulePrepare(inSqlQuery,planName_);
    }

    /**
     * Prepares a query under the given plan name, describes its parameters, and appends one result
     * to result_: a row-count result when the reply has no row header, and a result set otherwise.
     * It appends rather than replaces, which is why execute clears result_ before preparing the
     * batch plan.
     */
    public void mulePrepare(String inSqlQuery,String planName) throws ErrorException
    {
    	Mule.MuleFetchRet execRet = null;
    	 try {
    		 execRet = Mule.prepare(settings_.muleStatementContext_, planName, inSqlQuery);
    	 }
    	 catch(Exception e)
    	  {
    		 // The query, plan name and context are logged before the exception is wrapped, so the
    		 // failing input is on record.
    		 statement_.getLog().logError("ElteTix", "NCLusterQueryExecutor", "mulePrepare", "sql:" + inSqlQuery + ",planName:" + planName + ",statementContext:" + settings_.muleStatementContext_);
    		 throw new MuleException(e);
    	  }

    	 if (!Mule.isSuccess(execRet.errInfo_))
    	  {
    		 statement_.getLog().logError("ElteTix", "NCLusterQueryExecutor", "mulePrepare", execRet.errInfo_.errorMsg_);
    	      throw new MuleException(execRet.errInfo_);
    	  }

    	  statement_.getLog().logDebug("ElteTix", "ADQueryExecutor", "Prepare", "EXIT MULE: prepare");
    	  statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare", "ENTER MULE: describeParameters");

    	  // Kept so execute can later build a new result set from this reply.
    	  prepareRet = execRet;

    	  try {
    			 paramDesc_ = Mule.describeParameters(settings_.muleStatementContext_, planName);
    		}
    		catch(Exception e)
    		 {
    			 throw new MuleException(e);
    	    }

    	 	statement_.getLog().logDebug("ElteTix", "ADQueryExecutor", "Prepare", "EXIT MULE: describeParameters");

    	    if (!Mule.isSuccess(paramDesc_.errInfo_))
    	 	{
    	        throw new MuleException(paramDesc_.errInfo_);
    	 	}

    	    statement_.getLog().logInfo("ElteTix", "ADQueryExecutor", "Prepare", "Succeeded preparing SQL query: "
    	    		+ planName + "." + paramDesc_.numParams_ + " parameters described.");
    	    
    	    // With no row header there are no columns to return, so a row-count result takes the
    	    // place of a result set.
    	    if (null == execRet.rowHeader_ || 0 == execRet.rowHeader_.length()) {
    	    	result_.addRowCountResult(new NClusterRowCountResult(this.settings_));
    	    }
    	    else {
    		    result_.addResultSet(new NClusterResultSet(this.settings_, planName, execRet));
    	    }
    }
    /**
     * Runs the named prepared plan with the given string parameters; a thrown exception or a
     * non-success reply becomes a MuleException.
     */
    public void muleExecute(String planName ,Vector<String> params) throws ErrorException
    {
    	  statement_.getLog().logInfo("ElteTix",
					  "NClusterQueryExecutor",
				      "execute",
				      "ENTER MULE: execute. Plan name: " + planName_ + ".");

	      // Set before the Mule call, so it stays set even if execution fails, and the next
	      // execute will then cancel first.
	      settings_.hasExecuted_ = true;
	      Mule.MuleErrorInfo errInfo = null;

	      try {
	    	  errInfo = Mule.execute(settings_.muleStatementContext_, planName, params);
	      }
	      catch(Exception e) {
	    	  throw new MuleException(e);
	      }

	      if (!Mule.isSuccess(errInfo)) {
	         throw new MuleException(errInfo);
	      }

	      statement_.getLog().logInfo("ElteTix",
						  "NClusterQueryExecutor",
					      "execute",
					      "EXIT MULE: execute. Succeeded executing prepared query. Plan name: " + planName_ + ".");

    }
    
    /**
     * Runs the prepared statement once per execution context. An INSERT with more than one context
     * is rewritten into a single multi-row INSERT and run once. Other statements run the prepared
     * plan for each context: a row-count statement gets one row count per context, and a query
     * returning rows has a fresh result set swapped in.
     */
    @Override
    public void execute(ExecutionContexts contexts, IWarningListener warningListener) throws BadDefaultParamException,
            ParsingException, ExecutingException, ErrorException, OperationCanceledException {

    	// Apply the connection attributes before talking to Mule.
        ((NClusterConnection)statement_.getParentConnection()).setMuleConnectionAttrs();

        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "execute");
        // A previous run that left hasExecuted_ set is cancelled first; if that cancel fails, this
        // execute is aborted.
        if(settings_.hasExecuted_) {
     	   cancelExecuteInternal();
        }
        
        // When nothing was prepared into result_, execute returns without calling Mule.
        if(0 == result_.getResults().size()) {
     	   clearPushedParamData();
     	   return;
        }
        
        // constructMuleParameters looks up pushed data under i+1, so the first context matches
        // parameter set 1.
        int i = 0;
        Iterator<ExecutionContext> iterator = contexts.contextIterator();


        /*
        * Batch insertion is done as one multi-row insert if there is more
        * than one parameter set and it is an insert query.
        */
        if (contexts.getCount() > 1
            && m_query.toLowerCase().trim().startsWith("insert")) {
        	
        	// Collects every set's values in context order, matching the order of the placeholders
        	// in the rewritten statement.
        	Vector<String> newParams = new Vector<String>();
        	StringBuffer newInsertBase = new StringBuffer();
        	
        	// The cut point is just past the first "values" in the lower-cased text. For "INSERT
        	// INTO t VALUES (?,?);" it is 14+6=20, so the base is "INSERT INTO t VALUES" and the
        	// repeated part is " (?,?)".
        	int endofvalues = m_query.toLowerCase().indexOf("values") + "values".length();
        	
        	newInsertBase.append(m_query.substring(0, endofvalues));
        	
        	// find the last semicolon. If not there take the whole string.
        	
        	int semicolon = m_query.lastIndexOf(';');
        	String repeatedString = null;
        	// Text from the last semicolon onward is dropped; without a semicolon, everything
        	// after VALUES is repeated.
        	if (semicolon > -1) {
        		repeatedString = m_query.substring(endofvalues, semicolon);
        	}
        	else {
        		repeatedString = m_query.substring(endofvalues, m_query.length());
        	}
        	
        	
        	// Each copy except the first gets a leading comma. With three contexts the text
        	// becomes "INSERT INTO t VALUES (?,?), (?,?), (?,?)", and newParams holds six values
        	// in set order.
        	while (iterator.hasNext()) {
  
        		
                ExecutionContext executionContext = iterator.next();
  
                Vector<String> params = constructMuleParameters(executionContext, i+1);
                
                newParams.addAll(params);

                if(i == 0)
        		  newInsertBase.append(repeatedString);
                if(i > 0)
        		  newInsertBase.append(",").append(repeatedString);
                
                i++;           
                
        	}
        	
        	// Drops the result from the constructor's prepare; mulePrepare on the merged text then
        	// appends the single result that the cast below reads as a row count.
        	result_.getResults().clear();
        	// Batch plans get their own time-based name, so the plan the constructor prepared
        	// under planName_ is not overwritten.
        	String batchPlanName = getBatchInsertPlanName();

        	mulePrepare(newInsertBase.toString(),batchPlanName);

        	muleExecute(batchPlanName,newParams);
        	
        	// The command status returned by this fetch is decoded into the row count of the
        	// merged INSERT.
        	Mule.MuleFetchRet fetchRet = null;
		    try {
		        fetchRet = Mule.fetch(this.settings_.muleStatementContext_, this.settings_.connectionSettings_
                        .muleFetchCount_, m_query);
		    } catch(Exception e) {
		        throw new MuleException(e);
		    }

		    if(!Mule.isSuccess(fetchRet.errInfo_))
		      {
		        throw new MuleException(fetchRet.errInfo_);
		      }

		      ((NClusterRowCountResult)result_.getResults().get(0).getResult()).
		        setRowCount(PSDecoder.decodeRowCount(fetchRet.commandStatus_));

		      // The batch path ends here, so the per-context loop below does not run for it.
		      return;
        }
        else
        {        
        	// Each context runs the same prepared plan with its own parameter strings.
        	while (iterator.hasNext()) {
  
                ExecutionContext executionContext = iterator.next();
  
                Vector<String> params = constructMuleParameters(executionContext, i+1);

		Mule.MuleFetchRet fetchRet = null;
                muleExecute(planName_,params);
                
                // Only the first result's type is checked; mulePrepare chose it from the prepare
                // reply.
                if(ExecutionResultType.ROW_COUNT.equals(result_.getResults().get(0).getType()))
                {
		    try {
		        fetchRet = Mule.fetch(this.settings_.muleStatementContext_, this.settings_.connectionSettings_
                        .muleFetchCount_, m_query);
		    } catch(Exception e) {
		        throw new MuleException(e);
		    }

		    if(!Mule.isSuccess(fetchRet.errInfo_))
		      {
		        throw new MuleException(fetchRet.errInfo_);
		      }
                    // Result 0 comes from prepare, so from the second context on a new row-count
                    // result is appended; three contexts leave three row counts, one per parameter
                    // set.
                    if(result_.getResults().size() <= i)
                        result_.addRowCountResult(new NClusterRowCountResult(settings_));
		    ((NClusterRowCountResult)result_.getResults().get(i).getResult()).
		      setRowCount(PSDecoder.decodeRowCount(fetchRet.commandStatus_));
                }
                else
                {
                        // For a query that returns rows, result_ is reset to one new result set
                        // built from the prepare reply, so it holds one result set after each pass
                        // rather than one per context.
                        result_.getResults().clear();
                        result_.addResultSet(new NClusterResultSet(this.settings_, planName_, prepareRet));
                }
                i++;
        	}
        }
    }

    private String getBatchInsertPlanName()
    {
    	return "batchinsert" + System.currentTimeMillis();
    }
  
    /**
     * Converts one context's inputs into Mule parameter strings in input order. Pushed values come
     * from m_pushedParamData for this set, defaults become an empty string, nulls become null,
     * character data is passed as is, binary data is escaped by convertData, and any other value
     * goes through toString.
     */
    private Vector<String> constructMuleParameters(ExecutionContext context, int in_paramsetNum) throws ErrorException {
  
    	Vector<String> params = new Vector<String>();
  
        ArrayList<ParameterInputValue> inputs = context.getInputs();
  
        for (int i = 0; i < inputs.size(); i++) {
  
            ParameterInputValue inputValue = inputs.get(i);
  
            if (inputValue.isPushed()) {

            	// Reads only the first chunk, which after finalizePushedParamData is the merged
            	// and converted one.
            	List<PushedParamData> paramDataList =
                m_pushedParamData.get(in_paramsetNum).get(inputValue.getMetadata().getParameterNumber());
            	
            	if (paramDataList.get(0).getData() != null) {
            		byte[] data = paramDataList.get(0).getData();
            		try {
            			// Only the first getLength() bytes are decoded, because a converted buffer
            			// can be larger than its content.
            			params.add(new String(data, 0, paramDataList.get(0).getLength(), "UTF-8"));
            		} catch (UnsupportedEncodingException e) {
            			throw new MuleException(e);
            		}
            	}
            	else {
            		params.add(null);
            	}
            }
            else if (inputValue.isDefaultValue()) {
            	// A default value is sent as an empty string, whereas a null is sent as null.
            	params.add("");
            } else if (inputValue.isNull()) {	
            	params.add(null);
            } 
            else {
            	
            	try {
            		if (inputValue.getMetadata().getTypeMetadata().isCharacterType()) 
            			params.add(inputValue.getData().getVarChar());
            		else if (TypeUtilities.isBinaryType(inputValue.getMetadata().getTypeMetadata().getType())) {
            			byte[] bin = inputValue.getData().getBinary();
            			// Each byte expands to at most four output bytes, plus one byte for the
            			// terminating zero. For bytes 0x41, 0x27, 0x0A the output is A\047\012
            			// plus the zero, length 10, and length - 1 leaves a 9-character string.
            			byte[] converted = new byte[bin.length * 4 + 1];
            			int length = convertData(bin, bin.length,
            					inputValue.getMetadata().getTypeMetadata().getType(), converted);
            			params.add(new String(converted, 0, length - 1, "UTF-8"));
            		}
            		else 
            			params.add(inputValue.getData().getObject().toString());
            	}
            	catch(Exception e)
            	{
            		throw new MuleException(e);
            	}
            }
        }
        return params;
    }

    /**
     * For every parameter of every set, joins the pushed chunks into one and rewrites
     * non-character data as escaped text tagged VARCHAR, so constructMuleParameters can read a
     * single ready chunk.
     */
    @Override
    public void finalizePushedParamData() throws ErrorException {

        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "finalizePushedParamData");
        

        // No data was pushed.
        if (m_pushedParamData == null) {
            return;
        }

        for (Map<Integer,  List<PushedParamData>> setmapIter : m_pushedParamData.values()) {

        	for (List<PushedParamData> mapIter : setmapIter.values()) {


                // A parameter entry with no chunks is reported as a data error.
                if (mapIter.size() == 0) {
                    // No data, strange.
                    throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
                }

                // Chunks are joined only when each one has the first chunk's type and that type is
                // character or binary.
                if (mapIter.size() > 1) {

                    // Pushed multiple chunks of data. Concatenate them.
                    int sqlType = mapIter.get(0).getSqlType();
                    int totalSize = 0;

                    for (PushedParamData listIter : mapIter) {

                        if (listIter.getSqlType() != sqlType) {
                            throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
                        }

                        if (!TypeUtilities.isCharacterOrBinaryType(listIter.getSqlType())) {
                            throw new NClusterException(NClusterMessageKey.AD_CANT_PUSH_FIXED_LENGTH_DATA_IN_PARTS.name());
                        }

                        // Rejects the value when adding this chunk would take the total past
                        // 4294967295 bytes, the largest unsigned 32-bit count.
                        if (4294967295L - listIter.getLength() < totalSize) {
                            throw new NClusterException(NClusterMessageKey.AD_PUSHED_PARAM_DATA_TOO_LARGE.name());
                        }

                        totalSize += listIter.getLength();
                    }

                    byte[] newData = new byte[totalSize];
                    int offset = 0;
                    for (PushedParamData listIter : mapIter) {
                        // Chunks without data add nothing to the buffer; pushParamData gives such
                        // chunks a length of 0.
                        if(listIter.getData() == null)
                            continue;
                        System.arraycopy(listIter.getData(), 0, newData, offset, listIter.getLength());
                        offset += listIter.getLength();
                    }

                    // The list is replaced by a single merged chunk; for example, chunks of 3 and
                    // 5 bytes become one 8-byte chunk.
                    mapIter.clear();
                    PushedParamData newParamData = new PushedParamData();
                    newParamData.setData(newData);
                    newParamData.setLength(totalSize);
                    newParamData.setSqlType(sqlType);
                    mapIter.add(newParamData);
                }

                // Convert to string, if necessary.
                PushedParamData paramData = mapIter.get(0);
                // A lone chunk skips the checks above, so a type that is neither character nor
                // binary fails only here, inside convertData. Binary data becomes a
                // zero-terminated buffer whose stored length counts the zero; two bytes that both
                // need escaping give 2*4+1 = 9.
                if (!TypeUtilities.isCharacterType(paramData.getSqlType())) {

                    // Must be a binary type.
                    byte[] convertedData = new byte[((paramData.getLength() * 4) + 1)];

                    int convertedLength = convertData(paramData.getData(), paramData.getLength(),
                        paramData.getSqlType(),
                        convertedData);

                    paramData.setLength(convertedLength);
                    paramData.setData(convertedData);

                    // No need to track type any longer.
                    paramData.setSqlType(Types.VARCHAR);
                }

                }
        }

    }

    /**
     * Escapes binary bytes into out_convertedBuffer and returns the number of bytes written,
     * including the terminating zero. The caller must size the buffer to at least in_length * 4 +
     * 1. Any failure, whether a non-binary type or a buffer that is too small, is reported as
     * AD_DATA_ERROR.
     */
    private int convertData(byte[] in_paramData, int in_length,
        int in_sqlType, byte[] out_convertedBuffer) throws ErrorException {

        int out_convertedLength = 0;
        try {
            if (!TypeUtilities.isBinaryType(in_sqlType)) {
                throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
            }
            int sourceData = 0;
            int endSourceData = sourceData + in_length;
            int convertBuffer = 0;

            // Printable ASCII bytes are copied as they are. Quotes, backslashes
            // and all other bytes take four bytes in the output, starting
            // with a backslash.
            for (; sourceData < endSourceData; sourceData++) {

                // Default comes first so printable bytes break out early, while every other byte
                // falls through to the escape shared with the quote and backslash cases.
                switch (in_paramData[sourceData]) {
                default:

                    if (in_paramData[sourceData] > 31 && in_paramData[sourceData] < 127) {
                        out_convertedBuffer[convertBuffer] = in_paramData[sourceData];
                        convertBuffer++;
                        break;
                    }
                    // fall through
                case 0x27:  // '\''
                case 0x5C:  // '\\'

                    out_convertedBuffer[convertBuffer + 0] = 0x5C;  // '\\'
                    // The three digits are the byte's octal value, and masking each shift keeps
                    // negative bytes in range, so 0xFF becomes \377 and a quote becomes \047.
                    out_convertedBuffer[convertBuffer + 1] = (byte) ('0' + ((in_paramData[sourceData] >> 6) & 3));
                    out_convertedBuffer[convertBuffer + 2] = (byte) ('0' + ((in_paramData[sourceData] >> 3) & 7));
                    out_convertedBuffer[convertBuffer + 3] = (byte) ('0' + (in_paramData[sourceData] & 7));
                    convertBuffer += 4;
                    break;
                }
            }

            // Terminate the string.
            out_convertedBuffer[convertBuffer] = 0;
            convertBuffer++;
            out_convertedLength = convertBuffer;
        } catch (Exception e) {
            throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());

        }
        return out_convertedLength;
    }

    /**
     * Builds parameter metadata from the described parameters on the first call that finds any,
     * then returns the cached list on later calls; with zero described parameters the list stays
     * empty.
     */
    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
    	if (paramDesc_.numParams_ > 0 && this.parameters_.isEmpty() == true) {
			Vector<Mule.ParamDescription> params = paramDesc_.params_;

			// Map the list of parameters given in the query string to a list
			// of ParameterMetadata objects.
			for (int i = 0; i < params.size(); i++) {
				final Mule.ParamDescription desc = params
						.get(i);
				ParameterType paramType = null;

				final int dataType = desc.paramType_;
				// An unknown mode is treated as input; a mode outside these cases leaves paramType
				// null.
				switch (desc.paramMode_) {
				case PARAM_MODE_INPUT:
					paramType = ParameterType.INPUT;
					break;
				case PARAM_MODE_OUTPUT:
					paramType = ParameterType.OUTPUT;
					break;
				case PARAM_MODE_INPUT_OUTPUT:
					paramType = ParameterType.INPUT_OUTPUT;
					break;
				case PARAM_MODE_UNKNOWN:
					paramType = ParameterType.INPUT;
					break;
				default:
					break;
				}

    			// The server's type code is looked up in the connection's type map, and the
    			// sqlType_ of the match becomes the parameter's SQL type.
    			final NClusterSettings.TypeInfo typeInfo =
    				settings_.connectionSettings_.typeMap_.get(dataType);

    			// Create a ParameterMetadata object for the parameter.
    			final ParameterMetadata paramMeta = new ParameterMetadata(
    					desc.paramPosition_, paramType, typeInfo.sqlType_);
    			paramMeta.setName(desc.paramName_);

			// Add the parameter metadata to the list.
			this.parameters_.add(paramMeta);
		   }
		}

        return parameters_;
    }
  
    @Override
    public int getNumParams() throws ErrorException {
        if (isParameterized_) {
            return NRA_NPARAMS;
        }
        return 0;
    }
  
    @Override
    public ExecutionResults getResults() {
		return result_;
    }

    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> typeMetadataMap) throws ErrorException {
    }

    /**
     * Stores one chunk of a parameter value under its parameter set and parameter number, creating
     * the map and the list on first use. Later pushes for the same parameter append more chunks,
     * which finalizePushedParamData joins.
     */
    @Override
    public void pushParamData(int parameterSet, ParameterInputValue value) throws BadDefaultParamException, ErrorException {

        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "pushParamData");

        final PushedParamData paramData = new PushedParamData();

        paramData.setSqlType(value.getMetadata().getTypeMetadata().getType());

        // If the input is a default value, then it does not have
        // any data associated with it. Set the data object to a
        // single-element byte-array that contains the ASCII value
        // for the empty string.
        if (value.isDefaultValue()) {
            // The type is changed to VARCHAR, so finalizePushedParamData leaves this chunk
            // unescaped whatever the parameter's declared type.
            paramData.setData(new byte[1]);
            paramData.getData()[0] = 0;
            paramData.setLength(1);
            paramData.setSqlType(Types.VARCHAR);
            if (null == m_pushedParamData.get(parameterSet)) {
            	Map<Integer, List<PushedParamData>> map = new HashMap<Integer, List<PushedParamData>>();
            	m_pushedParamData.put(parameterSet, map);
            	List<PushedParamData> dataList = new ArrayList<PushedParamData>();
            	dataList.add(paramData);
            	map.put(value.getMetadata().getParameterNumber(), dataList);
            } else {
            	Map<Integer, List<PushedParamData>> dataMap = m_pushedParamData.get(parameterSet);
            	if (null == dataMap.get(value.getMetadata().getParameterNumber())) {
            		List<PushedParamData> dataList = new ArrayList<PushedParamData>();
                	dataList.add(paramData);
            		dataMap.put(value.getMetadata().getParameterNumber(), dataList);
            	} else {
            		dataMap.get(value.getMetadata().getParameterNumber()).add(paramData);
            	}
            }
            	
        } else {
            paramData.setLength(0);
            paramData.setData(null);
            paramData.setSqlType(value.getMetadata().getTypeMetadata().getType());
            byte[] tempData = null;
            try{
            	// BINARY data keeps its raw bytes, and any other value is stored as the UTF-8
            	// bytes of its string form. If reading the value fails, the stack trace is printed
            	// and a chunk with null data and length 0 is still stored.
            	if( value.getData().getType() == Types.BINARY) {
            			tempData = value.getData().getBinary();
            		}
            	else {
            		tempData = value.getData().getObject().toString().getBytes("UTF-8");
            		}
            } catch( Exception e ) {
            	e.printStackTrace();
            }
            if(tempData != null) {
            	paramData.data = tempData;
            	paramData.setLength(tempData.length);
            }
            if (null == m_pushedParamData.get(parameterSet)) {
            	Map<Integer, List<PushedParamData>> map = new HashMap<Integer, List<PushedParamData>>();
            	m_pushedParamData.put(parameterSet, map);
            	List<PushedParamData> dataList = new ArrayList<PushedParamData>();
            	dataList.add(paramData);
            	map.put(value.getMetadata().getParameterNumber(), dataList);
            } else {
            	Map<Integer, List<PushedParamData>> dataMap = m_pushedParamData.get(parameterSet);
            	if (null == dataMap.get(value.getMetadata().getParameterNumber())) {
            		List<PushedParamData> dataList = new ArrayList<PushedParamData>();
                	dataList.add(paramData);
            		dataMap.put(value.getMetadata().getParameterNumber(), dataList);
            	} else {
            		dataMap.get(value.getMetadata().getParameterNumber()).add(paramData);
            	}
            }
        }

    }

    private static final int NRA_NPARAMS = 3;
    /**
     * Produces plan1, plan2 and so on, counted across all executors.
     */
    private String getPlanName() {
    	String planName = "";
    	planName = "plan" + s_planCounter.incrementAndGet();
    	return planName;
    }
    
  
    // PushParamData
    //
    public class PushedParamData {
        int sqlType;
        /**
         * Number of valid bytes at the start of data; after binary conversion the buffer is larger
         * than its content, and length includes the terminating zero.
         */
        int length;
        /**
         * Null when a pushed value could not be read, in which case length is 0.
         */
        byte[] data;
        public int getSqlType() {
            return sqlType;
        }
        public void setSqlType(int sqlType) {
            this.sqlType = sqlType;
        }
        public int getLength() {
            return length;
        }
        public void setLength(int length) {
            this.length = length;
        }
        public byte[] getData() {
            return data;
        }
        public void setData(byte[] data) {
            this.data = data;
        }
    }
    /**
     * Pushed chunks keyed first by parameter set, then by parameter number. pushParamData fills
     * it, finalizePushedParamData merges the lists in place, and constructMuleParameters reads it;
     * no method here removes map entries.
     */
    private Map<Integer,  Map<Integer, List<PushedParamData>>> m_pushedParamData =
    	new HashMap<Integer, Map<Integer, List<PushedParamData>>>();

}
