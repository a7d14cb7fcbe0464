/*
 * Serves as the shared base for metadata sources that page rows out of a Mule statement cursor. A
 * subclass constructor issues the Mule metadata request on the statement context. moveToNextRow
 * then fetches batches, builds a PSDecoder once from the first batch's row header, and steps
 * currentResultNum_ through each batch, while the subclasses' getMetadata read columns of
 * fetchRet_.results_ at that index. hasMoreRows and moveToNextRow share endOfDataReached_, so once
 * the server reports end of data moveToNextRow no longer calls Mule. closeCursor drops the batch
 * and closes the cursor through Mule.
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
     * Built on the first successful fetch and reused for later batches, because the row header is
     * read only while this is null.
     */
    protected PSDecoder decoder_ = null;
    /**
     * Latest batch from Mule.fetch; null before the first fetch and again after closeCursor.
     */
    protected Mule.MuleFetchRet fetchRet_ = null;
    /**
     * Position of the current row inside fetchRet_.results_, set back to 0 for each new batch.
     */
    protected int currentResultNum_ = 0;
    /**
     * Once set, moveToNextRow returns false without fetching again.
     */
    protected boolean endOfDataReached_ = false;
    protected Map<MetadataSourceColumnTag, String> inRestrictions_ = null;
    
    public NClusterBaseMetadataSource(Map<MetadataSourceColumnTag, String> inRestrictions, NClusterSettings.StatementSettings settings) {
        inRestrictions_ = inRestrictions;
        settings_ = settings;
        logger_ = settings.connectionSettings_.logger_;
        assert(logger_ != null);
        logger_.logFunctionEntrance("ElteTix", "NClusterBaseMetadataSource", "NClusterBaseMetadataSource");
    }
    
    public void close() {
        // Errors from closeCursor are logged here rather than rethrown.
        try {
            closeCursor();
        } catch (ErrorException ee) {
            this.logger_.logError("ElteTix", "NClusterBaseMetadataSource", "close", ee.getMessage());
        }
    }

    public void closeCursor() throws ErrorException {
        logger_.logFunctionEntrance("ElteTix", "NClusterBaseMetadataSource", "closeCursor");
        
        if (null != fetchRet_) {
            fetchRet_ = null;
        }
        try {
            // Exceptions from Mule are wrapped in a MuleException for the caller.
            Mule.closeCursor(settings_.muleStatementContext_);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        return;
    }

    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger_);
        // Rows left in the last batch count as more rows; otherwise more remain while the server
        // has not reported end of data. fetchRet_ must already hold a fetch result.
        if ((fetchRet_.results_ != null) && (fetchRet_.results_.size() !=0)) {
            return true;
        }
        if (fetchRet_.endOfData_ == false) {
            return true;
        } else {
            endOfDataReached_ = true;
            return false;
        }
    }

    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(logger_);
        boolean done = false;

        if (null != decoder_) {
            decoder_.clearCurrentRowCache();
        }
        // Stays in the current batch while a later row exists: with 3 rows, index 0 moves to 1 and
        // 1 to 2, but at 2 the test 2 < 3 - 1 fails and a new batch is fetched.
        if (fetchRet_ != null &&
                currentResultNum_ < fetchRet_.results_.size() - 1 &&
                currentResultNum_ < Integer.MAX_VALUE) {
            ++currentResultNum_;
            return true;
        } else if (endOfDataReached_) {
            return false;
        } else {
            // Fetches until a batch holds rows or end of data is reported, passing
            // Integer.MAX_VALUE as the fetch count; a thrown exception or unsuccessful errInfo_ is
            // logged and returns false.
            do {
                logger_.logDebug("ElteTix", "NClusterBaseMetadataSource", "move", "ENTER MULE: fetch");
                try {
                    fetchRet_ = Mule.fetch(settings_.muleStatementContext_, Integer.MAX_VALUE);
                } catch (Exception e) {
                    logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", e.getMessage());
                    return false;
                }
                logger_.logDebug("ElteTix", "NClusterBaseMetadataSource", "move", "EXIT MULE: fetch");
                if (!Mule.isSuccess(fetchRet_.errInfo_)) {
                    logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", fetchRet_.errInfo_.errorMsg_);
                    return false;
                }
                // The decoder comes from the row header of the first fetch only, turned into bytes
                // by serializeRowHeader.
                if (null == decoder_) {
                    try {
                        ByteBuffer rowHeaderBuffer = ByteBuffer.wrap(this.serializeRowHeader(fetchRet_.rowHeader_));
                        decoder_ = new PSDecoder(rowHeaderBuffer, settings_);
                    } catch (ErrorException eex) {
                        eex.printStackTrace();
                        logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", eex.getMessage());
                        return false;
                    } catch (Exception ex) {
                        logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", ex.getMessage());
                        return false;
                    }
                }
                if (!fetchRet_.endOfData_ && 0 < fetchRet_.results_.size()) {
                    done = true;
                }
                if (fetchRet_.endOfData_) {
                    done = true;
                }
            } while (!done);

            currentResultNum_ = 0;

            // A filled batch is usable only with a decoder, so lacking one counts as failure.
            if ((fetchRet_.results_ != null) && (fetchRet_.results_.size() !=0)) {
                if (null == decoder_) {
                    logger_.logError("ElteTix", "NClusterBaseMetadataSource", "move", NClusterMessageKey.AD_INVALID_DECODER.name());
                    return false;
                } else {
                    return true;
                }
            }

            if (fetchRet_.endOfData_) {
                endOfDataReached_ = true;
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Narrows each char to a byte by keeping its low 8 bits, so the array has one byte per char; a
     * char above 255 loses its high bits.
     */
    private byte[] serializeRowHeader(String rowHeader) {
        byte[] rowHeaderInBytes = new byte[rowHeader.length()];
        for (int i = 0; i < rowHeader.length(); i++) {
            rowHeaderInBytes[i] = (byte)rowHeader.charAt(i);
        }
        return rowHeaderInBytes;
    }
}
