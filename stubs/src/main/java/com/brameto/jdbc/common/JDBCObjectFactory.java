// Stand-in for the com.brameto SDK (not in the repository, served by no registry): makes the JDBC objects that wrap
// the DSI objects.
package com.brameto.jdbc.common;

import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.support.ILogger;

import java.sql.SQLException;

public abstract class JDBCObjectFactory
{
    protected abstract SCallableStatement createCallableStatement(String sql, IStatement statement,
        SConnection connection, int concurrency) throws SQLException;

    protected abstract SConnection createConnection(IConnection connection, String url) throws SQLException;

    protected abstract SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger log) throws SQLException;

    protected abstract SPreparedStatement createPreparedStatement(String sql, IStatement statement,
        SConnection connection, int concurrency) throws SQLException;

    protected abstract SStatement createStatement(IStatement statement, SConnection connection, int concurrency)
        throws SQLException;
}
