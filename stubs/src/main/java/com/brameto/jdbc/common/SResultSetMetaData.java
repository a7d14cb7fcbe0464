// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the java.sql.ResultSetMetaData over
// the columns of a result.
package com.brameto.jdbc.common;

import com.brameto.dsi.dataengine.interfaces.IColumn;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.dsi.dataengine.utilities.Updatable;
import com.brameto.exceptions.ExceptionConverter;
import com.brameto.support.exceptions.ErrorException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class SResultSetMetaData implements ResultSetMetaData
{
    private final List<? extends IColumn> m_columns;

    public SResultSetMetaData(List<? extends IColumn> columns)
    {
        m_columns = columns;
    }

    private IColumn column(int index) throws SQLException
    {
        if (index < 1 || index > m_columns.size())
        {
            throw new SQLException("Invalid column index " + index + ".", "07009");
        }
        return m_columns.get(index - 1);
    }

    private TypeMetadata type(int index) throws SQLException { return column(index).getTypeMetadata(); }

    /** The Java class JDBC maps an SQL type to. */
    static String className(int sqlType)
    {
        switch (sqlType)
        {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.NUMERIC: case Types.DECIMAL: return java.math.BigDecimal.class.getName();
            case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            default: return TypeUtilities.isBinaryType(sqlType) ? byte[].class.getName() : String.class.getName();
        }
    }

    public int getColumnCount() { return m_columns.size(); }

    public boolean isAutoIncrement(int column) throws SQLException { return column(column).isAutoUnique(); }

    public boolean isCaseSensitive(int column) throws SQLException { return column(column).isCaseSensitive(); }

    public boolean isSearchable(int column) throws SQLException { return 0 != column(column).getSearchable().ordinal(); }

    public boolean isCurrency(int column) throws SQLException
    {
        column(column);
        return false;
    }

    public int isNullable(int column) throws SQLException { return column(column).getNullable().ordinal(); }

    public boolean isSigned(int column) throws SQLException { return type(column).isSigned(); }

    public int getColumnDisplaySize(int column) throws SQLException
    {
        try
        {
            return (int) Math.min(Integer.MAX_VALUE, column(column).getDisplaySize());
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, null);
        }
    }

    public String getColumnLabel(int column) throws SQLException { return column(column).getLabel(); }

    public String getColumnName(int column) throws SQLException { return column(column).getName(); }

    public String getSchemaName(int column) throws SQLException { return nonNull(column(column).getSchemaName()); }

    public int getPrecision(int column) throws SQLException
    {
        IColumn c = column(column);
        return TypeUtilities.isCharacterOrBinaryType(c.getTypeMetadata().getType())
            ? (int) Math.min(Integer.MAX_VALUE, c.getColumnLength()) : c.getTypeMetadata().getPrecision();
    }

    public int getScale(int column) throws SQLException { return type(column).getScale(); }

    public String getTableName(int column) throws SQLException { return nonNull(column(column).getTableName()); }

    public String getCatalogName(int column) throws SQLException { return nonNull(column(column).getCatalogName()); }

    public int getColumnType(int column) throws SQLException { return type(column).getType(); }

    public String getColumnTypeName(int column) throws SQLException { return type(column).getTypeName(); }

    public boolean isReadOnly(int column) throws SQLException { return Updatable.READ_ONLY == column(column).getUpdatable(); }

    public boolean isWritable(int column) throws SQLException { return !isReadOnly(column); }

    public boolean isDefinitelyWritable(int column) throws SQLException { return Updatable.WRITE == column(column).getUpdatable(); }

    public String getColumnClassName(int column) throws SQLException { return className(type(column).getType()); }

    private static String nonNull(String s) { return null == s ? "" : s; }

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
