// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the java.sql.Connection over a DSI
// connection. Autocommit, read-only, catalog and isolation are the DSI connection properties 19, 16, 22 and 26. With
// autocommit off a transaction is always open: it begins when autocommit goes off (or at connect) and again after each
// commit or rollback, before any statement prepares in it (a DSI statement that runs BEGIN loses the state of its
// prepared query).
package com.brameto.jdbc.common;

import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.exceptions.ExceptionConverter;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class SConnection implements Connection
{
    private final IConnection m_connection;

    private final String m_url;

    private final JDBCObjectFactory m_factory;

    private final SWarningListener m_warningListener;

    private final List<SStatement> m_statements = new ArrayList<SStatement>();

    private boolean m_inTransaction;

    private boolean m_closed;

    public SConnection(IConnection connection, String url, JDBCObjectFactory factory)
    {
        m_connection = connection;
        m_url = url;
        m_factory = factory;
        m_warningListener = (SWarningListener) connection.getWarningListener();
    }

    public IConnection getDSIConnection() { return m_connection; }

    public String getURL() { return m_url; }

    static SQLException toSQL(Exception e) { return ExceptionConverter.getInstance().toSQLException(e, null); }

    public static SQLException notSupported() { return new SQLFeatureNotSupportedException("Not supported by this driver.", "HYC00"); }

    protected void checkIfOpen() throws SQLException
    {
        if (m_closed)
        {
            throw new SQLException("The connection is closed.", "08003");
        }
    }

    /** Reads a connection property as a number. */
    long getLong(int key) throws SQLException
    {
        try
        {
            return m_connection.getProperty(key).getLong();
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    String getString(int key) throws SQLException
    {
        try
        {
            return m_connection.getProperty(key).getString();
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    private void set(int key, int type, Object value) throws SQLException
    {
        checkIfOpen();
        try
        {
            m_connection.setProperty(key, new Variant(type, value));
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    /** Begins a transaction if autocommit is off and none is open. */
    synchronized void beginTransactionIfNeeded() throws SQLException
    {
        if (!m_inTransaction && !getAutoCommit())
        {
            try
            {
                m_connection.beginTransaction();
            }
            catch (ErrorException e)
            {
                throw toSQL(e);
            }
            m_inTransaction = true;
        }
    }

    void statementClosed(SStatement statement) { m_statements.remove(statement); }

    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int type, int concurrency) throws SQLException
    {
        checkType(type);
        try
        {
            return add(m_factory.createStatement(m_connection.createStatement(), this, concurrency));
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
    {
        checkHoldability(holdability);
        return createStatement(type, concurrency);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
    {
        checkType(type);
        try
        {
            return add(m_factory.createPreparedStatement(sql, m_connection.createStatement(), this, concurrency));
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException
    {
        checkHoldability(holdability);
        return prepareStatement(sql, type, concurrency);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        if (Statement.NO_GENERATED_KEYS != autoGeneratedKeys)
        {
            throw notSupported();
        }
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw notSupported(); }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw notSupported(); }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
    {
        checkType(type);
        try
        {
            return add(m_factory.createCallableStatement(sql, m_connection.createStatement(), this, concurrency));
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException
    {
        checkHoldability(holdability);
        return prepareCall(sql, type, concurrency);
    }

    private <T extends SStatement> T add(T statement)
    {
        m_statements.add(statement);
        return statement;
    }

    private void checkType(int type) throws SQLException
    {
        checkIfOpen();
        if (ResultSet.TYPE_FORWARD_ONLY != type)
        {
            m_warningListener.postWarning(new SQLWarning("Result sets are forward only.", "01S02"));
        }
    }

    private void checkHoldability(int holdability) throws SQLException
    {
        if (ResultSet.CLOSE_CURSORS_AT_COMMIT != holdability)
        {
            throw notSupported();
        }
    }

    public String nativeSQL(String sql) throws SQLException
    {
        checkIfOpen();
        try
        {
            return m_connection.toNativeSQL(sql);
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException
    {
        if (autoCommit && m_inTransaction)
        {
            commit();
        }
        set(19, Variant.TYPE_LONG, autoCommit ? 1L : 0L);
        beginTransactionIfNeeded();
    }

    public boolean getAutoCommit() throws SQLException { return 1 == getLong(19); }

    public synchronized void commit() throws SQLException
    {
        checkIfOpen();
        try
        {
            m_connection.commit();
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
        finally
        {
            m_inTransaction = false;
        }
        beginTransactionIfNeeded();
    }

    public synchronized void rollback() throws SQLException
    {
        checkIfOpen();
        try
        {
            m_connection.rollback();
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
        finally
        {
            m_inTransaction = false;
        }
        beginTransactionIfNeeded();
    }

    public synchronized void close() throws SQLException
    {
        if (m_closed)
        {
            return;
        }
        for (SStatement statement : new ArrayList<SStatement>(m_statements))
        {
            statement.close();
        }
        m_closed = true;
        try
        {
            m_connection.disconnect();
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
        finally
        {
            m_connection.close();
            m_connection.getParentEnvironment().close();
        }
    }

    public boolean isClosed() { return m_closed; }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkIfOpen();
        return m_factory.createDatabaseMetaData(this, m_connection.getConnectionLog());
    }

    public void setReadOnly(boolean readOnly) throws SQLException { set(16, Variant.TYPE_LONG, readOnly ? 1L : 0L); }

    public boolean isReadOnly() throws SQLException { return 1 == getLong(16); }

    public void setCatalog(String catalog) throws SQLException { set(22, Variant.TYPE_STRING, catalog); }

    public String getCatalog() throws SQLException { return getString(22); }

    public void setTransactionIsolation(int level) throws SQLException { set(26, Variant.TYPE_LONG, (long) level); }

    public int getTransactionIsolation() throws SQLException { return (int) getLong(26); }

    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        return m_warningListener.getWarnings();
    }

    public void clearWarnings() throws SQLException { m_warningListener.clear(); }

    public int getHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }

    public void setHoldability(int holdability) throws SQLException { checkHoldability(holdability); }

    public Savepoint setSavepoint() throws SQLException { return setSavepoint(null); }

    public Savepoint setSavepoint(final String name) throws SQLException
    {
        checkIfOpen();
        try
        {
            m_connection.createSavepoint(name);
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
        return new Savepoint()
        {
            public int getSavepointId() throws SQLException { throw notSupported(); }

            public String getSavepointName() { return name; }
        };
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        checkIfOpen();
        try
        {
            m_connection.rollback(savepoint.getSavepointName());
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        checkIfOpen();
        try
        {
            m_connection.releaseSavepoint(savepoint.getSavepointName());
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public boolean isValid(int timeout) throws SQLException
    {
        if (timeout < 0)
        {
            throw new SQLException("Negative timeout.", "HY024");
        }
        return !m_closed;
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported(); }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw notSupported(); }

    public Clob createClob() throws SQLException { throw notSupported(); }

    public Blob createBlob() throws SQLException { throw notSupported(); }

    public NClob createNClob() throws SQLException { throw notSupported(); }

    public SQLXML createSQLXML() throws SQLException { throw notSupported(); }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw notSupported(); }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw notSupported(); }

    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }

    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }

    public String getClientInfo(String name) throws SQLException { throw notSupported(); }

    public Properties getClientInfo() throws SQLException { throw notSupported(); }

    public void setSchema(String schema) throws SQLException { throw notSupported(); }

    public String getSchema() throws SQLException { throw notSupported(); }

    public void abort(Executor executor) throws SQLException { throw notSupported(); }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw notSupported(); }

    public int getNetworkTimeout() throws SQLException { throw notSupported(); }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (!iface.isInstance(this))
        {
            throw new SQLException("Not a wrapper for " + iface.getName() + ".");
        }
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
