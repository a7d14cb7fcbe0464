// Stand-in for the com.brameto SDK (not in the repository, served by no registry): holds the one DSI driver, made by
// reflection from its class name.
package com.brameto.dsi.core.impl;

import com.brameto.dsi.core.interfaces.IDriver;

public final class DSIDriverSingleton
{
    private static IDriver s_driver;

    private DSIDriverSingleton()
    {
    }

    /** The driver, or null before the first connection made it. */
    public static synchronized IDriver getInstance() { return s_driver; }

    public static synchronized IDriver getInstance(String className) throws ReflectiveOperationException
    {
        if (null == s_driver)
        {
            s_driver = (IDriver) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        return s_driver;
    }
}
