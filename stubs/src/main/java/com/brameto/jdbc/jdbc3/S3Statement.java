// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the JDBC 3 statement.
package com.brameto.jdbc.jdbc3;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.common.SStatement;

public abstract class S3Statement extends SStatement
{
    protected S3Statement(IStatement statement, SConnection connection, int concurrency)
    {
        super(statement, connection, concurrency);
    }
}
