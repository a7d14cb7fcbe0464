/*
 * Turns SQL text into a query executor and metadata requests into metadata sources. prepare splits
 * the text with Parser and picks one of three executors: a multi-query executor for several
 * statements with no '?' anywhere in the text, a direct executor when the first statement is an
 * EXPLAIN or SHOW, and the plain query executor otherwise. Every executor and metadata source is
 * handed the parent statement, cast to NClusterStatement, and the settings given to the
 * constructor.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.core.NClusterStatement;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterCatalogOnlyMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterColumnPrivilegesMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterColumnsMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterPrimaryKeysMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterSchemaOnlyMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterStatisticsMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterTablePrivilegesMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterTableTypeOnlyMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterTablesMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterTypeInfoMetadataSource;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.impl.DSIDataEngine;
import com.brameto.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NClusterDataEngine extends DSIDataEngine{

	/**
	 * Shared by reference with every executor and metadata source this engine creates.
	 */
	private NClusterSettings.StatementSettings settings_;
	private static Pattern directSqlP =  Pattern.compile("(?i)(?s)^(/\\*.*\\*/)?\\s*(explain|show).*");

	public NClusterDataEngine(NClusterStatement statement, NClusterSettings.StatementSettings settings)
	{
		super(statement);

		settings_ = settings;
		LogUtilities.logFunctionEntrance(getLog(), statement);
	}

	public IQueryExecutor prepare(String sqlString)
			throws ParsingException, ErrorException
	{
		LogUtilities.logFunctionEntrance(getLog(), sqlString);
		
		String[] subQueries = Parser.parseQuery(sqlString);
		// The '?' test scans the whole raw text, so a question mark even inside a quoted literal,
		// as in "SELECT '?'; SELECT 1", keeps the statements together and sends them down the
		// later branches.
		if ((subQueries.length > 1) &&(sqlString.indexOf("?") < 0)){
			//Several statements run as separate plans, only if the query does not have parameters.
			return new NClusterMultiQueryExecutor(subQueries,(NClusterStatement)getParentStatement(), settings_);
		}if (isExecuteDirectely(subQueries[0])) {
			// Only the first statement decides the direct route; with several statements the whole
			// original text is passed on, not the first piece alone.
			return new NClusterDirectExecutor(subQueries.length > 1 ? sqlString : subQueries[0], (NClusterStatement)getParentStatement(), settings_);
		} else {
			// with parameters, several queries go to the server as one text
			return new NClusterQueryExecutor(subQueries.length > 1 ? sqlString : subQueries[0], (NClusterStatement)getParentStatement(), settings_);
		}
		
	}
	public boolean isExecuteDirectely(String argQuery){
		return directSqlP.matcher(argQuery.trim()).matches();
	}

	public IQueryExecutor prepareBatch(List<String>  sqlStringList)
			throws ParsingException, ErrorException {
			// The list goes to the batch executor as given, without the Parser split or the '?'
			// check that prepare applies.
			return new NclusterBatchUpdateExecutor(sqlStringList, (NClusterStatement)getParentStatement(), settings_);
	}

	protected IMetadataSource makeNewMetadataSource(MetadataSourceID metadataSourceID,
            Map<MetadataSourceColumnTag, String> argTags, String argString1, String argString2, boolean argBoolean)
                    throws ErrorException
	{
		LogUtilities.logFunctionEntrance(getLog(), metadataSourceID, argTags, argString1, argString2, Boolean.valueOf(argBoolean));
		// The escape and quote arguments and the boolean are only logged; each source is built
		// from the restriction tags and the shared settings.
		switch (metadataSourceID)
		{
		case TYPE_INFO: 
			return new NClusterTypeInfoMetadataSource(argTags, settings_);
		case SCHEMA_ONLY: 
			return new NClusterSchemaOnlyMetadataSource(argTags, settings_);
		case CATALOG_ONLY: 
			return new NClusterCatalogOnlyMetadataSource(argTags, settings_);
		case COLUMNS: 
			return new NClusterColumnsMetadataSource(argTags, settings_);
		case TABLES: 
			return new NClusterTablesMetadataSource(argTags, settings_);
		case TABLETYPE_ONLY: 
			return new NClusterTableTypeOnlyMetadataSource(argTags, settings_);
		case PRIMARY_KEYS: 
			return new NClusterPrimaryKeysMetadataSource(argTags, settings_);
		case STATISTICS: 
			return new NClusterStatisticsMetadataSource(argTags, settings_);
		case COLUMN_PRIVILEGES: 
			return new NClusterColumnPrivilegesMetadataSource(argTags, settings_);
		case TABLE_PRIVILEGES: 
			return new NClusterTablePrivilegesMetadataSource(argTags, settings_);
		// These four IDs return an empty metadata source instead of reaching the exception below.
		case PROCEDURE_COLUMNS: 
		case PROCEDURES:
		case SPECIAL_COLUMNS:
		case FOREIGN_KEYS: 
			return new DSIEmptyMetadataSource(getLog());
		// Any ID not listed above throws an NClusterException keyed by the message key's name.
		default: 
			throw new NClusterException(NClusterMessageKey.AD_METADATA_SOURCE_ID_NOT_SUPPORTED.name());
		}
	}
}
