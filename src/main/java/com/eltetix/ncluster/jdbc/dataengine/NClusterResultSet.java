/*
 * Walks the rows of a server cursor batch by batch. The constructor builds a PSDecoder from the
 * row header. doMoveToNextRow enforces the statement's maxRow limit and then steps through
 * `fetchRet_.results_` one row at a time. When a batch runs out, it first uses any batch that
 * hasMoreRows already fetched ahead into `checkedFetchRet_`, and otherwise calls Mule.fetch.
 * getData decodes one column of the row at `currentResultNum_`. The current batch, the look-ahead
 * batch, the row index and the end-of-data flag are shared by the move, look-ahead and close
 * paths.
 */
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

public class NClusterResultSet extends DSISimpleResultSet 
{
	private NClusterSettings.StatementSettings settings_;
	private PSDecoder decoder_;
	private String planName_;
	private Mule.MuleFetchRet fetchRet_;
	/**
	 * Batch fetched ahead by moveToCheckIfHasMoreRows; the next move that exhausts the current
	 * batch takes it over instead of fetching again.
	 */
	private Mule.MuleFetchRet checkedFetchRet_;
	private int currentResultNum_;
	/**
	 * Zero-based count of moves made; starting at -1 makes it 0 after the first row. With maxRow
	 * 10 it reaches 9 on the tenth row, and the next move returns false.
	 */
	private int totalFetchedNum_ = -1;
	private boolean endOfDataReached_;
	
