// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the file logger. The project names
// no setting for the log level or directory: the SDK takes them from the connection settings LogLevel (OFF..TRACE or
// 0-6) and LogPath (a directory) through setLogSettings before it creates the environment and the connection. A logger
// keeps the level it was created with; with the level OFF it never creates its file.
package com.brameto.dsi.core.impl;

import com.brameto.support.ILogger;
import com.brameto.support.LogLevel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

public class DSILogger implements ILogger
{
    private static LogLevel s_level = LogLevel.OFF;

    private static String s_path = ".";

    private final String m_logName;

    private final LogLevel m_level;

    private final String m_path;

    private PrintWriter m_writer;

    private Locale m_locale = Locale.getDefault();

    public DSILogger(String logName)
    {
        m_logName = logName;
        synchronized (DSILogger.class)
        {
            m_level = s_level;
            m_path = s_path;
        }
    }

    /** Sets the level and directory of loggers created from now on; returns true if they changed. */
    public static synchronized boolean setLogSettings(String level, String path)
    {
        LogLevel newLevel = s_level;
        if (null != level)
        {
            String l = level.trim().toUpperCase(Locale.ROOT);
            newLevel = l.matches("[0-6]") ? LogLevel.values()[Integer.parseInt(l)] : LogLevel.valueOf(l);
        }
        String newPath = null == path ? s_path : path;
        boolean changed = newLevel != s_level || !newPath.equals(s_path);
        s_level = newLevel;
        s_path = newPath;
        return changed;
    }

    public LogLevel getLogLevel() { return m_level; }

    public void setLocale(Locale locale) { m_locale = locale; }

    /** The writer of the log file (created on first use), or null when logging is off. */
    public synchronized PrintWriter getLogPrintWriter()
    {
        if (null == m_writer && LogLevel.OFF != m_level)
        {
            try
            {
                new File(m_path).mkdirs();
                String file = m_logName.endsWith(".log") ? m_logName : m_logName + ".log";
                m_writer = new PrintWriter(new FileWriter(new File(m_path, file), true), true);
            }
            catch (IOException e)
            {
                System.err.println("Cannot open log " + m_logName + ": " + e.getMessage());
            }
        }
        return m_writer;
    }

    public void logDebug(String pkg, String cls, String fn, String msg) { log(LogLevel.DEBUG, cls, fn, msg); }

    public void logError(String pkg, String cls, String fn, String msg) { log(LogLevel.ERROR, cls, fn, msg); }

    public void logInfo(String pkg, String cls, String fn, String msg) { log(LogLevel.INFO, cls, fn, msg); }

    public void logFunctionEntrance(String pkg, String cls, String fn) { log(LogLevel.TRACE, cls, fn, "+++++ enter +++++"); }

    private void log(LogLevel level, String cls, String fn, String msg)
    {
        if (LogLevel.OFF != m_level && level.ordinal() <= m_level.ordinal())
        {
            PrintWriter writer = getLogPrintWriter();
            if (null != writer)
            {
                writer.println(new Date() + " " + level + " " + cls + "." + fn + ": " + msg);
            }
        }
    }
}
