// Stand-in for the com.brameto SDK (not in the repository, served by no registry): predicates on java.sql.Types codes.
package com.brameto.dsi.dataengine.utilities;

import java.sql.Types;

public final class TypeUtilities
{
    private TypeUtilities()
    {
    }

    public static boolean isCharacterType(int t)
    {
        return Types.CHAR == t || Types.VARCHAR == t || Types.LONGVARCHAR == t || Types.NCHAR == t
            || Types.NVARCHAR == t || Types.LONGNVARCHAR == t;
    }

    public static boolean isBinaryType(int t) { return Types.BINARY == t || Types.VARBINARY == t || Types.LONGVARBINARY == t; }

    public static boolean isCharacterOrBinaryType(int t) { return isCharacterType(t) || isBinaryType(t); }

    public static boolean isIntegerType(int t) { return Types.TINYINT == t || Types.SMALLINT == t || Types.INTEGER == t || Types.BIGINT == t; }

    public static boolean isExactNumericType(int t) { return Types.NUMERIC == t || Types.DECIMAL == t; }

    public static boolean isApproximateNumericType(int t) { return Types.REAL == t || Types.FLOAT == t || Types.DOUBLE == t; }

    public static boolean isDateTimeType(int t) { return Types.DATE == t || Types.TIME == t || Types.TIMESTAMP == t; }

    /** The ODBC interval type codes 101-113. */
    public static boolean isIntervalType(int t) { return t >= 101 && t <= 113; }
}
