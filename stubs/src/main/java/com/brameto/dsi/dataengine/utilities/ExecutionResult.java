// Stand-in for the com.brameto SDK (not in the repository, served by no registry): one result of an execution.
package com.brameto.dsi.dataengine.utilities;

public final class ExecutionResult
{
    private final Object m_result;

    private final ExecutionResultType m_type;

    public ExecutionResult(Object result, ExecutionResultType type)
    {
        m_result = result;
        m_type = type;
    }

    public Object getResult() { return m_result; }

    public ExecutionResultType getType() { return m_type; }
}
