// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the base of a DSI statement: its
// properties (2 = max rows, default 0; any other key may be set), cursor name and warning listener.
package com.brameto.dsi.core.impl;

import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

public abstract class DSIStatement implements IStatement
{
    private final IConnection m_connection;

    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    private IWarningListener m_warningListener;

    private String m_cursorName;

    protected DSIStatement(IConnection connection) throws ErrorException
    {
        m_connection = connection;
        m_properties.put(2, new Variant(Variant.TYPE_INT, 0));
    }

    public ILogger getLog() { return m_connection.getConnectionLog(); }

    public IConnection getParentConnection() { return m_connection; }

    public Variant getProperty(int key) throws ErrorException { return DSIConnection.lookUp(m_properties, key); }

    public void setProperty(int key, Variant value) throws ErrorException { m_properties.put(key, value); }

    public void notifyCursorNameChange(String cursorName) throws ErrorException { m_cursorName = cursorName; }

    public String getCursorName() { return m_cursorName; }

    public IWarningListener getWarningListener() { return m_warningListener; }

    public void registerWarningListener(IWarningListener listener) { m_warningListener = listener; }
}
