// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the one conversion matrix between
// DataWrapper values and Java values: the JDBC getters read a wrapper through the to* methods, the JDBC setters fill a
// wrapper of the parameter's declared SQL type through set. A value that does not convert gives an ErrorException
// (SQLSTATE 22018).
package com.brameto.utilities.conversion;

import com.brameto.dsi.core.impl.DSIMessageSource;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.DiagState;
import com.brameto.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public final class TypeConverter
{
    private TypeConverter()
    {
    }

    public static ErrorException invalid(Object value, String target)
    {
        return new ErrorException(DiagState.DIAG_INVALID_CHAR_VAL_FOR_CAST, DSIMessageSource.DSI_COMPONENT_ID,
            DSIMessageKey.INVALID_TYPE.name(), new String[] { String.valueOf(value), target }, -1, -1);
    }

    public static String toString(Object v)
    {
        if (v instanceof byte[])
        {
            StringBuilder hex = new StringBuilder("\\x");
            for (byte b : (byte[]) v)
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : null == v ? null : v.toString();
    }

    public static BigDecimal toBigDecimal(Object v) throws ErrorException
    {
        try
        {
            if (v instanceof Boolean)
            {
                return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            return null == v ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        }
        catch (NumberFormatException e)
        {
            throw invalid(v, "number");
        }
    }

    /** The integer value of v within [min, max]; fractions are cut off. */
    public static long toLong(Object v, long min, long max) throws ErrorException
    {
        if (null == v)
        {
            return 0;
        }
        BigDecimal d = toBigDecimal(v);
        if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0)
        {
            throw new ErrorException(DiagState.DIAG_NUM_VAL_OUT_OF_RANGE, DSIMessageSource.DSI_COMPONENT_ID,
                DSIMessageKey.NUMERIC_OVERFLOW.name(), new String[] { String.valueOf(v) }, -1, -1);
        }
        return d.longValue();
    }

    public static double toDouble(Object v) throws ErrorException
    {
        if (v instanceof Number)
        {
            return ((Number) v).doubleValue();
        }
        return null == v ? 0 : toBigDecimal(v).doubleValue();
    }

    public static double toDouble(DataWrapper data, IWarningListener warningListener) throws ErrorException
    {
        return toDouble(data.getObject());
    }

    public static float toFloat(DataWrapper data, IWarningListener warningListener) throws ErrorException
    {
        return (float) toDouble(data.getObject());
    }

    public static boolean toBoolean(Object v) throws ErrorException
    {
        if (v instanceof Boolean || null == v)
        {
            return Boolean.TRUE.equals(v);
        }
        if (v instanceof Number)
        {
            return 0 != ((Number) v).doubleValue();
        }
        String s = v.toString().trim().toLowerCase();
        if (s.matches("t|true|y|yes|on|1"))
        {
            return true;
        }
        if (s.matches("f|false|n|no|off|0"))
        {
            return false;
        }
        throw invalid(v, "boolean");
    }

    public static Date toDate(Object v) throws ErrorException
    {
        try
        {
            return null == v ? null : v instanceof Date ? (Date) v
                : v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : Date.valueOf(v.toString().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw invalid(v, "DATE");
        }
    }

    public static Time toTime(Object v) throws ErrorException
    {
        try
        {
            return null == v ? null : v instanceof Time ? (Time) v
                : v instanceof Timestamp ? new Time(((Timestamp) v).getTime()) : Time.valueOf(v.toString().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw invalid(v, "TIME");
        }
    }

    public static Timestamp toTimestamp(Object v) throws ErrorException
    {
        try
        {
            return null == v ? null : v instanceof Timestamp ? (Timestamp) v
                : v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
                : Timestamp.valueOf(v.toString().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw invalid(v, "TIMESTAMP");
        }
    }

    public static byte[] toBytes(Object v)
    {
        return null == v ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The Java object JDBC maps the wrapper's SQL type to. */
    public static Object toObject(DataWrapper data) throws ErrorException
    {
        Object v = data.getObject();
        if (null == v)
        {
            return null;
        }
        switch (data.getType())
        {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return (int) toLong(v, Integer.MIN_VALUE, Integer.MAX_VALUE);
            case Types.BIGINT: return toLong(v, Long.MIN_VALUE, Long.MAX_VALUE);
            case Types.REAL: return (float) toDouble(v);
            case Types.FLOAT: case Types.DOUBLE: return toDouble(v);
            case Types.NUMERIC: case Types.DECIMAL: return toBigDecimal(v);
            case Types.BIT: case Types.BOOLEAN: return toBoolean(v);
            case Types.DATE: return toDate(v);
            case Types.TIME: return toTime(v);
            case Types.TIMESTAMP: return toTimestamp(v);
            default: return TypeUtilities.isBinaryType(data.getType()) ? toBytes(v) : TypeUtilities.isCharacterType(data.getType()) ? toString(v) : v;
        }
    }

    /** Fills out with v converted to sqlType (null v = SQL NULL of that type). */
    public static void set(Object v, int sqlType, DataWrapper out) throws ErrorException
    {
        if (null == v)
        {
            out.setNull(sqlType);
            return;
        }
        switch (sqlType)
        {
            case Types.TINYINT: case Types.SMALLINT: out.setSmallInt((int) toLong(v, Short.MIN_VALUE, Short.MAX_VALUE)); break;
            case Types.INTEGER: out.setInteger(toLong(v, Integer.MIN_VALUE, Integer.MAX_VALUE)); break;
            case Types.BIGINT: out.setBigInt(toLong(v, Long.MIN_VALUE, Long.MAX_VALUE)); break;
            case Types.REAL: out.setReal((float) toDouble(v)); break;
            case Types.FLOAT: out.setFloat(toDouble(v)); break;
            case Types.DOUBLE: out.setDouble(toDouble(v)); break;
            case Types.NUMERIC: out.setNumeric(toBigDecimal(v)); break;
            case Types.DECIMAL: out.setDecimal(toBigDecimal(v)); break;
            case Types.BIT: out.setBit(toBoolean(v)); break;
            case Types.BOOLEAN: out.setBoolean(toBoolean(v)); break;
            case Types.DATE: out.setDate(toDate(v)); break;
            case Types.TIME: out.setTime(toTime(v)); break;
            case Types.TIMESTAMP: out.setTimestamp(toTimestamp(v)); break;
            case Types.BINARY: out.setBinary(toBytes(v)); break;
            case Types.VARBINARY: out.setVarBinary(toBytes(v)); break;
            case Types.LONGVARBINARY: out.setLongVarBinary(toBytes(v)); break;
            case Types.CHAR: out.setChar(toString(v)); break;
            case Types.LONGVARCHAR: out.setLongVarChar(toString(v)); break;
            default: out.setVarChar(toString(v)); break;
        }
    }
}
