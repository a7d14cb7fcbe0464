// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the value of one parameter in one
// parameter set.
package com.brameto.dsi.dataengine.utilities;

public final class ParameterInputValue
{
    private final ParameterMetadata m_metadata;

    private final boolean m_isPushed;

    private final DataWrapper m_data;

    public ParameterInputValue(ParameterMetadata metadata, boolean isPushed, DataWrapper data)
    {
        m_metadata = metadata;
        m_isPushed = isPushed;
        m_data = data;
    }

    public ParameterMetadata getMetadata() { return m_metadata; }

    public boolean isPushed() { return m_isPushed; }

    public boolean isDefaultValue() { return false; }

    public boolean isNull() { return null == m_data || m_data.isNull(); }

    public DataWrapper getData() { return m_data; }
}
