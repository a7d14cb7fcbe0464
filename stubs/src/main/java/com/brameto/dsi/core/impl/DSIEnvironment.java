// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the base of a DSI environment.
package com.brameto.dsi.core.impl;

import com.brameto.dsi.core.interfaces.IDriver;
import com.brameto.dsi.core.interfaces.IEnvironment;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;

public abstract class DSIEnvironment implements IEnvironment
{
    private final IDriver m_driver;

    protected DSIEnvironment(IDriver driver) throws ErrorException
    {
        m_driver = driver;
    }

    public ILogger getLog() { return m_driver.getDriverLog(); }

    public void close()
    {
    }

    /** No environment property is read. */
    public void setProperty(int key, Variant value) throws ErrorException
    {
    }
}
