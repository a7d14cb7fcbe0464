/*
 * Converts Mule API errors into driver exceptions that all use the AD_MULE_ERROR message key with
 * three message parameters: severity, message and detail. One constructor wraps any Exception with
 * fixed severity and label text and the general error state. The other takes a MuleErrorInfo,
 * copies its three text fields as the parameters and maps its SQL state code to a DiagState. That
 * mapping uses a static HashMap built once at class load by getSQLStateMap and read afterwards
 * only by getDiagState, which tries the exact code, then the code's two-character class with
 * "000", then falls back to the general error.
 */
package com.eltetix.ncluster.jdbc.core;

import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.support.exceptions.DiagState;

import java.util.HashMap;

/**
 * A Mule SQL error.
 */
public class MuleException extends NClusterException
{
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 305853534;

    /**
     * A map of SQL states to diagnostic states.
     */
    private static HashMap<String, DiagState> sqlStateMap_ = getSQLStateMap();

    /********************************************************************
     *
     * Constructors
     *
     ********************************************************************/
     /**
     * Creates a new exception from the specified exception's message.
     *
     * @param ex The exception whose message is reported.
     */
    public MuleException(Exception ex) {
        // The first two parameters are fixed so the message has the same three-slot layout as the
        // error-info constructor; a null ex throws NullPointerException while the arguments are
        // evaluated, and a null message is passed through as the third parameter.
        super(NClusterMessageKey.AD_MULE_ERROR.name(), new String[] {"Normal", "Mule Exception", ex.getMessage()}, DiagState.DIAG_GENERAL_ERROR);
    }

    /**
     * Creates a new exception using the specified error info.
     * The message parameters are the severity, the decoded error message
     * and the detail.
     *
     * @param inErrorInfo The used Mule API error info.
     */

    public MuleException(Mule.MuleErrorInfo inErrorInfo)
    {
        // Both helpers are static because they run before the superclass constructor;
        // sqlStateCode_ must be non-null, since an unmatched code reaches substring in
        // getDiagState.
        super(NClusterMessageKey.AD_MULE_ERROR.name(), getMessageParameters(inErrorInfo),
              getDiagState(inErrorInfo.sqlStateCode_));
    }

    /********************************************************************
     *
     * Private static helper methods
     *
     ********************************************************************/

    private static String[] getMessageParameters(Mule.MuleErrorInfo inErrorInfo)
    {
        // Slot order is severity, message, detail, the same layout the generic constructor builds;
        // the fields are copied as they are, nulls included.
        String[] params = new String[3];

        params[0] = inErrorInfo.severity_;
        params[1] = inErrorInfo.errorMsg_;

        params[2] = inErrorInfo.detail_;

        return params;
    }

    /**
     * Retrieve the corresponding diagnostic state defined in error message
     * from the specified SQL state.
     *
     * @param inSqlState The SQL State.
     * @return The appropriate diagnostic state defined in error message.
     */
    private static DiagState getDiagState(String inSqlState)
    {
        // Exact match comes first, so for example "22012" returns DIAG_DIV_BY_ZERO without
        // reaching the class fallback.
        DiagState state = sqlStateMap_.get(inSqlState);

        if (null != state)
        {
            return state;
        }
        else
        {
            // The class-level fallback keeps the first two characters and appends "000", so
            // "23505" becomes "23000" and maps to DIAG_INTEG_CONSTRAINT_VIOLATION; a code shorter
            // than two characters throws StringIndexOutOfBoundsException here.
            String classOnlyState = inSqlState.substring(0,2) + "000";

            DiagState tmp = sqlStateMap_.get(classOnlyState);
            if (null != tmp) {
                return tmp;
            }
            // This is reached when neither key exists, for example "08006": its class key "08000"
            // has no entry, so the result is the general error.
            return DiagState.DIAG_GENERAL_ERROR;
        }
    }

