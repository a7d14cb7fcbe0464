// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the DSI driver.
package com.brameto.dsi.core.interfaces;

import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;

public interface IDriver
{
    IEnvironment createEnvironment() throws ErrorException;

    ILogger getDriverLog();

    Variant getProperty(int key) throws ErrorException;
}
