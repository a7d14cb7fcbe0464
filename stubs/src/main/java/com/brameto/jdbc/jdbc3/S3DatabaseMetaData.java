// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the JDBC 3 database metadata.
package com.brameto.jdbc.jdbc3;

import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.common.SDatabaseMetaData;
import com.brameto.support.ILogger;

import java.sql.SQLException;

public class S3DatabaseMetaData extends SDatabaseMetaData
{
    public S3DatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        super(connection, logger);
    }
}
