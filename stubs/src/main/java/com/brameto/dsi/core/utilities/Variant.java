// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a typed property value (type 0
// string, 2 char, 5 short, 6 int, 7 long). Numeric getters convert between the kinds and parse strings.
package com.brameto.dsi.core.utilities;

import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.dsi.exceptions.NumericOverflowException;
import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.support.exceptions.DiagState;

public class Variant
{
    public static final int TYPE_STRING = 0;

    public static final int TYPE_SHORT = 5;

    public static final int TYPE_INT = 6;

    public static final int TYPE_LONG = 7;

    private final Object m_value;

    public Variant(int type, Object value) throws IncorrectTypeException, NumericOverflowException
    {
        m_value = value;
        if (TYPE_STRING != type && !(value instanceof Number || value instanceof Character))
        {
            throw incorrectType(value, "type " + type);
        }
        if (TYPE_SHORT == type || TYPE_INT == type)
        {
            long l = getLong();
            if (l != (TYPE_SHORT == type ? (short) l : (int) l))
            {
                throw new NumericOverflowException(DiagState.DIAG_NUM_VAL_OUT_OF_RANGE, 1,
                    DSIMessageKey.NUMERIC_OVERFLOW.name(), new String[] { String.valueOf(value) });
            }
        }
    }

    public String getString() { return null == m_value ? null : m_value.toString(); }

    public int getInt() throws NumericOverflowException, IncorrectTypeException
    {
        long l = getLong();
        if (l != (int) l)
        {
            throw new NumericOverflowException(DiagState.DIAG_NUM_VAL_OUT_OF_RANGE, 1,
                DSIMessageKey.NUMERIC_OVERFLOW.name(), new String[] { String.valueOf(m_value) });
        }
        return (int) l;
    }

    public long getLong() throws IncorrectTypeException, NumericOverflowException
    {
        if (m_value instanceof Number)
        {
            return ((Number) m_value).longValue();
        }
        if (m_value instanceof Character)
        {
            return (Character) m_value;
        }
        try
        {
            return Long.parseLong(String.valueOf(m_value).trim());
        }
        catch (NumberFormatException e)
        {
            throw incorrectType(m_value, "long");
        }
    }

    private static IncorrectTypeException incorrectType(Object value, String target)
    {
        return new IncorrectTypeException(DiagState.DIAG_INVALID_CHAR_VAL_FOR_CAST, 1,
            DSIMessageKey.INVALID_TYPE.name(), new String[] { String.valueOf(value), target });
    }

    @Override
    public String toString() { return getString(); }
}
