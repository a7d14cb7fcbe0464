package com.eltetix.ncluster;

import com.eltetix.ncluster.jdbc.core.NClusterDriver;
import com.eltetix.ncluster.jdbc.core.NClusterJDBCDriver;
import com.brameto.dsi.core.impl.DSIDriverSingleton;
import com.brameto.dsi.core.interfaces.IDriver;

/**
 * Implementation of the {@link java.sql.Driver} interface for the Ncluster
 * Driver.
 * 
 * @see java.sql.Driver
 */
public class Driver extends NClusterJDBCDriver
{
	/**
	 * Copied from NClusterDriver when this class initialises. The field is not final, so a later
	 * assignment changes what readers see.
	 */
	public static int MAJORVERSION = NClusterDriver.DRIVER_MAJOR_VERSION;
	public static int MINORVERSION = NClusterDriver.DRIVER_MINOR_VERSION;
	/**
	 * Same text as AsterVersion.ASTER_BUILD_VERSION but written out separately, so both must be
	 * edited together.
	 */
	public static final String ASTER_BUILD_VERSION = "clients6.10-r45571";
	
    /**
     * Get the current driver version
     * @return version string
     */
    static public String getVersion() {
        IDriver driver = DSIDriverSingleton.getInstance();
        try {
            // property 5 holds the driver version
            return driver.getProperty(5).getString();
        } catch (Exception e) {
            // Any failure gives null instead of an exception, so callers must check for null.
            return null;
        }        
    }

}
