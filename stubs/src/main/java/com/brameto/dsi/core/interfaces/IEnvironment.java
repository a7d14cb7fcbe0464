// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the DSI environment.
package com.brameto.dsi.core.interfaces;

import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.exceptions.ErrorException;

public interface IEnvironment
{
    IConnection createConnection() throws ErrorException;

    void close();

    void setProperty(int key, Variant value) throws ErrorException;
}