	public NClusterResultSet(NClusterSettings.StatementSettings in_settings, String planName,
		Mule.MuleFetchRet ret) 
	{
		settings_ = in_settings;
		planName_ = planName;
		currentResultNum_ = 0;
		endOfDataReached_ = false;
		
		byte[] rowHeaderBytes = new byte[ret.rowHeader_.length()];
		for (int i = 0; i < rowHeaderBytes.length; i++) {
			// Each char is cast to a byte, keeping only its low 8 bits, so the header string is
			// expected to carry one byte per char.
			rowHeaderBytes[i] = (byte) ret.rowHeader_.charAt(i);
		}
		
		// If construction fails the error is only printed and `decoder_` stays null, so the first
		// move then throws AD_INVALID_DECODER.
		try {
			decoder_ = new PSDecoder(ByteBuffer.wrap(rowHeaderBytes), settings_, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean supportsHasMoreRows()
	{
		return true;
	}
	
	@Override
	protected void doCloseCursor() throws ErrorException 
	{		
		settings_.connectionSettings_.logger_.logFunctionEntrance(
			"ElteTix", "NClusterResultSet", "doCloseCursor");
		if (null != fetchRet_) {
			fetchRet_ = null;
		}
		
		Mule.MuleErrorInfo errInfo = null;
		try {
			errInfo = Mule.closeCursor(settings_.muleStatementContext_);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		// endOfDataReached_ is reset only after the server confirms the close; a failed close
		// leaves it as it was.
		if (!Mule.isSuccess(errInfo)) {
			throw new MuleException(errInfo);
		}
		endOfDataReached_ = false;
	}

	@Override
	public boolean doMoveToNextRow() throws ErrorException
	{
		// Return false when the maximum number of rows has been fetched
		if (settings_.maxRow > 0 && null != fetchRet_ && 
			totalFetchedNum_ == settings_.maxRow - 1)
		{
			return false;
		}
		
		// Incremented even when the inner move then finds no row.
		totalFetchedNum_++;
		
		return doMoveToNextRowInner();
	}
	
	private boolean doMoveToNextRowInner() throws ErrorException
	{
		if (null == decoder_) {
			throw new NClusterException(NClusterMessageKey.AD_INVALID_DECODER.name());
		}
		
		// Drops values decoded for the previous row so getData reads the row being moved to.
		decoder_.clearCurrentRowCache();
		
		// Steps within the current batch: with 3 rows (indices 0..2) the index advances from 0 to
		// 1 and from 1 to 2, and at 2 control falls through to get a new batch.
		if (null != fetchRet_ && currentResultNum_ < fetchRet_.results_.size() - 1) 
		{
			currentResultNum_++;
			return true;
		}
		
		if (endOfDataReached_) {
			return false;
		}
		
		// Rows fetched ahead by hasMoreRows must be consumed here or they would be skipped. An
		// empty look-ahead batch without end of data falls through, and the loop below discards it
		// and fetches again.
		if (checkedFetchRet_ != null)
		{
			fetchRet_ = checkedFetchRet_;
			checkedFetchRet_ = null;
			currentResultNum_ = 0;
			endOfDataReached_ = fetchRet_.endOfData_;
			if (fetchRet_.results_.size() > 0)
			{
				//move succeeded
				return true;
			}
			
			//false if nothing fetched and end of data reached
			if (endOfDataReached_)
				return false;
		}
		
		// The statement's fetch size wins when positive; otherwise the connection-wide
		// muleFetchCount_ is used.
		int fetcCount = 0;
		if (super.getFetchSize() > 0) {
			fetcCount = getFetchSize();
		}
		else {
			fetcCount = settings_.connectionSettings_.muleFetchCount_;
		}
		// Loop untill got new fetch result
		do {
			if (null != fetchRet_) {
				// No more rows once the last fetch reached end of data
				if (fetchRet_.endOfData_) {
					fetchRet_ = null;
					endOfDataReached_ = true;
					return false;
				}
				// Drop the exhausted batch and fetch again
				fetchRet_ = null;
			}
			settings_.connectionSettings_.logger_.logDebug(
				"ElteTix", "ADResultSet", "MoveToNextRow", 
				"ENTER MULE: fetch");

			try {
				fetchRet_ = Mule.fetch(settings_.muleStatementContext_, fetcCount);
				// Raises the connection-wide muleFetchCount_ to the largest batch seen, so later
				// fetches without a statement fetch size ask for at least that many rows.
				if (fetchRet_.results_.size() > settings_.connectionSettings_.muleFetchCount_){
					settings_.connectionSettings_.muleFetchCount_ = fetchRet_.results_.size();
				}
			} catch (Exception e) {
				throw new MuleException(e);
			}
			settings_.connectionSettings_.logger_.logDebug(
					"ElteTix", "ADResultSet", "MoveToNextRow",
					"EXIT MULE: fetch");
			
			if (!Mule.isSuccess(fetchRet_.errInfo_)) {
				throw new MuleException(fetchRet_.errInfo_);
			}
			if (fetchRet_.results_ == null) {
				fetchRet_ = null;
				throw new NClusterException(
					NClusterMessageKey.AD_INVALID_FETCH_RET.name());
			}
		} while (0 >= fetchRet_.results_.size());
		// The new batch is read from its first row.
		currentResultNum_ = 0;
		endOfDataReached_ = fetchRet_.endOfData_;
		
		return true;
	}
	
	/**
	 * Gives a wrapper still of type NULL a placeholder value of the column's SQL type (empty
	 * strings, one-byte arrays, -1 for integer types, zero for floating and decimal types, false
	 * for boolean types, -1 ms for dates and times). Any other type, such as Types.ARRAY, throws
	 * AD_UNKNOWN_DATA_TYPE.
	 */
	@SuppressWarnings("deprecation")
	private void initDataWrapper(DataWrapper dataWrapper, int type) throws ErrorException 
	{
		// No init if not null
		if (dataWrapper.getType() != Types.NULL)
			return;
		
		switch (type)
		{
		case Types.CHAR:
		case Types.NCHAR:
			dataWrapper.setChar("");
			break;
		case Types.VARCHAR:
		case Types.NVARCHAR:
			dataWrapper.setVarChar("");
			break;
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			dataWrapper.setLongVarChar("");
			break;
		case Types.BINARY:
			dataWrapper.setBinary(new byte[1]);
			break;
		case Types.VARBINARY:
			dataWrapper.setVarBinary(new byte[1]);
			break;
		case Types.LONGVARBINARY:
			dataWrapper.setLongVarBinary(new byte[1]);
			break;
		case Types.BIT:
			dataWrapper.setBit(false);
			break;
		case Types.SMALLINT:
			dataWrapper.setSmallInt((short) -1);
			break;
		case Types.INTEGER:
			dataWrapper.setInteger(-1L);
			break;
		case Types.BIGINT:
			dataWrapper.setBigInt(-1L);
			break;
		case Types.REAL:
			dataWrapper.setReal(0F);
			break;
		case Types.FLOAT:
			dataWrapper.setFloat(0.0D);
			break;
		case Types.DOUBLE:
			dataWrapper.setDouble(0.0D);
			break;
		case Types.NUMERIC:
			dataWrapper.setNumeric(new BigDecimal(0L));
			break;
		case Types.DECIMAL:
			dataWrapper.setDecimal(new BigDecimal(0L));
			break;
		case Types.BOOLEAN:
			dataWrapper.setBoolean(false);
			break;
		case Types.DATE:
			dataWrapper.setDate(new Date(-1L));
			break;
		case Types.TIME:
			dataWrapper.setTime(new Time(-1L));
			break;
		case Types.TIMESTAMP:
			dataWrapper.setTimestamp(new Timestamp(-1L));
			break;
		default:
			throw new NClusterException(NClusterMessageKey.AD_UNKNOWN_DATA_TYPE.name(),
					new String[] {Integer.toString(type)});
		}
	}

	@Override
	public boolean getData(int columnIndex, long offset, long length, DataWrapper dataWrapper)
		throws ErrorException 
	{
		initDataWrapper(dataWrapper, 
			((IColumn)getSelectColumns().get(columnIndex)).getTypeMetadata().getType());
		
		// The index goes to the decoder as a Short via its decimal string (3 becomes "3" and then
		// 3). The row passed is the current entry of the current batch.
		return decoder_.getColumn(
			Short.valueOf("" + columnIndex), dataWrapper, offset, length, 
			fetchRet_.results_.get(currentResultNum_));
	}
	
	@Override
	public long getRowCount() throws ErrorException 
	{
		// Not support this method
		return -1L;
	}
	
	@Override
	public ArrayList<? extends IColumn> getSelectColumns() throws ErrorException
	{
		// Each call returns a new list copied from the decoder's columns.
		return new ArrayList<IColumn>(decoder_.getColumns());
	}
	
	/**
	 * Answers without moving. Example: with a batch of 5 rows at index 4 and end of data not yet
	 * seen, the next batch is fetched ahead to learn whether any row follows.
	 */
	@Override
	public boolean hasMoreRows() throws ErrorException
	{
		if (fetchRet_ == null)
			return false;
		
		//if exceeded max row
		if (settings_.maxRow > 0 && totalFetchedNum_ == settings_.maxRow - 1)
		{
			return false;
		}
		
		//if there are rows within current array length
		if (currentResultNum_ < fetchRet_.results_.size() - 1)
			return true;
		
		//if at the end and last fetch returned
		if (currentResultNum_ == fetchRet_.results_.size() - 1 && this.endOfDataReached_)
			return false;
		
		//if at the end but not fetch returned
		if (currentResultNum_ == fetchRet_.results_.size() - 1 && !this.endOfDataReached_)
			return moveToCheckIfHasMoreRows();
		
		return false;
	}
	
	/**
	 * Fetches the next batch into `checkedFetchRet_` without changing the current row; repeated
	 * calls reuse that batch. It returns false only for an empty batch flagged end of data, and on
	 * a fetch error the look-ahead is cleared before throwing.
	 */
	public boolean moveToCheckIfHasMoreRows() throws ErrorException
	{
		if (checkedFetchRet_ != null) {
			return !(checkedFetchRet_.endOfData_ && checkedFetchRet_.results_.size() == 0);
		}
		int fetcCount = 0;
		if (super.getFetchSize() > 0) {
			fetcCount = getFetchSize();
		}
		else {
			fetcCount = settings_.connectionSettings_.muleFetchCount_;
		}
		
		try {
			checkedFetchRet_ = Mule.fetch(settings_.muleStatementContext_, fetcCount);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		
		if (!Mule.isSuccess(checkedFetchRet_.errInfo_)) {
			Mule.MuleErrorInfo errInfo = checkedFetchRet_.errInfo_;
			checkedFetchRet_ = null;
			throw new MuleException(errInfo);
		}
		
		if (checkedFetchRet_.results_ == null) {
			checkedFetchRet_ = null;
			throw new NClusterException(NClusterMessageKey.AD_INVALID_FETCH_RET.name());
		}
		
		if (checkedFetchRet_.endOfData_ && checkedFetchRet_.results_.size() == 0)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean hasRowCount()
	{
		try {
			// getRowCount always returns -1 here, so this always returns false.
			return -1L != getRowCount();
		}
		catch (ErrorException e)
		{
			return false;
		}
	}

	/**
	 * These setters let other code install a first batch, a row index and the end flag directly,
	 * bypassing the fetch paths above.
	 */
	public void setResultFetchReturn(Mule.MuleFetchRet fetchRet_) {
		this.fetchRet_ = fetchRet_;
	}

	public void setCurrentResultNum(int currentResultNum_) {
		this.currentResultNum_ = currentResultNum_;
	}

	public void setEndOfDataReached_(boolean endOfData) {
		this.endOfDataReached_ = endOfData;
	}
}
