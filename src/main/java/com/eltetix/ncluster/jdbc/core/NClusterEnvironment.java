package com.eltetix.ncluster.jdbc.core;

import com.brameto.dsi.core.impl.DSIEnvironment;
import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

/**
 * The DSI environment for NClusterDriver, which creates NClusterConnection objects.
 */
public class NClusterEnvironment extends DSIEnvironment {
	/**
	 * Creates an {@link NClusterEnvironment} under an {@link NClusterDriver} instance.
	 *
	 * @param driver	An instance of {@link NClusterDriver} to create this environment under.
	 */
	NClusterEnvironment (NClusterDriver driver) throws ErrorException {
		super(driver);
		// getDriverLog creates the driver log on its first call, so building an environment also
		// sets the DriverManager log writer.
		LogUtilities.logFunctionEntrance(driver.getDriverLog(), driver);
	}

	/**
	 * Closes the environment.
	 */
	public void close() {
		// Only logs the entrance; this method releases nothing itself.
		LogUtilities.logFunctionEntrance(getLog());
	}

	/**
	 * Allocates a connection object.
	 *
	 * @return	An {@link NClusterConnection} instance.
	 */
	public IConnection createConnection() throws ErrorException {
		LogUtilities.logFunctionEntrance(getLog());
		// Each call returns a new connection bound to this environment.
		return new NClusterConnection(this);
	}
}
