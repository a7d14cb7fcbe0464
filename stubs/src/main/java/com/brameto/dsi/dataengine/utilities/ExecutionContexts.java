// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the parameter sets of one execute
// call.
package com.brameto.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class ExecutionContexts
{
    private final ArrayList<ExecutionContext> m_contexts = new ArrayList<ExecutionContext>();

    public void add(ExecutionContext context) { m_contexts.add(context); }

    public Iterator<ExecutionContext> contextIterator() { return m_contexts.iterator(); }

    public int getCount() { return m_contexts.size(); }
}
