package com.eltetix.ncluster.jdbc.core;

import com.brameto.jdbc.common.AbstractDataSource;
import com.brameto.jdbc.common.AbstractDriver;
import com.brameto.jdbc.common.JDBCObjectFactory;
import com.brameto.jdbc.jdbc3.JDBC3AbstractDataSource;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A DataSource for the same driver, with an optional Language property.
 */
public class NClusterJDBCDataSource extends JDBC3AbstractDataSource {
	
    /**
     * The language to run the driver in.
     */
	private String m_language = null;
	
	static {
		// Runs once, when the class loads, and binds to NClusterDriver by class name. The
		// component name here differs from the one NClusterJDBCDriver sets.
		AbstractDataSource.initialize(NClusterDriver.class.getName());
		AbstractDriver.setErrorMessageComponentName("NClusterJDBC");
	}

	/**
     * Gets the language setting for this driver
     *
     * @return The language in which the driver was initialized with
     */
    public String getLanguage() {
    	return m_language;
    }
    
    /**
    * Sets the language for this driver.
    *
    * @param language The language for this driver
    */
    public void setLanguage(String language) {
    	m_language = language;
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
    * Returns a Properties object that contains entries for each property value
    * which this class defines.
    *
    * @return Properties object which contains a key/value for each property
    * value which this class defines
    */
    protected Properties getProperties() {
    	Properties props = super.getProperties();
    	// The Language key is added only when it has been set, so a null language leaves the key
    	// out entirely.
    	if (null != m_language) {
    		props.put("Language", m_language);
    	}
    	return props;
    }
    
    protected String getSubProtocol() {
    	// Must stay equal to NClusterJDBCDriver's sub-protocol, so that URLs accepted by one are
    	// accepted by the other.
    	return "ncluster";
    }
    
    protected boolean parseSubName(String subName, Properties properties) {
    	// Shares its parsing with NClusterJDBCDriver, so both accept the same sub-names.
    	return NClusterCoreUtils.parseSubName(subName, properties);
    }

	/**
	 * Returns null for every requested class and never throws.
	 */
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return null;
	}

	/**
	 * Returns false for every class, which matches unwrap returning null.
	 */
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return false;
	}
}
