package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.Nullable;
import com.brameto.dsi.dataengine.utilities.Searchable;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.dataengine.utilities.Updatable;
import com.brameto.dsi.exceptions.NumericOverflowException;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;
import com.brameto.support.exceptions.GeneralException;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of the data engine to represent a fake table called
 * Person. The table has 3 columns and 7 rows.
 */
public class NClusterPersonTable extends DSISimpleResultSet {
    /**
     * Data structure for each row in the Person table.
     */
    static class RowData {
        /**
         * Gets column 1.
         * @return The value of column 1.
         */
        public String getColumn1() {
            return m_column1;
        }
        /**
         * Gets column 2.
         * @return The value of column 2.
         */
        public int getColumn2() {
            return m_column2;
        }
        /**
         * Gets column 3.
         * @return The value of column 3.
         */
        public BigDecimal getColumn3() {
            return m_column3;
        }
        /**
         * Sets column 1.
         * @param column1 Value to set for column 1
         */
        public void setColumn1(String column1) {
            m_column1 = column1;
        }
        /**
         * Sets column 2.
         * @param column2 Value to set for column 2
         */
        public void setColumn2(int column2) {
            m_column2 = column2;
        }
        /**
         * Sets column3.
         * @param column3 Value to set for column 3
         */
        public void setColumn3(BigDecimal column3) {
            m_column3 = column3;
        }

        /**
         * Value for column 1.
         */
        private String m_column1;
        /**
         * Value for column 2.
         */
        private int m_column2;
        /**
         * Value for column 3.
         */
        private BigDecimal m_column3;
    }

    /**
     * Metadata for columns in the Person table.
     */
    private ArrayList<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();
    
    /**
     * Sample data for the Person table.
     */
    private List<RowData> m_data;
    
    /**
     * The ILogger instance used for logging.
     */
    private final ILogger m_logger;
    
    /**
     * Create a new instance of the NClusterPersonTable.
     * @param logger The logger to use.
     * @throws ErrorException Thrown if an error occurs
     */
    public NClusterPersonTable(ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, logger);
        
