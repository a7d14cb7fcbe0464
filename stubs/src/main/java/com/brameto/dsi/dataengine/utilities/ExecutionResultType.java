// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the kinds of execution results.
package com.brameto.dsi.dataengine.utilities;

public enum ExecutionResultType
{
    RESULT_SET,
    ROW_COUNT,
    ERROR_RESULT_SET,
    ERROR_ROW_COUNT
}
