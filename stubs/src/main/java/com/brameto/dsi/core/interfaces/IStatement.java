// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the DSI statement.
package com.brameto.dsi.core.interfaces;

import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

public interface IStatement
{
    IDataEngine createDataEngine() throws ErrorException;

    void close();

    Variant getProperty(int key) throws ErrorException;

    void setProperty(int key, Variant value) throws ErrorException;

    void notifyCursorNameChange(String cursorName) throws ErrorException;

    String getCursorName();

    void registerWarningListener(IWarningListener listener);

    IConnection getParentConnection();

    ILogger getLog();
}
