/*
 * Wraps an IStatement as a JDBC statement whose results come back as the Aster forward-only result
 * set types. The fetch size is read from the statement's fetch-size property when the object is
 * built, and is copied onto each result set created. Cancelling is refused while no query executor
 * exists.
 */
package com.eltetix.ncluster.jdbc.core;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.common.SForwardResultSet;
import com.brameto.jdbc.jdbc3.S3Statement;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AsterJdbcStatement extends S3Statement {

    protected AsterJdbcStatement
    (IStatement statement, SConnection connection, int rsType) {
        super(statement, connection, rsType);

        try {
            // If the property is absent or cannot be applied, the error is only printed and
            // construction still completes with the superclass's fetch size.
            this.setFetchSize(statement.getProperty(NClusterStatement.FETCH_SIZE_PROP_KEY).getInt());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected ResultSet createResultSet(ExecutionResult executionResult) throws SQLException
    {
        SForwardResultSet resultSet = null;
        // Updatable statements get the updatable variant; every other statement gets the read-only
        // forward result set.
        if (createsUpdatableResults())
            resultSet = new AsterUpdatableForwardResultSet(
                    this,
                    (IResultSet)executionResult.getResult(),
                    m_logger);
        else {
            resultSet = new AsterForwardResultSet(
                    this,
                    (IResultSet)executionResult.getResult(),
                    m_logger);
        }

        resultSet.setFetchSize(getFetchSize());

        return resultSet;
    }

    public void cancel() throws SQLException {
        // A null executor means no query is running yet, so there is nothing for the superclass to
        // cancel.
        if (null == this.m_queryExecutor)
        {
            throw new SQLException("In the prepare phase query can't be cancelled");
        }
        super.cancel();
    }
}
