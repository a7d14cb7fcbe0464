// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a result that is a row count.
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.support.exceptions.ErrorException;

public interface IRowCountResult
{
    long getRowCount() throws ErrorException;

    boolean hasRowCount();

    void close();
}
