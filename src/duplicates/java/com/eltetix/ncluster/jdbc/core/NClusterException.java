package com.eltetix.ncluster.jdbc.core;

import com.brameto.support.exceptions.DiagState;
import com.brameto.support.exceptions.ErrorException;

/**
 * Every constructor ends in ErrorException with component 101. Unspecified exception codes and
 * parameters default to -2.
 */
public class NClusterException extends ErrorException {

    private static final long serialVersionUID = 305853533L;

    /**
     * Constructs an exception with given message key.
     * @param messageKey The text key of the message
     */
    public NClusterException(String messageKey) {
        // Uses DIAG_GENERAL_ERROR and -2 for both the code and the parameter.
        this(messageKey, DiagState.DIAG_GENERAL_ERROR, -2, -2);
    }

    /**
     * Constructs an exception with given message key and SQL State code.
     * @param messageKey The text key of the message
     * @param state The SQL State code
     */
    public NClusterException(String messageKey, DiagState state) {
        this(messageKey, state, -2, -2);
    }

    /**
     * Constructs an exception with given message key and exception code.
     * @param messageKey The text key of the message
     * @param state The SQL State code
     * @param exceptionCode The exception code
     */
    public NClusterException(String messageKey, DiagState state, int exceptionCode) {
        this(messageKey, state, exceptionCode, -2);
    }

    /**
     *
     * Constructs an exception with given message key, exception code, and exception parameter.
     * @param messageKey The text key of the message
     * @param state The SQL State code
     * @param exceptionCode The exception code
     * @param exceptionParam The exception parameter
     */
    public NClusterException(String messageKey, DiagState state,
            int exceptionCode, int exceptionParam) {
        // 101 must match the number NClusterDriver uses when it registers its messages, or the key
        // will not resolve.
        super(state, 101, messageKey, exceptionCode, exceptionParam);
    }

    /**
     * Constructs an exception with given message key and message parameters.
     * @param messageKey The text key of the message
     * @param messageParams The message parameters
     */
    public NClusterException(String messageKey, String[] messageParams) {
        // messageParams fill the placeholders of the message for messageKey, in array order.
        this(messageKey, messageParams, DiagState.DIAG_GENERAL_ERROR, -2, -2);
    }

    /**
     * Constructs an exception with given message key, message parameters,
     * and SQL State code.
     * @param messageKey The text key of the message
     * @param messageParams The message parameters
     * @param state The SQL State code
     */
    public NClusterException(String messageKey, String[] messageParams, DiagState state) {
        this(messageKey, messageParams, state, -2, -2);
    }

    /**
     * Constructs an exception with given message key, message parameters,
     * SQL State code and exception code.
     * @param messageKey The text key of the message
     * @param messageParams The message parameters
     * @param state The SQL State code
     * @param exceptionCode The exception code
     */
    public NClusterException(String messageKey, String[] messageParams, DiagState state,
            int exceptionCode) {
        this(messageKey, messageParams, state, exceptionCode, -2);
    }

    /**
     * Constructs an exception with given message key, message parameters,
     * SQL State code, exception code, and exception parameter.
     * @param messageKey The text key of the message
     * @param messageParams The message parameters
     * @param state The SQL State code
     * @param exceptionCode The exception code
     * @param exceptionParam The exception parameter
     */
    public NClusterException(String messageKey, String[] messageParams, DiagState state,
            int exceptionCode, int exceptionParam) {
        // Same as the constructor without parameters, but also passes the substitution strings.
        super(state, 101, messageKey, messageParams, exceptionCode, exceptionParam);
    }
}
