package com.eltetix.aster.mule;

/**
 * State machine for the statement.
 */
public enum StatementExecState {
    /**
     * Reordering these constants changes their ordinal(); resetState returns to STMT_STATE_INIT.
     */
    STMT_STATE_INIT,            // Statement initialized to this state.
    STMT_STATE_EXECUTE,         // Statement is executing.
    STMT_STATE_RESULTS_CACHED,  // Statement has cached results.
    STMT_STATE_FETCHDONE,       // Statement has no more results left.

    STMT_STATE_HASCURSOR,       // Statement has own cursor.
}
