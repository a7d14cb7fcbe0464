package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.core.NClusterStatement;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterCatalogOnlyMetadataSource;
import com.eltetix.ncluster.jdbc.dataengine.metadata.NClusterCatalogSchemaOnlyMetadataSource;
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

public class NClusterDataEngine extends DSIDataEngine {
	
	// A static pattern for determining if the query begins with an explain or show command
	private static Pattern directSqlP = Pattern.compile("(?i)(?s)^(/\\*.*\\*/)?\\s*(explain|show).*");
	
	/** State information of current Statement */
    private NClusterSettings.StatementSettings settings_;
    
    /**
     * The constructor. 
     * Called from the createDataEngine of the statement.
     */
	public NClusterDataEngine(NClusterStatement statement, NClusterSettings.StatementSettings inSettings) {
		super(statement);
		
		settings_ = inSettings;
		
	    LogUtilities.logFunctionEntrance(this.getLog(), statement);
	}

    @Override
    public IQueryExecutor prepare(String query) throws ParsingException, ErrorException {
    	LogUtilities.logFunctionEntrance(getLog(), query);

        String[] queries = Parser.parseQuery(query);
    	// Multiple queries are for non-parameter queries only
    	if (queries.length > 1 && !NClusterDataEngine.containQuestionMark(queries)) {
    		return new NClusterMultiQueryExecutor(queries, (NClusterStatement)getParentStatement(), settings_);
		} else if (isExecuteDirectely(queries[0])) {
    		return new NClusterDirectExecutor(queries.length > 1 ? query : queries[0], (NClusterStatement)getParentStatement(), settings_);
		} else {
        	// with parameters, several queries go to the server as one text
        	return new NClusterQueryExecutor(queries.length > 1 ? query : queries[0], (NClusterStatement)getParentStatement(), settings_);
		}
    }
    
    public boolean isExecuteDirectely(String query) {
    	return directSqlP.matcher(query.trim()).matches();
    }
    
    /**
     * Checks whether any of the queries contains a parameter marker outside of quoted text.
     * @param queries The queries to check.
     * @return true if a parameter marker was found.
     */
    public static boolean containQuestionMark(String[] queries) {
    	String tempString = null;
        char[] aChars = null;
        int end, start;
        // for each query in the statement
    	for (int i=0; i < queries.length; i++) {
    		// if there is no question mark we can skip checking
    		if (queries[i].indexOf("?") >= 0) {
    			// initialize tempString
    			tempString = queries[i];
    			// replace all escape characters as we're looking for main 'question marks'
    			tempString = tempString.replaceAll("\\\\'", " ");
    			// Convert string to a character array
                aChars = tempString.toCharArray();

                // we loop, extracting substrings from within quotation marks that are out-of-place
                // no need to change string before/after, as they don't contain any question marks
                while (tempString.indexOf('\'') > 0) {
                	// trying to find the available quotation marks to extract
                	start = tempString.indexOf("'");
                	// assuming that if the @rhs is null but there's quotation, it's a mistake..
					end = tempString.indexOf("'", tempString.indexOf("'") + 1);
					end = (end < 0  ? tempString.length() - 1 : end);
					
					// replace the whole 'out-of-place' example with spaces 
					for (int j = start; j <= end; j++)
						aChars[j] = ' ';
					// reassign tempString
					tempString = String.valueOf(aChars);
				}
                // if we find a question mark after checking for out of place quotation marks,
                // then it must definitely be a valid question mark because we're not allowing
                // question marks in chunks of out-of-place text. tempString contains only main
                // question marks from the source query, so if there is one it will be caught and
                // cause true to be returned
    			if (tempString.indexOf("?") > 0)
    				return true;
    		}
    	}
		// at this point, we have concluded that the query does not contain parameters
		return false;
    }
    
    @Override
	public IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException
	{
        return new NclusterBatchUpdateExecutor(queries, (NClusterStatement)getParentStatement(), settings_);
	}
    
    @Override
    protected IMetadataSource makeNewMetadataSource(MetadataSourceID metadataSourceId, 
        Map<MetadataSourceColumnTag, String> restrictions, String escapeChar, 
        String identifierQuoteChar, boolean filterAsIdentifier)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), metadataSourceId, restrictions, 
                escapeChar, identifierQuoteChar, filterAsIdentifier);

        switch(metadataSourceId) {
            case COLUMNS:
                return new NClusterColumnsMetadataSource(restrictions, settings_);
            case STATISTICS:
                return new NClusterStatisticsMetadataSource(restrictions, settings_);
            case COLUMN_PRIVILEGES:
                return new NClusterColumnPrivilegesMetadataSource(restrictions, settings_);
            case TABLE_PRIVILEGES:
                return new NClusterTablePrivilegesMetadataSource(restrictions, settings_);
            case TABLES:
                return new NClusterTablesMetadataSource(restrictions, settings_);
            case TABLETYPE_ONLY:
                return new NClusterTableTypeOnlyMetadataSource(restrictions, settings_);
            case TYPE_INFO:
                return new NClusterTypeInfoMetadataSource(restrictions, settings_);
            case CATALOG_ONLY:
                return new NClusterCatalogOnlyMetadataSource(restrictions, settings_);
            case SCHEMA_ONLY:
                return new NClusterSchemaOnlyMetadataSource(restrictions, settings_);
            case PRIMARY_KEYS:
                return new NClusterPrimaryKeysMetadataSource(restrictions, settings_);
            case CATALOG_SCHEMA_ONLY:
                return new NClusterCatalogSchemaOnlyMetadataSource(restrictions, settings_);
            case SPECIAL_COLUMNS:
            case PROCEDURES:
            case FOREIGN_KEYS:
            case PROCEDURE_COLUMNS:
            	return new DSIEmptyMetadataSource(getLog());
            default:
                throw new NClusterException(NClusterMessageKey.AD_METADATA_SOURCE_ID_NOT_SUPPORTED.name());
        }
    }
}
