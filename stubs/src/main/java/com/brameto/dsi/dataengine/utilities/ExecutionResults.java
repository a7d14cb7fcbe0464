// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the results of an execution, in
// order.
package com.brameto.dsi.dataengine.utilities;

import com.brameto.dsi.dataengine.interfaces.IErrorResult;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.interfaces.IRowCountResult;

import java.util.ArrayList;

public class ExecutionResults
{
    private final ArrayList<ExecutionResult> m_results = new ArrayList<ExecutionResult>();

    public void addResultSet(IResultSet resultSet) { m_results.add(new ExecutionResult(resultSet, ExecutionResultType.RESULT_SET)); }

    public void addRowCountResult(IRowCountResult rowCount) { m_results.add(new ExecutionResult(rowCount, ExecutionResultType.ROW_COUNT)); }

    public void addErrorResult(IErrorResult error, boolean isResultSet)
    {
        m_results.add(new ExecutionResult(error,
            isResultSet ? ExecutionResultType.ERROR_RESULT_SET : ExecutionResultType.ERROR_ROW_COUNT));
    }

    public ArrayList<ExecutionResult> getResults() { return m_results; }
}
