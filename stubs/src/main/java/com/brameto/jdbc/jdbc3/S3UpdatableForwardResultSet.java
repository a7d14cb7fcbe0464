// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the JDBC 3 updatable forward result
// set. The DSI result sets of this driver have no write methods, so the row changes go to the server as SQL on the
// same connection: UPDATE/DELETE ... WHERE CURRENT OF the statement's cursor, and INSERT for the insert row, into the
// table of the result (the column's table name, else the table after FROM in the statement's SQL). WHERE CURRENT OF
// is taken only on the driver's updatable cursor (SELECT ... FOR UPDATE), and isLast, which reads ahead, is refused.
package com.brameto.jdbc.jdbc3;

import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.common.SForwardResultSet;
import com.brameto.jdbc.common.SStatement;
import com.brameto.support.ILogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3UpdatableForwardResultSet extends SForwardResultSet
{
    private static final Pattern FROM = Pattern.compile("(?is)\\bfrom\\s+([\\w.\"]+)");

    private static final Pattern FOR_UPDATE = Pattern.compile("(?is)\\s*select\\s.*\\sfor\\s+update\\s*;*\\s*");

    private final Map<Integer, Object> m_updates = new TreeMap<Integer, Object>();

    private boolean m_onInsertRow;

    public S3UpdatableForwardResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException
    {
        super(statement, resultSet, logger);
    }

    public int getConcurrency() { return ResultSet.CONCUR_UPDATABLE; }

    protected void update(int columnIndex, Object value) throws SQLException
    {
        checkIfOpen();
        checkIfValidColumnNumber(columnIndex);
        m_updates.put(columnIndex, value);
    }

    private String table() throws SQLException
    {
        String table = m_columns.isEmpty() ? null : m_columns.get(0).getTableName();
        if (null != table && !table.isEmpty())
        {
            return table;
        }
        Matcher m = FROM.matcher(getStatementSQL());
        if (!m.find())
        {
            throw new SQLException("The result has no table to update.", "HY000");
        }
        return m.group(1);
    }

    /** Runs sql on the connection with the updated values as parameters. */
    private void run(String sql) throws SQLException
    {
        try (PreparedStatement statement = m_statement.getConnection().prepareStatement(sql))
        {
            int i = 1;
            for (Object value : m_updates.values())
            {
                statement.setObject(i++, value);
            }
            statement.executeUpdate();
        }
        m_updates.clear();
    }

    private String columns(String separator, String each)
    {
        StringBuilder sql = new StringBuilder();
        for (int column : m_updates.keySet())
        {
            sql.append(0 == sql.length() ? "" : separator).append(each.replace("%", m_columns.get(column - 1).getName()));
        }
        return sql.toString();
    }

    private void checkIfOnRow() throws SQLException
    {
        checkIfOpen();
        if (m_onInsertRow)
        {
            throw new SQLException("The cursor is on the insert row.", "24000");
        }
        checkIfValidRowNumber();
    }

    /**
     * The cursor of WHERE CURRENT OF: only the driver's updatable cursor (SELECT ... FOR UPDATE, fetched a row at a
     * time) stands on the caller's row.
     */
    private String positionedCursor() throws SQLException
    {
        if (!FOR_UPDATE.matcher(getStatementSQL()).matches())
        {
            throw SConnection.notSupported();
        }
        return getCursorName();
    }

    public void updateRow() throws SQLException
    {
        checkIfOnRow();
        String cursor = positionedCursor();
        if (!m_updates.isEmpty())
        {
            run("UPDATE " + table() + " SET " + columns(", ", "% = ?") + " WHERE CURRENT OF " + cursor);
        }
    }

    public void deleteRow() throws SQLException
    {
        checkIfOnRow();
        String cursor = positionedCursor();
        m_updates.clear();
        run("DELETE FROM " + table() + " WHERE CURRENT OF " + cursor);
    }

    /** Reading a row ahead would move the server cursor off the caller's row. */
    public boolean isLast() throws SQLException
    {
        checkIfOpen();
        throw SConnection.notSupported();
    }

    public void insertRow() throws SQLException
    {
        checkIfOpen();
        if (!m_onInsertRow)
        {
            throw new SQLException("The cursor is not on the insert row.", "24000");
        }
        run("INSERT INTO " + table() + " (" + columns(", ", "%") + ") VALUES (" + columns(", ", "?") + ")");
    }

    public void moveToInsertRow() throws SQLException
    {
        checkIfOpen();
        m_onInsertRow = true;
        m_updates.clear();
    }

    public void moveToCurrentRow() throws SQLException
    {
        checkIfOpen();
        m_onInsertRow = false;
        m_updates.clear();
    }

    public void cancelRowUpdates() throws SQLException
    {
        checkIfOnRow();
        m_updates.clear();
    }
}
