// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the data engine of a statement.
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.support.exceptions.ErrorException;

import java.util.List;

public interface IDataEngine
{
    IQueryExecutor prepare(String sql) throws ParsingException, ErrorException;

    IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException;

    void close();
}
