// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the SQL type of a column or
// parameter.
package com.brameto.dsi.dataengine.utilities;

import com.brameto.support.exceptions.ErrorException;

import java.sql.JDBCType;
import java.sql.Types;

public class TypeMetadata
{
    private final int m_type;

    private String m_typeName;

    private short m_precision;

    private short m_scale;

    private long m_intervalPrecision;

    protected TypeMetadata(int sqlType)
    {
        m_type = sqlType;
        switch (sqlType)
        {
            case Types.BIT: case Types.BOOLEAN: m_precision = 1; break;
            case Types.TINYINT: m_precision = 3; break;
            case Types.SMALLINT: m_precision = 5; break;
            case Types.INTEGER: m_precision = 10; break;
            case Types.BIGINT: m_precision = 19; break;
            case Types.REAL: m_precision = 7; break;
            case Types.FLOAT: case Types.DOUBLE: m_precision = 15; break;
            case Types.DATE: m_precision = 10; break;
            case Types.TIME: m_precision = 8; break;
            case Types.TIMESTAMP: m_precision = 29; break;
            default: break;
        }
    }

    public static TypeMetadata createTypeMetadata(int sqlType) throws ErrorException { return new TypeMetadata(sqlType); }

    public int getType() { return m_type; }

    public String getTypeName()
    {
        if (null != m_typeName)
        {
            return m_typeName;
        }
        try
        {
            return JDBCType.valueOf(m_type).getName();
        }
        catch (IllegalArgumentException e)
        {
            return String.valueOf(m_type);
        }
    }

    public void setTypeName(String typeName) { m_typeName = typeName; }

    public short getPrecision() { return m_precision; }

    public void setPrecision(short precision) { m_precision = precision; }

    public short getScale() { return m_scale; }

    public void setScale(short scale) { m_scale = scale; }

    public void setIntervalPrecision(long intervalPrecision) { m_intervalPrecision = intervalPrecision; }

    public boolean isCharacterType() { return TypeUtilities.isCharacterType(m_type); }

    public boolean isIntegerType() { return TypeUtilities.isIntegerType(m_type); }

    public boolean isSigned()
    {
        return TypeUtilities.isIntegerType(m_type) || TypeUtilities.isExactNumericType(m_type)
            || TypeUtilities.isApproximateNumericType(m_type);
    }
}
