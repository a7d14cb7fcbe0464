// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the java.sql.CallableStatement. The
// DSI layer of this driver has no output parameters, so a call runs as a prepared statement and the out-parameter and
// named-parameter members are not supported.
package com.brameto.jdbc.common;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.jdbc.jdbc3.S3ForwardResultSet;
import com.brameto.jdbc.jdbc3.S3UpdatableForwardResultSet;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class SCallableStatement extends SPreparedStatement implements CallableStatement
{
    public SCallableStatement(String sql, IStatement statement, SConnection connection, int concurrency)
        throws SQLException
    {
        super(sql, statement, connection, concurrency);
    }

    protected ResultSet createResultSet(ExecutionResult result) throws SQLException
    {
        IResultSet resultSet = (IResultSet) result.getResult();
        SForwardResultSet jdbcResultSet = createsUpdatableResults()
            ? new S3UpdatableForwardResultSet(this, resultSet, m_logger) : new S3ForwardResultSet(this, resultSet, m_logger);
        jdbcResultSet.setFetchSize(getFetchSize());
        return jdbcResultSet;
    }

    @Deprecated
    public BigDecimal getBigDecimal(int a, int b) throws SQLException { throw SConnection.notSupported(); }

    public Array getArray(String a) throws SQLException { throw SConnection.notSupported(); }

    public Array getArray(int a) throws SQLException { throw SConnection.notSupported(); }

    public BigDecimal getBigDecimal(String a) throws SQLException { throw SConnection.notSupported(); }

    public BigDecimal getBigDecimal(int a) throws SQLException { throw SConnection.notSupported(); }

    public Blob getBlob(String a) throws SQLException { throw SConnection.notSupported(); }

    public Blob getBlob(int a) throws SQLException { throw SConnection.notSupported(); }

    public boolean getBoolean(String a) throws SQLException { throw SConnection.notSupported(); }

    public boolean getBoolean(int a) throws SQLException { throw SConnection.notSupported(); }

    public byte getByte(String a) throws SQLException { throw SConnection.notSupported(); }

    public byte getByte(int a) throws SQLException { throw SConnection.notSupported(); }

    public byte[] getBytes(String a) throws SQLException { throw SConnection.notSupported(); }

    public byte[] getBytes(int a) throws SQLException { throw SConnection.notSupported(); }

    public Reader getCharacterStream(String a) throws SQLException { throw SConnection.notSupported(); }

    public Reader getCharacterStream(int a) throws SQLException { throw SConnection.notSupported(); }

    public Clob getClob(String a) throws SQLException { throw SConnection.notSupported(); }

    public Clob getClob(int a) throws SQLException { throw SConnection.notSupported(); }

    public Date getDate(String a) throws SQLException { throw SConnection.notSupported(); }

    public Date getDate(String a, Calendar b) throws SQLException { throw SConnection.notSupported(); }

    public Date getDate(int a) throws SQLException { throw SConnection.notSupported(); }

    public Date getDate(int a, Calendar b) throws SQLException { throw SConnection.notSupported(); }

    public double getDouble(String a) throws SQLException { throw SConnection.notSupported(); }

    public double getDouble(int a) throws SQLException { throw SConnection.notSupported(); }

    public float getFloat(String a) throws SQLException { throw SConnection.notSupported(); }

    public float getFloat(int a) throws SQLException { throw SConnection.notSupported(); }

    public int getInt(String a) throws SQLException { throw SConnection.notSupported(); }

    public int getInt(int a) throws SQLException { throw SConnection.notSupported(); }

    public long getLong(String a) throws SQLException { throw SConnection.notSupported(); }

    public long getLong(int a) throws SQLException { throw SConnection.notSupported(); }

    public Reader getNCharacterStream(String a) throws SQLException { throw SConnection.notSupported(); }

    public Reader getNCharacterStream(int a) throws SQLException { throw SConnection.notSupported(); }

    public NClob getNClob(String a) throws SQLException { throw SConnection.notSupported(); }

    public NClob getNClob(int a) throws SQLException { throw SConnection.notSupported(); }

    public String getNString(String a) throws SQLException { throw SConnection.notSupported(); }

    public String getNString(int a) throws SQLException { throw SConnection.notSupported(); }

    public Object getObject(String a) throws SQLException { throw SConnection.notSupported(); }

    public <T> T getObject(String a, Class<T> b) throws SQLException { throw SConnection.notSupported(); }

    public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw SConnection.notSupported(); }

    public Object getObject(int a) throws SQLException { throw SConnection.notSupported(); }

    public <T> T getObject(int a, Class<T> b) throws SQLException { throw SConnection.notSupported(); }

    public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw SConnection.notSupported(); }

    public Ref getRef(String a) throws SQLException { throw SConnection.notSupported(); }

    public Ref getRef(int a) throws SQLException { throw SConnection.notSupported(); }

    public RowId getRowId(String a) throws SQLException { throw SConnection.notSupported(); }

    public RowId getRowId(int a) throws SQLException { throw SConnection.notSupported(); }

    public SQLXML getSQLXML(String a) throws SQLException { throw SConnection.notSupported(); }

    public SQLXML getSQLXML(int a) throws SQLException { throw SConnection.notSupported(); }

    public short getShort(String a) throws SQLException { throw SConnection.notSupported(); }

    public short getShort(int a) throws SQLException { throw SConnection.notSupported(); }

    public String getString(String a) throws SQLException { throw SConnection.notSupported(); }

    public String getString(int a) throws SQLException { throw SConnection.notSupported(); }

    public Time getTime(String a) throws SQLException { throw SConnection.notSupported(); }

    public Time getTime(String a, Calendar b) throws SQLException { throw SConnection.notSupported(); }

    public Time getTime(int a) throws SQLException { throw SConnection.notSupported(); }

    public Time getTime(int a, Calendar b) throws SQLException { throw SConnection.notSupported(); }

    public Timestamp getTimestamp(String a) throws SQLException { throw SConnection.notSupported(); }

    public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw SConnection.notSupported(); }

    public Timestamp getTimestamp(int a) throws SQLException { throw SConnection.notSupported(); }

    public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw SConnection.notSupported(); }

    public URL getURL(String a) throws SQLException { throw SConnection.notSupported(); }

    public URL getURL(int a) throws SQLException { throw SConnection.notSupported(); }

    public void registerOutParameter(String a, int b) throws SQLException { throw SConnection.notSupported(); }

    public void registerOutParameter(String a, int b, String c) throws SQLException { throw SConnection.notSupported(); }

    public void registerOutParameter(String a, int b, int c) throws SQLException { throw SConnection.notSupported(); }

    public void registerOutParameter(int a, int b) throws SQLException { throw SConnection.notSupported(); }

    public void registerOutParameter(int a, int b, String c) throws SQLException { throw SConnection.notSupported(); }

    public void registerOutParameter(int a, int b, int c) throws SQLException { throw SConnection.notSupported(); }

    public void setAsciiStream(String a, InputStream b) throws SQLException { throw SConnection.notSupported(); }

    public void setAsciiStream(String a, InputStream b, int c) throws SQLException { throw SConnection.notSupported(); }

    public void setAsciiStream(String a, InputStream b, long c) throws SQLException { throw SConnection.notSupported(); }

    public void setBigDecimal(String a, BigDecimal b) throws SQLException { throw SConnection.notSupported(); }

    public void setBinaryStream(String a, InputStream b) throws SQLException { throw SConnection.notSupported(); }

    public void setBinaryStream(String a, InputStream b, int c) throws SQLException { throw SConnection.notSupported(); }

    public void setBinaryStream(String a, InputStream b, long c) throws SQLException { throw SConnection.notSupported(); }

    public void setBlob(String a, Blob b) throws SQLException { throw SConnection.notSupported(); }

    public void setBlob(String a, InputStream b) throws SQLException { throw SConnection.notSupported(); }

    public void setBlob(String a, InputStream b, long c) throws SQLException { throw SConnection.notSupported(); }

    public void setBoolean(String a, boolean b) throws SQLException { throw SConnection.notSupported(); }

    public void setByte(String a, byte b) throws SQLException { throw SConnection.notSupported(); }

    public void setBytes(String a, byte[] b) throws SQLException { throw SConnection.notSupported(); }

    public void setCharacterStream(String a, Reader b) throws SQLException { throw SConnection.notSupported(); }

    public void setCharacterStream(String a, Reader b, int c) throws SQLException { throw SConnection.notSupported(); }

    public void setCharacterStream(String a, Reader b, long c) throws SQLException { throw SConnection.notSupported(); }

    public void setClob(String a, Clob b) throws SQLException { throw SConnection.notSupported(); }

    public void setClob(String a, Reader b) throws SQLException { throw SConnection.notSupported(); }

    public void setClob(String a, Reader b, long c) throws SQLException { throw SConnection.notSupported(); }

    public void setDate(String a, Date b) throws SQLException { throw SConnection.notSupported(); }

    public void setDate(String a, Date b, Calendar c) throws SQLException { throw SConnection.notSupported(); }

    public void setDouble(String a, double b) throws SQLException { throw SConnection.notSupported(); }

    public void setFloat(String a, float b) throws SQLException { throw SConnection.notSupported(); }

    public void setInt(String a, int b) throws SQLException { throw SConnection.notSupported(); }

    public void setLong(String a, long b) throws SQLException { throw SConnection.notSupported(); }

    public void setNCharacterStream(String a, Reader b) throws SQLException { throw SConnection.notSupported(); }

    public void setNCharacterStream(String a, Reader b, long c) throws SQLException { throw SConnection.notSupported(); }

    public void setNClob(String a, NClob b) throws SQLException { throw SConnection.notSupported(); }

    public void setNClob(String a, Reader b) throws SQLException { throw SConnection.notSupported(); }

    public void setNClob(String a, Reader b, long c) throws SQLException { throw SConnection.notSupported(); }

    public void setNString(String a, String b) throws SQLException { throw SConnection.notSupported(); }

    public void setNull(String a, int b) throws SQLException { throw SConnection.notSupported(); }

    public void setNull(String a, int b, String c) throws SQLException { throw SConnection.notSupported(); }

    public void setObject(String a, Object b) throws SQLException { throw SConnection.notSupported(); }

    public void setObject(String a, Object b, int c) throws SQLException { throw SConnection.notSupported(); }

    public void setObject(String a, Object b, int c, int d) throws SQLException { throw SConnection.notSupported(); }

    public void setRowId(String a, RowId b) throws SQLException { throw SConnection.notSupported(); }

    public void setSQLXML(String a, SQLXML b) throws SQLException { throw SConnection.notSupported(); }

    public void setShort(String a, short b) throws SQLException { throw SConnection.notSupported(); }

    public void setString(String a, String b) throws SQLException { throw SConnection.notSupported(); }

    public void setTime(String a, Time b) throws SQLException { throw SConnection.notSupported(); }

    public void setTime(String a, Time b, Calendar c) throws SQLException { throw SConnection.notSupported(); }

    public void setTimestamp(String a, Timestamp b) throws SQLException { throw SConnection.notSupported(); }

    public void setTimestamp(String a, Timestamp b, Calendar c) throws SQLException { throw SConnection.notSupported(); }

    public void setURL(String a, URL b) throws SQLException { throw SConnection.notSupported(); }

    public boolean wasNull() throws SQLException { throw SConnection.notSupported(); }

}
