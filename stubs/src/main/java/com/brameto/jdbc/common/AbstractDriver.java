// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the java.sql.Driver. It takes URLs
// jdbc:<sub-protocol>:..., has the driver parse the rest into properties, and connects: DSI driver (made once from its
// class name) -> environment -> connection -> updateConnectionSettings (refused if a required setting is missing) ->
// connect -> JDBC connection. The JDBC user and password go to the settings UID and PWD; LogLevel and LogPath set the
// DSI loggers.
package com.brameto.jdbc.common;

import com.brameto.dsi.core.impl.DSIDriver;
import com.brameto.dsi.core.impl.DSIDriverSingleton;
import com.brameto.dsi.core.impl.DSILogger;
import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.core.interfaces.IDriver;
import com.brameto.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.exceptions.ExceptionConverter;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class AbstractDriver implements Driver
{
    private static String s_dsiDriverClassName;

    private JDBCObjectFactory m_factory;

    public static void initialize(AbstractDriver driver, String dsiDriverClassName) throws SQLException
    {
        s_dsiDriverClassName = dsiDriverClassName;
        DriverManager.registerDriver(driver);
    }

    public static void setErrorMessageComponentName(String componentName) { ExceptionConverter.setComponentName(componentName); }

    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    protected abstract String getSubProtocol();

    protected abstract boolean parseSubName(String subName, Properties properties);

    private String prefix() { return "jdbc:" + getSubProtocol() + ":"; }

    public boolean acceptsURL(String url)
    {
        return null != url && url.startsWith(prefix()) && parseSubName(url.substring(prefix().length()), new Properties());
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        Properties properties = new Properties();
        if (null != info)
        {
            properties.putAll(info);
        }
        if (null == url || !url.startsWith(prefix()) || !parseSubName(url.substring(prefix().length()), properties))
        {
            return null;
        }
        synchronized (this)
        {
            if (null == m_factory)
            {
                m_factory = createJDBCObjectFactory();
            }
        }
        return connect(s_dsiDriverClassName, m_factory, url, properties);
    }

    /** The connect pipeline, shared with AbstractDataSource. */
    static SConnection connect(String dsiDriverClassName, JDBCObjectFactory factory, String url, Properties properties)
        throws SQLException
    {
        IConnection connection = null;
        try
        {
            ConnSettingRequestMap settings = toSettings(properties);
            IDriver driver = DSIDriverSingleton.getInstance(dsiDriverClassName);
            Variant level = settings.get("LogLevel");
            Variant path = settings.get("LogPath");
            if (DSILogger.setLogSettings(null == level ? "OFF" : level.getString(), null == path ? "." : path.getString()))
            {
                ((DSIDriver) driver).unload();
            }
            connection = driver.createEnvironment().createConnection();
            connection.registerWarningListener(new SWarningListener());
            ConnSettingResponseMap response = connection.updateConnectionSettings(settings);
            for (Map.Entry<String, Boolean> e : response.entrySet())
            {
                if (e.getValue())
                {
                    throw new SQLException("Missing connection setting: " + e.getKey() + ".", "08001");
                }
            }
            connection.connect(settings);
            SConnection jdbcConnection = factory.createConnection(connection, url);
            jdbcConnection.beginTransactionIfNeeded();
            return jdbcConnection;
        }
        catch (Exception e)
        {
            SQLException error = ExceptionConverter.getInstance().toSQLException(e, null,
                null == connection ? null : connection.getConnectionLog());
            if (null != connection)
            {
                connection.close();
                connection.getParentEnvironment().close();
            }
            // An error that names no state of its own is the client's failure to connect.
            throw "HY000".equals(error.getSQLState())
                ? new SQLException(error.getMessage(), "08001", error.getErrorCode(), e) : error;
        }
    }

    /** The connection settings of the properties, user and password under UID and PWD. */
    private static ConnSettingRequestMap toSettings(Properties properties) throws ErrorException
    {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        for (Map.Entry<Object, Object> e : properties.entrySet())
        {
            settings.put(e.getKey().toString(), new Variant(Variant.TYPE_STRING, e.getValue().toString()));
        }
        moveSetting(settings, "user", "UID");
        moveSetting(settings, "password", "PWD");
        return settings;
    }

    private static void moveSetting(ConnSettingRequestMap settings, String jdbcKey, String dsiKey)
    {
        Variant value = settings.remove(jdbcKey);
        if (null != value && !settings.containsKey(dsiKey))
        {
            settings.put(dsiKey, value);
        }
    }

    /** The settings the driver asks for beyond those given, each marked required or not. */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        Properties properties = new Properties();
        if (null != info)
        {
            properties.putAll(info);
        }
        if (null == url || !url.startsWith(prefix()) || !parseSubName(url.substring(prefix().length()), properties))
        {
            return new DriverPropertyInfo[0];
        }
        try
        {
            IConnection connection = DSIDriverSingleton.getInstance(s_dsiDriverClassName).createEnvironment().createConnection();
            try
            {
                ConnSettingResponseMap response = connection.updateConnectionSettings(toSettings(properties));
                DriverPropertyInfo[] infos = new DriverPropertyInfo[response.size()];
                int i = 0;
                for (Map.Entry<String, Boolean> e : response.entrySet())
                {
                    infos[i] = new DriverPropertyInfo(e.getKey(), null);
                    infos[i++].required = e.getValue();
                }
                return infos;
            }
            finally
            {
                connection.close();
                connection.getParentEnvironment().close();
            }
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, null);
        }
    }

    public int getMajorVersion() { return version(0); }

    public int getMinorVersion() { return version(1); }

    /** A part of the DSI driver's version (driver property 5, e.g. "07.00.00.00"). */
    private static int version(int index)
    {
        try
        {
            return Integer.parseInt(DSIDriverSingleton.getInstance(s_dsiDriverClassName).getProperty(5).getString().split("\\.")[index]);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public boolean jdbcCompliant() { return false; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
