// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the direction of a parameter, with
// its JDBC parameter mode.
package com.brameto.dsi.dataengine.utilities;

public enum ParameterType
{
    UNKNOWN(0),
    INPUT(1),
    INPUT_OUTPUT(2),
    OUTPUT(4);

    private final int m_mode;

    ParameterType(int mode)
    {
        m_mode = mode;
    }

    public int getJdbcMode() { return m_mode; }
}
