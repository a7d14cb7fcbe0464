// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a general error with a ready
// message.
package com.brameto.support.exceptions;

public class GeneralException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public GeneralException(String message, int nativeErrorCode, Throwable cause)
    {
        super(DiagState.DIAG_GENERAL_ERROR, message, cause);
    }

    public GeneralException(DiagState state, int componentId, String msgKey)
    {
        super(state, componentId, msgKey, -1, -1);
    }
}
