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
 * The DSI driver: it sets its default properties, registers its message bundle and creates its
 * logger lazily.
 */
public class NClusterDriver extends DSIDriver {
	// Cluster Driver Information
	public static final String DRIVER_NAME = "Aster JDBC Driver"; //$NON-NLS-1$	
	public static final String DBMS_NAME = "Aster Database"; //$NON-NLS-1$	
	public static final String DRIVER_VERSION_STRING = "06.10.00.01"; //$NON-NLS-1$
	/**
	 * Both parts must parse as decimal integers, or class initialisation fails.
	 */
	public static final int DRIVER_MAJOR_VERSION = Integer.parseInt(AsterVersion.ASTER_VERSION_PART[0]); 
	public static final int DRIVER_MINOR_VERSION = Integer.parseInt(AsterVersion.ASTER_VERSION_PART[1]); 

	// The log name
	private static final String LOG_NAME = "AsterJDBC.log"; //$NON-NLS-1$

	/**
	 * The resource bundle name (excluding localization codes)
	 */  
	public static final String RESOURCE_NAME = "messages"; //$NON-NLS-1$

	/**
	 *	Handle logging.
	 **/
	private AsterDriverLogger m_log;

	/**
	 * The constructor sets the default DRIVER properties and registers the driver message source.
	 * @throws ErrorException 
	 */
	public NClusterDriver() throws ErrorException {
		// Any failure here reaches the caller as DRIVER_DEFAULT_PROP_ERR, before any messages are
		// registered.
		setDefaultProperties();

		// Register the messages.
		StringBuilder builder = new StringBuilder(ExceptionUtilities.getPackageName(getClass()));
		// Builds "<this package>.messages". The 101 is the same component number that
		// NClusterException passes to ErrorException, so those exceptions resolve their keys
		// against this bundle.
		builder.append("."); //$NON-NLS-1$
		builder.append(RESOURCE_NAME);
		m_msgSrc.registerMessages(builder.toString(), 101, "ASTERJDBCDSII"); //$NON-NLS-1$

		// Sets the Vendor Name
		m_msgSrc.setVendorName("ElteTix");
	}

	/**
	 * Returns an environment of DSI driver.
	 *
	 * @return The environment of DSI driver, it's an instance of NClusterEnvironment.
	 * @throws ErrorException
	 */
	public IEnvironment createEnvironment() throws ErrorException {
		return new NClusterEnvironment(this);
	}

	/**
	 * This gets the AsterDriverLogger
	 * @return AsterDriverLogger
	 */
	public AsterDriverLogger getDriverLog() {
		// Created on first call. It also sets the Mule Logger level and the DriverManager log
		// writer, and the DriverManager setting applies to the whole JVM.
		if (null == m_log) {
			// Create a new log
			m_log = new AsterDriverLogger(LOG_NAME);
			// Set log level
			Logger.setLogLevel(m_log.getLogLevel().ordinal());
			DriverManager.setLogWriter(m_log.getLogPrintWriter());
		}
		return m_log;
	}

	/**
	 * This clear the AsterDriverLogger
	 */
	public void unload() {
		 // Only drops the reference, so the next getDriverLog builds a new logger and sets the
		 // DriverManager writer again.
		 m_log = null;
	}

	/**
	 * Sets the default driver properties
	 * @throws ErrorException 
	 */
	private void setDefaultProperties() throws ErrorException
	{
		// Any Throwable is replaced by one NClusterException, and the original cause is not
		// attached to it.
		try {
			setProperty(3, new Variant(0, DRIVER_NAME)); //$NON-NLS-1$
			setProperty(5, new Variant(0, DRIVER_VERSION_STRING));
			setProperty(10, new Variant(6, 0));
			setProperty(1000, new Variant(5, (short)1));
			setProperty(1002, new Variant(6, 1));		
		} catch (Throwable e) {
			throw new NClusterException(NClusterMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
		}
	}
}
