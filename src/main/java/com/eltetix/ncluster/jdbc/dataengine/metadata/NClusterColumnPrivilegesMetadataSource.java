/*
 * Lists column privileges: the constructor sends the lowercased schema, table and column
 * restrictions to Mule.columnPrivileges with an empty catalog argument, throwing MuleException on
 * failure. getMetadata maps the seven name and privilege tags to columns 0 through 6 as VARCHAR
 * text, and turns the boolean in column 7 into "YES" or "NO" for ISGRANTABLE. Columns are read
 * from the row at currentResultNum_ through the inherited decoder, so moveToNextRow must have
 * returned true first.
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

    /**
     * Ctor.
     *
     * @param inRestrictions - Input restrictions.
     * @param inSettings - Statement settings.
     */

    public NClusterColumnPrivilegesMetadataSource(final Map<MetadataSourceColumnTag, String> inRestrictions,
            final NClusterSettings.StatementSettings inSettings) throws ErrorException {
        super(inRestrictions, inSettings);
        LogUtilities.logFunctionEntrance(logger_, logger_);

        // Each of the three restrictions maps null to an empty string and is otherwise lowercased,
        // e.g. "Orders" becomes "orders"; CATALOG_NAME is not read.
        String schemaRestriction = inRestrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
        if (null != schemaRestriction) {
            schemaRestriction = schemaRestriction.toLowerCase();
        } else {
            schemaRestriction = "";
        }
        String tableRestriction = inRestrictions.get(MetadataSourceColumnTag.TABLE_NAME);
        if (null != tableRestriction) {
            tableRestriction = tableRestriction.toLowerCase();
        } else {
            tableRestriction = "";
        }
        String columnRestriction = inRestrictions.get(MetadataSourceColumnTag.COLUMN_NAME);
        if (null != columnRestriction) {
            columnRestriction = columnRestriction.toLowerCase();
        } else {
            columnRestriction = "";
        }

        logger_.logDebug("ElteTix", "NClusterColumnPrivilegesMetadataSource", "NClusterColumnPrivilegesMetadataSource", "ENTER MULE: columnPrivileges");
        Mule.MuleErrorInfo errInfo = null;
        // A thrown exception is wrapped in MuleException here, and an unsuccessful errInfo is
        // raised the same way just after, so construction fails on either.
        try {
            errInfo = Mule.columnPrivileges(settings_.muleStatementContext_, "", schemaRestriction, tableRestriction, columnRestriction);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        logger_.logDebug("ElteTix", "NClusterColumnPrivilegesMetadataSource", "NClusterColumnPrivilegesMetadataSource", "EXIT MULE: columnPrivileges");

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
                // CATALOG_NAME through PRIVILEGE each preset an empty VARCHAR and let the decoder
                // fill it, using columns 0 to 6 in the order of the tags listed here.
                data.setVarChar("");
                return decoder_.getColumn((short) 0, data, offset, maxSize,
                        fetchRet_.results_.get(currentResultNum_));
            case SCHEMA_NAME:
                data.setVarChar("");
                return decoder_.getColumn((short) 1, data, offset, maxSize,
                        fetchRet_.results_.get(currentResultNum_));
            case TABLE_NAME:
                data.setVarChar("");
                return decoder_.getColumn((short) 2, data, offset, maxSize,
                        fetchRet_.results_.get(currentResultNum_));
            case COLUMN_NAME:
                data.setVarChar("");
                return decoder_.getColumn((short) 3, data, offset, maxSize,
                        fetchRet_.results_.get(currentResultNum_));
            case GRANTOR:
                data.setVarChar("");
                return decoder_.getColumn((short) 4, data, offset, maxSize,
                        fetchRet_.results_.get(currentResultNum_));
            case GRANTEE:
                data.setVarChar("");
                return decoder_.getColumn((short) 5, data, offset, maxSize,
                        fetchRet_.results_.get(currentResultNum_));
            case PRIVILEGE:
                data.setVarChar("");
                return decoder_.getColumn((short) 6, data, offset, maxSize,
                        fetchRet_.results_.get(currentResultNum_));
            case ISGRANTABLE:
                // getBoolean reports through isNull whether column 7 is NULL, and the code checks
                // that before using the returned value.
                Ref<Boolean> isNull = new Ref<Boolean>(false);
                boolean value = decoder_.getBoolean((short) 7,
                        fetchRet_.results_.get(currentResultNum_), isNull);
                if (isNull.val()) {
                    // A NULL grant flag is output as a VARCHAR null and the method returns false.
                    data.setNull(Types.VARCHAR);
                    return false;
                }
                String valueAsString = null;
                // A non-null flag becomes text, true giving "YES" and false giving "NO", written
                // through outputVarCharStringData with offset and maxSize passed along.
                if (value) {
                    valueAsString = "YES";
                } else {
                    valueAsString = "NO";
                }
                return DSITypeUtilities.outputVarCharStringData(valueAsString, data, offset, maxSize);
            default:
                // Unknown tags throw NClusterException with METADATA_COLUMN_NOT_FOUND and the
                // tag's name as its parameter, unlike the AD_ key thrown by the catalog sources.
                throw new NClusterException(NClusterMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                        new String[] { columnTag.toString() });
        }

    }
};
