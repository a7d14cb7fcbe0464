// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a result that is an error.
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.support.exceptions.ErrorException;

public interface IErrorResult
{
    ErrorException getError();
}
