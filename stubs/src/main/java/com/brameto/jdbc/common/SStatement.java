// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the java.sql.Statement over a DSI
// statement. An execution prepares the SQL in the statement's data engine, runs the query executor with its parameter
// sets (one empty set for plain SQL) and then walks the executor's results: result sets, row counts and errors, in
// order.
package com.brameto.jdbc.common;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.dsi.dataengine.interfaces.IErrorResult;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.interfaces.IRowCountResult;
import com.brameto.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.ExecutionResultType;
import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class SStatement implements Statement
{
    protected ILogger m_logger;

    protected IQueryExecutor m_queryExecutor;

    protected SWarningListener m_warningListener = new SWarningListener();

    protected final IStatement m_statement;

    protected final SConnection m_connection;

    private final int m_concurrency;

    /** The SQL last executed or prepared. */
    String m_sql;

    private IDataEngine m_dataEngine;

    private List<ExecutionResult> m_results = new ArrayList<ExecutionResult>();

    private int m_resultIndex;

    private ResultSet m_resultSet;

    private long m_updateCount = -1;

    private final List<String> m_batch = new ArrayList<String>();

    private int m_fetchSize;

    private boolean m_escapeProcessing = true;

    private boolean m_closeOnCompletion;

    private boolean m_closed;

    protected SStatement(IStatement statement, SConnection connection, int concurrency)
    {
        m_statement = statement;
        m_connection = connection;
        m_concurrency = concurrency;
        m_logger = statement.getLog();
        statement.registerWarningListener(m_warningListener);
    }

    protected void checkIfOpen() throws SQLException
    {
        if (m_closed)
        {
            throw new SQLException("The statement is closed.", "HY010");
        }
        m_connection.checkIfOpen();
    }

    protected boolean createsUpdatableResults() { return ResultSet.CONCUR_UPDATABLE == m_concurrency; }

    /** Makes the JDBC result set of a RESULT_SET result. */
    protected abstract ResultSet createResultSet(ExecutionResult result) throws SQLException;

    protected IDataEngine getDataEngine() throws ErrorException
    {
        if (null == m_dataEngine)
        {
            m_dataEngine = m_statement.createDataEngine();
        }
        return m_dataEngine;
    }

    /** The SQL with its JDBC escapes translated, if escape processing is on. */
    protected String toNative(String sql) throws ErrorException
    {
        return m_escapeProcessing ? m_statement.getParentConnection().toNativeSQL(sql) : sql;
    }

    static ExecutionContexts oneEmptyContext()
    {
        ExecutionContexts contexts = new ExecutionContexts();
        contexts.add(new ExecutionContext());
        return contexts;
    }

    /** Runs the executor and moves to its first result; true if that is a result set. */
    protected boolean run(IQueryExecutor executor, ExecutionContexts contexts) throws SQLException
    {
        try
        {
            if (null != m_queryExecutor && executor != m_queryExecutor)
            {
                m_queryExecutor.close();
            }
            m_queryExecutor = executor;
            executor.clearCancel();
            executor.execute(contexts, m_warningListener);
            m_results = executor.getResults().getResults();
            m_resultIndex = -1;
            return nextResult();
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    /** Closes the current result and moves to the next; true if that is a result set. */
    private boolean nextResult() throws SQLException, ErrorException
    {
        closeResults(false);
        while (++m_resultIndex < m_results.size())
        {
            ExecutionResult result = m_results.get(m_resultIndex);
            if (ExecutionResultType.RESULT_SET == result.getType())
            {
                m_resultSet = createResultSet(result);
                return true;
            }
            if (ExecutionResultType.ROW_COUNT == result.getType())
            {
                IRowCountResult count = (IRowCountResult) result.getResult();
                m_updateCount = count.hasRowCount() ? count.getRowCount() : 0;
                return false;
            }
            throw ((IErrorResult) result.getResult()).getError();
        }
        return false;
    }

    private void closeResults(boolean all) throws SQLException
    {
        if (null != m_resultSet)
        {
            ResultSet resultSet = m_resultSet;
            m_resultSet = null;
            resultSet.close();
        }
        m_updateCount = -1;
        if (all)
        {
            m_results = new ArrayList<ExecutionResult>();
        }
    }

    SQLException toSQL(Exception e) { return com.brameto.exceptions.ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger); }

    public boolean execute(String sql) throws SQLException
    {
        checkIfOpen();
        closeResults(true);
        m_sql = sql;
        try
        {
            return run(getDataEngine().prepare(toNative(sql)), oneEmptyContext());
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        if (!execute(sql))
        {
            throw new SQLException("The statement did not return a result set.", "07005");
        }
        return m_resultSet;
    }

    public int executeUpdate(String sql) throws SQLException { return (int) executeLargeUpdate(sql); }

    public long executeLargeUpdate(String sql) throws SQLException
    {
        if (execute(sql))
        {
            throw new SQLException("The statement returned a result set.", "07S01");
        }
        return Math.max(m_updateCount, 0);
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        checkNoKeys(autoGeneratedKeys);
        return execute(sql);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw SConnection.notSupported(); }

    public boolean execute(String sql, String[] columnNames) throws SQLException { throw SConnection.notSupported(); }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        checkNoKeys(autoGeneratedKeys);
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw SConnection.notSupported(); }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw SConnection.notSupported(); }

    private static void checkNoKeys(int autoGeneratedKeys) throws SQLException
    {
        if (Statement.NO_GENERATED_KEYS != autoGeneratedKeys)
        {
            throw SConnection.notSupported();
        }
    }

    public ResultSet getGeneratedKeys() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getResultSet() throws SQLException
    {
        checkIfOpen();
        return m_resultSet;
    }

    public int getUpdateCount() throws SQLException { return (int) getLargeUpdateCount(); }

    public long getLargeUpdateCount() throws SQLException
    {
        checkIfOpen();
        return m_updateCount;
    }

    public boolean getMoreResults() throws SQLException
    {
        checkIfOpen();
        try
        {
            return nextResult();
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        if (Statement.CLOSE_CURRENT_RESULT != current)
        {
            throw SConnection.notSupported();
        }
        return getMoreResults();
    }

    public void addBatch(String sql) throws SQLException
    {
        checkIfOpen();
        m_batch.add(sql);
    }

    public void clearBatch() throws SQLException
    {
        checkIfOpen();
        m_batch.clear();
    }

    public int[] executeBatch() throws SQLException
    {
        checkIfOpen();
        closeResults(true);
        if (m_batch.isEmpty())
        {
            return new int[0];
        }
        try
        {
            List<String> queries = new ArrayList<String>();
            for (String sql : m_batch)
            {
                queries.add(toNative(sql));
            }
            m_batch.clear();
            IQueryExecutor executor = getDataEngine().prepareBatch(queries);
            if (null != m_queryExecutor)
            {
                m_queryExecutor.close();
            }
            m_queryExecutor = executor;
            executor.clearCancel();
            executor.execute(oneEmptyContext(), m_warningListener);
            return toCounts(executor.getResults().getResults(), queries.size());
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    /** The batch counts of the results (a missing count is SUCCESS_NO_INFO); throws if one is an error. */
    static int[] toCounts(List<ExecutionResult> results, int size) throws SQLException, ErrorException
    {
        int[] counts = new int[Math.max(size, results.size())];
        ErrorException error = null;
        for (int i = 0; i < counts.length; i++)
        {
            counts[i] = Statement.SUCCESS_NO_INFO;
            if (i >= results.size())
            {
                continue;
            }
            ExecutionResult result = results.get(i);
            if (ExecutionResultType.ROW_COUNT == result.getType())
            {
                IRowCountResult count = (IRowCountResult) result.getResult();
                counts[i] = count.hasRowCount() ? (int) count.getRowCount() : Statement.SUCCESS_NO_INFO;
            }
            else if (result.getResult() instanceof IErrorResult)
            {
                counts[i] = Statement.EXECUTE_FAILED;
                error = null == error ? ((IErrorResult) result.getResult()).getError() : error;
            }
            else
            {
                throw new BatchUpdateException("A batch statement returned a result set.", "21000", counts);
            }
        }
        if (null != error)
        {
            SQLException e = com.brameto.exceptions.ExceptionConverter.getInstance().toSQLException(error, null);
            throw new BatchUpdateException(e.getMessage(), e.getSQLState(), counts, error);
        }
        return counts;
    }

    public void cancel() throws SQLException
    {
        checkIfOpen();
        if (null != m_queryExecutor)
        {
            try
            {
                m_queryExecutor.cancelExecute();
            }
            catch (ErrorException e)
            {
                throw toSQL(e);
            }
        }
    }

    public void close() throws SQLException
    {
        if (m_closed)
        {
            return;
        }
        closeResults(true);
        m_closed = true;
        if (null != m_queryExecutor)
        {
            m_queryExecutor.close();
        }
        if (null != m_dataEngine)
        {
            m_dataEngine.close();
        }
        m_statement.close();
        m_connection.statementClosed(this);
    }

    /** Called by a result set of this statement when it closes. */
    void resultSetClosed(ResultSet resultSet) throws SQLException
    {
        if (resultSet == m_resultSet)
        {
            m_resultSet = null;
            if (m_closeOnCompletion)
            {
                close();
            }
        }
    }

    public boolean isClosed() { return m_closed; }

    public Connection getConnection() throws SQLException
    {
        checkIfOpen();
        return m_connection;
    }

    public int getMaxRows() throws SQLException
    {
        checkIfOpen();
        try
        {
            return m_statement.getProperty(2).getInt();
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public void setMaxRows(int max) throws SQLException
    {
        checkIfOpen();
        if (max < 0)
        {
            throw new SQLException("Negative max rows.", "HY024");
        }
        try
        {
            m_statement.setProperty(2, new Variant(Variant.TYPE_INT, max));
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public int getFetchSize() throws SQLException
    {
        checkIfOpen();
        return m_fetchSize;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        checkIfOpen();
        if (rows < 0)
        {
            throw new SQLException("Negative fetch size.", "HY024");
        }
        m_fetchSize = rows;
    }

    public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }

    public void setFetchDirection(int direction) throws SQLException
    {
        if (ResultSet.FETCH_FORWARD != direction)
        {
            throw SConnection.notSupported();
        }
    }

    public void setCursorName(String name) throws SQLException
    {
        checkIfOpen();
        try
        {
            m_statement.notifyCursorNameChange(name);
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        checkIfOpen();
        m_escapeProcessing = enable;
    }

    public int getMaxFieldSize() { return 0; }

    public void setMaxFieldSize(int max) throws SQLException
    {
        if (0 != max)
        {
            throw SConnection.notSupported();
        }
    }

    public int getQueryTimeout() { return 0; }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        if (0 != seconds)
        {
            throw SConnection.notSupported();
        }
    }

    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        return m_warningListener.getWarnings();
    }

    public void clearWarnings() { m_warningListener.clear(); }

    public int getResultSetConcurrency() { return m_concurrency; }

    public int getResultSetType() { return ResultSet.TYPE_FORWARD_ONLY; }

    public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }

    public void setPoolable(boolean poolable) throws SQLException { throw SConnection.notSupported(); }

    public boolean isPoolable() { return false; }

    public void closeOnCompletion() throws SQLException
    {
        checkIfOpen();
        m_closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() { return m_closeOnCompletion; }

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
