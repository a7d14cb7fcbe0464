// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the logger interface.
package com.brameto.support;

public interface ILogger
{
    void logDebug(String pkg, String cls, String fn, String msg);

    void logError(String pkg, String cls, String fn, String msg);

    void logInfo(String pkg, String cls, String fn, String msg);

    void logFunctionEntrance(String pkg, String cls, String fn);

    LogLevel getLogLevel();
}
