package com.eltetix.ncluster.jdbc.core;

import com.brameto.jdbc.common.AbstractDataSource;
import com.brameto.jdbc.common.AbstractDriver;
import com.brameto.jdbc.common.JDBCObjectFactory;
import com.brameto.jdbc.jdbc4.JDBC4AbstractDataSource;

import java.sql.SQLException;
import java.util.Properties;

/**
 * This class implements the JDBC 4.0 interface for a data source for Aster
 */
public class NClusterJDBCDataSource extends JDBC4AbstractDataSource
{
    private String m_language = null; 
    
    /**
     * This runs once when the class loads, so the driver class is registered before any data
     * source instance exists.
     */
    static
    { 
        AbstractDataSource.initialize(NClusterDriver.class.getName());
        // The component name here is "NClusterJDBC". NClusterJDBCDriver sets "JDBCNCluster"
        // through the same static method.
        AbstractDriver.setErrorMessageComponentName("NClusterJDBC");
    }

    /********************************************************************
     *
     * Public methods
     *
     ********************************************************************/
    
    /**
     * Get the preferred language for the data source.
     *
     * @return the preferred language for the data source.
     */
    public String getLanguage() {
        return m_language;
    }
    
    /**
     * Set the preferred language for the data source.
     *
     * @param language the preferred language for the data source.
     */
    public void setLanguage(String language) {
        this.m_language = language;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected JDBCObjectFactory createJDBCObjectFactory()
    {
        return new NClusterJDBCObjectFactory();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected Properties getProperties()
    {
        Properties props = super.getProperties();
        // Language is added only when set. A null language leaves the inherited properties
        // untouched.
        if (null != m_language) {
            props.put("Language", m_language);
        }

        return props;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected String getSubProtocol()
    {
        // This must match NClusterJDBCDriver so both accept the same URLs.
        return "ncluster";
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected boolean parseSubName(String subname, Properties properties)
    {
        // Parsing is shared with NClusterJDBCDriver, so URLs are read the same way on both paths.
        return NClusterCoreUtils.parseSubName(subname, properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return false;
    }

}
