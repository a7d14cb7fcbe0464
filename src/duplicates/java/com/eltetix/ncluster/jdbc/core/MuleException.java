/*
 * Turns errors from the Mule layer into driver exceptions that all carry the AD_MULE_ERROR message
 * key. A plain Exception becomes a general error whose message parameters are fixed text plus its
 * message. A Mule.MuleErrorInfo instead supplies its severity, a re-decoded error message and its
 * detail as parameters, and its SQL state code picks the DiagState. That choice goes through a
 * static table, built once when the class loads and only read afterwards, trying an exact lookup
 * first and then the code's two-character class.
 */
package com.eltetix.ncluster.jdbc.core;

import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.support.exceptions.DiagState;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class MuleException extends NClusterException 
{
	private static final long serialVersionUID = 305853534L;

    // for SQL State mapping
    private static HashMap<String, DiagState> sqlStateMap_ = getSQLStateMap();

    /** Constructs an exception based on other exception.
     * @param e the Mule exception
     */
    public MuleException(Exception e) {
        // The state is always DIAG_GENERAL_ERROR here, since a plain Exception carries no SQL
        // state code; its message is passed on as the third parameter even when it is null.
        super(NClusterMessageKey.AD_MULE_ERROR.name(),
                new String[]{"Normal", "Mule Exception", e.getMessage()}
                , DiagState.DIAG_GENERAL_ERROR);
    }
    
    /** Constructs an exception based on Mule Error Info.
     * @param m the Mule error info
     */
    public MuleException(Mule.MuleErrorInfo m) {
        // Both arguments come from static helpers because the super call must be the first
        // statement, so no instance code can run before it.
        super(NClusterMessageKey.AD_MULE_ERROR.name(),
                getMessageParameters(m), getDiagState(m.sqlStateCode_));
    }
    
    private static String[] getMessageParameters(Mule.MuleErrorInfo m) {
    	
    	// The slot order of severity, message and detail mirrors the three parameters of the
    	// Exception constructor, so one message key formats both.
    	String[] messageParameters = new String[3];
    	// ignore the sql state code because it is not shown in the message
    	messageParameters[0] = m.severity_;
    	messageParameters[1] = decodeErrorMsg(m.errorMsg_);
    	messageParameters[2] = m.detail_;
    	return messageParameters;
    }
    
    /**
     * Resolves a state code in up to two lookups: the exact code, then its class with "000"
     * appended, then DIAG_GENERAL_ERROR. Example: "42S02" matches directly; "42S99" misses,
     * becomes "42000" and yields DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION; "HY999" falls back to
     * "HY000", which also maps to DIAG_GENERAL_ERROR.
     */
    private static DiagState getDiagState(String sqlState) {
        DiagState ds = sqlStateMap_.get(sqlState);
        if (ds != null)
            return ds;
        // Needs a code of at least two characters; a null or shorter input throws here rather than
        // reaching the default.
        sqlState = sqlState.substring(0, 2) + "000";
        ds = sqlStateMap_.get(sqlState);
        if (ds != null)
            return ds;
        else
            return DiagState.DIAG_GENERAL_ERROR;
    }

    /**
     * Keys are five-character SQL state codes; the entries ending in "000" double as the
     * class-level fallbacks used by getDiagState, so removing one changes how every unmapped code
     * of that class resolves.
     */
    private static HashMap<String, DiagState> getSQLStateMap() {
        HashMap<String, DiagState> m = new HashMap<String, DiagState>();
        m.put("07001", DiagState.DIAG_WRONG_NUM_PARAMS);
        m.put("07002", DiagState.DIAG_WRONG_COUNT_FIELD);
        m.put("07005", DiagState.DIAG_PREPD_STMT_NOT_CURSOR_SPEC);
        m.put("07006", DiagState.DIAG_RESTRICTED_DATA_TYPE_ATTR_VIOLATION);
        m.put("07009", DiagState.DIAG_INVALID_DSCPTR_INDEX);
        m.put("07S01", DiagState.DIAG_INVALID_DFLT_PARAM);
        m.put("08001", DiagState.DIAG_CLIENT_CANT_CONNECT);
        m.put("08002", DiagState.DIAG_CONN_NAME_IN_USE);
        m.put("08003", DiagState.DIAG_CONN_DOES_NOT_EXIST);
        m.put("08004", DiagState.DIAG_SERVER_REJECTED_CONN);
        m.put("08007", DiagState.DIAG_CONN_FAILURE_IN_TRANSACTION);
        m.put("08S01", DiagState.DIAG_COMM_LINK_FAILURE);
        m.put("21000", DiagState.DIAG_CARDINALITY_VIOLATION_MORE_THAN_ONE_ROW);
        m.put("21S01", DiagState.DIAG_INSERT_VAL_LIST_COL_LIST_MISMATCH);
        m.put("21S02",
                DiagState.DIAG_DEGREE_DERIVED_TABLE_COL_LIST_MISMATCH);
        m.put("22001", DiagState.DIAG_STR_RIGHT_TRUNC_ERR);
        m.put("22002", DiagState.DIAG_INDICATOR_VAR_NOT_SUPPLIED);
        m.put("22003", DiagState.DIAG_NUM_VAL_OUT_OF_RANGE);
        m.put("22007", DiagState.DIAG_INVALID_DATETIME_FMAT);
        m.put("22008", DiagState.DIAG_DATETIME_OVERFLOW);
        m.put("22012", DiagState.DIAG_DIV_BY_ZERO);
        m.put("22015", DiagState.DIAG_INTERVAL_OVERFLOW);
        m.put("22018", DiagState.DIAG_INVALID_CHAR_VAL_FOR_CAST);
        m.put("22019", DiagState.DIAG_INVALID_ESC_CHAR);
        m.put("22025", DiagState.DIAG_INVALID_ESC_SQNCE);
        m.put("22026", DiagState.DIAG_STR_LEN_MISMATCH);
        m.put("23000", DiagState.DIAG_INTEG_CONSTRAINT_VIOLATION);
        m.put("24000", DiagState.DIAG_INVALID_CURSOR_STATE);
        m.put("25000", DiagState.DIAG_INVALID_TRANSACTION_STATE);
        m.put("25S01", DiagState.DIAG_TRANSACTION_STATE_UNKNOWN);
        m.put("25S02", DiagState.DIAG_TRANSACTION_STILL_ACTIVE);
        m.put("25S03", DiagState.DIAG_TRANSACTION_ROLLED_BACK);
        m.put("28000", DiagState.DIAG_INVALID_AUTH_SPEC);
        m.put("34000", DiagState.DIAG_INVALID_CURSOR_NAME);
        m.put("3C000", DiagState.DIAG_DUPLICATE_CURSOR_NAME);
        m.put("3D000", DiagState.DIAG_INVALID_CATALOG_NAME);
        m.put("3F000", DiagState.DIAG_INVALID_SCHEMA_NAME);
        m.put("40001", DiagState.DIAG_TRANSACTION_SERIALIZATION_FAILURE);
        m.put("40002", DiagState.DIAG_TRANSACTION_INTEG_CONSTRAINT_VIOLATION);
        m.put("40003", DiagState.DIAG_STMT_COMPLETION_UNKNOWN);
        m.put("42000", DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION);
        m.put("42S01", DiagState.DIAG_BASE_TABLE_OR_VIEW_EXISTS);
        m.put("42S02", DiagState.DIAG_BASE_TABLE_OR_VIEW_MISSING);
        m.put("42S11", DiagState.DIAG_INDEX_EXISTS);
        m.put("42S12", DiagState.DIAG_INDEX_MISSING);
        m.put("42S21", DiagState.DIAG_COLUMN_EXISTS);
        m.put("42S22", DiagState.DIAG_COLUMN_MISSING);
        m.put("44000", DiagState.DIAG_WITH_CHECK_OPTION_VIOLATION);
        m.put("HY000", DiagState.DIAG_GENERAL_ERROR);
        m.put("HY001", DiagState.DIAG_MEM_ALLOC_ERR);
        m.put("HY003", DiagState.DIAG_INVALID_APP_BUFFER_TYPE);
        m.put("HY004", DiagState.DIAG_INVALID_SQL_DATA_TYPE);
        m.put("HY007", DiagState.DIAG_STMT_NOT_PREPARED);
        m.put("HY008", DiagState.DIAG_OPER_CANCELED);
        m.put("HY009", DiagState.DIAG_INVALID_NULL_PTR);
        m.put("HY010", DiagState.DIAG_FUNC_SQNCE_ERR);
        m.put("HY011", DiagState.DIAG_ATTR_CANT_BE_SET);
        m.put("HY012", DiagState.DIAG_INVALID_TRANSACTION_OPCODE);
        m.put("HY013", DiagState.DIAG_MEM_MGMT_ERR);
        m.put("HY014", DiagState.DIAG_TOO_MANY_HANDLES);
        m.put("HY015", DiagState.DIAG_NO_CURSOR_NAME);
        m.put("HY016", DiagState.DIAG_CANT_MODIFY_ROW_DSCPTR);
        m.put("HY017", DiagState.DIAG_INVALID_USE_AUTO_DSCPTR_HANDLE);
        m.put("HY018", DiagState.DIAG_SERVER_DECLINED_CANCEL);
        m.put("HY019", DiagState.DIAG_NON_CHAR_NON_BINARY_SENT_IN_PIECES);
        m.put("HY020", DiagState.DIAG_NULL_CONCAT);
        m.put("HY021", DiagState.DIAG_INCONSISTENT_DSCPTR_INFO);
        m.put("HY024", DiagState.DIAG_INVALID_ATTR_VAL);
        m.put("HY090", DiagState.DIAG_INVALID_STR_OR_BUFFER_LENGTH);
        m.put("HY091", DiagState.DIAG_INVALID_DSCPTR_FIELD_IDENT);
        m.put("HY092", DiagState.DIAG_INVALID_ATTR_OPT_IDENT);
        m.put("HY095", DiagState.DIAG_FUNC_TYPE_OUT_OF_RANGE);
        m.put("HY096", DiagState.DIAG_INVALID_INFO_TYPE);
        m.put("HY097", DiagState.DIAG_COL_TYPE_OUT_OF_RANGE);
        m.put("HY098", DiagState.DIAG_SCOPE_TYPE_OUT_OF_RANGE);
        m.put("HY099", DiagState.DIAG_NULLABLE_TYPE_OUT_OF_RANGE);
        m.put("HY100", DiagState.DIAG_UNIQUENESS_OPT_OUT_OF_RANGE);
        m.put("HY101", DiagState.DIAG_ACCURACY_OPT_OUT_OF_RANGE);
        m.put("HY103", DiagState.DIAG_INVALID_RETRIEVAL_CODE);
        m.put("HY104", DiagState.DIAG_INVALID_PRECISION_OR_SCALE);
        m.put("HY105", DiagState.DIAG_INVALID_PARAM_TYPE);
        m.put("HY106", DiagState.DIAG_FETCH_TYPE_OUT_OF_RANGE);
        m.put("HY107", DiagState.DIAG_ROW_VAL_OUT_OF_RANGE);
        m.put("HY109", DiagState.DIAG_INVALID_CURSOR_POS);
        m.put("HY110", DiagState.DIAG_INVALID_DRVR_COMPLETION);
        m.put("HY111", DiagState.DIAG_INVALID_BOOKMARK_VALUE);
        m.put("HYC00", DiagState.DIAG_OPTL_FEAT_NOT_IMPLD);
        m.put("HYT00", DiagState.DIAG_TIMEOUT_EXPIRED);
        m.put("HYT01", DiagState.DIAG_CONN_TIMEOUT_EXPIRED);
        return m;
    }
    
    private static String decodeErrorMsg(String m) {
    	// Each char is narrowed to one byte, keeping only its low eight bits, so a string that
    	// holds UTF-8 bytes one per char is rebuilt as text. Example: chars 0xC3 and 0xA9 become
    	// the bytes C3 A9, which decode to "é".
    	byte[] errorMsg = new byte[m.length()];
    	for (int i = 0; i < m.length(); i++) {
    		errorMsg[i] = (byte) m.charAt(i);
    	}
    	try {
			// Bytes that do not form valid UTF-8 are replaced by the decoder's replacement
			// character rather than raising an error.
			return new String(errorMsg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run; if it did, the exception's own text would be returned as the message.
			return e.getMessage();
		}
    }
}
