package com.eltetix.ncluster.jdbc.core;

import com.brameto.dsi.core.impl.DSILogger;

/**
 * The driver log ("AsterJDBC.log"). Its level is the one the mule Logger follows
 * (NClusterDriver.getDriverLog) and its writer is the DriverManager's log writer.
 */
public class AsterDriverLogger extends DSILogger
{
    /**
     * Passes logName unchanged to DSILogger and adds no behaviour of its own.
     */
    public AsterDriverLogger(String logName)
    {
        super(logName);
    }
}
