package com.eltetix.ncluster.jdbc.core;

import com.brameto.dsi.dataengine.interfaces.IResultSet;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.exceptions.ExceptionConverter;
import com.brameto.jdbc.common.SStatement;
import com.brameto.jdbc.jdbc3.S3ForwardResultSet;
import com.brameto.support.ILogger;
import com.brameto.utilities.conversion.TypeConverter;

import java.sql.SQLException;

/**
 * Forward-only result set whose string, double and float getters read each column into a
 * DataWrapper through getData.
 */
public class AsterForwardResultSet extends S3ForwardResultSet {

    protected AsterForwardResultSet(
                        SStatement statement,
                        IResultSet resultSet,
                        ILogger logger)
             throws SQLException {
        super(statement, resultSet, logger);
    }

    public String getString(int columnIndex) throws SQLException
  {
    // This first ends any stream from an earlier getter and then validates. The column check sees
    // the caller's 1-based index, so it must stay ahead of the decrement.
    checkIfOpen();
    closeCurrentStream();
    checkIfValidColumnNumber(columnIndex);

    checkIfValidRowNumber();

    columnIndex--;

    DataWrapper obtainedValue = new DataWrapper();
    obtainedValue.setChar("");
    try {
      m_resultSet.getData(columnIndex, 0, -1L, obtainedValue);
      // This is set only once getData returns. If getData throws, the flag keeps its value from
      // the previous read.
      m_wasLastValueNull = obtainedValue.isNull();
      // SQL NULL is returned as null, not as the seeded empty string.
      return m_wasLastValueNull ? null : obtainedValue.getChar();
    }
    catch (Exception e)
    {
      // Any exception, including unchecked ones, surfaces as an SQLException built with the
      // warning listener.
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
    }
  }

    /**
   * Get a <code>double</code> value from the current row of the indicated
   * column.
   *
   * @param columnIndex Index of the desired column, where the beginning
   *                    of the row represents index 1.
   *
   * @return    the <code>double</code> value from the given column in the
   *            current row.
   *
   * @exception SQLException
   *              If the result set is closed, the column or current row
   *              is not valid, or the value cannot be retrieved.
   */

    public double getDouble(int columnIndex) throws SQLException
    {
      checkIfOpen();
      closeCurrentStream();
      checkIfValidColumnNumber(columnIndex);

      checkIfValidRowNumber();

      //getData(int) API requires that the column index is a zero based index
      columnIndex--;

      DataWrapper obtainedValue = new DataWrapper();
      obtainedValue.setDouble(0.0);

      try
      {
        m_resultSet.getData(
          columnIndex,
          0L,
          -1L,
          obtainedValue);

        m_wasLastValueNull = obtainedValue.isNull();

        // NULL is not short-circuited here. The wrapper goes to the converter either way, and its
        // warnings reach the listener.
        return TypeConverter.toDouble(obtainedValue, m_warningListener);
      }
      catch (Exception e)
      {
        throw ExceptionConverter.getInstance().toSQLException(e,
                    m_warningListener);
      }
    }

    /**
     * This follows the same sequence as getDouble, converting through toFloat.
     */
    public float getFloat(int columnIndex) throws SQLException
    {
      checkIfOpen();
      closeCurrentStream();
      checkIfValidColumnNumber(columnIndex);

      checkIfValidRowNumber();

      //getData(int) API requires that the column index is a zero based index
      columnIndex--;

      DataWrapper obtainedValue = new DataWrapper();
      obtainedValue.setFloat(0.0);

      try
      {
        m_resultSet.getData(
          columnIndex,
          0L,
          -1L,
          obtainedValue);

        m_wasLastValueNull = obtainedValue.isNull();

        return TypeConverter.toFloat(obtainedValue, m_warningListener);
      }
      catch (Exception e)
      {
        throw ExceptionConverter.getInstance().toSQLException(e,
                    m_warningListener);
      }
    }
}
