// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the JDBC 4 object factory with the
// SDK's own connection and callable statement; the driver's factory makes the other JDBC objects.
package com.brameto.jdbc.jdbc4;

import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.jdbc.common.JDBCObjectFactory;
import com.brameto.jdbc.common.SCallableStatement;
import com.brameto.jdbc.common.SConnection;

import java.sql.SQLException;

public abstract class JDBC4ObjectFactory extends JDBCObjectFactory
{
    protected SCallableStatement createCallableStatement(String sql, IStatement statement, SConnection connection,
        int concurrency) throws SQLException
    {
        return new SCallableStatement(sql, statement, connection, concurrency);
    }

    protected SConnection createConnection(IConnection connection, String url) throws SQLException
    {
        return new SConnection(connection, url, this);
    }
}
