// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a DSI error of its own kind.
package com.brameto.dsi.exceptions;

import com.brameto.support.exceptions.DiagState;
import com.brameto.support.exceptions.ErrorException;

public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public IncorrectTypeException(DiagState state, int componentId, String msgKey, String[] msgParams)
    {
        super(state, componentId, msgKey, msgParams, -1, -1);
    }
}
