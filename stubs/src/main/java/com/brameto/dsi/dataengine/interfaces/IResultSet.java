// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a result set of the data engine.
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;

public interface IResultSet
{
    ArrayList<? extends IColumn> getSelectColumns() throws ErrorException;

    boolean moveToNextRow() throws ErrorException;

    boolean hasMoreRows() throws ErrorException;

    boolean supportsHasMoreRows();

    /** Fills data with the value of column (0-based) from offset, at most maxSize (-1 = all); true if more remains. */
    boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException;

    long getRowCount() throws ErrorException;

    boolean hasRowCount();

    void closeCursor() throws ErrorException;

    void close();

    void setFetchSize(int fetchSize);

    int getFetchSize();
}
