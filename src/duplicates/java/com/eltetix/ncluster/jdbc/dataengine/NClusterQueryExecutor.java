/*
 * Runs SQL against the cluster through the Mule client for one statement: the constructor prepares
 * the query under a plan name unique within the process, describes its parameters and records
 * either a row-count result or a result set in result_. execute then sends each parameter set as a
 * vector of strings and fetches the command status to fill row counts. For an INSERT with several
 * parameter sets, it instead rewrites the query into one multi-row insert under a separate plan
 * and runs that once. Parameter values come either inline in each ExecutionContext or in chunks
 * through pushParamData, which finalizePushedParamData merges and converts before execute reads
 * them. The settings object is shared state: it holds the Mule statement context used by every
 * call and the hasExecuted_ flag that makes a new execute cancel the previous run first.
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
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.ExecutionResultType;
import com.brameto.dsi.dataengine.utilities.ExecutionResults;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.ParameterType;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance serves one SQL text: m_query and planName_ are set only by the constructor, while
 * result_ is rebuilt by later calls.
 */
public class NClusterQueryExecutor implements IQueryExecutor {
    /**
     * Shared by every executor in the process; getPlanName increments it atomically, so concurrent
     * constructors still receive distinct plan names.
     */
    private final static AtomicInteger s_planCounter = new AtomicInteger(0);
    /**
     * Kept so that execute can detect a leading INSERT and split the text around its VALUES clause
     * when batching.
     */
    private String m_query = null;
    /**
     * Statement-level state shared with the result objects: the Mule statement context passed to
     * every Mule call, the maxRow limit and the hasExecuted_ flag.
     */
    private NClusterSettings.StatementSettings settings_ = null;
    private boolean isParameterized_ = false;

    /**
     * Parent statement object.
     */
    private NClusterStatement statement_;

    /**
     * Plan name associated with the query.
     */
    private String planName_;

    /**
     * Parameter description fetched by describeParameters() after the query is prepared.
     */
    private Mule.MuleParameterDesc paramDesc_;

    /*
     * Return value from prepare()
     */
    private Mule.MuleFetchRet prepareRet = null;

    /**
     * A list of results returned by the cluster.
     */
    private ExecutionResults result_ = new ExecutionResults();

    /**
     * Cache filled on the first call to getMetadataForParameters and returned unchanged by later
     * calls.
     */
    private ArrayList<ParameterMetadata> parameters_ = new ArrayList<ParameterMetadata>();

    /**
     * Parameter data pushed by an application, keyed by parameter set and then by parameter number.
     */
    private Map<Integer, Map<Integer, List<PushedParamData>>> m_pushedParamData = new HashMap<Integer, Map<Integer, List<PushedParamData>>>();

    /**
     * Takes the next plan name, then stores the statement and settings before preparing, because
     * prepare reads the statement's log, properties and parent connection and the settings'
     * statement context; any prepare or describe failure surfaces from the constructor as an
     * ErrorException.
     */
    public NClusterQueryExecutor(final String sql, final NClusterStatement statement,
            final NClusterSettings.StatementSettings settings)
            throws ErrorException {
        super();
        planName_ = getPlanName();
        this.statement_ = statement;
        this.settings_ = settings;
        this.m_query = sql;
        prepare(this.m_query);
    }

    /**
     * Asks the server to stop the current run of this statement, choosing the cancel call by
     * whether both endpoints report the QUERY_CANCELLATION feature. Client exceptions are wrapped
     * in MuleException and a null error info counts as success. hasExecuted_ is cleared only after
     * the cancel succeeds, so a failed cancel leaves the statement marked as running.
     */
    public void cancelExecute() throws ErrorException {
        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "CancelExecute");
        statement_.getLog().logDebug("ElteTix", "NClusterQueryExecutor", "CancelExecute", "ENTER MULE: cancelQuery");
        Mule.MuleErrorInfo info = null;
        try {
            if (Mule.isFeatureSupportedByBothEndpoints(settings_.muleStatementContext_,
                    FeatureBitVector.FeatureSet.QUERY_CANCELLATION) == FeatureBitVector.FeatureExists.FEATURE_EXISTS) {
                statement_.getLog().logInfo("ElteTix", "NClusterQueryExecutor", "CancelExecute",
                        "Feature is supported");
                info = Mule.handleCancelQuery(settings_.muleStatementContext_);
            } else {
                statement_.getLog().logInfo("ElteTix", "NClusterQueryExecutor", "CancelExecute",
                        "Pre-6.10 cancelQuery implementaion invoked.");
                info = Mule.cancelQuery(settings_.muleStatementContext_);
            }

        } catch (Exception e) {
            throw new MuleException(e);
        }

