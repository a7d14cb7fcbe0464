/*
 * Serves index statistics rows for a metadata query. The constructor lowercases the schema and
 * table restrictions and calls Mule.indexes on the statement's Mule context with an empty catalog.
 * It fails with MuleException if that call throws or reports no success. getMetadata then answers
 * one column at a time by reading, through decoder_, the entry in fetchRet_.results_ that
 * currentResultNum_ points at. Some columns are copied from result positions 0 to 7; the rest are
 * fixed values or SQL NULL.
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

public class NClusterStatisticsMetadataSource extends NClusterBaseMetadataSource
{

  public NClusterStatisticsMetadataSource(Map<MetadataSourceColumnTag, String> inRestrictions, NClusterSettings.StatementSettings inSettings)
    throws ErrorException
  {
    super(inRestrictions, inSettings);
    
    LogUtilities.logFunctionEntrance(logger_, new Object[] { this.logger_ });
    
    // An absent schema or table restriction is sent as an empty string, and a present one is
    // lowercased first, so a restriction of "Orders" reaches Mule as "orders".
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
    
    this.logger_.logDebug("ElteTix", "NClusterStatisticsMetadataSource", "NClusterStatisticsMetadataSource", "ENTER MULE: indexes");
    Mule.MuleErrorInfo errInfo = null;
    // Any exception from the call is wrapped in MuleException, and an error info that
    // Mule.isSuccess rejects is raised the same way below, so construction only completes after a
    // successful call.
    try {
      errInfo = Mule.indexes(this.settings_.muleStatementContext_, "", schema, table);
    } catch (Exception e) {
      throw new MuleException(e);
    }
    this.logger_.logDebug("ElteTix", "NClusterStatisticsMetadataSource", "NClusterStatisticsMetadataSource", "EXIT MULE: indexes");
    if (!Mule.isSuccess(errInfo)) {
      throw new MuleException(errInfo);
    }
  }
  
  public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
    throws ErrorException
  {
    LogUtilities.logFunctionEntrance(this.logger_, new Object[] { columnTag, Long.valueOf(offset), Long.valueOf(maxSize) });
    // Result positions used here: 0 catalog, 1 schema, 2 table, 3 primary-key flag, 4 qualifier, 5
    // index name, 6 column name, 7 ordinal. String cases set the wrapper to an empty VARCHAR and
    // then return getColumn's flag for the offset and maxSize window, while cases that set a whole
    // value return false.
    switch (columnTag)
    {
    case CATALOG_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)0, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
      
    case SCHEMA_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)1, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
      
    case TABLE_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)2, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
      
    case INDEX_QUALIFIER: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)4, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
      
    case INDEX_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)5, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
      
    case COLUMN_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)6, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
    
    case NON_UNIQUE_INDEX: 
    {
      // Column 3 flags a primary-key index; only those are reported as unique.
      Ref<Boolean> isNull = new Ref<>(false);
      boolean isPrimarty = this.decoder_.getBoolean((short)3, this.fetchRet_.results_.get(this.currentResultNum_), isNull);
      // A false flag and a null flag both give a SMALLINT NULL, so this column only ever reports 0
      // or NULL.
      if (!isNull.val().booleanValue() && isPrimarty) {
        data.setSmallInt(0);
      } else {
        data.setNull(Types.SMALLINT);
      }
      return false;
    }
    
    case ORDINAL_POSITION: 
    {
      Ref<Boolean> isNull = new Ref<>(false);
      int ret = this.decoder_.getInt32((short)7, this.fetchRet_.results_.get(this.currentResultNum_), isNull);
      // A null position stays a SMALLINT NULL instead of turning into 0.
      if (isNull.val().booleanValue()) {
        data.setNull(Types.SMALLINT);
      } else {
        data.setSmallInt(ret);
      }
      return false;
    }
    
    // Every row carries the fixed type code 3, not a value taken from the result.
    case INDEX_TYPE: 
      data.setSmallInt(3);
      return false;
    
    // These four columns have no source in the result, so each is NULL typed as SMALLINT.
    case INDEX_SORT_SEQUENCE: 
    case INDEX_CARDINALITY: 
    case INDEX_PAGES: 
    case INDEX_FILTER_CONDITION: 
      data.setNull(Types.SMALLINT);
      return false;
    }
    // Any tag not handled above ends in NClusterException keyed by the name of
    // AD_METADATA_COLUMN_NOT_FOUND.
    throw new NClusterException(NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
  }
}
