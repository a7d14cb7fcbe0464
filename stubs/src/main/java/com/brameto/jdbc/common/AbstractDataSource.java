// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the javax.sql.DataSource: the URL
// (jdbc:<sub-protocol> by default), user and password, and the same connect pipeline as AbstractDriver.
package com.brameto.jdbc.common;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import javax.sql.DataSource;

public abstract class AbstractDataSource implements DataSource
{
    private static String s_dsiDriverClassName;

    private String m_url;

    private String m_user;

    private String m_password;

    private PrintWriter m_logWriter;

    public static void initialize(String dsiDriverClassName) { s_dsiDriverClassName = dsiDriverClassName; }

    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    protected abstract String getSubProtocol();

    protected abstract boolean parseSubName(String subName, Properties properties);

    public void setURL(String url) { m_url = url; }

    public void setUser(String user) { m_user = user; }

    public void setPassword(String password) { m_password = password; }

    /** The connection properties: the user and password under UID and PWD. */
    protected Properties getProperties()
    {
        Properties properties = new Properties();
        if (null != m_user)
        {
            properties.put("UID", m_user);
        }
        if (null != m_password)
        {
            properties.put("PWD", m_password);
        }
        return properties;
    }

    public Connection getConnection() throws SQLException
    {
        String url = null == m_url ? "jdbc:" + getSubProtocol() : m_url;
        String prefix = "jdbc:" + getSubProtocol() + ":";
        Properties properties = getProperties();
        if (!url.startsWith(prefix) || !parseSubName(url.substring(prefix.length()), properties))
        {
            throw new SQLException("Invalid URL: " + url, "08001");
        }
        return AbstractDriver.connect(s_dsiDriverClassName, createJDBCObjectFactory(), url, properties);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        setUser(user);
        setPassword(password);
        return getConnection();
    }

    public PrintWriter getLogWriter() { return m_logWriter; }

    public void setLogWriter(PrintWriter out) { m_logWriter = out; }

    public void setLoginTimeout(int seconds) throws SQLException { throw SConnection.notSupported(); }

    public int getLoginTimeout() { return 0; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
