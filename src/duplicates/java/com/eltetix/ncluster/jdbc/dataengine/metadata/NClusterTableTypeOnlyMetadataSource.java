/*
 * Fetches the list of table types from the server when the object is built and serves it as a
 * single TABLE_TYPE column. Unlike the schema, index and privilege sources, it reads no filter
 * from the input map, because Mule.tableTypes receives only the statement context. A thrown
 * exception or an unsuccessful result becomes a MuleException. getMetadata reads column 0 of the
 * current row, fetchRet_.results_ at currentResultNum_ from the base class, through decoder_.
 */
package com.eltetix.ncluster.jdbc.dataengine.metadata;

import com.eltetix.aster.mule.Mule;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.util.Map;

/**
 * Provides implementation that returns table types metadata from Aster server.
 */
public class NClusterTableTypeOnlyMetadataSource extends NClusterBaseMetadataSource
{
    /**
     * Constructs an NClusterTableTypeOnlyMetadataSource from the given information.
     *
     * @param inputMap          - Map of input tags to input values.
     * @param statementSettings - Statement settings from which to retrieve metadata.
     *
     * @throws ErrorException if fails to run MULE function to get table type metadata.
     */
    public NClusterTableTypeOnlyMetadataSource(Map<MetadataSourceColumnTag, String> inputMap,
                                        NClusterSettings.StatementSettings statementSettings)
    throws ErrorException
    {
        // inputMap is handed only to the base class; no tag in it is read here.
        super(inputMap, statementSettings);
        LogUtilities.logFunctionEntrance(logger_, logger_);
        logger_.logDebug(
                "ElteTix",
                "NClusterTableTypeOnlyMetadataSource", "NClusterTableTypeOnlyMetadataSource",
                "ENTER MULE: " + "tableTypes");
        Mule.MuleErrorInfo muleErrorInfo = null;
        try {
            // The call takes no catalog, schema or table argument, so every construction asks for
            // the full list.
            muleErrorInfo = Mule.tableTypes(settings_.muleStatementContext_);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        logger_.logDebug(
                "ElteTix",
                "NClusterTableTypeOnlyMetadataSource", "NClusterTableTypeOnlyMetadataSource",
                "EXIT MULE: " + "tableTypes");

        // Success is checked separately because a call that returns normally can still report
        // failure in its error info.
        if (!Mule.isSuccess(muleErrorInfo))
        {
            throw new MuleException(muleErrorInfo);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag,
                               long beginIndex, long length, DataWrapper data) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger_, columnTag, beginIndex, length);
        // Only TABLE_TYPE is served, from result column 0. The wrapper is preset to an empty
        // VARCHAR, and the decoder's boolean result is returned unchanged.
        switch (columnTag) {
            case TABLE_TYPE:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 0,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            default:
                // Any other tag raises AD_METADATA_COLUMN_NOT_FOUND.
                throw new NClusterException(
                            NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
        }
    }
}
// End of NClusterTableTypeOnlyMetadataSource.java
