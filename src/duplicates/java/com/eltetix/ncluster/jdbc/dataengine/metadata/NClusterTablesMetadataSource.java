/*
 * Lists tables matching a schema and table name pattern: the constructor asks Mule for matching
 * relations, and getMetadata then reads catalog, schema, table name and table type from columns 0
 * to 3 of the current row held by the base class in fetchRet_ and currentResultNum_.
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

public class NClusterTablesMetadataSource extends NClusterBaseMetadataSource{
	public NClusterTablesMetadataSource(
			Map<MetadataSourceColumnTag, String> metadataSourceArgs,
			NClusterSettings.StatementSettings statementSettings)
			throws ErrorException {
		super(metadataSourceArgs, statementSettings);
		LogUtilities.logFunctionEntrance(logger_, logger_);
		
		String schemaPattern = metadataSourceArgs.get(MetadataSourceColumnTag.SCHEMA_NAME);
		// A missing pattern becomes the empty string, and patterns are lowercased, so a request
		// for "Sales" is sent as "sales".
		schemaPattern = schemaPattern != null ? schemaPattern.toLowerCase() : "";
		String tableNamePattern = metadataSourceArgs.get(MetadataSourceColumnTag.TABLE_NAME);
		tableNamePattern = tableNamePattern != null ? tableNamePattern.toLowerCase() : ""; 
		
		Mule.MuleErrorInfo ret = null;
		logger_.logDebug("ElteTix", "NClusterTablesMetadataSource", "NClusterTablesMetadataSource", "ENTER MULE: relations");
		try {
			// The catalog argument is always empty, and any exception thrown by the call is
			// wrapped in a MuleException.
			ret = Mule.relations(settings_.muleStatementContext_, "", schemaPattern, tableNamePattern);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		logger_.logDebug("ElteTix", "NClusterTablesMetadataSource", "NClusterTablesMetadataSource", "EXIT MULE: relations");
		
		// A call that returns without throwing can still fail, and its error info is then carried
		// in the thrown MuleException.
		if (!Mule.isSuccess(ret)) {
			throw new MuleException(ret);
		}
	}
	
	public boolean getMetadata(MetadataSourceColumnTag tag, long offset,
			long length, DataWrapper data) throws ErrorException {
		LogUtilities.logFunctionEntrance(this.logger_, tag, offset, length);
		switch (tag) {
		case CATALOG_NAME:
			// The empty VarChar sets the output type before the decoder writes the column value
			// for the given offset and length.
			data.setVarChar("");
			return decoder_.getColumn((short) 0, data, offset, length,
					fetchRet_.results_.get(currentResultNum_));
		case SCHEMA_NAME:
			data.setVarChar("");
			return decoder_.getColumn((short) 1, data, offset, length,
					fetchRet_.results_.get(currentResultNum_));
		case TABLE_NAME:
			data.setVarChar("");
			return decoder_.getColumn((short) 2, data, offset, length,
					fetchRet_.results_.get(currentResultNum_));
		case TABLE_TYPE:
			data.setVarChar("");
			return decoder_.getColumn((short) 3, data, offset, length,
					fetchRet_.results_.get(currentResultNum_));
		case REMARKS:
			// Remarks are not read from the result, so a null is reported for every row.
			data.setNull(Types.SMALLINT);
			return false;
		default:
			throw new NClusterException(
					NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
		}
	}
}
