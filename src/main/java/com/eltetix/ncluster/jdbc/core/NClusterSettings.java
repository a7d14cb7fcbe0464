package com.eltetix.ncluster.jdbc.core;

import com.eltetix.aster.mule.ConnectionContext;
import com.eltetix.aster.mule.StatementContext;
import com.brameto.dsi.core.impl.DSILogger;
import com.brameto.support.IWarningListener;

import java.util.HashMap;

/** 
 * Collection of useful constants, enumerations and utility classes
 *
 */
public class NClusterSettings {


	/*
	 * Useful constants
	 */

	public static final int    METADATA_ROW_FETCH       = Integer.MAX_VALUE; // Number of rows to fetch up for metadataResultSets
	/**
	 * 32767 (Short.MAX_VALUE) rows per fetch. This is the default for
	 * ConnectionSettings.muleFetchCount_, so the transaction-control fetches in NClusterStatement
	 * use it too.
	 */
	public static final int    RESULT_ROW_FETCH         = Short.MAX_VALUE; // Number of rows to fetch up for ResultSets
	public static final int    MAX_RESULT_ROW_FETCH     = Integer.MAX_VALUE; // Largest value of rows the driver can accept

	public static final int    TYPE_DEFAULT_LENGTH      = Integer.MAX_VALUE;
	public static final int    TYPE_IP4_LENGTH          = 15;
	public static final int    TYPE_IPRANGE_LENGTH      = 32;
	public static final int    TYPE_TIMETZ_LENGTH       = 25;
	public static final int    TYPE_TIMESTAMPTZ_LENGTH  = 35;
	/**
	 * The canonical UUID text is 32 hex digits plus 4 hyphens, 36 characters in all.
	 */
	public static final int    TYPE_UUID_LENGTH         = 36;

	public static final short  MAX_CONNECTIONS          = 100;     // Maximum number of connections allowed


	/*
	 * Containers
	 */

	public static class TypeInfo {
		/**
		 * Plain holder with no behaviour; instances are the values of ConnectionSettings.typeMap_.
		 */
		public String name_;
		public int dataLength_;
		public int sqlType_;
		public boolean isUnknown_;
		public boolean hasTZdata_;
	};

	public enum SQLSupportedConversions {
		DefaultConversions,		// Use the conversions supported by the base driver
		AllOff,					// Turn conversions off
		AllOn,					// Turn conversion for all possible type combinations on
		SupportedTypesOnly,		// Turn conversions on for supported types only
		NClusterConversions	// Define our own rules
	}

	/**
	 * Configuration variables initially received from the connection parameters.
	 * Stored at the connection and passed to statements and result sets. 
	 *
	 */
	public static class ConnectionSettings {
		/**
		 * One instance per connection. Every StatementSettings holds a reference to it, not a
		 * copy, so types learned through one statement are seen by all statements of the
		 * connection.
		 */
		public  ConnectionContext muleConnectionContext_;
		public  DSILogger logger_;
		
		/** Map of the data/column types we support. As we learn types from the server, more entries are
		 *  inserted into this map. Note, that there is no garantee that there is such a connection*/
		public HashMap<Integer, TypeInfo> typeMap_;
		/** Temporary map of connection types that use their length over the entire field (no extra byte for string-terminator or size)
		 * We keep track of these separately, so we can adjust the size when we are learning about the mapping. This must go at connection level, 
		 * because the same mapping can potentially be used by different result sets. */
		public HashMap<Integer, Integer> lenAdjustTypeMap_;
		/** The attributes we have correctly set via SET commands */
		public HashMap<String,String> setAttributesMap_;
		
		public int maxLengthChar_;
		public int maxLengthVarChar_;
		public int maxLengthLongVarChar_;
		public int maxLengthBinary_;
		public int maxLengthVarBinary_;
		public int maxLengthLongVarBinary_;
		
		public int enableBackslashEscapes_;
		public int enableQuotedIdentifiers_;
		
		public int muleFetchCount_;
		
		public IWarningListener warningListener_;
		
		public SQLSupportedConversions supportedConversions_;
		public boolean numericAsDecimal_;
		public boolean numericAsDouble_;
		public boolean byteaAsVarchar_;
		
		public ConnectionSettings() {
			muleConnectionContext_ = null;
			logger_ = null;
			
			typeMap_ = new HashMap<Integer, TypeInfo>();
			lenAdjustTypeMap_ = new HashMap<Integer, Integer>();
			setAttributesMap_ = new HashMap<String,String>();
			
			maxLengthChar_ = Integer.MAX_VALUE;
			maxLengthVarChar_ = Integer.MAX_VALUE;
			maxLengthLongVarChar_ = Integer.MAX_VALUE;
			// 1073741823 is 2^30 - 1, so fixed and variable binary limits are half the character
			// limits (Integer.MAX_VALUE is 2^31 - 1).
			maxLengthBinary_ = 1073741823;
			maxLengthVarBinary_ = 1073741823;
			maxLengthLongVarBinary_ = Integer.MAX_VALUE;
			
			enableBackslashEscapes_ = 0;
			enableQuotedIdentifiers_ = 0;
			
			// Used as the row count for every Mule.fetch in NClusterStatement unless changed after
			// construction.
			muleFetchCount_ = RESULT_ROW_FETCH;
			
			warningListener_ = null;
			
			// The default is SupportedTypesOnly, not DefaultConversions.
			supportedConversions_ = SQLSupportedConversions.SupportedTypesOnly;
			numericAsDecimal_ = false;
			numericAsDouble_ = false;
			byteaAsVarchar_ = false;
		} 
	}
	
	/**
	 * Configuration variables initially received from the connection parameters and local queries.
	 * Stored at the statement level and passed to result set. If statement changes it creates new 
	 * objects for statement and forwards to result set; When result set changes does nothing to statement.
	 *
	 */
	public static class StatementSettings {
		public ConnectionSettings connectionSettings_;
		public  StatementContext muleStatementContext_;
		
		public IWarningListener warningListener_;
		public boolean hasExecuted_;
		public int maxRow;
		
		/**
		 * Fields stay null until the owner fills them. NClusterStatement sets connectionSettings_
		 * and muleStatementContext_ in its constructor, and sets warningListener_ each time a data
		 * engine is created.
		 */
		public StatementSettings() {
			connectionSettings_ = null;
			muleStatementContext_ = null;
			warningListener_ = null;
			hasExecuted_ = false;
			maxRow=0;
		}
	}
	
}
