// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a row count result.
package com.brameto.dsi.dataengine.impl;

import com.brameto.dsi.dataengine.interfaces.IRowCountResult;
import com.brameto.support.exceptions.ErrorException;

public class DSISimpleRowCountResult implements IRowCountResult
{
    private final long m_rowCount;

    public DSISimpleRowCountResult(long rowCount)
    {
        m_rowCount = rowCount;
    }

    public long getRowCount() throws ErrorException { return m_rowCount; }

    public boolean hasRowCount() { return m_rowCount >= 0; }

    public void close()
    {
    }
}
