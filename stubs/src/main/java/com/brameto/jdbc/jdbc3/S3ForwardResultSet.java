// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the JDBC 3 read-only forward result
// set.
package com.brameto.jdbc.jdbc3;

import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.jdbc.common.SForwardResultSet;
import com.brameto.jdbc.common.SStatement;
import com.brameto.support.ILogger;

import java.sql.SQLException;

public class S3ForwardResultSet extends SForwardResultSet
{
    public S3ForwardResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException
    {
        super(statement, resultSet, logger);
    }
}
