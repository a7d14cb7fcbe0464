package com.eltetix.ncluster.jdbc.dataengine;

/**
 * Enumerated type of valid statements
 * 
 */
public enum NClusterStatementType {
    // SELECT statements, which return result sets.
    SELECT_STATEMENT,

    // DML including INSERT, UPDATE, and DELETE statements return the number of
    // rows affected.
    ROW_COUNT_DML_STATEMENT,

    // Procedure statements.
    PROCEDURE_STATEMENT
}
