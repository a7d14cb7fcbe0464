package com.eltetix.ncluster.jdbc.core;

import com.eltetix.aster.mule.Logger;
import com.eltetix.ncluster.AsterVersion;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.core.impl.DSIDriver;
import com.brameto.dsi.core.interfaces.IEnvironment;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.exceptions.ErrorException;
import com.brameto.support.exceptions.ExceptionUtilities;

import java.sql.DriverManager;

/**
 * Core driver functionality.
 *
 * Core classes extend their corresponding core Simba classes.
 */
public class NClusterDriver extends DSIDriver {

    public static final String DRIVER_NAME = "Aster JDBC Driver";
    public static final String DBMS_NAME = "Aster Database";
    public static final String DRIVER_VERSION_STRING = "07.00.00.00";
    /**
     * Class initialization fails if this version part is not a parseable integer, which makes the
     * whole driver class unusable. Major and minor come from AsterVersion and are independent of
     * DRIVER_VERSION_STRING.
     */
    public static final int    DRIVER_MAJOR_VERSION = Integer.parseInt(
                                    AsterVersion.ASTER_VERSION_PART[0]);
    public static final int    DRIVER_MINOR_VERSION = Integer.parseInt(
                                    AsterVersion.ASTER_VERSION_PART[1]);
    
    /**
     * Name of log file.
     */
    private static final String LOG_NAME = "AsterJDBC.log";
    
    /**
     * The base name of the resource file according to which the message files
     * are to be named.
     */
    public static final String RESOURCE_NAME = "messages";

    /**
     * Constructor.
     *
     * @throws ErrorException if default properties cannot be set.
     */
    public NClusterDriver() throws ErrorException
    {
        super();

        // Defaults are set right after the base constructor and before message registration. A
        // failure here aborts construction.
        setDefaultProperties();

        // Uses the runtime class, so a subclass in another package looks for its messages beside
        // itself. For this class the base name is this package's name followed by ".messages".
        StringBuilder messagesFileName = new StringBuilder(ExceptionUtilities.getPackageName(this.getClass()));
        messagesFileName.append(".");
        messagesFileName.append(RESOURCE_NAME);

        // Registers messages files with the driver error message source
        m_msgSrc.registerMessages(messagesFileName.toString(), 101, "ASTERJDBCDSII");
        
        m_msgSrc.setVendorName("ElteTix");
    }

    /*
     * @see com.brameto.dsi.core.impl.DSIDriver#createEnvironment()
     */
    @Override
    public IEnvironment createEnvironment() throws ErrorException 
    {
        // Each call returns a new environment bound to this driver instance.
        return new NClusterEnvironment(this);
    }

    /**
     * Returns a handle to the logger for this driver.
     */
    public AsterDriverLogger getDriverLog() 
    {
        // The logger is created lazily. After unload() the next call builds a new one and again
        // resets the Mule log level and the DriverManager writer.
        if (null == m_log) 
        {
            // Create the logger on first use.
            m_log = new AsterDriverLogger(LOG_NAME);
            // Set the same log level for the Mule logger
            Logger.setLogLevel(m_log.getLogLevel().ordinal());
            // Route the driver manager's log output to the same writer.
            DriverManager.setLogWriter(m_log.getLogPrintWriter());
        }
        return m_log;
    }
    
    /**
     * Releases the logger.
     */
    public void unload() {
        // Only the reference is dropped. The DriverManager log writer set in getDriverLog stays in
        // place.
        m_log = null;
    }
    
    /**
     * Logger for this driver.
     */
    private AsterDriverLogger m_log;

    /**
     * Sets the default properties for the driver.
     *
     * @throws ErrorException if any defaults cannot be set.
     */
    private void setDefaultProperties() throws ErrorException {
        // Any Throwable, Errors included, is replaced by one NClusterException carrying only the
        // DRIVER_DEFAULT_PROP_ERR key. The original cause is not kept.
        try {
            // Driver name
            setProperty(3,
                    new Variant(0, DRIVER_NAME));
            // Driver version
            setProperty(5,
                    new Variant(0, DRIVER_VERSION_STRING));

            setProperty(10, new Variant(6, 0));

            setProperty(1000,
                    new Variant(5, (short) 1));  // TRUE
            setProperty(1002,
                    new Variant(6, 1));

        } catch (Throwable e) {
            throw new NClusterException(
                    NClusterMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
        }
    }

}
