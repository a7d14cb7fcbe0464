// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the warning chain of a JDBC object.
package com.brameto.jdbc.common;

import com.brameto.support.IWarningListener;

import java.sql.SQLWarning;

public class SWarningListener implements IWarningListener
{
    private SQLWarning m_warnings;

    public synchronized void postWarning(SQLWarning warning)
    {
        if (null == m_warnings)
        {
            m_warnings = warning;
        }
        else
        {
            m_warnings.setNextWarning(warning);
        }
    }

    public synchronized SQLWarning getWarnings() { return m_warnings; }

    public synchronized void clear() { m_warnings = null; }
}
