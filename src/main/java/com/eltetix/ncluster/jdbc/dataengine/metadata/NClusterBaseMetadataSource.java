/*
 * Shared row cursor for metadata results that a subclass has already requested from Mule on the
 * statement context in settings_. moveToNextRow steps through the rows held in fetchRet_.results_,
 * and once a batch is used up it calls Mule.fetch, builds the PSDecoder from the first batch's row
 * header and resets currentResultNum_ to 0. Subclasses read columns of the row at
 * currentResultNum_ through decoder_, so moveToNextRow must have returned true before any column
 * read. endOfDataReached_ is set when a fetch ends with no rows, or by hasMoreRows; after that
 * moveToNextRow returns false without fetching.
 */
package com.eltetix.ncluster.jdbc.dataengine.metadata;

import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.dataengine.PSDecoder;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.Map;

public abstract class NClusterBaseMetadataSource implements IMetadataSource {

    protected ILogger logger_ = null;
    protected NClusterSettings.StatementSettings settings_ = null;
    /**
     * Built once from the row header of the first successful fetch and reused for every later
     * batch; its row cache is cleared on each row move.
     */
    protected PSDecoder decoder_ = null;
    /**
     * Latest fetch result: results_ holds the rows of the current batch and endOfData_ tells
     * whether the server has no more rows. It is null before the first fetch and after
     * closeCursor.
     */
    protected Mule.MuleFetchRet fetchRet_ = null;
    protected int currentResultNum_ = 0;
    protected boolean endOfDataReached_ = false;
    protected Map<MetadataSourceColumnTag, String> inRestrictions_ = null;

    /**
     * Ctor.
     */
    public NClusterBaseMetadataSource(
            Map<MetadataSourceColumnTag, String> inRestrictions,
            NClusterSettings.StatementSettings inSettings) {
        inRestrictions_ = inRestrictions;
        settings_ = inSettings;
        // The logger comes from the connection settings, so inSettings and its connectionSettings_
        // must be non-null; the assert only runs with assertions enabled, otherwise a null logger
        // fails on the next line.
        logger_ = inSettings.connectionSettings_.logger_;
        assert(null != logger_);
        logger_.logFunctionEntrance("ElteTix", "NClusterBaseMetadataSource", "NClusterBaseMetadataSource");
    }

    /**
     * Close.
     */
    @Override
    public void close() {
        try {
            closeCursor();
        } catch (ErrorException e) {
            // Errors from closing are logged and not rethrown, so close never throws
            // ErrorException.
            logger_.logError("ElteTix", "NClusterBaseMetadataSource", "close", e.getMessage());
        }
    }

    /**
     * Close cursor.
     */
    @Override
    public void closeCursor() throws ErrorException {
        logger_.logFunctionEntrance("ElteTix", "NClusterBaseMetadataSource", "closeCursor");
        if (null != fetchRet_) {
            fetchRet_ = null;
        }
        // Only fetchRet_ is dropped; decoder_, currentResultNum_ and endOfDataReached_ keep their
        // values, and any failure from Mule is rethrown wrapped in MuleException.
        try {
            Mule.closeCursor(settings_.muleStatementContext_);
        } catch (Exception e) {
            throw new MuleException(e);
        }
    }

    /**
     * Has More Rows.
     */
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger_);
        // True while the batch has rows or end of data is not reported; when the batch is empty
        // and endOfData_ is set, the assignment inside the condition sets endOfDataReached_ before
        // false is returned. Expects fetchRet_ to be set by an earlier moveToNextRow.
        return (fetchRet_.results_ != null && fetchRet_.results_.size() != 0) ||
               !(fetchRet_.endOfData_ && (endOfDataReached_ = true));
    }

    /**
     * Move to next row.
     */
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(logger_);

        // Clear out the previously cached values for this row.
        // This causes getColumn() from the decoder to re-get data from the resultset,
        // passed to it via fetchRet_.
        if (null != decoder_) {
            decoder_.clearCurrentRowCache();
        }

        // Do we have any results stored in `currentResultNum_' ?
        if (null != fetchRet_ && currentResultNum_ < fetchRet_.results_.size() - 1 && currentResultNum_ < Integer.MAX_VALUE) {
            // Yes, move to the next one.
            currentResultNum_++;
            // With a batch of 3 rows the index goes 0, 1, 2; at index 2 the test 2 < 3 - 1 fails
            // and a new fetch follows. The Integer.MAX_VALUE test keeps the increment from
            // overflowing.
            return true;
        }
        else if (endOfDataReached_) {
            // No more data to fetch.
            return false;
        }

        // Repeats while a fetch succeeds with no rows and end of data is not reported; a thrown
        // exception or a failed errInfo_ returns false without setting endOfDataReached_, so the
        // next call fetches again.
        for (boolean ren = true; ren; ) {
            logger_.logDebug("ElteTix", "NClusterBaseMetadataSource", "move", "ENTER MULE: fetch");
            // Do the fetch through Mule..
            try {
                fetchRet_ = Mule.fetch(settings_.muleStatementContext_, Integer.MAX_VALUE);
            }
            catch (Exception e) {
                logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", e.getMessage());
                return false;
            }
            logger_.logDebug("ElteTix", "NClusterBaseMetadataSource", "move", "EXIT MULE: fetch");

            if (!Mule.isSuccess(fetchRet_.errInfo_)) {
                logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", fetchRet_.errInfo_.errorMsg_);
                return false;
            }

            // PRECONDITION: null != fetchRet_
            if (null == decoder_) {
                // Initialize the decoder with the serialized row header.
                try {
                    ByteBuffer rowHeader = ByteBuffer.wrap(serializeRowHeader(fetchRet_.rowHeader_));
                    decoder_ = new PSDecoder(rowHeader, settings_);
                } catch (ErrorException e) {
                    e.printStackTrace();
                    logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", e.getMessage());
                    return false;
                } catch (Exception e) {
                    logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", e.getMessage());
                    return false;
                }
            }

            // Keep fetching while no rows arrived and data is not exhausted.
            ren = (!fetchRet_.endOfData_ && (0 >= fetchRet_.results_.size()));
        }

        currentResultNum_ = 0;
        // && binds before ||, so this is true when rows arrived or end of data is not reported; on
        // loop exit the second case also means rows arrived.
        if (fetchRet_.results_ != null && fetchRet_.results_.size() != 0 || !fetchRet_.endOfData_) {
            if (null != decoder_) {
                return true;
            } else {
                logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", NClusterMessageKey.AD_INVALID_DECODER.name());
                return false;
            }
        } else {
            endOfDataReached_ = true;
            return false;
        }
    }

    /**
     * Converts the row header string to bytes, one byte per character.
     *
     * @param pqRowHeader - row header as string .
     * @return row header as bytes
     */
    private byte[] serializeRowHeader(String pqRowHeader) {
        // Each char keeps only its low 8 bits: 'A' (65) becomes 65, and U+0141 (321) becomes 321 -
        // 256 = 65; an empty header yields an empty array.
        byte[] serializedRowHeader = new byte[pqRowHeader.length()];
        for (int i = 0; i < pqRowHeader.length(); i++) {
            serializedRowHeader[i] = (byte)(pqRowHeader.charAt(i));
        }
        return serializedRowHeader;
    }
}
