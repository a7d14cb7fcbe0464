/*
 * Lists tables matching the schema and table restrictions. The constructor lowercases both
 * restrictions and calls Mule.relations with an empty catalog, turning a thrown exception or an
 * unsuccessful error info into MuleException. getMetadata reads result positions 0 to 3 of the
 * entry at currentResultNum_ in fetchRet_.results_ for the name and type columns. REMARKS is
 * always NULL.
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

import java.sql.Types;
import java.util.Map;

public class NClusterTablesMetadataSource
  extends NClusterBaseMetadataSource
{
  public NClusterTablesMetadataSource(Map<MetadataSourceColumnTag, String> inRestrictions, NClusterSettings.StatementSettings inSettings)
    throws ErrorException
  {
    super(inRestrictions, inSettings);
    
    LogUtilities.logFunctionEntrance(this.logger_, new Object[] { this.logger_ });
    
    // Missing restrictions are sent as empty strings, and present ones are lowercased, so "Sales"
    // becomes "sales".
    String schema = inRestrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
    if (schema != null) {
      schema = schema.toLowerCase();
    } else {
      schema = "";
    }
    String table = inRestrictions.get(MetadataSourceColumnTag.TABLE_NAME);
    if (table != null) {
      table = table.toLowerCase();
    } else {
      table = "";
    }
    this.logger_.logDebug("ElteTix", "NClusterTablesMetadataSource", "NClusterTablesMetadataSource", "ENTER MULE: relations");
    Mule.MuleErrorInfo errInfo = null;
    try {
      // The call must both not throw and pass Mule.isSuccess; either failure aborts construction
      // with MuleException.
      errInfo = Mule.relations(this.settings_.muleStatementContext_, "", schema, table);
    } catch (Exception e) {
      throw new MuleException(e);
    }
    this.logger_.logDebug("ElteTix", "NClusterTablesMetadataSource", "NClusterTablesMetadataSource", "EXIT MULE: relations");
    if (!Mule.isSuccess(errInfo)) {
      throw new MuleException(errInfo);
    }
  }
  
  public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
    throws ErrorException
  {
    LogUtilities.logFunctionEntrance(this.logger_, new Object[] { columnTag, Long.valueOf(offset), Long.valueOf(maxSize) });
    switch (columnTag)
    {
    // Positions: 0 catalog, 1 schema, 2 table, 3 table type. Each is primed as an empty VARCHAR
    // and returns getColumn's flag for the offset and maxSize window.
    case CATALOG_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)0, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
    
    case SCHEMA_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)1, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
    
    case TABLE_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)2, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
    
    case TABLE_TYPE: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)3, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
    // No remark text comes from the result, so the value is a NULL typed as SMALLINT and is
    // complete, hence false.
    case REMARKS: 
      data.setNull(Types.SMALLINT);
      return false;
    }
    // Unlisted tags end in NClusterException keyed by AD_METADATA_COLUMN_NOT_FOUND.
    throw new NClusterException(NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
  }
}
