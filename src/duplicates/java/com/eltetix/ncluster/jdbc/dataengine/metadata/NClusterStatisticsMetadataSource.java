/*
 * Fetches index rows for a schema and table filter when the object is built, then maps each
 * requested column tag onto a result column or a fixed value. The constructor lowercases the
 * SCHEMA_NAME and TABLE_NAME inputs, calls Mule.indexes with an empty catalog, and raises
 * MuleException on a thrown exception or an unsuccessful result. getMetadata reads the current
 * row, fetchRet_.results_ at currentResultNum_ from the base class, through decoder_. Text columns
 * are copied as VARCHAR, a boolean column is inverted into a SMALLINT, and an int column becomes a
 * SMALLINT. Columns the server does not supply are filled with a constant or NULL.
 */
package com.eltetix.ncluster.jdbc.dataengine.metadata;

import com.eltetix.aster.mule.Mule;
import com.eltetix.aster.net.Ref;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Map;

/**
 * Provides implementation that returns indices and statistics metadata from Aster server.
 */
public class NClusterStatisticsMetadataSource extends NClusterBaseMetadataSource
{
    /**
     * Both patterns default to the empty string when their tag is absent and are lowercased
     * otherwise. A failure surfaces as a MuleException that wraps either the thrown exception or
     * the returned error info.
     */
    public NClusterStatisticsMetadataSource(Map<MetadataSourceColumnTag, String> inputMap,
                                      NClusterSettings.StatementSettings statementSettings)
    throws ErrorException {
        super(inputMap, statementSettings);
        LogUtilities.logFunctionEntrance(logger_, logger_);
        String schemaPattern = "";
        String c = inputMap.get(MetadataSourceColumnTag.SCHEMA_NAME);
        if (c != null) {
            schemaPattern = c.toLowerCase();
        }
        String tablePattern = "";
        // The variable c is reused for the table name, so it is reassigned before this second null
        // check. A null left over from the schema lookup would otherwise be read as the table
        // value.
        c = inputMap.get(MetadataSourceColumnTag.TABLE_NAME);
        if (c != null) {
            tablePattern = c.toLowerCase();
        }
        logger_.logDebug(
                "ElteTix",
                "NClusterStatisticsMetadataSource", "NClusterStatisticsMetadataSource",
                "ENTER MULE: " + "indexes");
        Mule.MuleErrorInfo muleErrorInfo = null;
        try {
            // Arguments go in this order: context, empty catalog, schema pattern, table pattern.
            muleErrorInfo = Mule.indexes(settings_.muleStatementContext_,
                                         "",
                                         schemaPattern,
                                         tablePattern);
        } catch (Exception e) {
            throw new MuleException(e);
        }
        logger_.logDebug(
                "ElteTix",
                "NClusterStatisticsMetadataSource", "NClusterStatisticsMetadataSource",
                "EXIT MULE: " + "indexes");
        // A call that returns normally can still report failure through its error info, which is
        // checked here.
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

        // Result column positions do not follow the order of the tags. INDEX_QUALIFIER reads
        // column 4 and INDEX_NAME reads column 5, while column 3 holds the uniqueness flag and
        // column 7 the ordinal position.
        switch (columnTag) {
            case CATALOG_NAME:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 0,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            // Every text case first sets an empty VARCHAR and then returns whatever
            // decoder_.getColumn reports for its column.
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
            case INDEX_NAME:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 5,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            case INDEX_QUALIFIER:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 4,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            case COLUMN_NAME:
                data.setVarChar("");
                return this.decoder_.getColumn(
                            (short) 6,
                            data,
                            beginIndex,
                            length,
                            fetchRet_.results_.get(currentResultNum_));
            // Column 3 is read as a "unique" flag, so its meaning is inverted: true gives 0, false
            // gives 1, and a null-marked value gives a SMALLINT NULL.
            case NON_UNIQUE_INDEX:
            {
                Ref<Boolean> isNulledOut = new Ref<Boolean>(false);
                // The null marker comes back through the Ref, so isNulledOut must be checked
                // before isTrueValue is trusted.
                boolean isTrueValue = this.decoder_.getBoolean(
                        (short) 3,
                        fetchRet_.results_.get(currentResultNum_),
                        isNulledOut);
                if (!isNulledOut.val() && isTrueValue)
                {
                    // "Unique index" is true. "Non-unique index" is False
                    data.setSmallInt(0);
                } else if (!isNulledOut.val()) {
                    // "Unique index" is false. "Non-unique index" is True
                    data.setSmallInt(1);
                } else {
                    // Null marked column value.
                    data.setNull(Types.SMALLINT);
                }
                // Fixed and decoded scalar cases return false without asking the decoder to write
                // a piece of text.
                return false;
            }
            // Every row reports the same index type, regardless of what the server returned.
            case INDEX_TYPE:
                // tableIndexOther = 3;
                data.setSmallInt(3);
                return false;
            case ORDINAL_POSITION:
            {
                Ref<Boolean> isNullValue = new Ref<Boolean>(false);
                // Column 7 is read as a 32-bit int and stored as a SMALLINT. For example, a
                // position of 2 is set as 2, and a null-marked value becomes NULL.
                int ordinalPosition = this.decoder_.getInt32(
                        (short) 7,
                        fetchRet_.results_.get(currentResultNum_),
                        isNullValue);
                if (isNullValue.val())
                {
                    // Null marked column value.
                    data.setNull(Types.SMALLINT);
                } else {
                    data.setSmallInt(ordinalPosition);
                }
                return false;
            }
            // These four tags share one branch, and each yields a SMALLINT NULL on every row.
            case INDEX_SORT_SEQUENCE:
            case INDEX_CARDINALITY:
            case INDEX_PAGES:
            case INDEX_FILTER_CONDITION:
                // Not provide by aster
                data.setNull(Types.SMALLINT);
                return false;
            default:
                // Any tag not listed above raises AD_METADATA_COLUMN_NOT_FOUND.
                throw new NClusterException(
                            NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
        }
    }

}
