/*
 * Holds the affected-row count of one statement, which NclusterBatchUpdateExecutor stores through
 * setRowCount after executing that statement; getRowCount needs setRowCount to have run first,
 * since the field starts null.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.brameto.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.brameto.support.exceptions.ErrorException;

public class NClusterRowCountResult extends DSISimpleRowCountResult {
    
    private Long m_rowCount;
    private NClusterSettings.StatementSettings settings_;
    
    /**
     * Constructor.
     * 
     * @param settings settings to which this result applies
     */
    public NClusterRowCountResult(NClusterSettings.StatementSettings settings) {
        super(-1L);
        settings_ = settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Nothing to do
    }
    
    @Override
    public long getRowCount() throws ErrorException {
        return m_rowCount;
    }
    
    public void setRowCount(long l) {
        m_rowCount = l;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasRowCount() { 
        // A count is reported only once one is set and it is not -1, the value used for an unknown
        // count.
        return m_rowCount != null && m_rowCount != -1;
    }

}
