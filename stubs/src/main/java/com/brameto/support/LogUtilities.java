// Stand-in for the com.brameto SDK (not in the repository, served by no registry): static helpers that log through an
// ILogger (a null logger logs nothing).
package com.brameto.support;

import java.util.Arrays;

public final class LogUtilities
{
    private LogUtilities()
    {
    }

    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        if (null != log && LogLevel.TRACE == log.getLogLevel())
        {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            log.logFunctionEntrance("", caller.getClassName(), caller.getMethodName() + Arrays.deepToString(args));
        }
    }

    public static void logDebug(String msg, ILogger log)
    {
        if (null != log)
        {
            log.logDebug("", "", "", msg);
        }
    }

    public static void logError(Exception e, ILogger log)
    {
        if (null != log)
        {
            log.logError("", "", "", String.valueOf(e));
        }
    }
}