        // Must be assigned before initializeColumns(), which logs through m_logger.
        m_logger = logger;
        initializeColumns();
        initializeData();
        
    }

    /**
     * Reads one cell of the current row. Column indexes are 0 to 2 and match the order of
     * m_columns. The current row is cast to int to index m_data. Only column 0 (Name) can report
     * that more data remains, because it is returned in pieces by offset and maxSize. Columns 1
     * and 2 always return false.
     */
    public boolean getData(int column, long offset, long maxSize, DataWrapper retrievedData) throws ErrorException {
        LogUtilities
            .logFunctionEntrance(m_logger, column, offset, maxSize, retrievedData);

        boolean moreDataAvailable = false;

        switch (column) {
            case 0:
                moreDataAvailable = DSITypeUtilities.outputVarCharStringData(
                    m_data.get((int) this.getCurrentRow()).getColumn1(),
                    retrievedData, offset, maxSize);
                break;
            case 1:
                retrievedData.setInteger(m_data.get((int) this
                    .getCurrentRow()).getColumn2());
                break;
            case 2:
                retrievedData.setNumeric(m_data.get((int) this
                    .getCurrentRow()).getColumn3());
                break;
            default:
                // Any column index outside 0 to 2 fails here rather than returning empty data.
                throw new NClusterException(NClusterMessageKey.INVALID_COLUMN_INDEX.name(),
                    new String[]{Integer.toString(column)});
        }

        return moreDataAvailable;
    }

    @Override
    public long getRowCount() {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_data.size();
    }

    @Override
    public ArrayList<ColumnMetadata> getSelectColumns() {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_columns;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // True while the row after the current one exists. With 7 rows, a current row of 5 gives
        // true and 6 gives false.
        return 1 + getCurrentRow() < m_data.size();
    }

    @Override
    public boolean hasRowCount() {
        LogUtilities.logFunctionEntrance(m_logger);

        return true;
    }

    @Override
    protected void doCloseCursor() {
        LogUtilities.logFunctionEntrance(m_logger);
        // no op
    }

    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);        
        // True while the current row is a valid index into m_data, that is 0 to 6 for the 7 sample
        // rows.
        return getCurrentRow() < m_data.size();
    }

    /**
     * Initialize metadata for the columns in the Person table. The columns
     * initialized are:
     * <ul>
     * <li> Name (String)
     * <li> Integer (Integer)
     * <li> Numeric (Numeric with precision and scale of 4 and 1 respectively)
     * </ul>
     * 
     * @throws ErrorException
     *             Thrown if there is an error.
     */
    private void initializeColumns() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        try {
            //
            //add a first column with String data type
            TypeMetadata nameTypeMeta = TypeMetadata
                .createTypeMetadata(Types.VARCHAR);

            ColumnMetadata nameColumn = new ColumnMetadata(nameTypeMeta);
            nameColumn.setAutoUnique(false);
            nameColumn.setCaseSensitive(false);
            String columnName = "Name";
            nameColumn.setLabel(columnName);
            nameColumn.setName(columnName);
            nameColumn.setTableName("Person");
            nameColumn.setSchemaName("FakeSchema");
            nameColumn.setCatalogName("FakeCatalog");
            // Limits the Name column to 100 characters; every sample name is far shorter.
            nameColumn.setColumnLength(100);
            nameColumn.setNullable(Nullable.NULLABLE);
            nameColumn.setSearchable(Searchable.SEARCHABLE);
            nameColumn.setUpdatable(Updatable.UNKNOWN);

            m_columns.add(nameColumn);

            //
            // Add a 2nd column with Integer data type
            TypeMetadata integerTypeMeta = TypeMetadata
                .createTypeMetadata(Types.INTEGER);

            ColumnMetadata integerColumn = new ColumnMetadata(integerTypeMeta);
            integerColumn.setAutoUnique(false);
            integerColumn.setCaseSensitive(false);
            
            columnName = "Integer";
            integerColumn.setLabel(columnName);
            integerColumn.setName(columnName);
            integerColumn.setTableName("Person");
            integerColumn.setSchemaName("FakeSchema");
            integerColumn.setCatalogName("FakeCatalog");
            integerColumn.setNullable(Nullable.NULLABLE);
            integerColumn.setSearchable(Searchable.PREDICATE_BASIC);
            integerColumn.setUpdatable(Updatable.UNKNOWN);

            m_columns.add(integerColumn);

            //
            // Add a 3rd column with numeric data type
            TypeMetadata numericTypeMeta = TypeMetadata
                .createTypeMetadata(Types.NUMERIC);
            // Precision 4 with scale 1 allows up to 999.9. All generated values run from 100.1 to
            // 106.1, so they fit.
            numericTypeMeta.setPrecision((short) 4);
            numericTypeMeta.setScale((short) 1);

            ColumnMetadata numericColumn = new ColumnMetadata(numericTypeMeta);
            numericColumn.setAutoUnique(false);
            numericColumn.setCaseSensitive(false);
            
            columnName = "Numeric";
            numericColumn.setLabel(columnName);
            numericColumn.setName(columnName);
            numericColumn.setTableName("Person");
            numericColumn.setSchemaName("FakeSchema");
            numericColumn.setCatalogName("FakeCatalog");
            numericColumn.setNullable(Nullable.NULLABLE);
            numericColumn.setSearchable(Searchable.PREDICATE_BASIC);
            numericColumn.setUpdatable(Updatable.UNKNOWN);

            m_columns.add(numericColumn);
        } catch (NumericOverflowException e) {
            // Metadata setup failures are rethrown with error code 0, keeping the original
            // exception as the cause.
            throw new GeneralException(e.getLocalizedMessage(), 0, e);
        }
    }

    /**
     * Setup some sample data for the Person table.
     */
    private void initializeData() {
        // The number of rows comes from this array alone, so adding a name adds a row.
        String[] names = {
            "Alice", "Bruno", "Carla", "Dmitri", "Elena", "Felix", "Greta"
        };
        m_data = new ArrayList<RowData>();
        BigDecimal numericValue;
        for (int i = 0; i < names.length; i++) {
            m_data.add(new RowData());

            m_data.get(i).setColumn1(names[i]);
            // The Integer column holds the row index, 0 to 6.
            m_data.get(i).setColumn2(i);
            // The unscaled value 1001 + 10 * i at scale 1 gives 100.1 for i = 0, 101.1 for i = 1,
            // and 106.1 for i = 6. It stays within precision 4 only while 1001 + 10 * i is at most
            // 9999, so i must not exceed 899.
            numericValue = BigDecimal.valueOf(1001 + 10 * i, 1);
            m_data.get(i).setColumn3(numericValue);
        }
    }

}
