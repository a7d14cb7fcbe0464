package com.eltetix.ncluster.jdbc.core;

import com.brameto.support.exceptions.DiagState;
import com.brameto.support.exceptions.ErrorException;

/**
 *  An Aster driver exception.
 */
public class NClusterException extends ErrorException
{
      /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 305853533;

    /********************************************************************
     *
     * Constructors
     *
     ********************************************************************/

    /**
     * Creates a new exception with a lookup key for retrieving
     * the exception message detail string.
     *
     * @param inMsgKey Key associated with message to retrieve.
     */
    public NClusterException(String inMsgKey)
    {
        // Without a diagnostic state this uses DIAG_GENERAL_ERROR. Row and column default to -2,
        // the value every shorter constructor uses when a number is not given.
        this(inMsgKey, DiagState.DIAG_GENERAL_ERROR,
             -2, -2);
    }

    /**
     * Creates a new exception with a lookup key for retrieving
     * the exception message detail string and a diagnostic state
     * associated with the exception.
     *
     * @param inMsgKey Key associated with message to retrieve.
     * @param inDiagState Diagnostic state associated with the exception
     */
    public NClusterException(String inMsgKey, DiagState inDiagState)
    {
        // The caller's state is kept, and row and column fall back to -2.
        this(inMsgKey, inDiagState, -2,
             -2);
    }

    /**
     * Creates a new exception with a lookup key for retrieving
     * the exception message detail string, a diagnostic state
     * associated with the exception, and an index of the invalid row.
     *
     * @param inMsgKey Key associated with message to retrieve.
     * @param inDiagState Diagnostic state associated with the exception
     * @param inRowNum Number of the invalid row
     */
    public NClusterException(String inMsgKey, DiagState inDiagState, int inRowNum)
    {
        // Only the column falls back to -2.
        this(inMsgKey, inDiagState, inRowNum, -2);
    }

    /**
     * Creates a new exception with a lookup key for retrieving
     * the exception message detail string, a diagnostic state associated
     * with the exception, an index of the invalid row and an index of invalid column.
     *
     * @param inMsgKey key associated with message to retrieve
     * @param inDiagState diagnostic state associated with the exception
     * @param inRowNum number of the invalid row
     * @param inColNum number of the invalid column
     */
    public NClusterException(String inMsgKey, DiagState inDiagState, int inRowNum, int inColNum)
    {
        // All constructors without message parameters end here. This uses the same 101 passed with
        // the message file registration in NClusterDriver.
        super(inDiagState, 101,
              inMsgKey, inRowNum, inColNum);
    }

    /**
     * Creates a new exception with a lookup key for retrieving
     * the exception message detail and list of message parameters
     * used in the exception message.
     *
     * @param inMsgKey Key associated with a message to retrieve
     * @param inMsgParams List of the message parameters
     */
    public NClusterException(String inMsgKey, String[] inMsgParams)
    {
        // This is the parameterised counterpart of the key-only constructor. It uses
        // DIAG_GENERAL_ERROR with row and column -2.
        this(inMsgKey, inMsgParams, DiagState.DIAG_GENERAL_ERROR,
             -2, -2);
    }

    /**
     * Creates a new exception with a lookup key for retrieving
     * the exception message detail and list of message parameters
     * used in the exception message, as well as a diagnostic state
     * associated with the exception.
     *
     * @param inMsgKey Key associated with a message to retrieve.
     * @param inMsgParams List of the message parameters
     * @param inDiagState Diagnostic state associated with the exception
     */
    public NClusterException(String inMsgKey, String[] inMsgParams, DiagState inDiagState)
    {
        // The caller's state is kept, and row and column fall back to -2.
        this(inMsgKey, inMsgParams, inDiagState, -2,
             -2);
    }

    /**
     * Creates a new exception with a lookup key for retrieving
     * the exception message detail and list of message parameters
     * used in the exception message, a diagnostic state
     * associated with the exception and an index of the invalid row.
     *
     * @param inMsgKey Key associated with a message to retrieve.
     * @param inMsgParams List of the message parameters
     * @param inDiagState Diagnostic state associated with the exception
     * @param inRowNum Number of the invalid row
     */
    public NClusterException(String inMsgKey, String[] inMsgParams, DiagState inDiagState,
                            int inRowNum)
    {
        // Only the column falls back to -2.
        this(inMsgKey, inMsgParams, inDiagState, inRowNum, -2);
    }

    /**
     * Creates a new exception with a lookup key for retrieving
     * the exception message detail and list of message parameters
     * used in the exception message, a diagnostic state associated
     * with the exception and an index of the invalid row and column.
     *
     * @param inMsgKey key associated with message to retrieve
     * @param inMsgParams list of the message parameters
     * @param inDiagState diagnostic state associated with the exception
     * @param inRowNum number of the invalid row
     * @param inColNum number of the invalid column
     */
    public NClusterException(String inMsgKey, String[] inMsgParams, DiagState inDiagState,
                            int inRowNum, int inColNum)
    {
        // All parameterised constructors end here, with the same 101 as the unparameterised path.
        super(inDiagState, 101,
              inMsgKey, inMsgParams, inRowNum, inColNum);
    }

}
