// Stand-in for the com.brameto SDK (not in the repository, served by no registry): runs a prepared query. The three
// default members are hooks that only some implementations have.
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResults;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.exceptions.BadDefaultParamException;
import com.brameto.dsi.exceptions.ExecutingException;
import com.brameto.dsi.exceptions.OperationCanceledException;
import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

public interface IQueryExecutor
{
    void cancelExecute() throws ErrorException;

    void clearCancel();

    void close();

    void execute(ExecutionContexts contexts, IWarningListener warningListener) throws BadDefaultParamException,
        ParsingException, ExecutingException, ErrorException, OperationCanceledException;

    ExecutionResults getResults();

    int getNumParams() throws ErrorException;

    ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    void clearPushedParamData() throws ErrorException;

    void finalizePushedParamData() throws ErrorException;

    void pushParamData(int parameterSet, ParameterInputValue value) throws BadDefaultParamException, ErrorException;

    default void pushMappedParamTypes(Map<Integer, TypeMetadata> types) throws ErrorException
    {
    }

    default void cancelExecuteInternal() throws ErrorException
    {
    }

    default void prepare(String sql) throws ErrorException
    {
    }
}
