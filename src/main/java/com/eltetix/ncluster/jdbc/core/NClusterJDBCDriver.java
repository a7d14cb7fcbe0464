/*
 * Binds the "ncluster" JDBC subprotocol to the core NClusterDriver: the static block registers a
 * Driver instance with the common base class at class load, and the overrides supply the object
 * factory and the URL parsing shared with the data source.
 */
package com.eltetix.ncluster.jdbc.core;

import com.eltetix.ncluster.Driver;
import com.brameto.jdbc.common.AbstractDriver;
import com.brameto.jdbc.common.JDBCObjectFactory;
import com.brameto.jdbc.jdbc4.JDBC4AbstractDriver;

import java.util.Properties;

/**
 * Wrapper Driver for Aster
 */
public class NClusterJDBCDriver extends JDBC4AbstractDriver
{
    static 
    {
        try 
        {
            Driver driver = new Driver();
            AbstractDriver.initialize(driver, com.eltetix.ncluster.jdbc.core.NClusterDriver.class.getName());
            AbstractDriver.setErrorMessageComponentName("JDBCNCluster");
        } catch (Exception e) 
        {
            // A registration failure is only printed to standard error and not rethrown, so the
            // class still loads even if initialization failed.
            System.err.println(e.getLocalizedMessage());
        }
    }
   
    /********************************************************************
     *
     * Protected methods
     *
     ********************************************************************/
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
    protected String getSubProtocol()
    {
        return "ncluster";
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected boolean parseSubName(String subname, Properties properties)
    {
        // Delegates to the shared parser, so URLs are handled the same way here as in the data
        // source.
        return NClusterCoreUtils.parseSubName(subname, properties);
    }

}
