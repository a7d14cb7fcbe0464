/*
 * Serves the rows of a primary-key metadata query. The constructor lowercases the schema and table
 * restrictions, runs Mule.primaryKeys on the statement context with an empty catalog, and throws a
 * MuleException if that call throws or reports failure. After that, getMetadata answers one column
 * tag at a time by decoding a field of the current row, which is fetchRet_.results_ at
 * currentResultNum_, both inherited from the base class. Name tags are read through
 * decoder_.getColumn with the caller's offset and maxSize, while KEY_SEQ is read whole as a 32-bit
 * integer.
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

import java.util.Map;

// This class will give any function access to
// variables owned by NClusterBaseMetadataSource (which include the
// statement settings, the decoder and the fetched results).
public class NClusterPrimaryKeysMetadataSource extends NClusterBaseMetadataSource {

  public NClusterPrimaryKeysMetadataSource(
      Map<MetadataSourceColumnTag, String> inRestrictions,
      NClusterSettings.StatementSettings inSettings) throws ErrorException {

    super(inRestrictions, inSettings);

    LogUtilities.logFunctionEntrance(logger_, logger_);

    // A missing restriction becomes an empty string rather than null, so the Mule call always
    // receives a string; a given name is lowercased, so "Sales" is sent as "sales".
    String schema = inRestrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME);
    if (schema != null) {
      schema = schema.toLowerCase ();
    } else {
      schema = "";
    }

    String table = inRestrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME);
    if (table != null) {
      table = table.toLowerCase ();
    } else {
      table = "";
    }

    logger_.logDebug("ElteTix", "NClusterPrimaryKeysMetadataSource", "NClusterPrimaryKeysMetadataSource", "ENTER MULE: primaryKeys");

    Mule.MuleErrorInfo errInfo = null;
    try {
      // The catalog argument is always empty, so only schema and table narrow the query.
      errInfo = Mule.primaryKeys (settings_.muleStatementContext_, "", schema, table);
    }
    catch (Exception e) {
      throw new MuleException (e);
    }
    logger_.logDebug("ElteTix", "NClusterPrimaryKeysMetadataSource", "NClusterPrimaryKeysMetadataSource", "EXIT MULE: primaryKeys");

        
    // A call that returns without throwing can still report failure, so the error info is checked
    // here and wrapped in a MuleException.
    if (!Mule.isSuccess (errInfo)) {
      throw new MuleException (errInfo);
    }
  }

  @Override
  public boolean getMetadata(
        MetadataSourceColumnTag columnTag,
        long offset,
        long maxSize,
        DataWrapper data) throws ErrorException {

    LogUtilities.logFunctionEntrance(logger_, columnTag, offset, maxSize);

    switch (columnTag) {
      case PRIMARY_KEY_CATALOG_NAME:
        // All empty strings.
        data.setVarChar("");
        return decoder_.getColumn((short) 0,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));

      case PRIMARY_KEY_SCHEMA_NAME:
        data.setVarChar("");
        return decoder_.getColumn((short) 1,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));

      case PRIMARY_KEY_TABLE_NAME:
        data.setVarChar("");
        return decoder_.getColumn((short) 2,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));


      case PRIMARY_KEY_COLUMN_NAME:
        data.setVarChar("");
        return decoder_.getColumn((short) 3,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));


      // KEY_SEQ comes from field 5 while the key name is field 4, so field numbers do not follow
      // the order of the tags.
      case KEY_SEQ: {
          Ref<Boolean> isNull = new Ref<Boolean>(false);
          int ret = decoder_.getInt32((short) 5, fetchRet_.results_.get(currentResultNum_), isNull);
          if (!isNull.val()) {
            data.setSmallInt (ret);
          } else {
            // 5 is java.sql.Types.SMALLINT, matching the type that setSmallInt gives a non-null
            // value.
            data.setNull (5);
          }
          // The whole value is set in one call, so false is returned whatever offset and maxSize
          // are.
          return false;
      }
      case PRIMARY_KEY_NAME:
        data.setVarChar("");
        return decoder_.getColumn((short) 4,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));

      default:
        // Should never get here.
        throw new  NClusterException (NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
    }
  }
}
