package com.eltetix.aster.mule;

/**
 * Type of a statement.
 */
public enum StatementType {
    /**
     * Default for new statements and the value resetState restores.
     */
    STMT_TYPE_UNKNOWN,         // Unknown statement type.
    STMT_TYPE_UPDATABLE_CURSOR,        // Updatable cursor.
    STMT_TYPE_COPY_IN,         // Copy in.
    STMT_TYPE_COPY_OUT,        // Copy out.
    STMT_TYPE_INSTALL,        // Install.
    STMT_TYPE_DOWNLOAD,        // download.
}
