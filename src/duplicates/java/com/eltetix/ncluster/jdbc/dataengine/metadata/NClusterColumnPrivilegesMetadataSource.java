/*
 * Lists column privileges through Mule as an eight-column metadata source. The constructor sends
 * the request with lowercased schema, table and column patterns and an empty catalog, and rows are
 * then paged by the base class's moveToNextRow. getMetadata maps each column tag to its position
 * in the fetched row: the first seven are read as text, and the grantable flag is decoded as a
 * boolean and turned into "YES" or "NO".
 */
package com.eltetix.ncluster.jdbc.dataengine.metadata;

import com.eltetix.aster.mule.Mule;
import com.eltetix.aster.net.Ref;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Map;

public class NClusterColumnPrivilegesMetadataSource extends NClusterBaseMetadataSource {
    public NClusterColumnPrivilegesMetadataSource(Map<MetadataSourceColumnTag, String> inRestrictions, NClusterSettings.StatementSettings settings) throws ErrorException {
        super(inRestrictions, settings);
        LogUtilities.logFunctionEntrance(logger_, logger_);

        // Each missing restriction becomes an empty pattern; a given one is lowercased, e.g.
        // "Orders" becomes "orders".
        String schemaPattern = "";
        String schemaRestriction = inRestrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
        if (schemaRestriction != null) {
            schemaPattern = schemaRestriction.toLowerCase();
        }
        String tablePattern = "";
        String tableRestriction = inRestrictions.get(MetadataSourceColumnTag.TABLE_NAME);
        if (tableRestriction != null) {
            tablePattern = tableRestriction.toLowerCase();
        }
        String columnPattern = "";
        String columnRestriction = inRestrictions.get(MetadataSourceColumnTag.COLUMN_NAME);
        if (columnRestriction != null) {
            columnPattern = columnRestriction.toLowerCase();
        }
        logger_.logDebug("ElteTix", "NClusterColumnPrivilegesMetadataSource", "NClusterColumnPrivilegesMetadataSource", "ENTER MULE: columnPrivileges");
        Mule.MuleErrorInfo err = null;
        try {
            // The catalog argument is always an empty string; a CATALOG_NAME restriction in
            // inRestrictions is not passed on.
            err = Mule.columnPrivileges(settings_.muleStatementContext_, "", schemaPattern, tablePattern, columnPattern);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        logger_.logDebug("ElteTix", "NClusterColumnPrivilegesMetadataSource", "NClusterColumnPrivilegesMetadataSource", "EXIT MULE: columnPrivileges");
        // A thrown exception and an unsuccessful result both abort construction with a
        // MuleException.
        if (!Mule.isSuccess(err)) {
            throw new MuleException(err);
        }
    }

    /**
     * Must follow a moveToNextRow that returned true, since decoder_ and fetchRet_ come from a
     * fetch; the row read is fetchRet_.results_ at currentResultNum_.
     */
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long bufferLength, DataWrapper wrapper) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger_, columnTag, offset, bufferLength);
        boolean success;
        switch (columnTag) {
        case CATALOG_NAME: // 0
            // Each text column first sets the wrapper to an empty VARCHAR, then the decoder fills
            // it from the column whose index equals the tag's position, 0 to 6.
            wrapper.setVarChar("");
            success = decoder_.getColumn((short) 0, wrapper, offset, bufferLength, fetchRet_.results_.get(currentResultNum_));
            break;
        case SCHEMA_NAME: // 1
            wrapper.setVarChar("");
            success = decoder_.getColumn((short) 1, wrapper, offset, bufferLength, fetchRet_.results_.get(currentResultNum_));
            break;
        case TABLE_NAME: // 2
            wrapper.setVarChar("");
            success = decoder_.getColumn((short) 2, wrapper, offset, bufferLength, fetchRet_.results_.get(currentResultNum_));
            break;
        case COLUMN_NAME: // 3
            wrapper.setVarChar("");
            success = decoder_.getColumn((short) 3, wrapper, offset, bufferLength, fetchRet_.results_.get(currentResultNum_));
            break;
        case GRANTOR: // 4
            wrapper.setVarChar("");
            success = decoder_.getColumn((short) 4, wrapper, offset, bufferLength, fetchRet_.results_.get(currentResultNum_));
            break;
        case GRANTEE: // 5
            wrapper.setVarChar("");
            success = decoder_.getColumn((short) 5, wrapper, offset, bufferLength, fetchRet_.results_.get(currentResultNum_));
            break;
        case PRIVILEGE: // 6
            wrapper.setVarChar("");
            success = decoder_.getColumn((short) 6, wrapper, offset, bufferLength, fetchRet_.results_.get(currentResultNum_));
            break;
        case ISGRANTABLE:  // 7
        {
            // getBoolean reports a SQL null through isnull rather than its return value, so isnull
            // is checked before isgrantable is used.
            Ref<Boolean> isnull = new Ref<Boolean>(false);
            boolean isgrantable = decoder_.getBoolean((short) 7, fetchRet_.results_.get(currentResultNum_), isnull);
            if (isnull.val()) {
                // A null flag yields a null VARCHAR and success is reported as false.
                wrapper.setNull(Types.VARCHAR);
                success = false;
            } else {
                String result = null;
                // true becomes "YES" and false becomes "NO", written as VARCHAR text using offset
                // and bufferLength.
                if (isgrantable) {
                    result = "YES";
                } else {
                    result = "NO";
                }
                success = DSITypeUtilities.outputVarCharStringData(result, wrapper, offset, bufferLength);
            }
            break;
        }
        // An unknown tag raises METADATA_COLUMN_NOT_FOUND with the tag's text as its parameter.
        default:
            throw new NClusterException(NClusterMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[] {columnTag.toString()});
        }
        return success;
    }
}
