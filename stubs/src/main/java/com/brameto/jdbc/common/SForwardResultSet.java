// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the forward-only java.sql.ResultSet
// over a DSI result set. Each getter reads the column into a DataWrapper (getData) and converts it with TypeConverter;
// next moves the DSI result set. The update methods hand their values to update(), which only an updatable result set
// supports.
package com.brameto.jdbc.common;

import com.brameto.dsi.dataengine.interfaces.IColumn;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.exceptions.ExceptionConverter;
import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;
import com.brameto.utilities.conversion.TypeConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public abstract class SForwardResultSet implements ResultSet
{
    protected IResultSet m_resultSet;

    protected boolean m_wasLastValueNull;

    protected SWarningListener m_warningListener;

    protected ILogger m_logger;

    protected final SStatement m_statement;

    protected final List<? extends IColumn> m_columns;

    private long m_row;

    private boolean m_afterLast;

    private boolean m_closed;

    protected SForwardResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException
    {
        m_statement = statement;
        m_resultSet = resultSet;
        m_logger = logger;
        m_warningListener = null == statement ? new SWarningListener() : statement.m_warningListener;
        try
        {
            m_columns = resultSet.getSelectColumns();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, logger);
        }
    }

    /** A conversion that may fail with an ErrorException. */
    protected interface Conversion<T>
    {
        T get() throws ErrorException, SQLException;
    }

    protected <T> T convert(Conversion<T> conversion) throws SQLException
    {
        try
        {
            return conversion.get();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    protected void checkIfOpen() throws SQLException
    {
        if (m_closed)
        {
            throw new SQLException("The result set is closed.", "HY010");
        }
    }

    /** Values are read whole, so no stream of a former getter is left open. */
    protected void closeCurrentStream() throws SQLException
    {
    }

    protected void checkIfValidColumnNumber(int columnIndex) throws SQLException
    {
        if (columnIndex < 1 || columnIndex > m_columns.size())
        {
            throw new SQLException("Invalid column index " + columnIndex + ".", "07009");
        }
    }

    protected void checkIfValidRowNumber() throws SQLException
    {
        if (0 == m_row || m_afterLast)
        {
            throw new SQLException("The cursor is not on a row.", "24000");
        }
    }

    /** Reads the column (1-based) of the current row. */
    protected DataWrapper getData(int columnIndex) throws SQLException
    {
        checkIfOpen();
        closeCurrentStream();
        checkIfValidColumnNumber(columnIndex);
        checkIfValidRowNumber();
        DataWrapper data = new DataWrapper();
        convert(() -> m_resultSet.getData(columnIndex - 1, 0L, -1L, data));
        m_wasLastValueNull = data.isNull();
        return data;
    }

    private Object value(int columnIndex) throws SQLException { return getData(columnIndex).getObject(); }

    private long integer(int columnIndex, long min, long max) throws SQLException
    {
        Object v = value(columnIndex);
        return convert(() -> TypeConverter.toLong(v, min, max));
    }

    public boolean next() throws SQLException
    {
        checkIfOpen();
        if (!m_afterLast && convert(() -> m_resultSet.moveToNextRow()))
        {
            m_row++;
            return true;
        }
        m_afterLast = true;
        return false;
    }

    public void close() throws SQLException
    {
        if (m_closed)
        {
            return;
        }
        m_closed = true;
        try
        {
            m_resultSet.closeCursor();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        finally
        {
            m_resultSet.close();
            if (null != m_statement)
            {
                m_statement.resultSetClosed(this);
            }
        }
    }

    public boolean isClosed() { return m_closed; }

    public boolean wasNull() { return m_wasLastValueNull; }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        Object v = String.class == type ? getString(columnIndex) : Integer.class == type ? getInt(columnIndex)
            : Long.class == type ? getLong(columnIndex) : Short.class == type ? getShort(columnIndex)
            : Byte.class == type ? getByte(columnIndex) : Boolean.class == type ? getBoolean(columnIndex)
            : Double.class == type ? getDouble(columnIndex) : Float.class == type ? getFloat(columnIndex)
            : BigDecimal.class == type ? getBigDecimal(columnIndex) : Date.class == type ? getDate(columnIndex)
            : Time.class == type ? getTime(columnIndex) : Timestamp.class == type ? getTimestamp(columnIndex)
            : byte[].class == type ? getBytes(columnIndex) : getObject(columnIndex);
        if (m_wasLastValueNull)
        {
            return null;
        }
        if (!type.isInstance(v))
        {
            throw new SQLException("Cannot convert to " + type.getName() + ".", "22018");
        }
        return type.cast(v);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }

    public String getString(int columnIndex) throws SQLException
    {
        return TypeConverter.toString(value(columnIndex));
    }

    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        return convert(() -> TypeConverter.toBoolean(value(columnIndex)));
    }

    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }

    public byte getByte(int columnIndex) throws SQLException
    {
        return (byte) integer(columnIndex, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }

    public short getShort(int columnIndex) throws SQLException
    {
        return (short) integer(columnIndex, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }

    public int getInt(int columnIndex) throws SQLException
    {
        return (int) integer(columnIndex, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }

    public long getLong(int columnIndex) throws SQLException
    {
        return integer(columnIndex, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }

    public float getFloat(int columnIndex) throws SQLException
    {
        return (float) getDouble(columnIndex);
    }

    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }

    public double getDouble(int columnIndex) throws SQLException
    {
        return convert(() -> TypeConverter.toDouble(value(columnIndex)));
    }

    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        BigDecimal d = getBigDecimal(columnIndex);
        return null == d ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return convert(() -> TypeConverter.toBigDecimal(value(columnIndex)));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }

    public byte[] getBytes(int columnIndex) throws SQLException
    {
        return TypeConverter.toBytes(value(columnIndex));
    }

    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }

    public Date getDate(int columnIndex) throws SQLException
    {
        return convert(() -> TypeConverter.toDate(value(columnIndex)));
    }

    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }

    public Time getTime(int columnIndex) throws SQLException
    {
        return convert(() -> TypeConverter.toTime(value(columnIndex)));
    }

    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }

    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return convert(() -> TypeConverter.toTimestamp(value(columnIndex)));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        return getDate(columnIndex);
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        return getTime(columnIndex);
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        return getTimestamp(columnIndex);
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }

    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return null == s ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        byte[] b = getBytes(columnIndex);
        return null == b ? null : new ByteArrayInputStream(b);
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return null == s ? null : new StringReader(s);
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }

    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }

    public String getNString(int columnIndex) throws SQLException
    {
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }

    public Object getObject(int columnIndex) throws SQLException
    {
        DataWrapper data = getData(columnIndex);
        return convert(() -> TypeConverter.toObject(data));
    }

    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        if (null != map && !map.isEmpty())
        {
            throw SConnection.notSupported();
        }
        return getObject(columnIndex);
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }

    public Ref getRef(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }

    public Blob getBlob(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }

    public Clob getClob(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }

    public NClob getNClob(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }

    public Array getArray(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }

    public URL getURL(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }

    public RowId getRowId(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }

    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        throw SConnection.notSupported();
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }

    public void updateNull(int columnIndex) throws SQLException { update(columnIndex, null); }

    public void updateNull(String columnLabel) throws SQLException { updateNull(findColumn(columnLabel)); }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException { update(columnIndex, x); }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException { updateBoolean(findColumn(columnLabel), x); }

    public void updateByte(int columnIndex, byte x) throws SQLException { update(columnIndex, x); }

    public void updateByte(String columnLabel, byte x) throws SQLException { updateByte(findColumn(columnLabel), x); }

    public void updateShort(int columnIndex, short x) throws SQLException { update(columnIndex, x); }

    public void updateShort(String columnLabel, short x) throws SQLException { updateShort(findColumn(columnLabel), x); }

    public void updateInt(int columnIndex, int x) throws SQLException { update(columnIndex, x); }

    public void updateInt(String columnLabel, int x) throws SQLException { updateInt(findColumn(columnLabel), x); }

    public void updateLong(int columnIndex, long x) throws SQLException { update(columnIndex, x); }

    public void updateLong(String columnLabel, long x) throws SQLException { updateLong(findColumn(columnLabel), x); }

    public void updateFloat(int columnIndex, float x) throws SQLException { update(columnIndex, x); }

    public void updateFloat(String columnLabel, float x) throws SQLException { updateFloat(findColumn(columnLabel), x); }

    public void updateDouble(int columnIndex, double x) throws SQLException { update(columnIndex, x); }

    public void updateDouble(String columnLabel, double x) throws SQLException { updateDouble(findColumn(columnLabel), x); }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { update(columnIndex, x); }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(columnLabel), x); }

    public void updateString(int columnIndex, String x) throws SQLException { update(columnIndex, x); }

    public void updateString(String columnLabel, String x) throws SQLException { updateString(findColumn(columnLabel), x); }

    public void updateNString(int columnIndex, String x) throws SQLException { update(columnIndex, x); }

    public void updateNString(String columnLabel, String x) throws SQLException { updateNString(findColumn(columnLabel), x); }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException { update(columnIndex, x); }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException { updateBytes(findColumn(columnLabel), x); }

    public void updateDate(int columnIndex, Date x) throws SQLException { update(columnIndex, x); }

    public void updateDate(String columnLabel, Date x) throws SQLException { updateDate(findColumn(columnLabel), x); }

    public void updateTime(int columnIndex, Time x) throws SQLException { update(columnIndex, x); }

    public void updateTime(String columnLabel, Time x) throws SQLException { updateTime(findColumn(columnLabel), x); }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { update(columnIndex, x); }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { updateTimestamp(findColumn(columnLabel), x); }

    public void updateObject(int columnIndex, Object x) throws SQLException { update(columnIndex, x); }

    public void updateObject(String columnLabel, Object x) throws SQLException { updateObject(findColumn(columnLabel), x); }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { update(columnIndex, x); }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { updateObject(findColumn(columnLabel), x, scaleOrLength); }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { update(columnIndex, text(x, length)); }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { updateAsciiStream(findColumn(columnLabel), x, length); }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { update(columnIndex, text(x, length)); }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { updateAsciiStream(findColumn(columnLabel), x, length); }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { update(columnIndex, text(x, -1)); }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { updateAsciiStream(findColumn(columnLabel), x); }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { update(columnIndex, bytes(x, length)); }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { updateBinaryStream(findColumn(columnLabel), x, length); }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { update(columnIndex, bytes(x, length)); }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { updateBinaryStream(findColumn(columnLabel), x, length); }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { update(columnIndex, bytes(x, -1)); }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { updateBinaryStream(findColumn(columnLabel), x); }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { update(columnIndex, text(x, length)); }

    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { updateCharacterStream(findColumn(columnLabel), x, length); }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { update(columnIndex, text(x, length)); }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateCharacterStream(findColumn(columnLabel), x, length); }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { update(columnIndex, text(x, -1)); }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { updateCharacterStream(findColumn(columnLabel), x); }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { update(columnIndex, text(x, length)); }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateNCharacterStream(findColumn(columnLabel), x, length); }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { update(columnIndex, text(x, -1)); }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { updateNCharacterStream(findColumn(columnLabel), x); }

    public void updateRef(int columnIndex, Ref x) throws SQLException { throw SConnection.notSupported(); }

    public void updateRef(String columnLabel, Ref x) throws SQLException { throw SConnection.notSupported(); }

    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw SConnection.notSupported(); }

    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw SConnection.notSupported(); }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw SConnection.notSupported(); }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw SConnection.notSupported(); }

    public void updateClob(int columnIndex, Clob x) throws SQLException { throw SConnection.notSupported(); }

    public void updateClob(String columnLabel, Clob x) throws SQLException { throw SConnection.notSupported(); }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void updateClob(int columnIndex, Reader x) throws SQLException { throw SConnection.notSupported(); }

    public void updateClob(String columnLabel, Reader x) throws SQLException { throw SConnection.notSupported(); }

    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw SConnection.notSupported(); }

    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw SConnection.notSupported(); }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw SConnection.notSupported(); }

    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw SConnection.notSupported(); }

    public void updateNClob(String columnLabel, Reader x) throws SQLException { throw SConnection.notSupported(); }

    public void updateArray(int columnIndex, Array x) throws SQLException { throw SConnection.notSupported(); }

    public void updateArray(String columnLabel, Array x) throws SQLException { throw SConnection.notSupported(); }

    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw SConnection.notSupported(); }

    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw SConnection.notSupported(); }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw SConnection.notSupported(); }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw SConnection.notSupported(); }

    /** Sets a column of the current or insert row; a read-only result set cannot. */
    protected void update(int columnIndex, Object value) throws SQLException { throw SConnection.notSupported(); }

    private static String text(InputStream in, long length) throws SQLException
    {
        return null == in ? null : new String(SPreparedStatement.read(in, length), StandardCharsets.US_ASCII);
    }

    private static String text(Reader in, long length) throws SQLException { return null == in ? null : SPreparedStatement.read(in, length); }

    private static byte[] bytes(InputStream in, long length) throws SQLException { return null == in ? null : SPreparedStatement.read(in, length); }

    public void insertRow() throws SQLException { throw SConnection.notSupported(); }

    public void updateRow() throws SQLException { throw SConnection.notSupported(); }

    public void deleteRow() throws SQLException { throw SConnection.notSupported(); }

    public void refreshRow() throws SQLException { throw SConnection.notSupported(); }

    public void cancelRowUpdates() throws SQLException { throw SConnection.notSupported(); }

    public void moveToInsertRow() throws SQLException { throw SConnection.notSupported(); }

    public void moveToCurrentRow() throws SQLException { throw SConnection.notSupported(); }

    public boolean rowUpdated() { return false; }

    public boolean rowInserted() { return false; }

    public boolean rowDeleted() { return false; }

    public int getConcurrency() { return ResultSet.CONCUR_READ_ONLY; }

    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        return m_warningListener.getWarnings();
    }

    public void clearWarnings() { m_warningListener.clear(); }

    public String getCursorName() throws SQLException
    {
        checkIfOpen();
        return null == m_statement ? null : m_statement.m_statement.getCursorName();
    }

    /** The SQL of the statement that made this result set. */
    protected String getStatementSQL() { return null == m_statement ? "" : m_statement.m_sql; }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkIfOpen();
        return new SResultSetMetaData(m_columns);
    }

    public int findColumn(String columnLabel) throws SQLException
    {
        checkIfOpen();
        for (int i = 0; i < m_columns.size(); i++)
        {
            if (m_columns.get(i).getLabel().equalsIgnoreCase(columnLabel))
            {
                return i + 1;
            }
        }
        throw new SQLException("No column " + columnLabel + ".", "42S22");
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkIfOpen();
        return 0 == m_row && !m_afterLast;
    }

    public boolean isAfterLast() throws SQLException
    {
        checkIfOpen();
        return m_afterLast && m_row > 0;
    }

    public boolean isFirst() throws SQLException
    {
        checkIfOpen();
        return 1 == m_row && !m_afterLast;
    }

    public boolean isLast() throws SQLException
    {
        checkIfOpen();
        if (!m_resultSet.supportsHasMoreRows())
        {
            throw SConnection.notSupported();
        }
        return m_row > 0 && !m_afterLast && !convert(() -> m_resultSet.hasMoreRows());
    }

    public int getRow() throws SQLException
    {
        checkIfOpen();
        return m_afterLast ? 0 : (int) m_row;
    }

    public void beforeFirst() throws SQLException { throw SConnection.notSupported(); }

    public void afterLast() throws SQLException { throw SConnection.notSupported(); }

    public boolean first() throws SQLException { throw SConnection.notSupported(); }

    public boolean last() throws SQLException { throw SConnection.notSupported(); }

    public boolean absolute(int row) throws SQLException { throw SConnection.notSupported(); }

    public boolean relative(int rows) throws SQLException { throw SConnection.notSupported(); }

    public boolean previous() throws SQLException { throw SConnection.notSupported(); }

    public void setFetchDirection(int direction) throws SQLException
    {
        if (ResultSet.FETCH_FORWARD != direction)
        {
            throw SConnection.notSupported();
        }
    }

    public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }

    public void setFetchSize(int rows) throws SQLException
    {
        checkIfOpen();
        if (rows < 0)
        {
            throw new SQLException("Negative fetch size.", "HY024");
        }
        m_resultSet.setFetchSize(rows);
    }

    public int getFetchSize() { return m_resultSet.getFetchSize(); }

    public int getType() { return ResultSet.TYPE_FORWARD_ONLY; }

    public Statement getStatement() { return m_statement; }

    public int getHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }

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
