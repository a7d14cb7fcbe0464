/*
 * Writes timestamped, level-tagged lines for one class name to the JDBC DriverManager log writer,
 * or to standard output when none is set. A single static level is shared by every Logger, so
 * setLogLevel changes filtering for all instances at once. Each trace, debug, info or error call
 * prints only when that level is at least the ordinal of its LogLevel constant. log builds the
 * line in a per-instance buffer and prints it, with any stack trace, under a lock on the writer.
 */
package com.eltetix.aster.mule;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.brameto.support.LogLevel;

public final class Logger {

    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("MMM dd HH:mm:ss.SSS ");
    /**
     * Required by the SimpleDateFormat.format overload that appends into a StringBuffer; the
     * position it records is never read.
     */
    private static final FieldPosition dummyPosition =
            new FieldPosition(0);

    private final StringBuffer buffer = new StringBuffer();
    private final String className;

    /**
     * Static, so one threshold holds for all loggers; it starts at zero.
     */
    private static int level = 0;
    private static PrintWriter writer;

    /**
     * Returns a new instance on each call; instances share only the static level and the date
     * formatter.
     */
    public static Logger getLogger(Class cl) {
        return new Logger(cl);
    }

    private Logger() {
        className = "Mule: ";
    }

    private Logger(Class cl) {
        className = cl.getName();
    }

    public static void setLogLevel(int l) {
        level = l;
    }

    public static int getLogLevel() {
        return level;
    }

    public static void setLogPrintWriter(PrintWriter printWriter) {
        writer = printWriter;
    }

    public boolean logDebug() {
        return level >= LogLevel.DEBUG.ordinal();
    }

    public boolean logInfo() {
        return level >= LogLevel.INFO.ordinal();
    }

    public boolean logError() {
        return level >= LogLevel.ERROR.ordinal();
    }

    public boolean logTrace() {
        return level >= LogLevel.TRACE.ordinal();
    }

    public void trace(String str) {
        trace(str, null);
    }

    public void trace(String str, Throwable t) {
        if (logTrace()) {
            log("trace", str, t);
        }
    }

    public void debug(String str) {
        debug(str, null);
    }

    public void debug(String str, Throwable t) {
        if (logDebug()) {
            log("debug", str, t);
        }
    }

    public void info(String str) {
        info(str, null);
    }

    public void info(String str, Throwable t) {
        if (logInfo()) {
            log("info", str, t);
        }
    }

    public void error(String str) {
        error(str, null);
    }

    public void error(String str, Throwable t) {
        if (logError()) {
            log("error", str, t);
        }
    }

    /**
     * Callers normally reach this through the level methods; a direct call prints whatever the
     * level is.
     */
    public void log(String levelStr, String str, Throwable t) {
        PrintWriter writer = DriverManager.getLogWriter();
        if (writer == null) {
            writer = new PrintWriter(System.out);
        }
        // The lock on this guards the buffer, which every call on this instance reuses; clearing
        // it first keeps earlier text out of the line.
        synchronized(this) {
            buffer.setLength(0);
            dateFormat.format(new Date(), buffer, dummyPosition);
            buffer.append(levelStr).append(" ");
            buffer.append(className);
            buffer.append(" ");
            buffer.append(str);
            // The lock on the writer keeps a line and its stack trace together when several
            // loggers print to the same writer.
            synchronized (writer) {
                writer.println(buffer.toString());
                if (t != null) {
                    t.printStackTrace(writer);
                }
                writer.flush();
            }
        }
    }

    /**
     * Shows that the level is static: after the second setLogLevel, filtering changes for the
     * first logger too.
     */
    public static void main(String[] args) {
        PrintWriter writer = new PrintWriter(System.out);
        DriverManager.setLogWriter(writer);

        Logger logger = Logger.getLogger(Mule.class);
        setLogLevel(LogLevel.DEBUG.ordinal());
        logger.debug("this is a debug string");
        logger.info("this is a info str");

        Logger logger1 = Logger.getLogger(MuleInterface.class);
        setLogLevel(LogLevel.INFO.ordinal());
        logger1.info(" new commer"); 
        logger.debug("old commer");

    }
}
