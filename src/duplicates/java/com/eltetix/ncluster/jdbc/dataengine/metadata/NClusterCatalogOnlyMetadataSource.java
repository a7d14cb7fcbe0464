/*
 * Lists catalogs through Mule as a one-column metadata source. The constructor sends the request
 * at once; rows then come from the base class's moveToNextRow over the same statement context, and
 * getMetadata reads column 0 of the current row.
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

public class NClusterCatalogOnlyMetadataSource extends NClusterBaseMetadataSource {
    public NClusterCatalogOnlyMetadataSource(Map<MetadataSourceColumnTag, String> inRestrictions, NClusterSettings.StatementSettings settings) throws ErrorException {
        super(inRestrictions, settings);
        LogUtilities.logFunctionEntrance(logger_, logger_);

        // With no catalog restriction an empty pattern is sent; a given restriction is lowercased
        // first, e.g. "Sales" becomes "sales".
        String catalogPattern = "";
        String catalogRestriction = inRestrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
        if (catalogRestriction != null) {
            catalogPattern = catalogRestriction.toLowerCase();
        }
        logger_.logDebug("ElteTix", "NClusterCatalogOnlyMetadataSource", "NClusterCatalogOnlyMetadataSource", "ENTER MULE: catalogs");
        Mule.MuleErrorInfo err = null;
        // A thrown exception and an unsuccessful error result both end construction with a
        // MuleException.
        try {
            err = Mule.catalogs(settings_.muleStatementContext_, catalogPattern);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        logger_.logDebug("ElteTix", "NClusterCatalogOnlyMetadataSource", "NClusterCatalogOnlyMetadataSource", "EXIT MULE: catalogs");
        if (!Mule.isSuccess(err)) {
            throw new MuleException(err);
        }
    }

    /**
     * Relies on a prior moveToNextRow that returned true, since decoder_ and fetchRet_ are set
     * only by a fetch.
     */
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long bufferLength, DataWrapper wrapper) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger_, columnTag, offset, bufferLength);
        boolean success;
        switch (columnTag) {
        case CATALOG_NAME: // 0
            // Sets the wrapper to an empty VARCHAR before the decoder fills it from column 0 at
            // the given offset and length.
            wrapper.setVarChar("");
            success = decoder_.getColumn((short) 0, wrapper, offset, bufferLength, fetchRet_.results_.get(currentResultNum_));
            break;
        // Any tag other than CATALOG_NAME has no column here and raises an error.
        default:
            throw new NClusterException(NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
        }
        return success;
    }
}
