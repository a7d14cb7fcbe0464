// Stand-in for the com.brameto SDK (not in the repository, served by no registry): an error among the results of an
// execution.
package com.brameto.dsi.dataengine.impl;

import com.brameto.dsi.dataengine.interfaces.IErrorResult;
import com.brameto.support.exceptions.ErrorException;

public class DSIErrorResult implements IErrorResult
{
    private final ErrorException m_error;

    public DSIErrorResult(ErrorException error)
    {
        m_error = error;
    }

    public ErrorException getError() { return m_error; }
}
