package com.eltetix.ncluster.jdbc.core;

import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.jdbc.common.SCallableStatement;
import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.common.SDatabaseMetaData;
import com.brameto.jdbc.common.SPreparedStatement;
import com.brameto.jdbc.common.SStatement;
import com.brameto.jdbc.jdbc4.JDBC4ObjectFactory;
import com.brameto.support.ILogger;

import java.sql.SQLException;

/**
 * An Aster Driver object factory.
 *
 * Responsible for returning the necessary JDBC objects by wrapping their
 * corresponding Simba core objects.
 */
public class NClusterJDBCObjectFactory extends JDBC4ObjectFactory
{
    /********************************************************************
     *
     * Constructors
     *
     ********************************************************************/
    protected NClusterJDBCObjectFactory()
    {
    }

    /********************************************************************
     *
     * Protected methods
     *
     ********************************************************************/
    /** 
     * Creates a new callable statement object using the specified IStatement
     * object and the parent connection.
     *
     * @param sql The SQL to execute.
     * @param dsiStatement The IStatement object that the callable statement
     *                     will wrap.
     * @param parentConnection The parent SConnection that created this
     *                         callable statement.
     * @param concurrency The ResultSet concurrency type.
     *
     * @return A new SCallableStatement object using the specified IStatement
     *         object and the parent connection
     *
     * @throws SQLException if the connection or statement is invalid, or the
     *                      concurrency is not supported.
     *                     
     */
    @Override
    protected SCallableStatement createCallableStatement(String sql,IStatement dsiStatement,
                                                         SConnection parentConnection,int concurrency)
                                 throws SQLException
    {

        // The call is passed unchanged to the base factory, so callable statements get no
        // Aster-specific subclass. Unlike prepared and plain statements, they do not go through
        // AsterPreparedStatement or AsterJdbcStatement.
        return super.createCallableStatement(sql, dsiStatement, parentConnection, concurrency);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected SConnection createConnection(IConnection dsiConnection,
                                           String url)
                                 throws SQLException
    {

        // Connections are the base type. The Aster-specific behaviour comes through the metadata
        // and statement objects this factory creates.
        return super.createConnection(dsiConnection, url);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected SDatabaseMetaData createDatabaseMetaData(SConnection conn,
                                                       ILogger logger)
                                 throws SQLException
    {

        // Every DatabaseMetaData from a connection built by this factory is an
        // AsterDatabaseMetaData. It shares the caller's logger.
        return new AsterDatabaseMetaData(conn, logger);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected SPreparedStatement createPreparedStatement(String sql,
                                                         IStatement dsiStatement,
                                                         SConnection parentConnection,
                                                         int concurrency)
                                 throws SQLException
    {

        // The SQL, the wrapped statement, the parent connection and the concurrency are passed
        // through as given.
        return new AsterPreparedStatement(sql,dsiStatement,parentConnection,concurrency);
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected SStatement createStatement(IStatement dsiStatement,
                                     SConnection parentConnection,
                                     int         concurrency)
                          throws SQLException
    {

        // The concurrency requested by the caller is passed through unchanged.
        return new AsterJdbcStatement(dsiStatement,parentConnection,concurrency);
    } 
}
