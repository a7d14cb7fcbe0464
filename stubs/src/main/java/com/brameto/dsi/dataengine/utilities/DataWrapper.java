// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a value with its SQL type
// (java.sql.Types). A new wrapper has the type NULL and no value; each setter sets the type and the value. The getters
// read leniently: the text of any value, the number of any numeric or numeric text value. TypeConverter holds the
// conversions to Java types.
package com.brameto.dsi.dataengine.utilities;

import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.support.exceptions.DiagState;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class DataWrapper
{
    private int m_type = Types.NULL;

    private Object m_value;

    public DataWrapper()
    {
    }

    public int getType() { return m_type; }

    public boolean isNull() { return null == m_value; }

    public Object getObject() { return m_value; }

    public void setNull(int sqlType) { set(sqlType, null); }

    private void set(int sqlType, Object value)
    {
        m_type = sqlType;
        m_value = value;
    }

    public String getChar() { return null == m_value ? null : m_value.toString(); }

    public String getVarChar() throws IncorrectTypeException
    {
        if (m_value instanceof byte[])
        {
            throw new IncorrectTypeException(DiagState.DIAG_RESTRICTED_DATA_TYPE_ATTR_VIOLATION, 1,
                DSIMessageKey.INVALID_TYPE.name(), new String[] { "binary", "VARCHAR" });
        }
        return getChar();
    }

    public int getSmallInt() throws IncorrectTypeException { return (int) getBigInt(); }

    public long getBigInt() throws IncorrectTypeException
    {
        if (m_value instanceof Boolean)
        {
            return (Boolean) m_value ? 1 : 0;
        }
        try
        {
            return m_value instanceof Number ? ((Number) m_value).longValue() : new BigDecimal(getChar().trim()).longValue();
        }
        catch (RuntimeException e)
        {
            throw new IncorrectTypeException(DiagState.DIAG_INVALID_CHAR_VAL_FOR_CAST, 1,
                DSIMessageKey.INVALID_TYPE.name(), new String[] { String.valueOf(m_value), "integer" });
        }
    }

    public byte[] getBinary() { return m_value instanceof byte[] ? (byte[]) m_value : null; }

    public void setChar(String v) { set(Types.CHAR, v); }

    public void setVarChar(String v) { set(Types.VARCHAR, v); }

    public void setLongVarChar(String v) { set(Types.LONGVARCHAR, v); }

    public void setBinary(byte[] v) { set(Types.BINARY, v); }

    public void setVarBinary(byte[] v) { set(Types.VARBINARY, v); }

    public void setLongVarBinary(byte[] v) { set(Types.LONGVARBINARY, v); }

    public void setBit(boolean v) { set(Types.BIT, v); }

    public void setBoolean(boolean v) { set(Types.BOOLEAN, v); }

    public void setSmallInt(int v) { set(Types.SMALLINT, v); }

    public void setInteger(long v) { set(Types.INTEGER, v); }

    public void setBigInt(long v) { set(Types.BIGINT, v); }

    public void setReal(float v) { set(Types.REAL, v); }

    public void setFloat(double v) { set(Types.FLOAT, v); }

    public void setDouble(double v) { set(Types.DOUBLE, v); }

    public void setNumeric(BigDecimal v) { set(Types.NUMERIC, v); }

    public void setDecimal(BigDecimal v) { set(Types.DECIMAL, v); }

    public void setDate(Date v) { set(Types.DATE, v); }

    public void setTime(Time v) { set(Types.TIME, v); }

    public void setTimestamp(Timestamp v) { set(Types.TIMESTAMP, v); }
}
