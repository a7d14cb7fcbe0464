// Stand-in for the com.brameto SDK (not in the repository, served by no registry): exception helpers.
package com.brameto.support.exceptions;

public final class ExceptionUtilities
{
    private ExceptionUtilities()
    {
    }

    public static String getPackageName(Class<?> c) { return c.getPackage().getName(); }
}
