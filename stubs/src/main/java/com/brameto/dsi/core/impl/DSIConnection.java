// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the base of a DSI connection: its
// properties with their defaults (autocommit 19 on, access mode 16, catalog 22, isolation 26, conversion masks
// 106-130), the settings helpers, and its warning listener.
package com.brameto.dsi.core.impl;

import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.core.interfaces.IEnvironment;
import com.brameto.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.exceptions.BadAuthException;
import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.DiagState;
import com.brameto.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class DSIConnection implements IConnection
{
    private final IEnvironment m_environment;

    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    private IWarningListener m_warningListener;

    protected DSIConnection(IEnvironment environment) throws ErrorException
    {
        m_environment = environment;
        m_properties.put(16, new Variant(Variant.TYPE_LONG, 0L));
        m_properties.put(19, new Variant(Variant.TYPE_LONG, 1L));
        m_properties.put(22, new Variant(Variant.TYPE_STRING, ""));
        m_properties.put(26, new Variant(Variant.TYPE_LONG, (long) java.sql.Connection.TRANSACTION_READ_COMMITTED));
        for (int id = 106; id <= 130; id++)
        {
            m_properties.put(id, new Variant(Variant.TYPE_INT, Integer.MAX_VALUE >> 6));
        }
    }

    static Variant lookUp(Map<Integer, Variant> properties, int key) throws ErrorException
    {
        Variant value = properties.get(key);
        if (null == value)
        {
            throw new ErrorException(DiagState.DIAG_INVALID_ATTR_OPT_IDENT, DSIMessageSource.DSI_COMPONENT_ID,
                DSIMessageKey.INVALID_PROPERTY_KEY.name(), new String[] { String.valueOf(key) }, -1, -1);
        }
        return value;
    }

    public Variant getProperty(int key) throws ErrorException { return lookUp(m_properties, key); }

    public void setProperty(int key, Variant value) throws ErrorException { m_properties.put(key, value); }

    public IEnvironment getParentEnvironment() { return m_environment; }

    public IWarningListener getWarningListener() { return m_warningListener; }

    public void registerWarningListener(IWarningListener listener) { m_warningListener = listener; }

    public Locale getLocale() { return Locale.getDefault(); }

    protected Variant getOptionalSetting(String key, ConnSettingRequestMap settings) { return settings.get(key); }

    protected Variant getRequiredSetting(String key, ConnSettingRequestMap settings) throws BadAuthException
    {
        Variant value = settings.get(key);
        if (null == value)
        {
            boolean credential = "UID".equalsIgnoreCase(key) || "PWD".equalsIgnoreCase(key);
            throw new BadAuthException(credential ? DiagState.DIAG_INVALID_AUTH_SPEC : DiagState.DIAG_CLIENT_CANT_CONNECT,
                DSIMessageSource.DSI_COMPONENT_ID, DSIMessageKey.REQUIRED_SETTING_MISSING.name(), new String[] { key });
        }
        return value;
    }

    protected void verifyRequiredSetting(String key, ConnSettingRequestMap in, ConnSettingResponseMap out)
    {
        if (!in.containsKey(key))
        {
            out.put(key, true);
        }
    }

    protected void verifyOptionalSetting(String key, ConnSettingRequestMap in, ConnSettingResponseMap out)
    {
        if (!in.containsKey(key))
        {
            out.put(key, false);
        }
    }

    public void beginTransaction() throws ErrorException
    {
    }

    public void commit() throws ErrorException
    {
    }

    public void rollback() throws ErrorException
    {
    }

    public void rollback(String savepoint) throws ErrorException { throw notImplemented(); }

    public void createSavepoint(String savepoint) throws ErrorException { throw notImplemented(); }

    public void releaseSavepoint(String savepoint) throws ErrorException { throw notImplemented(); }

    public String toNativeSQL(String sql) throws ErrorException { return sql; }

    private static ErrorException notImplemented()
    {
        return DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }
}
