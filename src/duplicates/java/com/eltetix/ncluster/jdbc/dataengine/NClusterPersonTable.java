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
 * A sample table that demonstrates the construction of a table from data
 * obtained from outside an SQL Engine.
 */
public class NClusterPersonTable extends DSISimpleResultSet
{

    /*------------------------------ Member Data-------------------------*/

    /**  List of ColumnMetadata objects used by this class.          */
    private ArrayList<ColumnMetadata> m_columns;
    private List<RowData> m_data;
    private final ILogger m_logger;
    
    /*------------------------------ Public Methods----------------------*/

    /*--------------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------------*/
    /**
     * Initializes a NClusterPersonTable.
     * 
     * @param in_logger
     *            The logger object for logging.
     * @throws ErrorException
     *            If the column metadata cannot be created.
     */
    public NClusterPersonTable(ILogger in_logger) throws ErrorException
    {
        // Must exist before initializeColumns, which appends to it.
        m_columns = new ArrayList<ColumnMetadata>();
        
        LogUtilities.logFunctionEntrance(in_logger, in_logger);
        // Set before the init calls, because they log through m_logger.
        m_logger = in_logger;

        initializeColumns();
        // m_data must be filled before any row access, since getRowCount and getData read it
        // without a null check.
        initializeData();
    }

    /**
     * Override the getData method for DSIResultSet and Component. This method
     * loads data in this table, one cell at a time., using the given
     * DataWrapper object. This method acts as an enhanced
     * setXxx(long, long, DataWrapper) by encompassing branching behavior for
     * outputting certain types of data, for example - interval data.
     * 
     * @param in_columnIndex
     *            The field's columnIndex.
     * @param in_offset
     *            The offset in the source to begin reading.
     * @param in_length
     *            The number of bytes to read at a time.
     * @param out_dataWrapper
     *            DataWrapper to output the results into.
     */
    @Override
    public boolean getData(
        int in_columnIndex,
        long in_offset,
        long in_length,
        DataWrapper out_dataWrapper)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(
            m_logger,
            in_columnIndex,
            in_offset,
            in_length,
            out_dataWrapper);

        // Column indices are zero-based and must follow the order in which initializeColumns adds
        // entries to m_columns.
        switch(in_columnIndex)
        {
            case 0:
                // Only the string column uses in_offset and in_length, so a long value can be read
                // in pieces.
                return DSITypeUtilities.outputVarCharStringData(
                    m_data.get((int) getCurrentRow()).getColumn1(),
                    out_dataWrapper, 
                    in_offset, 
                    in_length);
            case 1:
                // Fixed-size values are written whole, so in_offset and in_length are ignored
                // here.
                out_dataWrapper.setInteger(m_data.get((int) getCurrentRow())
                    .getColumn2());
                return false;
            case 2:
                out_dataWrapper.setNumeric(m_data.get((int) getCurrentRow())
                    .getColumn3());
                return false;
        }
        
