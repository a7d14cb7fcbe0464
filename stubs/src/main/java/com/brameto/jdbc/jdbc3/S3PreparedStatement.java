// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the JDBC 3 prepared statement.
package com.brameto.jdbc.jdbc3;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.common.SPreparedStatement;

import java.sql.SQLException;

public abstract class S3PreparedStatement extends SPreparedStatement
{
    protected S3PreparedStatement(String sql, IStatement statement, SConnection connection, int concurrency)
        throws SQLException
    {
        super(sql, statement, connection, concurrency);
    }
}
