/*
 * Lists the table types the server reports. The constructor calls Mule.tableTypes on the
 * statement's Mule context and raises MuleException if the call throws or its error info is not a
 * success. getMetadata then answers only the TABLE_TYPE column from result position 0 of the
 * current entry in fetchRet_.results_.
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

public class NClusterTableTypeOnlyMetadataSource extends NClusterBaseMetadataSource
{

  public NClusterTableTypeOnlyMetadataSource(Map<MetadataSourceColumnTag, String> inRestrictions, NClusterSettings.StatementSettings inSettings)
    throws ErrorException
  {
    super(inRestrictions, inSettings);
    
    LogUtilities.logFunctionEntrance(this.logger_, new Object[] { this.logger_ });
    
    this.logger_.logDebug("ElteTix", "NClusterTableTypeOnlyMetadataSource", "NClusterTableTypeOnlyMetadataSource", "ENTER MULE: tableTypes");
    Mule.MuleErrorInfo errInfo = null;
    // No restriction is passed to tableTypes, so inRestrictions only matters for what super
    // receives.
    try {
      errInfo = Mule.tableTypes(this.settings_.muleStatementContext_);
    } catch (Exception e) {
      throw new MuleException(e);
    }
    this.logger_.logDebug("ElteTix", "NClusterTableTypeOnlyMetadataSource", "NClusterTableTypeOnlyMetadataSource", "EXIT MULE: tableTypes");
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
    // The wrapper is set to an empty VARCHAR so getColumn can fill it, and getColumn's flag is
    // returned. Any other tag falls through to the exception below.
    case TABLE_TYPE: 
      data.setVarChar("");
      return this.decoder_.getColumn((short)0, data, offset, maxSize, this.fetchRet_.results_.get(this.currentResultNum_));
    }
    throw new NClusterException(NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
  }
}
