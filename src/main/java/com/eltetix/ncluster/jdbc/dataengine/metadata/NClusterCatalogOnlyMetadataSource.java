/*
 * Lists catalog names: the constructor asks Mule for catalogs matching the lowercased CATALOG_NAME
 * restriction, and getMetadata returns column 0 of the current row for CATALOG_NAME. Rows are
 * stepped by the inherited moveToNextRow, which must have returned true before getMetadata reads.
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

    /**
     * Ctor.
     *
     * @param inRestrictions - Input restrictions.
     * @param inSettings - Statement settings.
     */

    public NClusterCatalogOnlyMetadataSource(final Map<MetadataSourceColumnTag, String> inRestrictions,
            final NClusterSettings.StatementSettings inSettings) throws ErrorException {
        super(inRestrictions, inSettings);
        LogUtilities.logFunctionEntrance(logger_, logger_);

        // A missing restriction is sent as an empty string; a given one is lowercased, e.g.
        // "Sales" becomes "sales".
        String catalogRestriction = inRestrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
        if (null != catalogRestriction) {
            catalogRestriction = catalogRestriction.toLowerCase();
        } else {
            catalogRestriction = "";
        }
        logger_.logDebug("ElteTix", "NClusterCatalogOnlyMetadataSource", "NClusterCatalogOnlyMetadataSource", "ENTER MULE: catalogs");
        Mule.MuleErrorInfo errInfo = null;
        // A thrown exception and an unsuccessful errInfo both become MuleException, so a failed
        // request leaves no object to use.
        try {
            errInfo = Mule.catalogs(settings_.muleStatementContext_, catalogRestriction);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        logger_.logDebug(
                "ElteTix", 
                "NClusterCatalogOnlyMetadataSource", 
                "NClusterCatalogOnlyMetadataSource", 
                "EXIT MULE: catalogs");
        if (!Mule.isSuccess(errInfo)) {
            throw new MuleException(errInfo);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getMetadata(final MetadataSourceColumnTag columnTag, final long offset, final long maxSize,
            final DataWrapper data) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger_, columnTag, offset, maxSize);
        switch (columnTag) {
            case CATALOG_NAME:
                // Presets data to an empty VARCHAR before the decoder fills it from column 0 of
                // the row at currentResultNum_; decoder_ stays null until the first successful
                // fetch.
                data.setVarChar("");
                return decoder_.getColumn((short) 0, data, offset, maxSize,
                        fetchRet_.results_.get(currentResultNum_));
            default:
                // Any other tag throws NClusterException with the AD_METADATA_COLUMN_NOT_FOUND
                // key.
                throw new NClusterException(NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
        }

    }

};