    /**
     * Create a map of SQL states to diagnostic states.
     *
     * @return A map of all SQLStates to Diag States
     */
    private static HashMap<String, DiagState> getSQLStateMap()
    {
        // Keys are five-character SQL states, a two-character class plus a three-character
        // subclass; entries ending in "000" also serve as class fallbacks in getDiagState, so
        // adding one changes the result for every unlisted code of that class.
        HashMap<String, DiagState> stateMap = new HashMap<String, DiagState>();

        // 07 - Dynamic SQL error
        stateMap.put("07001", DiagState.DIAG_WRONG_NUM_PARAMS);
        stateMap.put("07002", DiagState.DIAG_WRONG_COUNT_FIELD);
        stateMap.put("07005", DiagState.DIAG_PREPD_STMT_NOT_CURSOR_SPEC);
        stateMap.put("07006", DiagState.DIAG_RESTRICTED_DATA_TYPE_ATTR_VIOLATION);
        stateMap.put("07009", DiagState.DIAG_INVALID_DSCPTR_INDEX);
        stateMap.put("07S01", DiagState.DIAG_INVALID_DFLT_PARAM);

        // 08 - Connection errors
        stateMap.put("08001", DiagState.DIAG_CLIENT_CANT_CONNECT);
        stateMap.put("08002", DiagState.DIAG_CONN_NAME_IN_USE);
        stateMap.put("08003", DiagState.DIAG_CONN_DOES_NOT_EXIST);
        stateMap.put("08004", DiagState.DIAG_SERVER_REJECTED_CONN);
        stateMap.put("08007", DiagState.DIAG_CONN_FAILURE_IN_TRANSACTION);
        // Class 08 has no "08000" entry, so unlisted connection codes fall to the general error
        // rather than to a connection state.
        stateMap.put("08S01", DiagState.DIAG_COMM_LINK_FAILURE);

        // 21 - Cardinality violation
        stateMap.put("21000", DiagState.DIAG_CARDINALITY_VIOLATION_MORE_THAN_ONE_ROW);
        stateMap.put("21S01", DiagState.DIAG_INSERT_VAL_LIST_COL_LIST_MISMATCH);
        stateMap.put("21S02", DiagState.DIAG_DEGREE_DERIVED_TABLE_COL_LIST_MISMATCH);

        // 22 - Data error
        stateMap.put("22001", DiagState.DIAG_STR_RIGHT_TRUNC_ERR);
        stateMap.put("22002", DiagState.DIAG_INDICATOR_VAR_NOT_SUPPLIED);
        stateMap.put("22003", DiagState.DIAG_NUM_VAL_OUT_OF_RANGE);
        stateMap.put("22007", DiagState.DIAG_INVALID_DATETIME_FMAT);
        stateMap.put("22008", DiagState.DIAG_DATETIME_OVERFLOW);
        stateMap.put("22012", DiagState.DIAG_DIV_BY_ZERO);
        stateMap.put("22015", DiagState.DIAG_INTERVAL_OVERFLOW);
        stateMap.put("22018", DiagState.DIAG_INVALID_CHAR_VAL_FOR_CAST);
        stateMap.put("22019", DiagState.DIAG_INVALID_ESC_CHAR);
        stateMap.put("22025", DiagState.DIAG_INVALID_ESC_SQNCE);
        stateMap.put("22026", DiagState.DIAG_STR_LEN_MISMATCH);

        // 23 - Integrity violation
        stateMap.put("23000", DiagState.DIAG_INTEG_CONSTRAINT_VIOLATION);

        // 24 - Invalid cursor state
        stateMap.put("24000", DiagState.DIAG_INVALID_CURSOR_STATE);

        // 25 - Invalid transaction state
        stateMap.put("25000", DiagState.DIAG_INVALID_TRANSACTION_STATE);
        stateMap.put("25S01", DiagState.DIAG_TRANSACTION_STATE_UNKNOWN);
        stateMap.put("25S02", DiagState.DIAG_TRANSACTION_STILL_ACTIVE);
        stateMap.put("25S03", DiagState.DIAG_TRANSACTION_ROLLED_BACK);

        // 28 - Invalid authorization spec
        stateMap.put("28000", DiagState.DIAG_INVALID_AUTH_SPEC);

        // 34 - Invalid cursor name
        stateMap.put("34000", DiagState.DIAG_INVALID_CURSOR_NAME);

        // 3C - Duplicate Cursor name
        stateMap.put("3C000", DiagState.DIAG_DUPLICATE_CURSOR_NAME);

        // 3D - Invalid catalog name
        stateMap.put("3D000", DiagState.DIAG_INVALID_CATALOG_NAME);

        // 3F - Invalid schema name
        stateMap.put("3F000", DiagState.DIAG_INVALID_SCHEMA_NAME);

        // 40 - Transaction rollback
        stateMap.put("40001", DiagState.DIAG_TRANSACTION_SERIALIZATION_FAILURE);
        stateMap.put("40002", DiagState.DIAG_TRANSACTION_INTEG_CONSTRAINT_VIOLATION);
        // Class 40 likewise has no "40000" entry, so an unlisted rollback code becomes the general
        // error.
        stateMap.put("40003", DiagState.DIAG_STMT_COMPLETION_UNKNOWN);

        // 42 - Syntax error or access violation
        stateMap.put("42000", DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION);
        // "42000" is the fallback for unlisted class 42 codes, so for example "42S99" maps to the
        // syntax-or-access-violation state.
        stateMap.put("42S01", DiagState.DIAG_BASE_TABLE_OR_VIEW_EXISTS);
        stateMap.put("42S02", DiagState.DIAG_BASE_TABLE_OR_VIEW_MISSING);
        stateMap.put("42S11", DiagState.DIAG_INDEX_EXISTS);
        stateMap.put("42S12", DiagState.DIAG_INDEX_MISSING);
        stateMap.put("42S21", DiagState.DIAG_COLUMN_EXISTS);
        stateMap.put("42S22", DiagState.DIAG_COLUMN_MISSING);

        // 44 - With check option violation
        stateMap.put("44000", DiagState.DIAG_WITH_CHECK_OPTION_VIOLATION);

        // HY000 - General error
        stateMap.put("HY000", DiagState.DIAG_GENERAL_ERROR);

        // HY - ODBC errors
        stateMap.put("HY001", DiagState.DIAG_MEM_ALLOC_ERR);
        stateMap.put("HY003", DiagState.DIAG_INVALID_APP_BUFFER_TYPE);
        stateMap.put("HY004", DiagState.DIAG_INVALID_SQL_DATA_TYPE);
        stateMap.put("HY007", DiagState.DIAG_STMT_NOT_PREPARED);
        stateMap.put("HY008", DiagState.DIAG_OPER_CANCELED);
        stateMap.put("HY009", DiagState.DIAG_INVALID_NULL_PTR);
        stateMap.put("HY010", DiagState.DIAG_FUNC_SQNCE_ERR);
        stateMap.put("HY011", DiagState.DIAG_ATTR_CANT_BE_SET);
        stateMap.put("HY012", DiagState.DIAG_INVALID_TRANSACTION_OPCODE);
        stateMap.put("HY013", DiagState.DIAG_MEM_MGMT_ERR);
        stateMap.put("HY014", DiagState.DIAG_TOO_MANY_HANDLES);
        stateMap.put("HY015", DiagState.DIAG_NO_CURSOR_NAME);
        stateMap.put("HY016", DiagState.DIAG_CANT_MODIFY_ROW_DSCPTR);
        stateMap.put("HY017", DiagState.DIAG_INVALID_USE_AUTO_DSCPTR_HANDLE);
        stateMap.put("HY018", DiagState.DIAG_SERVER_DECLINED_CANCEL);
        stateMap.put("HY019", DiagState.DIAG_NON_CHAR_NON_BINARY_SENT_IN_PIECES);
        stateMap.put("HY020", DiagState.DIAG_NULL_CONCAT);
        stateMap.put("HY021", DiagState.DIAG_INCONSISTENT_DSCPTR_INFO);
        stateMap.put("HY024", DiagState.DIAG_INVALID_ATTR_VAL);
        stateMap.put("HY090", DiagState.DIAG_INVALID_STR_OR_BUFFER_LENGTH);
        stateMap.put("HY091", DiagState.DIAG_INVALID_DSCPTR_FIELD_IDENT);
        stateMap.put("HY092", DiagState.DIAG_INVALID_ATTR_OPT_IDENT);
        stateMap.put("HY095", DiagState.DIAG_FUNC_TYPE_OUT_OF_RANGE);
        stateMap.put("HY096", DiagState.DIAG_INVALID_INFO_TYPE);
        stateMap.put("HY097", DiagState.DIAG_COL_TYPE_OUT_OF_RANGE);
        stateMap.put("HY098", DiagState.DIAG_SCOPE_TYPE_OUT_OF_RANGE);
        stateMap.put("HY099", DiagState.DIAG_NULLABLE_TYPE_OUT_OF_RANGE);
        stateMap.put("HY100", DiagState.DIAG_UNIQUENESS_OPT_OUT_OF_RANGE);
        stateMap.put("HY101", DiagState.DIAG_ACCURACY_OPT_OUT_OF_RANGE);
        stateMap.put("HY103", DiagState.DIAG_INVALID_RETRIEVAL_CODE);
        stateMap.put("HY104", DiagState.DIAG_INVALID_PRECISION_OR_SCALE);
        stateMap.put("HY105", DiagState.DIAG_INVALID_PARAM_TYPE);
        stateMap.put("HY106", DiagState.DIAG_FETCH_TYPE_OUT_OF_RANGE);
        stateMap.put("HY107", DiagState.DIAG_ROW_VAL_OUT_OF_RANGE);
        stateMap.put("HY109", DiagState.DIAG_INVALID_CURSOR_POS);
        stateMap.put("HY110", DiagState.DIAG_INVALID_DRVR_COMPLETION);
        stateMap.put("HY111", DiagState.DIAG_INVALID_BOOKMARK_VALUE);

        // HYC - Optional feature not implemented
        stateMap.put("HYC00", DiagState.DIAG_OPTL_FEAT_NOT_IMPLD);

        // HYT - Timeout expired
        stateMap.put("HYT00", DiagState.DIAG_TIMEOUT_EXPIRED);
        // The fallback uses only two characters, so an unlisted "HYT05" looks up "HY000" and gets
        // the general error, never "HYT00"; "HYC00" is likewise reached only by exact match.
        stateMap.put("HYT01", DiagState.DIAG_CONN_TIMEOUT_EXPIRED);

        // The result is assigned to the static field during class initialization, before any
        // constructor can call getDiagState.
        return stateMap;
    }

}
