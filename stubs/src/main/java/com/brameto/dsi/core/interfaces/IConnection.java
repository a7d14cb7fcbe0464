// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the DSI connection.
package com.brameto.dsi.core.interfaces;

import com.brameto.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

public interface IConnection
{
    ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap settings) throws ErrorException;

    void connect(ConnSettingRequestMap settings) throws ErrorException;

    void disconnect() throws ErrorException;

    void close();

    IStatement createStatement() throws ErrorException;

    ILogger getConnectionLog();

    Variant getProperty(int key) throws ErrorException;

    void setProperty(int key, Variant value) throws ErrorException;

    void beginTransaction() throws ErrorException;

    void commit() throws ErrorException;

    void rollback() throws ErrorException;

    void rollback(String savepoint) throws ErrorException;

    void createSavepoint(String savepoint) throws ErrorException;

    void releaseSavepoint(String savepoint) throws ErrorException;

    String toNativeSQL(String sql) throws ErrorException;

    IWarningListener getWarningListener();

    void registerWarningListener(IWarningListener listener);

    IEnvironment getParentEnvironment();
}
