// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the base of a forward-only result
// set. The current row starts at -1; moveToNextRow steps it and asks doMoveToNextRow.
package com.brameto.dsi.dataengine.impl;

import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.support.exceptions.ErrorException;

public abstract class DSISimpleResultSet implements IResultSet
{
    private long m_currentRow = -1;

    private int m_fetchSize;

    public DSISimpleResultSet()
    {
    }

    public long getCurrentRow() { return m_currentRow; }

    public int getFetchSize() { return m_fetchSize; }

    public void setFetchSize(int fetchSize) { m_fetchSize = fetchSize; }

    public boolean supportsHasMoreRows() { return false; }

    public boolean moveToNextRow() throws ErrorException
    {
        m_currentRow++;
        return doMoveToNextRow();
    }

    public void closeCursor() throws ErrorException { doCloseCursor(); }

    public void close()
    {
    }

    protected abstract boolean doMoveToNextRow() throws ErrorException;

    protected abstract void doCloseCursor() throws ErrorException;
}
