package com.eltetix.ncluster.jdbc.core;

import com.eltetix.ncluster.Driver;
import com.brameto.jdbc.common.AbstractDriver;
import com.brameto.jdbc.common.JDBCObjectFactory;
import com.brameto.jdbc.jdbc3.JDBC3AbstractDriver;

import java.util.Properties;

/**
 * The JDBC entry point that maps the "ncluster" sub-protocol onto NClusterDriver.
 */
public class NClusterJDBCDriver extends JDBC3AbstractDriver {
	
	static {
		// Exceptions are printed to stderr and swallowed, so the class still loads even when
		// initialisation failed.
		try {
			AbstractDriver.initialize(new Driver(),
					NClusterDriver.class.getName());
			AbstractDriver.setErrorMessageComponentName("JDBCNCluster");	 //$NON-NLS-1$
		} catch (Exception e) {
			 System.err.println(e.getLocalizedMessage());
		}
	}

	/**
	 * Creates a factory that can be used to create JDBC API objects.
	 * 
	 * @return JDBCObjectFactory object for creating JDBC API objects
	 */
	protected JDBCObjectFactory createJDBCObjectFactory() {
		return new NClusterJDBCObjectFactory();
	}

	/**
	 * Retrieves the protocol that this driver will handle.
	 * 
	 * @return String representing the protocol that this driver will handle
	 */
	protected String getSubProtocol() {
		// Must match NClusterJDBCDataSource.getSubProtocol.
		return "ncluster";
	}

	/**
	 * Parses the connection-string specific part of the connection-string into
	 * the connection properties.
	 * 
	 * @param subName
	 *            The sub-name, the specific part of the connection-string.
	 * @param properties
	 *            The connection properties, containing the alternative ways of
	 *            specifying the connection-string specific information.
	 * @return True if the given sub-name was valid. Otherwise, false.
	 */
	protected boolean parseSubName(String subName, Properties properties) {
		// Uses the same parser as the DataSource, so connection strings behave the same in both.
		return NClusterCoreUtils.parseSubName(subName,
				properties);
	}
}