        // Any index outside 0 to 2 has no matching column and is reported as invalid.
        throw new NClusterException(
            NClusterMessageKey.INVALID_COLUMN_INDEX.name(),
            new String[] { Integer.toString(in_columnIndex) });
    }

    /**
     * Implement the getRowCount accessor method.
     */
    @Override
    public long getRowCount()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_data.size();
    }
    
    /**
     * Implement the getSelectColumns accessor method.
     */
    @Override
    public ArrayList<ColumnMetadata> getSelectColumns()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Returns the live list rather than a copy, so changes made by a caller alter this table's
        // metadata.
        return m_columns;
    }

    /**
     * Implement the hasMoreRows accessor method.
     */
    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // True only when a row exists after the current one; on the last row (index 6) this is
        // false.
        return getCurrentRow() + 1 < m_data.size();
    }

    /**
     * Implement the hasRowCount accessor method.
     */
    @Override
    public boolean hasRowCount()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Every row is built in memory at construction, so the count is always known in advance.
        return true;
    }

    /*------------------------------ Protected Methods-------------------*/

    /**
     * Implement the doCloseCursor method.
     */
    @Override
    protected void doCloseCursor()
    {
        // Nothing to release, because the rows live in m_data for the table's lifetime.
        LogUtilities.logFunctionEntrance(m_logger);
        
        // Noop
    }

    /**
     * Implement the doMoveToNextRow method.
     */
    @Override
    protected boolean doMoveToNextRow() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Succeeds only while the current row is still a valid index into m_data, so rows run from
        // 0 to size - 1.
        return getCurrentRow() < m_data.size();
    }

    /*------------------------------ Private Methods---------------------*/

    /**
     * Initialize columns for the Person table.
     */
    private void initializeColumns() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        // Name
        TypeMetadata typeMetadata;
        ColumnMetadata columnMetadata;

        try
        {
            typeMetadata = TypeMetadata.createTypeMetadata(Types.VARCHAR);

            columnMetadata = new ColumnMetadata(typeMetadata);
            columnMetadata.setAutoUnique(false);
            columnMetadata.setCaseSensitive(false);
            columnMetadata.setLabel("Name");
            columnMetadata.setName("Name");
            columnMetadata.setTableName("Person");
            columnMetadata.setSchemaName("FakeSchema");
            columnMetadata.setCatalogName("FakeCatalog");
            columnMetadata.setColumnLength(100);
            columnMetadata.setNullable(Nullable.NULLABLE);
            columnMetadata.setSearchable(Searchable.SEARCHABLE);
            columnMetadata.setUpdatable(Updatable.UNKNOWN);
            m_columns.add(columnMetadata);

            // Integer
            typeMetadata = TypeMetadata.createTypeMetadata(Types.INTEGER);

            columnMetadata = new ColumnMetadata(typeMetadata);
            columnMetadata.setAutoUnique(false);
            columnMetadata.setCaseSensitive(false);
            columnMetadata.setLabel("Integer");
            columnMetadata.setName("Integer");
            columnMetadata.setTableName("Person");
            columnMetadata.setSchemaName("FakeSchema");
            columnMetadata.setCatalogName("FakeCatalog");
            columnMetadata.setNullable(Nullable.NULLABLE);
            columnMetadata.setSearchable(Searchable.PREDICATE_BASIC);
            columnMetadata.setUpdatable(Updatable.UNKNOWN);
            m_columns.add(columnMetadata);

            // Numeric
            typeMetadata = TypeMetadata.createTypeMetadata(Types.NUMERIC);
            // Precision 4 with scale 1 allows values up to 999.9, enough for the 100.1 to 106.1
            // rows built in initializeData.
            typeMetadata.setPrecision((short) 4);
            typeMetadata.setScale((short) 1);

            columnMetadata = new ColumnMetadata(typeMetadata);
            columnMetadata.setAutoUnique(false);
            columnMetadata.setCaseSensitive(false);
            columnMetadata.setLabel("Numeric");
            columnMetadata.setName("Numeric");
            columnMetadata.setTableName("Person");
            columnMetadata.setSchemaName("FakeSchema");
            columnMetadata.setCatalogName("FakeCatalog");
            columnMetadata.setNullable(Nullable.NULLABLE);
            columnMetadata.setSearchable(Searchable.PREDICATE_BASIC);
            columnMetadata.setUpdatable(Updatable.UNKNOWN);
            m_columns.add(columnMetadata);
        } catch (NumericOverflowException noe)
        {
            // Rewraps the overflow so the constructor only has to declare ErrorException; the
            // original cause is kept.
            throw new GeneralException(noe.getLocalizedMessage(), 0, noe);
        }
    }

    /**
     * Initialize data for the Person table.
     */
    private void initializeData()
    {
        String strChars[] = 
            {"Ada", "Ben", "Cleo", "Dov", "Eli", "Fay", "Gus"};
        
        m_data = new ArrayList<RowData>();
        BigDecimal num;
        for (int i = 0; i < strChars.length; i++)
        {
            m_data.add(new RowData());
            // The list starts empty and gains one row per pass, so index i is the row just added.
            m_data.get(i).setColumn1(strChars[i]);
            // The Integer column holds the row's zero-based position, 0 to 6.
            m_data.get(i).setColumn2(i);
            
            // We need to use this static method to create a BigDecimal
            // to avoid the floating-point issues. 
            //
            num = BigDecimal.valueOf(1001 + 10 * i, 1);
            // For i = 0 to 6 this gives 100.1 to 106.1, four digits with one after the point,
            // which fits the precision 4, scale 1 declared for the Numeric column.
            m_data.get(i).setColumn3(num);
        }
    }

    /**
     * Holds one row; column1, column2 and column3 map to Name, Integer and Numeric by the switch
     * in getData.
     */
    static class RowData {
        private String m_column1;
        private int m_column2;
        private BigDecimal m_column3;
        
        public String getColumn1() {
            return m_column1;
        }
        
        public int getColumn2() {
            return m_column2;
        }
        
        public BigDecimal getColumn3() {
            return m_column3;
        }
        
        public void setColumn1(String column1) {
            this.m_column1 = column1;
        }
        
        public void setColumn2(int column2) {
            this.m_column2 = column2;
        }
        
        public void setColumn3(BigDecimal column3) {
            this.m_column3 = column3;
        }
    }

}
