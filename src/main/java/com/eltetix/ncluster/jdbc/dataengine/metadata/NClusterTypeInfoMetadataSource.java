/*
 * Produces type information rows from the server's data type list. The constructor calls
 * Mule.dataTypes and throws MuleException if the call throws or is not a success. moveToNextRow
 * advances the inherited row position and reads the server type id from result position 0. It then
 * looks that id up in the connection's typeMap_, skips ids with no mapping, and caches an
 * SQLTypeInfo descriptor in currentTypeInfo_. getMetadata serves the type name from result
 * position 1 and every other column from that cached descriptor, so it depends on a prior
 * successful moveToNextRow.
 */
package com.eltetix.ncluster.jdbc.dataengine.metadata;

import com.eltetix.aster.mule.Mule;
import com.eltetix.aster.net.Ref;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.dataengine.NClusterTypeUtilities;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.util.Map;

public class NClusterTypeInfoMetadataSource
  extends NClusterBaseMetadataSource
{
  /**
   * Descriptor for the row moveToNextRow last accepted. It is null until the first successful
   * move, so the descriptor-based cases in getMetadata need a row to have been accepted first.
   */
  private NClusterTypeUtilities.SQLTypeInfo currentTypeInfo_ = null;
  
  public NClusterTypeInfoMetadataSource(Map<MetadataSourceColumnTag, String> inRestrictions, NClusterSettings.StatementSettings inSettings)
    throws ErrorException
  {
    super(inRestrictions, inSettings);
    
    LogUtilities.logFunctionEntrance(this.logger_, new Object[] { this.logger_ });
    
    this.logger_.logDebug("ElteTix", "NClusterTypeInfoMetadataSource", "NClusterTypeInfoMetadataSource", "ENTER MULE: dataTypes");
    Mule.MuleErrorInfo errInfo = null;
    try {
      // Takes no restrictions, so every type the server returns is fetched and filtering happens
      // row by row in moveToNextRow.
      errInfo = Mule.dataTypes(this.settings_.muleStatementContext_);
    } catch (Exception e) {
      throw new MuleException(e);
    }
    this.logger_.logDebug("ElteTix", "NClusterTypeInfoMetadataSource", "NClusterTypeInfoMetadataSource", "EXIT MULE: dataTypes");
    if (!Mule.isSuccess(errInfo)) {
      throw new MuleException(errInfo);
    }
  }
  
  public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
    throws ErrorException
  {
    LogUtilities.logFunctionEntrance(this.logger_, new Object[] { columnTag, Long.valueOf(offset), Long.valueOf(maxSize) });
    // Only DATA_TYPE_NAME and LOCAL_TYPE_NAME decode the result, both from position 1, so they
    // always match. Every other case copies a field of currentTypeInfo_ and returns false because
    // the whole value is set at once.
    switch (columnTag)
    {

    case DATA_TYPE_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)1, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
    case DATA_TYPE: 
      data.setSmallInt(this.currentTypeInfo_.dataType_);
      return false;
    case COLUMN_SIZE: 
      data.setInteger(this.currentTypeInfo_.columnSize_);
      return false;
    case LITERAL_PREFIX: 
      return DSITypeUtilities.outputVarCharStringData(this.currentTypeInfo_.literalPrefix_, data, offset, maxSize);
    case LITERAL_SUFFIX: 
      return DSITypeUtilities.outputVarCharStringData(this.currentTypeInfo_.literalSuffix_, data, offset, maxSize);
    case CREATE_PARAM: 
      return DSITypeUtilities.outputVarCharStringData(this.currentTypeInfo_.createParams_, data, offset, maxSize);
    case NULLABLE: 
      // NULLABLE and SEARCHABLE are written as CHAR values built from the fields' toString text,
      // not as numbers.
      data.setChar(this.currentTypeInfo_.nullable_.toString());
      return false;
    case CASE_SENSITIVE: 
      data.setSmallInt(this.currentTypeInfo_.caseSensitive_);
      return false;
    case SEARCHABLE: 
      data.setChar(this.currentTypeInfo_.searchable_.toString());
      return false;
    case UNSIGNED_ATTRIBUTE: 
      data.setBit(this.currentTypeInfo_.unsignedAttr_);
      return false;
    case FIXED_PREC_SCALE: 
      data.setSmallInt(this.currentTypeInfo_.fixedPrecScale_);
      return false;
    case AUTO_UNIQUE: 
      data.setSmallInt(this.currentTypeInfo_.autoUnique_);
      return false;
    case LOCAL_TYPE_NAME: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)1, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
    case MINIMUM_SCALE: 
      data.setSmallInt(this.currentTypeInfo_.minScale_);
      return false;
    case MAXIMUM_SCALE: 
      data.setSmallInt(this.currentTypeInfo_.maxScale_);
      return false;
    case SQL_DATA_TYPE: 
      data.setSmallInt(this.currentTypeInfo_.sqlDataType_);
      return false;
    case SQL_DATETIME_SUB: 
      data.setSmallInt(this.currentTypeInfo_.sqlDatetimeSub_);
      return false;
    case NUM_PREC_RADIX: 
      data.setInteger(this.currentTypeInfo_.numPrecRadix_);
      return false;
    case INTERVAL_PRECISION: 
      data.setSmallInt(this.currentTypeInfo_.intervalPrecision_);
      return false;
    }
    throw new NClusterException(NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
  }
  

  @Override
  public boolean moveToNextRow()
  {
    LogUtilities.logFunctionEntrance(this.logger_, new Object[0]);
    // When the base class has no further row, iteration ends here without touching
    // currentTypeInfo_.
    if (!super.moveToNextRow()) {
      return false;
    }
    Ref<Boolean> isNull = new Ref<>(false);
    int psType = -1;
    try {
      psType = this.decoder_.getInt32((short)0, this.fetchRet_.results_.get(this.currentResultNum_), isNull);
    } catch (Exception e) {
      this.logger_.logError("ElteTix", "NClusterTypeInfoMetadataSource", "move", e.getMessage());
      return false;
    }
    // A null type id is only caught when assertions are enabled.
    assert (!isNull.val().booleanValue());
    NClusterSettings.TypeInfo info = this.settings_.connectionSettings_.typeMap_.get(psType);
    // Each unmapped row adds one more recursive call before a mapped row is found or the rows run
    // out.
    if (info == null) {
      // Skip server types the connection has no mapping for.
      return moveToNextRow();
    }
    // Types flagged isUnknown_ all share the descriptor from getUnknownTypeInfo instead of one
    // built from their SQL type.
    if (info.isUnknown_) {
      this.currentTypeInfo_ = NClusterTypeUtilities.getUnknownTypeInfo();
    } else {
      try {
        this.currentTypeInfo_ = NClusterTypeUtilities.getTypeInfo(psType, info.sqlType_, this.settings_.connectionSettings_);
      } catch (Exception e) {
        // A failure to build the descriptor is logged and reported as no further row, so iteration
        // stops at this type.
        this.logger_.logError("ElteTix", "NClusterTypeInfoMetadataSource", "move", e.getMessage());
        return false;
      }
    }
    return true;
  }
}
