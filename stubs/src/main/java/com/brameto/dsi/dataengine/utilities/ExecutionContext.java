// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the parameter values of one
// execution.
package com.brameto.dsi.dataengine.utilities;

import java.util.ArrayList;

public class ExecutionContext
{
    private final ArrayList<ParameterInputValue> m_inputs = new ArrayList<ParameterInputValue>();

    public ArrayList<ParameterInputValue> getInputs() { return m_inputs; }
}
