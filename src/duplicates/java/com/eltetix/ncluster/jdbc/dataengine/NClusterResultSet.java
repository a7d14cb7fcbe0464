package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.dsi.dataengine.interfaces.IColumn;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Adapter to ResultSet.
 * 
 */
public class NClusterResultSet extends DSISimpleResultSet {

    /** Statement settings which this resultset applies to. */
    private NClusterSettings.StatementSettings settings_;

    /**
     * Returns type information about selected columns and decodes select
     * results.
     */
    private PSDecoder decoder_;

    /** Mule name of this prepared statement. */
    private String planName_;
    
    /** The result of fetching from mule */
    private Mule.MuleFetchRet fetchRet_;
    
    /** The pre-checked fetch result of fetching from mule. 
     * This is used for implementing hasMoreRows.
     */
    private Mule.MuleFetchRet checkedFetchRet_;
    
    /** Index of the row to output from the current fetch result */ 
    private int currentResultNum_;
    
    /** number of results have fetched */
    private int totalFetchedNum_ = -1;

    /** Flag indicating whether the end of data is reached while fetching results 
     *  so that it can be used to determine if further fetch is necessary.
     */
    private boolean endOfDataReached_;
    
    /**
     * Public constructor.
     * 
     * @param settings settings the current result set applies to
     * @param planName name of the prepared statement
     * @param fetchRet fetch result providing the row header
     */
    public NClusterResultSet(NClusterSettings.StatementSettings settings, String planName, Mule.MuleFetchRet fetchRet) {

        // The statement settings are kept for every later fetch, close and max-row check.
        settings_ = settings;
        planName_ = planName;
        
        currentResultNum_ = 0;
         
        endOfDataReached_ = false;
        
        // Obtain a byte array from the row header string
        byte[] rowHeader = new byte[fetchRet.rowHeader_.length()];
        // Each char becomes exactly one byte, so the array has one entry per header char. The cast
        // keeps only the low 8 bits of each char.
        for(int i = 0; i < rowHeader.length; i++) 
        {
          rowHeader[i] = (byte)fetchRet.rowHeader_.charAt(i);
        }
        
        try {
            // If the header cannot be decoded, the exception is only printed and decoder_ stays
            // null. The first row move then throws AD_INVALID_DECODER.
            decoder_ = new PSDecoder(ByteBuffer.wrap(rowHeader), settings_, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doCloseCursor() throws ErrorException {
        settings_.connectionSettings_.logger_.logFunctionEntrance("ElteTix", "NClusterResultSet", "doCloseCursor");
        
        // The batch is dropped before the server close, so no rows stay readable even if the close
        // fails.
        if (null != fetchRet_) {
            fetchRet_ = null;
        }
        
        Mule.MuleErrorInfo ri;
        try {
            ri = Mule.closeCursor(settings_.muleStatementContext_);
        } catch (Exception ex) {
            throw new MuleException(ex);
        }

        // endOfDataReached_ is reset only after a successful close. A failed close throws and
        // leaves the flag as it was.
        if (!Mule.isSuccess(ri)) {
            throw new MuleException(ri);
        }
        
        endOfDataReached_ = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doMoveToNextRow() throws ErrorException {
        // Return no row if this is the last row of ResultSet.
        // Return no row once the max row limit is reached.
        if (settings_.maxRow > 0 && null != fetchRet_ && totalFetchedNum_ == settings_.maxRow - 1) {
            // totalFetchedNum_ starts at -1 and reaches 0 on the first move. With maxRow 3, the
            // moves at counts 0, 1 and 2 are allowed, and the fourth call stops here.
            return false;
        }

        // The counter also advances on a move that finds no row.
        totalFetchedNum_++;
        return doMoveToNextRowInner();
    }

    /**
     * Inner implementation of method moving to next row of ResultSet.
     * 
     * @return true if there was next row and false otherwise
     * @throws ErrorException
     */
    private boolean doMoveToNextRowInner() throws ErrorException {
        if (null == decoder_) {
            throw new NClusterException(NClusterMessageKey.AD_INVALID_DECODER.name());
        }

        // This runs before every move, including moves that return false.
        decoder_.clearCurrentRowCache();

        // Rows left in the current batch are served by index alone, without a server call.
        if (null != fetchRet_ && currentResultNum_ < fetchRet_.results_.size() - 1) {
            currentResultNum_++;
            return true;
        }
        
        // Once the server has reported end of data, no further fetch is made.
        if (endOfDataReached_) {
            return false;
        }
        
        // Check if there is already a fetch ret pre-loaded, it's possible since we can not know if more rows exist without fetching.
        if (checkedFetchRet_ != null) {
            // A batch pre-fetched by moveToCheckIfHasMoreRows must be used before fetching again.
            // Otherwise its rows would be skipped.
            fetchRet_ = checkedFetchRet_;
            checkedFetchRet_ = null;
            currentResultNum_ = 0;
            endOfDataReached_ = fetchRet_.endOfData_;

            // An empty pre-fetched batch yields no row.
            if (fetchRet_.results_.size() > 0) {
                return true;
            }
            else {
                return false;
            }
        }
        
        int fetchCount;
        // A positive fetch size on the statement wins. Zero or negative falls back to the
        // connection's default count.
        if (super.getFetchSize() > 0) {
            fetchCount = getFetchSize();
        }
        else {
            fetchCount = settings_.connectionSettings_.muleFetchCount_;
        }

        // Keep fetching until a non-empty result arrives or the data ends.
        do {
            if (null != fetchRet_) {
                // If the batch just finished was the last one, stop without another server call.
                if (fetchRet_.endOfData_) {
                    fetchRet_ = null;
                    endOfDataReached_ = true;
                    return false;
                }
                fetchRet_ = null;
            }

            settings_.connectionSettings_.logger_.logDebug("ElteTix", "ADResultSet", "MoveToNextRow", "ENTER MULE: fetch");

            try {
                fetchRet_ = Mule.fetch(settings_.muleStatementContext_, fetchCount);
            } catch (Exception ex) {
                throw new MuleException(ex);
            }

            settings_.connectionSettings_.logger_.logDebug("ElteTix", "ADResultSet", "MoveToNextRow", "EXIT MULE: fetch");

            // The error info is checked before results_ is touched.
            if (!Mule.isSuccess(fetchRet_.errInfo_)) {
                throw new MuleException(fetchRet_.errInfo_);
            }

            if (fetchRet_.results_ == null) {
                // A null result list is an error. fetchRet_ is cleared so getData cannot read it
                // afterwards.
                fetchRet_ = null;
                throw new NClusterException(NClusterMessageKey.AD_INVALID_FETCH_RET.name());
            }
        } while (0 >= fetchRet_.results_.size());

        // Start at the first row of the new batch.
        currentResultNum_ = 0; 
        endOfDataReached_ = fetchRet_.endOfData_;
        return true;
    }

    /**
     * Initializes an untyped data wrapper with a placeholder value of the
     * column's type.
     * 
     * @param toInit data wrapper to initialize
     * @param columnDataType Java data type for the column for which we init
     *            data wrapper
     * @throws ErrorException
     */
    private void initDataWrapper(DataWrapper toInit, int columnDataType) throws ErrorException {
        // Only a wrapper without a type yet is initialized.
        if (toInit.getType() != 0) {
            // A type of 0 marks an untyped wrapper. An already typed wrapper is left unchanged.
            return;
        }

        // The placeholder value only gives the wrapper the column's type. An SQL type not listed
        // throws AD_UNKNOWN_DATA_TYPE with the type code as its parameter.
        switch (columnDataType) {
        case Types.LONGNVARCHAR:
            toInit.setLongVarChar("");
            break;
        case Types.NCHAR:
            toInit.setChar("");
            break;
        case Types.NVARCHAR:
            toInit.setVarChar("");
            break;
        case Types.BIT:
            toInit.setBit(false);
            break;
        case Types.BIGINT:
            toInit.setBigInt(-1L);
            break;
        case Types.LONGVARBINARY:
            toInit.setLongVarBinary(new byte[1]);
            break;
        case Types.VARBINARY:
            toInit.setVarBinary(new byte[1]);
            break;
        case Types.BINARY:
            toInit.setBinary(new byte[1]);
            break;
        case Types.LONGVARCHAR:
            toInit.setLongVarChar("");
            break;
        case Types.CHAR:
            toInit.setChar("");
            break;
        case Types.NUMERIC:
            toInit.setNumeric(new BigDecimal(0L));
            break;
        case Types.DECIMAL:
            toInit.setDecimal(new BigDecimal(0L));
            break;
        case Types.INTEGER:
            toInit.setInteger(-1L);
            break;
        case Types.SMALLINT:
            toInit.setSmallInt(-1);
            break;
        case Types.FLOAT:
            toInit.setFloat(0.0);
            break;
        case Types.REAL:
            toInit.setReal(0.0F);
            break;
        case Types.DOUBLE:
            toInit.setDouble(0.0);
            break;
        case Types.VARCHAR:
            toInit.setVarChar("");
            break;
        case Types.BOOLEAN:
            toInit.setBoolean(false);
            break;
        case Types.DATE:
            toInit.setDate(new Date(-1L));
            break;
        case Types.TIME:
            toInit.setTime(new Time(-1L));
            break;
        case Types.TIMESTAMP:
            toInit.setTimestamp(new Timestamp(-1L));
            break;
        default:
            throw new NClusterException(NClusterMessageKey.AD_UNKNOWN_DATA_TYPE.name(),
                                               new String[]{new Integer(columnDataType).toString()});
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getData(int columnIndex, long offset, long length, DataWrapper data) throws ErrorException {
        // The wrapper's type comes from the select column's metadata before decoding.
        initDataWrapper(data, ((IColumn) this.getSelectColumns().get(columnIndex)).getTypeMetadata().getType());

        // The index goes through a string to a short, so an index outside -32768..32767 throws
        // NumberFormatException. The current batch and row index must already point at a row.
        return decoder_.getColumn(Short.valueOf("" + columnIndex), data, offset, length,  fetchRet_.results_.get(currentResultNum_));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getRowCount() throws ErrorException {
        // Because this is always -1, hasRowCount always returns false.
        return -1; // unknown row count
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<? extends IColumn> getSelectColumns() throws ErrorException {
        // Each call returns a new list holding the decoder's columns.
        return new ArrayList<IColumn>(decoder_.getColumns());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreRows() throws ErrorException {
        // Before the first move there is no batch, so no more rows are reported.
        if (fetchRet_ == null) {
            return false;
        }
        
        // Return no row if this is the last row of ResultSet.
        // Return no row once the max row limit is reached.
        if (settings_.maxRow > 0 && totalFetchedNum_ == settings_.maxRow - 1) {
            // This is the same limit as in doMoveToNextRow, so both agree on when the limit is
            // reached.
            return false;
        }

        if (currentResultNum_ < fetchRet_.results_.size() - 1) {
            return true;
        }
        
        // This is the last row of the final batch.
        if (currentResultNum_ == fetchRet_.results_.size() - 1 && endOfDataReached_) {
            return false;
        }
        
        if (currentResultNum_ == fetchRet_.results_.size() - 1 && !endOfDataReached_) {
            // This is the last row of a batch with more data pending. Only a fetch ahead can tell
            // whether rows remain.
            return moveToCheckIfHasMoreRows();
        }
        
        
        // This is reached only when the index lies past the last row, e.g. one set through
        // setCurrentResultNum.
        return false;
    }
    
    /**
     * This fetches at most one batch ahead and keeps it for doMoveToNextRowInner; repeated calls
     * reuse it. More rows are reported unless the server signals end of data with an empty batch.
     */
    public boolean moveToCheckIfHasMoreRows() throws ErrorException {
        if (checkedFetchRet_ != null) {
            return !(checkedFetchRet_.endOfData_ && checkedFetchRet_.results_.size() == 0);
        }
        int fetchCount;
        if (super.getFetchSize() > 0) {
            fetchCount = getFetchSize();
        }
        else {
            fetchCount = settings_.connectionSettings_.muleFetchCount_;
        }

        try {
            checkedFetchRet_ = Mule.fetch(settings_.muleStatementContext_, fetchCount);
        } catch (Exception ex) {
            throw new MuleException(ex);
        }

        if (!Mule.isSuccess(checkedFetchRet_.errInfo_)) {
            // The pre-fetched slot is cleared before throwing, so a failed batch is never consumed
            // later.
            Mule.MuleFetchRet failedRet = checkedFetchRet_;
            checkedFetchRet_ = null;
            throw new MuleException(failedRet.errInfo_);
        }

        if (checkedFetchRet_.results_ == null) {
            checkedFetchRet_ = null;
            throw new NClusterException(NClusterMessageKey.AD_INVALID_FETCH_RET.name());
        }

        // An empty batch that is not end of data still counts as more rows.
        if (checkedFetchRet_.endOfData_ && checkedFetchRet_.results_.size() == 0) {
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasRowCount() {
        try {
            return -1 != getRowCount();
        } catch (ErrorException e) {
            // A failure to get the count is treated as no row count.
            return false;
        }
    }
    
    /** 
     * Set the fetch result. 
     */
    public void setResultFetchReturn(Mule.MuleFetchRet fetchRet) {
        // The row index is not reset here. It must stay within the new batch's results_ for
        // getData.
        fetchRet_ = fetchRet;
    }
    
    /**
     * Set the current result number.
     */
    public void setCurrentResultNum(int num) {
        // This must be a valid index into the current batch's results_ before getData or
        // getMetadata reads a row.
        currentResultNum_ = num;
    }

    public void setEndOfDataReached_(boolean endOfDataReached_) {
        this.endOfDataReached_ = endOfDataReached_;
    }
}
