// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the java.sql.PreparedStatement. The
// SQL is prepared once in the constructor; each setter converts its value to the declared SQL type of the parameter
// (TypeConverter); execute runs one parameter set, executeBatch one per addBatch. Streams and readers are read whole
// into their value.
package com.brameto.jdbc.common;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.ExecutionResultType;
import com.brameto.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.support.exceptions.ErrorException;
import com.brameto.utilities.conversion.TypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class SPreparedStatement extends SStatement implements PreparedStatement
{
    protected ArrayList<ParameterMetadata> m_parameterMetadata;

    private final IQueryExecutor m_executor;

    private DataWrapper[] m_params;

    private final List<DataWrapper[]> m_paramSets = new ArrayList<DataWrapper[]>();

    protected SPreparedStatement(String sql, IStatement statement, SConnection connection, int concurrency)
        throws SQLException
    {
        super(statement, connection, concurrency);
        m_sql = sql;
        try
        {
            m_executor = getDataEngine().prepare(toNative(sql));
            ArrayList<ParameterMetadata> metadata = m_executor.getMetadataForParameters();
            m_parameterMetadata = null == metadata ? new ArrayList<ParameterMetadata>() : metadata;
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
        m_queryExecutor = m_executor;
        m_params = new DataWrapper[m_parameterMetadata.size()];
    }

    protected void checkValidParameterIndex(int index) throws SQLException
    {
        if (index < 1 || index > m_params.length)
        {
            throw new SQLException("Invalid parameter index " + index + ".", "07009");
        }
    }

    /** Stores value converted to the declared SQL type of the parameter. */
    private void setValue(int index, Object value) throws SQLException
    {
        checkIfOpen();
        checkValidParameterIndex(index);
        DataWrapper data = new DataWrapper();
        try
        {
            TypeConverter.set(value, m_parameterMetadata.get(index - 1).getTypeMetadata().getType(), data);
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
        m_params[index - 1] = data;
    }

    private ExecutionContext toContext(DataWrapper[] params) throws SQLException
    {
        ExecutionContext context = new ExecutionContext();
        for (int i = 0; i < params.length; i++)
        {
            if (null == params[i])
            {
                throw new SQLException("Parameter " + (i + 1) + " is not set.", "07002");
            }
            context.getInputs().add(new ParameterInputValue(m_parameterMetadata.get(i), false, params[i]));
        }
        return context;
    }

    public boolean execute() throws SQLException
    {
        checkIfOpen();
        ExecutionContexts contexts = new ExecutionContexts();
        contexts.add(toContext(m_params));
        return run(m_executor, contexts);
    }

    public ResultSet executeQuery() throws SQLException
    {
        if (!execute())
        {
            throw new SQLException("The statement did not return a result set.", "07005");
        }
        return getResultSet();
    }

    public int executeUpdate() throws SQLException { return (int) executeLargeUpdate(); }

    public long executeLargeUpdate() throws SQLException
    {
        if (execute())
        {
            throw new SQLException("The statement returned a result set.", "07S01");
        }
        return Math.max(getLargeUpdateCount(), 0);
    }

    public boolean execute(String sql) throws SQLException { throw onPrepared(); }

    public ResultSet executeQuery(String sql) throws SQLException { throw onPrepared(); }

    public long executeLargeUpdate(String sql) throws SQLException { throw onPrepared(); }

    public void addBatch(String sql) throws SQLException { throw onPrepared(); }

    private static SQLException onPrepared() { return new SQLException("Not allowed on a prepared statement.", "HY010"); }

    public void addBatch() throws SQLException
    {
        checkIfOpen();
        toContext(m_params);
        m_paramSets.add(m_params.clone());
    }

    public void clearBatch() throws SQLException
    {
        checkIfOpen();
        m_paramSets.clear();
    }

    public int[] executeBatch() throws SQLException
    {
        checkIfOpen();
        if (m_paramSets.isEmpty())
        {
            return new int[0];
        }
        ExecutionContexts contexts = new ExecutionContexts();
        for (DataWrapper[] params : m_paramSets)
        {
            contexts.add(toContext(params));
        }
        int size = m_paramSets.size();
        m_paramSets.clear();
        try
        {
            m_executor.clearCancel();
            m_executor.execute(contexts, m_warningListener);
            return toCounts(m_executor.getResults().getResults(), size);
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
    }

    public void clearParameters() throws SQLException
    {
        checkIfOpen();
        m_params = new DataWrapper[m_params.length];
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkIfOpen();
        try
        {
            for (ExecutionResult result : m_executor.getResults().getResults())
            {
                if (ExecutionResultType.RESULT_SET == result.getType())
                {
                    return new SResultSetMetaData(((IResultSet) result.getResult()).getSelectColumns());
                }
            }
        }
        catch (ErrorException e)
        {
            throw toSQL(e);
        }
        return null;
    }

    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkIfOpen();
        return new SParameterMetaData(m_parameterMetadata);
    }

    public void setNull(int index, int sqlType) throws SQLException { setValue(index, null); }

    public void setNull(int index, int sqlType, String typeName) throws SQLException { setValue(index, null); }

    public void setBoolean(int index, boolean x) throws SQLException { setValue(index, x); }

    public void setByte(int index, byte x) throws SQLException { setValue(index, x); }

    public void setShort(int index, short x) throws SQLException { setValue(index, x); }

    public void setInt(int index, int x) throws SQLException { setValue(index, x); }

    public void setLong(int index, long x) throws SQLException { setValue(index, x); }

    public void setFloat(int index, float x) throws SQLException { setValue(index, x); }

    public void setDouble(int index, double x) throws SQLException { setValue(index, x); }

    public void setBigDecimal(int index, BigDecimal x) throws SQLException { setValue(index, x); }

    public void setString(int index, String x) throws SQLException { setValue(index, x); }

    public void setNString(int index, String x) throws SQLException { setValue(index, x); }

    public void setBytes(int index, byte[] x) throws SQLException { setValue(index, x); }

    public void setDate(int index, Date x) throws SQLException { setValue(index, x); }

    public void setTime(int index, Time x) throws SQLException { setValue(index, x); }

    public void setTimestamp(int index, Timestamp x) throws SQLException { setValue(index, x); }

    public void setDate(int index, Date x, Calendar cal) throws SQLException { setValue(index, x); }

    public void setTime(int index, Time x, Calendar cal) throws SQLException { setValue(index, x); }

    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { setValue(index, x); }

    public void setObject(int index, Object x) throws SQLException { setValue(index, x); }

    public void setObject(int index, Object x, int targetSqlType) throws SQLException { setValue(index, x); }

    public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException { setValue(index, x); }

    /** Reads the stream whole (at most length bytes, -1 = all). */
    static byte[] read(InputStream in, long length) throws SQLException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((length < 0 || out.size() < length)
                && (n = in.read(buffer, 0, (int) (length < 0 ? buffer.length : Math.min(buffer.length, length - out.size())))) > 0)
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new SQLException("Cannot read the stream: " + e.getMessage(), "HY000", e);
        }
    }

    static String read(Reader in, long length) throws SQLException
    {
        try
        {
            StringWriter out = new StringWriter();
            char[] buffer = new char[8192];
            int n;
            while ((length < 0 || out.getBuffer().length() < length) && (n = in.read(buffer, 0,
                (int) (length < 0 ? buffer.length : Math.min(buffer.length, length - out.getBuffer().length())))) > 0)
            {
                out.write(buffer, 0, n);
            }
            return out.toString();
        }
        catch (IOException e)
        {
            throw new SQLException("Cannot read the stream: " + e.getMessage(), "HY000", e);
        }
    }

    private void setText(int index, InputStream in, long length) throws SQLException
    {
        setString(index, null == in ? null : new String(read(in, length), StandardCharsets.US_ASCII));
    }

    private void setText(int index, Reader in, long length) throws SQLException
    {
        setString(index, null == in ? null : read(in, length));
    }

    private void setBinary(int index, InputStream in, long length) throws SQLException
    {
        if (null == in)
        {
            setNull(index, java.sql.Types.BINARY);
        }
        else
        {
            setBytes(index, read(in, length));
        }
    }

    public void setAsciiStream(int index, InputStream x, int length) throws SQLException { setText(index, x, length); }

    public void setAsciiStream(int index, InputStream x, long length) throws SQLException { setText(index, x, length); }

    public void setAsciiStream(int index, InputStream x) throws SQLException { setText(index, x, -1); }

    @Deprecated
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException { throw SConnection.notSupported(); }

    public void setBinaryStream(int index, InputStream x, int length) throws SQLException { setBinary(index, x, length); }

    public void setBinaryStream(int index, InputStream x, long length) throws SQLException { setBinary(index, x, length); }

    public void setBinaryStream(int index, InputStream x) throws SQLException { setBinary(index, x, -1); }

    public void setCharacterStream(int index, Reader x, int length) throws SQLException { setText(index, x, length); }

    public void setCharacterStream(int index, Reader x, long length) throws SQLException { setText(index, x, length); }

    public void setCharacterStream(int index, Reader x) throws SQLException { setText(index, x, -1); }

    public void setNCharacterStream(int index, Reader x, long length) throws SQLException { setText(index, x, length); }

    public void setNCharacterStream(int index, Reader x) throws SQLException { setText(index, x, -1); }

    public void setRef(int index, Ref x) throws SQLException { throw SConnection.notSupported(); }

    public void setBlob(int index, Blob x) throws SQLException { throw SConnection.notSupported(); }

    public void setBlob(int index, InputStream x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void setBlob(int index, InputStream x) throws SQLException { throw SConnection.notSupported(); }

    public void setClob(int index, Clob x) throws SQLException { throw SConnection.notSupported(); }

    public void setClob(int index, Reader x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void setClob(int index, Reader x) throws SQLException { throw SConnection.notSupported(); }

    public void setNClob(int index, NClob x) throws SQLException { throw SConnection.notSupported(); }

    public void setNClob(int index, Reader x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void setNClob(int index, Reader x) throws SQLException { throw SConnection.notSupported(); }

    public void setArray(int index, Array x) throws SQLException { throw SConnection.notSupported(); }

    public void setURL(int index, URL x) throws SQLException { throw SConnection.notSupported(); }

    public void setRowId(int index, RowId x) throws SQLException { throw SConnection.notSupported(); }

    public void setSQLXML(int index, SQLXML x) throws SQLException { throw SConnection.notSupported(); }
}
