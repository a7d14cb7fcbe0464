/*
 * Prepared statement that sends byte parameters as PostgreSQL bytea text and builds Aster
 * forward-only result sets. setBinaryStream reads the stream into an array and passes it to
 * setBytes, so both binary paths end in setString. A null stream becomes a typed SQL NULL.
 */
package com.eltetix.ncluster.jdbc.core;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.exceptions.ExceptionConverter;
import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.common.SForwardResultSet;
import com.brameto.jdbc.jdbc3.S3PreparedStatement;
import org.postgresql.util.PGbytea;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AsterPreparedStatement extends S3PreparedStatement {

    public AsterPreparedStatement
            (String statement, IStatement istatement, SConnection connection, int rsType)
            throws SQLException {
        super(statement, istatement, connection, rsType);
    }

    public void setBytes(int paramIndex, byte[] x) throws SQLException {
        // The bytes are rendered as bytea text and bound as a string parameter rather than as raw
        // binary.
        setString(paramIndex, PGbytea.toPGString(x));
    }

    public synchronized void setBinaryStream(int paramIndex, InputStream inputstream, int len)
            throws SQLException {
        try {
            checkIfOpen();
            checkValidParameterIndex(paramIndex);

            // Parameter metadata is zero-based while paramIndex is one-based.
            TypeMetadata typeMetadata = m_parameterMetadata.get(paramIndex - 1).getTypeMetadata();

            if (null == inputstream) {
                setNull(paramIndex, typeMetadata.getType());
            } else {
                byte[] byteb = new byte[len];
                // a single read may return fewer bytes than requested
                int offset = 0;
                // Loops until len bytes arrive or the stream ends: with len 10 and reads of 4 then
                // 6, offset goes to 4 then 10. An early end leaves the rest of the array as zeros,
                // and all len bytes are still sent.
                while (offset < len) {
                    int read = inputstream.read(byteb, offset, len - offset);
                    if (read < 0) {
                        break;
                    }
                    offset += read;
                }
                setBytes(paramIndex, byteb);
            }
        } catch (Exception e) {
            // A negative len, an IOException from the stream, or a failed check all surface here
            // as SQLException.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    protected ResultSet createResultSet(ExecutionResult executionResult) throws SQLException
    {
        SForwardResultSet resultSet = null;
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
}
