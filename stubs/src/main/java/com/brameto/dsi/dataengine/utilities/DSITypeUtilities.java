// Stand-in for the com.brameto SDK (not in the repository, served by no registry): value helpers of the DSI layer.
package com.brameto.dsi.dataengine.utilities;

public final class DSITypeUtilities
{
    private DSITypeUtilities()
    {
    }

    /** Sets out to the VARCHAR part of s from offset, at most maxSize chars (-1 = all); true if chars remain. */
    public static boolean outputVarCharStringData(String s, DataWrapper out, long offset, long maxSize)
    {
        if (null == s)
        {
            out.setNull(java.sql.Types.VARCHAR);
            return false;
        }
        int start = (int) Math.min(offset, s.length());
        int end = maxSize < 0 ? s.length() : (int) Math.min(s.length(), start + maxSize);
        out.setVarChar(s.substring(start, end));
        return end < s.length();
    }
}
