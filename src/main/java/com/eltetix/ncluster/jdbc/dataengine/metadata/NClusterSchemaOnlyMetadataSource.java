/*
 * Serves schema-list metadata. The constructor lowercases the optional schema restriction, with
 * null becoming an empty string, runs Mule.schemas on the statement context with an empty catalog,
 * and throws a MuleException if the call throws or reports failure. getMetadata then answers only
 * the SCHEMA_NAME tag, reading field 1 of the current fetched row through decoder_.getColumn;
 * every other tag raises an NClusterException.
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

// This class will give any function access to
// variables owned by NClusterBaseMetadataSource (which include the
// statement settings, the decoder and the fetched results).
public class NClusterSchemaOnlyMetadataSource extends NClusterBaseMetadataSource {

  public NClusterSchemaOnlyMetadataSource(
      Map<MetadataSourceColumnTag, String> inRestrictions,
      NClusterSettings.StatementSettings inSettings) throws ErrorException {

    super(inRestrictions, inSettings);

    LogUtilities.logFunctionEntrance(logger_, logger_);

    String schema = inRestrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
    if (schema != null) {
      schema = schema.toLowerCase ();
    } else {
      schema = "";
    }

    logger_.logDebug("ElteTix", "NClusterSchemaOnlyMetadataSource", "NCluserSchemaOnlyMetadataSource", "ENTER MULE: schemas");
    Mule.MuleErrorInfo errInfo = null;
    try {
      // Only the schema restriction is passed; the catalog is always empty.
      errInfo = Mule.schemas (settings_.muleStatementContext_, "", schema);
    }
    catch (Exception e) {
      throw new MuleException (e);
    }
    logger_.logDebug("ElteTix", "NClusterSchemaOnlyMetadataSource", "NClusterSchemaOnlyMetadataSource", "EXIT MULE: schemas");

        
    // The error info is checked because a failed call may return normally instead of throwing.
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
      // The schema name is field 1 of the row, the same field the primary-key source reads for its
      // schema, and field 0 is not read here.
      case SCHEMA_NAME:
        data.setVarChar("");
        return decoder_.getColumn((short) 1,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));


      // This source exposes a single column, so any other tag is rejected.
      default:
        // Should never get here.
        throw new NClusterException (NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
    }
  }
}
