/*
 * Fetches table privilege rows for a schema and table filter when the object is built, then serves
 * their columns by tag. The constructor lowercases the SCHEMA_NAME and TABLE_NAME inputs, calls
 * Mule.relationPrivileges with an empty catalog, and turns a thrown exception or an unsuccessful
 * result into a MuleException. getMetadata reads the current row, fetchRet_.results_ at
 * currentResultNum_ held by the base class, through decoder_. Six columns are copied as text, and
 * the boolean grant-option column is rendered as "YES" or "NO".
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

/**
 * Provides implementation that returns table privileges metadata from Aster server.
 */
public class NClusterTablePrivilegesMetadataSource extends NClusterBaseMetadataSource
{
    /**
     * Constructs an NClusterTablePrivilegesMetadataSource from the given information.
     *
     * @param inputMap          - Map of input tags to input values.
     * @param statementSettings - Statement settings from which to retrieve metadata.
     * @throws ErrorException if fails to run MULE function to get table privileges metadata.
     */
    public NClusterTablePrivilegesMetadataSource(Map<MetadataSourceColumnTag, String> inputMap,
                                           NClusterSettings.StatementSettings statementSettings)
    throws ErrorException
    {
        // The base constructor runs first, and the code below uses its inherited logger_ and
        // settings_.
        super(inputMap, statementSettings);
        LogUtilities.logFunctionEntrance(logger_, logger_);
        // An absent tag leaves its pattern as the empty string. A present one is lowercased, so
        // "Orders" is sent as "orders".
        String schemaPattern = "";
        String c = inputMap.get(MetadataSourceColumnTag.SCHEMA_NAME);
        if (c != null) {
            schemaPattern = c.toLowerCase();
        }
        String tablePattern = "";
        // c is reused for the table name and reassigned before this check, so the schema value
        // cannot leak into the table pattern.
        c = inputMap.get(MetadataSourceColumnTag.TABLE_NAME);
        if (c != null) {
            tablePattern = c.toLowerCase();
        }
        logger_.logDebug(
                "ElteTix",
                "NClusterTablePrivilegesMetadataSource", "NClusterTablePrivilegesMetadataSource",
                "ENTER MULE: " + "relationPrivileges");
        Mule.MuleErrorInfo muleErrorInfo = null;
        try {
            // Arguments go in this order: context, empty catalog, schema pattern, table pattern.
            // Any exception from the call is wrapped in a MuleException.
            muleErrorInfo = Mule.relationPrivileges(settings_.muleStatementContext_,
                                         "",
                                         schemaPattern,
                                         tablePattern);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        logger_.logDebug(
                "ElteTix",
                "NClusterTablePrivilegesMetadataSource", "NClusterTablePrivilegesMetadataSource",
                "EXIT MULE: " + "relationPrivileges");

        // A call that returns without throwing can still carry an error, which is wrapped and
        // thrown here.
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

        // Result columns 0 to 6 map in order to catalog, schema, table, grantor, grantee,
        // privilege and grantability. The first six are each preset to an empty VARCHAR and
        // returned through decoder_.getColumn.
        switch (columnTag) {
            case CATALOG_NAME:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 0,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            case SCHEMA_NAME:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 1,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            case TABLE_NAME:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 2,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            case GRANTOR:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 3,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            case GRANTEE:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 4,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            case PRIVILEGE:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 5,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            // Column 6 is a boolean that is turned into text: true gives "YES", false gives "NO",
            // and a null-marked value gives a VARCHAR NULL.
            case ISGRANTABLE:
            {
                Ref<Boolean> isNullValue = new Ref<Boolean>(false);
                boolean isGrantable = this.decoder_.getBoolean(
                        (short) 6,
                        fetchRet_.results_.get(currentResultNum_),
                        isNullValue);
                // The null marker is checked first because isGrantable has no meaning when the
                // value is null-marked. In that case the method returns false without writing any
                // text.
                if (isNullValue.val())
                {
                    // Null marked column value.
                    data.setNull(Types.VARCHAR);
                    return false;
                } else {
                    String granted = null;
                    if (isGrantable)
                    {
                        // True
                        granted = "YES";
                    } else {
                        // False
                        granted = "NO";
                    }
                    // The chosen string is written with beginIndex and length through
                    // DSITypeUtilities. Its boolean result is returned, just as the text columns
                    // return the decoder's result.
                    return DSITypeUtilities.outputVarCharStringData(granted,
                                                                    data,
                                                                    beginIndex,
                                                                    length);
                }

            }
            default:
                // Any other tag raises AD_METADATA_COLUMN_NOT_FOUND.
                throw new NClusterException(
                            NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
        }
    }
}