        if (null != info && !Mule.isSuccess(info)) {
            throw new MuleException(info);
        }
        statement_.getLog().logDebug("ElteTix", "NClusterQueryExecutor", "CancelExecute", "EXIT MULE: cancelQuery");

        settings_.hasExecuted_ = false;
    }

    public void clearCancel() {
    }

    public void clearPushedParamData() throws ErrorException {
    }

    public void close() {
    }

    /**
     * Sets the connection attributes, copies the max row property into the settings, then prepares
     * under this executor's own plan name; the resulting entry is appended to result_.
     */
    public void prepare(final String sql) throws ErrorException {
        ((NClusterConnection) statement_.getParentConnection()).setMuleConnectionAttrs();
        statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare",
                "ENTER MULE: prepare. Preparing SQL query: \"%s\" as plan \"%s\".");

        // Statement property 2 carries the maximum row count.
        Variant value = statement_.getProperty(2);
        int maxRow;
        if (value != null) {
            // A property that cannot be read as an int is printed and ignored, which leaves
            // settings_.maxRow at its earlier value.
            try {
                maxRow = value.getInt();
                settings_.maxRow = maxRow;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mulePrepare(sql,planName_);

    }

    /**
     * Prepares sql under planName, describes its parameters and appends one result to result_. A
     * thrown exception and an unsuccessful error info both end in MuleException, and nothing is
     * added to result_ unless both calls succeed.
     */
    public void mulePrepare(final String sql,final String planName) throws ErrorException {
        Mule.MuleFetchRet ret = null;
        try {
            ret = Mule.prepare(settings_.muleStatementContext_, planName, sql);
        } catch (Exception e) {
            statement_.getLog().logError("ElteTix",
                    "NCLusterQueryExecutor",
                    "mulePrepare",
                    "sql:" + sql + ",planName:" + planName + ",statementContext:" + settings_.muleStatementContext_);
            throw new MuleException(e);
        }

        if (!Mule.isSuccess(ret.errInfo_)) {
            statement_.getLog().logError("ElteTix", "NCLusterQueryExecutor", "mulePrepare", ret.errInfo_.errorMsg_);
            throw new MuleException(ret.errInfo_);
        }

        statement_.getLog().logDebug("ElteTix", "ADQueryExecutor", "Prepare", "EXIT MULE: prepare");
        statement_.getLog().logDebug("ElteTix", "NCLusterQueryExecutor", "Prepare", "ENTER MULE: describeParameters");

        // Kept so that execute can build a new result set over the same prepared description after
        // each run.
        prepareRet = ret;

        try {
            paramDesc_ = Mule.describeParameters(settings_.muleStatementContext_, planName);
        } catch (Exception e) {
            throw new MuleException(e);
        }

        statement_.getLog().logDebug("ElteTix", "ADQueryExecutor", "Prepare", "EXIT MULE: describeParameters");

        if (!Mule.isSuccess(paramDesc_.errInfo_)) {
            throw new MuleException(paramDesc_.errInfo_);
        }
        statement_.getLog().logInfo(
                "ElteTix",
                "ADQueryExecutor",
                "Prepare",
                "Succeeded preparing SQL query: " + planName + "." + paramDesc_.numParams_
                        + " parameters described.");

        // A missing or empty row header means the plan returns no rows, so the only result is a
        // row count, which execute fills later from the command status.
        if (null == ret.rowHeader_ || ret.rowHeader_.length() == 0) {
            this.result_.addRowCountResult(new NClusterRowCountResult(this.settings_));
        } else {
            NClusterResultSet resultSet = new NClusterResultSet(settings_, planName, ret);
            result_.addResultSet(resultSet);
        }

    }

    /**
     * Runs an already prepared plan with positional string arguments. hasExecuted_ is set before
     * the call, so it stays true even when the call fails, and the next execute starts by
     * cancelling.
     */
    public void muleExecute(String planName,Vector<String> args) throws ErrorException {
        statement_.getLog().logInfo("ElteTix", "NClusterQueryExecutor", "execute",
                "ENTER MULE: execute. Plan name: " + planName_ + ".");
        settings_.hasExecuted_ = true;

        Mule.MuleErrorInfo info = null;
        try {
            info = Mule.execute(settings_.muleStatementContext_, planName, args);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        if (!Mule.isSuccess(info)) {
            throw new MuleException(info);
        }
        statement_.getLog().logInfo(
                "ElteTix",
                "NClusterQueryExecutor",
                "execute",
                "EXIT MULE: execute. Succeeded executing prepared query. Plan name: " + planName_
                        + ".");
    }
    /**
     * Cancels a run still marked as active, then runs every parameter set in batchContexts. It
     * returns at once when preparation left no result. The batch-insert branch is taken only when
     * there are at least two parameter sets and the trimmed, lower-cased query starts with insert;
     * every other case runs the prepared plan once per set.
     */
    public void execute(final ExecutionContexts batchContexts, final IWarningListener warn)
            throws BadDefaultParamException, ParsingException, ExecutingException, ErrorException,
            OperationCanceledException {
        ((NClusterConnection) statement_.getParentConnection()).setMuleConnectionAttrs();
        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor", "execute");
        if (settings_.hasExecuted_) {
            cancelExecute();
        }

        if (result_.getResults().size() == 0) {
            // Nothing prepared to fill
            clearPushedParamData();
            return;
        }
        int iLoop = 0;

        Iterator iterator = batchContexts.contextIterator();

        // Batched insert: all parameter sets are combined into one multi-row insert
        if (batchContexts.getCount() > 1 && m_query.toLowerCase().trim().startsWith("insert")) {
            //construct sql for insert batch
            Vector<String> params = new Vector<String>();
            StringBuffer buffer = new StringBuffer();
            // Cuts the query at the end of the first occurrence of values in the lower-cased text
            // and keeps everything up to there as the prefix.
            int valueIndex = m_query.toLowerCase().indexOf("values") + "values".length();
            buffer.append(m_query.substring(0, valueIndex));
            // The tuple text runs from there to the last semicolon, or to the end when there is
            // none, so a trailing semicolon is dropped. Example: INSERT INTO t VALUES (?,?); with
            // three sets becomes INSERT INTO t VALUES (?,?), (?,?), (?,?).
            int endIndex = m_query.lastIndexOf(';');
            String value = endIndex > -1?
                    m_query.substring(valueIndex, endIndex) : m_query.substring(valueIndex, m_query.length());

            while (iterator.hasNext()) {
                ExecutionContext context = (ExecutionContext) iterator.next();
                // Arguments of all sets are appended in set order, which matches the order of the
                // repeated placeholders; sets are numbered from 1 so that pushed data can be
                // looked up.
                params.addAll(constructMuleParameters(context, iLoop + 1));
                if(iLoop==0){
                    buffer.append(value);
                }

                if(iLoop>0){
                    buffer.append(",").append(value);
                }
                iLoop++;
            }
            //clear resultsets
            this.result_.getResults().clear();
            // The rewritten text is prepared under its own name, separate from the counter-based
            // plan names.
            String planName = getBatchInsertPlanName();
            mulePrepare(buffer.toString(),planName);
            muleExecute(planName,params);

            Mule.MuleFetchRet fetchRet_ = null;
            try {
                fetchRet_ = Mule.fetch(this.settings_.muleStatementContext_,
                        this.settings_.connectionSettings_.muleFetchCount_);
            } catch (Exception e) {
                throw new MuleException(e);
            }
            if (!Mule.isSuccess(fetchRet_.errInfo_)) {
                throw new MuleException(fetchRet_.errInfo_);
            }
            // The cast relies on mulePrepare having added a row-count result, which it does when
            // the prepared insert has no row header; the decoded command status becomes one count
            // for the whole batch.
            NClusterRowCountResult row = (NClusterRowCountResult) ((ExecutionResult) this.result_.getResults().get(0)).getResult();
            row.setRowCount(PSDecoder.decodeRowCount(fetchRet_.commandStatus_));

        } else {
            // Execute the prepared plan once per parameter set
            while (iterator.hasNext()) {
                ExecutionContext context = (ExecutionContext) iterator.next();

                // Each set runs the original plan; its index is passed 1-based to match the keys
                // used for pushed data.
                Vector<String> params = constructMuleParameters(context, iLoop + 1);
                muleExecute(planName_,params);
                ExecutionResult executionResult_ = (ExecutionResult) this.result_.getResults().get(0);
                // Only the type of the first result decides the path, and that type was fixed when
                // the query was prepared.
                if (ExecutionResultType.ROW_COUNT.equals(executionResult_.getType())) {
                    Mule.MuleFetchRet fetchRet_ = null;
                    try {
                        fetchRet_ = Mule.fetch(this.settings_.muleStatementContext_,
                                this.settings_.connectionSettings_.muleFetchCount_);
                    } catch (Exception e) {
                        throw new MuleException(e);
                    }
                    if (!Mule.isSuccess(fetchRet_.errInfo_)) {
                        throw new MuleException(fetchRet_.errInfo_);
                    }
                    // Keeps one row-count result per parameter set: result i is created on demand
                    // and filled with the count decoded from that run's command status, so three
                    // sets leave three counts.
                    if (result_.getResults().size() <= iLoop) {
                        result_.addRowCountResult(new NClusterRowCountResult(this.settings_));
                    }
                    ((NClusterRowCountResult) ((ExecutionResult) result_.getResults().get(iLoop)).getResult()).setRowCount(PSDecoder
                            .decodeRowCount(fetchRet_.commandStatus_));
                } else {
                    // A query that returns rows keeps a single result set. Each iteration replaces
                    // it with a new one over the same prepared return, so after the loop only the
                    // last set's run is exposed.
                    this.result_.getResults().clear();
                    NClusterResultSet resultSet = new NClusterResultSet(settings_, planName_, prepareRet);
                    result_.addResultSet(resultSet);
                }
                iLoop++;
            }
        }

    }
    /**
     * Names batch plans by the word batchinsert followed by the current time in milliseconds,
     * apart from the plan1, plan2 style names used for ordinary plans.
     */
    private String getBatchInsertPlanName(){
        return "batchinsert"+System.currentTimeMillis();
    }

    /**
     * Turns one parameter set into the positional string arguments that Mule.execute takes, one
     * entry per input in input order. Pushed inputs are looked up by set index and parameter
     * number, and only the first chunk is read, which is why finalizePushedParamData must merge
     * chunks first. Defaults become an empty string, nulls a null entry, character data its text,
     * and binary data an escaped string.
     */
    private Vector<String> constructMuleParameters(final ExecutionContext context, int index)
            throws ErrorException {
        Vector<String> params = new Vector<String>();
        ArrayList<ParameterInputValue> inputs = context.getInputs();
        for (int i = 0; i < inputs.size(); i++) {
            ParameterInputValue param = (ParameterInputValue) inputs.get(i);
            if (param.isPushed()) {
                List<PushedParamData> pushedParamDataList = (List<PushedParamData>) m_pushedParamData
                        .get(index).get(param.getMetadata().getParameterNumber());
                if (pushedParamDataList.get(0).getData() != null) {
                    byte[] temp = (byte[]) pushedParamDataList.get(0).getData();
                    try {
                        // Decodes exactly the recorded length as UTF-8; a value converted by
                        // finalizePushedParamData keeps its terminating zero byte inside that
                        // length.
                        params.add(new String(temp, 0, pushedParamDataList.get(0).getLength(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new MuleException(e);
                    }

                } else {
                    // if the input param is null put a null into params
                    params.add(null);
                }

            } else if (param.isDefaultValue()) {
                params.add("");
            } else if (param.isNull()) {
                params.add(null);
            } else {
                try {
                    if (param.getMetadata().getTypeMetadata().isCharacterType()) {
                        params.add(param.getData().getVarChar());
                    } else if (param.getMetadata().getTypeMetadata().isIntegerType()) {
                        params.add(param.getData().getObject().toString());
                    } else if (TypeUtilities.isBinaryType(param.getMetadata().getTypeMetadata().getType())) {
                        byte[] bin = param.getData().getBinary();
                        // Each byte expands to at most four output bytes, plus one zero
                        // terminator, so length * 4 + 1 always fits.
                        byte[] converted = new byte[bin.length * 4 + 1];
                        int length = convertData(bin, bin.length,
                                param.getMetadata().getTypeMetadata().getType(), converted);
                        // length - 1 drops the zero terminator. For input bytes 0x41 0x27,
                        // convertData writes A\047 and a zero and returns 6, so 5 bytes are kept.
                        params.add(new String(converted, 0, length - 1, "UTF-8"));
                    } else {
                        params.add(param.getData().getObject().toString());
                    }
                } catch (Exception e) {
                    throw new MuleException(e);
                }

            }
        }
        return params;
    }

    /**
     * Prepares pushed data for execute: for every set and parameter it merges several chunks into
     * one and converts non-character values to escaped VARCHAR text. A parameter with an empty
     * chunk list fails with AD_DATA_ERROR.
     */
    public void finalizePushedParamData() throws ErrorException {
        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor",
                "finalizePushedParamData");
        if (null == this.m_pushedParamData) {
            return;
        }

        Collection<Map<Integer, List<PushedParamData>>> collectionParamData = this.m_pushedParamData
                .values();
        Iterator<Map<Integer, List<PushedParamData>>> iteratorParamData = collectionParamData
                .iterator();
        while (iteratorParamData.hasNext()) {
            Map<Integer, List<PushedParamData>> map = iteratorParamData.next();
            Collection<List<PushedParamData>> collection = map.values();
            Iterator<List<PushedParamData>> iterator = collection.iterator();
            while (iterator.hasNext()) {
                List<PushedParamData> list = iterator.next();
                if (list.size() == 0) {
                    throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
                }
                // Chunks may be joined only when all of them share the first chunk's SQL type and
                // that type is character or binary; fixed-length types pushed in parts are
                // rejected.
                if (list.size() > 1) {
                    int sqlType = list.get(0).getSqlType();
                    int length = 0;

                    for (PushedParamData pPData : list) {
                        if (pPData.getSqlType() != sqlType) {
                            throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
                        }

                        if (!TypeUtilities.isCharacterOrBinaryType(pPData.getSqlType())) {
                            throw new NClusterException(
                                    NClusterMessageKey.AD_CANT_PUSH_FIXED_LENGTH_DATA_IN_PARTS.name());
                        }

                        // Checked before each addition, so the running total is compared against
                        // the unsigned 32-bit maximum before the chunk is counted.
                        if ((0xffffffffL - pPData.getLength()) < length) {
                            throw new NClusterException(
                                    NClusterMessageKey.AD_PUSHED_PARAM_DATA_TOO_LARGE.name());
                        }
                        length += pPData.getLength();
                    }

                    byte[] data = new byte[length];

                    int offset = 0;

                    for (PushedParamData pPData : list) {

                        // Chunks without data are skipped; pushParamData gives such chunks length
                        // 0, so the offsets still line up with the total.
                        if (pPData.getData() == null) {
                            continue;
                        }

                        System.arraycopy(pPData.getData(), 0, data, offset, pPData.getLength());
                        offset += pPData.getLength();
                    }
                    // The list is replaced in place by one merged chunk, so the same map entry
                    // that constructMuleParameters reads now holds a single element.
                    list.clear();
                    PushedParamData pushedParamData = new PushedParamData();
                    pushedParamData.setData(data);
                    pushedParamData.setLength(length);
                    pushedParamData.setSqlType(sqlType);
                    list.add(pushedParamData);

                }
                PushedParamData pPData = list.get(0);
                // Non-character data, merged or not, is escaped by convertData and relabelled
                // VARCHAR, and the stored length includes the zero terminator; convertData accepts
                // only binary types and reports AD_DATA_ERROR for any other type.
                if (!TypeUtilities.isCharacterType(pPData.getSqlType())) {
                    byte[] converted = new byte[pPData.getLength() * 4 + 1];
                    int length = convertData(pPData.getData(), pPData.getLength(),
                            pPData.getSqlType(), converted);

                    pPData.setLength(length);
                    pPData.setData(converted);
                    pPData.setSqlType(Types.VARCHAR);
                }

            }

        }

    }

    /**
     * Writes inputData as printable text into outputData and returns the number of bytes written,
     * including a final zero byte. Bytes 32 to 126 are copied unchanged. The quote (39), the
     * backslash (92) and every other byte are written as a backslash and three octal digits, so 39
     * becomes \047 and 0xFF becomes \377. Any failure, including too small an output buffer, is
     * reported as AD_DATA_ERROR.
     */
    private int convertData(byte[] inputData, int inputDataLength, int inputType,
            byte[] outputData) throws ErrorException {
        int indexOutput = 0;
        try {
            if (TypeUtilities.isBinaryType(inputType)) {
                int indexInput = 0;
                int indexInputEnd = indexInput + inputDataLength;
                while (indexInput < indexInputEnd) {
                    switch (inputData[indexInput]) {
                        default:
                            // Java bytes are signed, so values from 0x80 up are negative, fail
                            // this test and fall through to the escape below.
                            if ((inputData[indexInput] > 31) && (inputData[indexInput] < 127)) {
                                outputData[indexOutput] = inputData[indexInput];
                                indexOutput++;
                                break;
                            }
                            // Non-printable bytes are escaped like quotes and backslashes.
                        case 39:
                        case 92:
                            // Escape as a backslash followed by three octal digits.
                            outputData[indexOutput + 0] = '\\';
                            // The top digit needs only two bits because the value is below 256;
                            // the masks also turn a negative byte into the digits of its unsigned
                            // value.
                            outputData[indexOutput + 1] = (byte) ('0' + ((inputData[indexInput] >> 6) & 3));
                            outputData[indexOutput + 2] = (byte) ('0' + ((inputData[indexInput] >> 3) & 7));
                            outputData[indexOutput + 3] = (byte) ('0' + (inputData[indexInput] & 7));
                            indexOutput += 4;
                            break;
                    }
                    indexInput++;
                }
                // Terminate the output string with a zero-value byte.
                outputData[indexOutput] = 0;
                indexOutput++;

            } else {
                throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
            }

        } catch (Exception e) {
            throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
        }
        return indexOutput;
    }

    /**
     * Builds the metadata once from the description fetched at prepare time, converting each
     * described mode and cluster type, and returns the same cached list on later calls; with no
     * described parameters it returns the empty list.
     */
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
        if (paramDesc_.numParams_ > 0 && parameters_.isEmpty()) {
            // There are parameters in the query that requires parameter metadata to be returned.
            Vector params = paramDesc_.params_;
            for (int i = 0;  i < params.size(); i++) {
                Mule.ParamDescription description = (Mule.ParamDescription) params.get(i);
                ParameterType parameterType = null;

                // Convert parameter direction to the one defined by the specification.
                int type = description.paramType_;
                switch (description.paramMode_) {
                 case PARAM_MODE_INPUT :
                     parameterType = ParameterType.INPUT;
                 break;
                 case PARAM_MODE_OUTPUT :
                     parameterType = ParameterType.OUTPUT;
                 break;
                 case PARAM_MODE_INPUT_OUTPUT :
                     parameterType = ParameterType.INPUT_OUTPUT;
                 break;
                 case PARAM_MODE_UNKNOWN :
                     // Input is the safest bet when the mode is unknown.
                     parameterType = ParameterType.INPUT;
                 break;
                }

                // Map the cluster type to its SQL type.
                NClusterSettings.TypeInfo typeInfo = settings_.connectionSettings_.typeMap_.get(type);
                ParameterMetadata metadata =
                    new ParameterMetadata(description.paramPosition_, parameterType, typeInfo.sqlType_);
                metadata.setName(description.paramName_);
                parameters_.add(metadata);
            }
        }
        return parameters_;
    }

    public int getNumParams() throws ErrorException {
        return isParameterized_?3:0;
    }

    /**
     * Returns the live results object, which execute clears and refills, so callers see whatever
     * state the latest run left.
     */
    public ExecutionResults getResults() {
        return result_;
    }

    /**
     * Records one chunk of data for parameter set int0 and the parameter's number, appending it to
     * any chunks already pushed for that pair; finalizePushedParamData merges them later. The set
     * keys must match the 1-based set index that execute passes to constructMuleParameters.
     */
    public void pushParamData(int int0, ParameterInputValue parametervalue)
            throws BadDefaultParamException, ErrorException {
        statement_.getLog().logFunctionEntrance("ElteTix", "NClusterQueryExecutor",
                "pushParamData");
        PushedParamData data = new PushedParamData();
        data.setSqlType(parametervalue.getMetadata().getTypeMetadata().getType());

        if (parametervalue.isDefaultValue()) {
            // A default value is passed as a single zero byte of VARCHAR type.
            data.setData(new byte[1]);
            data.getData()[0] = 0;
            data.setLength(1);
            data.setSqlType(Types.VARCHAR);

            if (null == m_pushedParamData.get(int0)) {
                Map<Integer, List<PushedParamData>> map = new HashMap<Integer, List<PushedParamData>>();
                m_pushedParamData.put(int0, map);
                List<PushedParamData> list = new ArrayList<PushedParamData>();
                list.add(data);
                map.put(parametervalue.getMetadata().getParameterNumber(), list);

            } else {
                Map<Integer, List<PushedParamData>> map = this.m_pushedParamData.get(int0);
                if (null == map.get(parametervalue.getMetadata().getParameterNumber())) {
                    List<PushedParamData> list = new ArrayList<PushedParamData>();
                    list.add(data);
                    map.put(parametervalue.getMetadata().getParameterNumber(), list);
                } else {
                    List<PushedParamData> list = map.get(parametervalue.getMetadata().getParameterNumber());
                    list.add(data);
                }
            }
        } else {
        // A non-default value starts empty and is filled with either its binary bytes or the UTF-8
        // bytes of its text; if reading the value fails, the chunk keeps null data and length 0.
        data.setLength(0);
        data.setData(null);
        data.setSqlType(parametervalue.getMetadata().getTypeMetadata().getType());
        byte[] temp = null;
     try {
         // -2 is the binary variant type
         if (parametervalue.getData().getType() == -2)
             temp = parametervalue.getData().getBinary();

         else
             temp = parametervalue.getData().getObject().toString().getBytes("UTF-8");
     } catch (Exception e) {
         e.printStackTrace();
     }

     if(null != temp){
        data.data = temp;
        data.setLength(temp.length);
     }

    if (null == m_pushedParamData.get(int0)) {
        Map<Integer, List<PushedParamData>> map = new HashMap<Integer, List<PushedParamData>>();
        m_pushedParamData.put(int0, map);
        List<PushedParamData> list = new ArrayList<PushedParamData>();
        list.add(data);
        map.put(parametervalue.getMetadata().getParameterNumber(), list);

        } else {
            Map<Integer, List<PushedParamData>> map = this.m_pushedParamData.get(int0);
          if (null == map.get(parametervalue.getMetadata().getParameterNumber())) {
              List<PushedParamData> list = new ArrayList<PushedParamData>();
              list.add(data);
              map.put(parametervalue.getMetadata().getParameterNumber(), list);
          } else {
              List<PushedParamData> list = map.get(parametervalue.getMetadata().getParameterNumber());
              list.add(data);
          }
        }
    }
    }

    /**
     * Produces plan1, plan2 and so on from the shared counter, so two executors in one process
     * never share a plan name.
     */
    private String getPlanName() {
        String prefix = "";
        return prefix + "plan" + s_planCounter.incrementAndGet();
    }

    /**
     * One chunk of pushed parameter data: its SQL type, the number of bytes to use and the bytes
     * themselves.
     */
    public class PushedParamData {
        int sqlType;

        /**
         * Readers copy or decode only this many bytes of data, so it can be smaller than the array
         * itself, as after convertData.
         */
        int length;

        byte[] data;

        /**
         * @return the sqlType
         */
        public int getSqlType() {
            return sqlType;
        }

        /**
         * @param sqlType
         *            the sqlType to set
         */
        public void setSqlType(int sqlType) {
            this.sqlType = sqlType;
        }

        /**
         * @return the length
         */
        public int getLength() {
            return length;
        }

        /**
         * @param length
         *            the length to set
         */
        public void setLength(int length) {
            this.length = length;
        }

        /**
         * @return the data
         */
        public byte[] getData() {
            return data;
        }

        /**
         * @param data
         *            the data to set
         */
        public void setData(byte[] data) {
            this.data = data;
        }
    }

}
