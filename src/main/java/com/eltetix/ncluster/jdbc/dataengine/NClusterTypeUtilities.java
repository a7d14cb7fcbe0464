/*
 * Supplies SQL type metadata for the driver from two separate sources. The first is a lazily built
 * table of type descriptions keyed by java.sql.Types codes; getTypeInfo fills it on first use,
 * looks the requested type up and, for character and binary types, returns a copy whose length
 * comes from the connection's settings through getDefaultTypeLength. The second is a set of
 * switch-based helpers that derive display size, precision, scale and case sensitivity from a
 * Postgres type OID and its typmod, and never touch the table. getPrecision calls getDisplaySize
 * for date, time and interval OIDs, so widths there stay consistent.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.utilities.Nullable;
import com.brameto.dsi.dataengine.utilities.Searchable;
import com.brameto.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.HashMap;

/**
 * Static-only helper; its only state is the shared type table below.
 */
public class NClusterTypeUtilities {
	/**
	 * Cache of type descriptions keyed by java.sql.Types code, empty until initializeTypeData
	 * runs. Entries are shared by every caller, so code must treat objects read from here as
	 * read-only and copy before changing them, as getTypeInfo does.
	 */
	private static HashMap<Integer, SQLTypeInfo> dataTypes_ = new HashMap<Integer, SQLTypeInfo>();
	
	/**
	 * Mutable holder for one row of type metadata. All fields are public and set field by field;
	 * copyTypeInfo must be extended whenever a field is added here, or copies will silently lose
	 * it.
	 */
	public static class SQLTypeInfo {
		public String typeName_;
		public int dataType_;
		/**
		 * For character and binary types, getTypeInfo replaces this in a copy with the
		 * connection's configured length, so the value stored in the table is only the default.
		 */
		public int columnSize_;
		public String literalPrefix_;
        public String literalSuffix_;
        public String createParams_;
        public Nullable nullable_;
        public short caseSensitive_;
        public Searchable searchable_;
        public boolean unsignedAttr_;
        public short fixedPrecScale_;
        public short autoUnique_;
        public String localTypeName_;
        public short minScale_;
        public short maxScale_;
        /**
         * Can differ from dataType_: the FLOAT entry reports Types.DOUBLE here, and the BIT and
         * BOOLEAN entries report Types.CHAR.
         */
        public int sqlDataType_;
        public short sqlDatetimeSub_;
        public int numPrecRadix_;
        public short intervalPrecision_;
	}
	
	/**
	 * Any concise code from 101 through 113 collapses to 10, and every other value passes through
	 * unchanged. For example 105 gives 10, while 12 gives 12.
	 */
	public static int getVerboseTypeFromConciseType(int conciseType) {
		switch (conciseType) {
        // interval types map to the verbose interval type
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
            return 10;
        
        default:
            return conciseType;
    }
}

/**
 * The switch has only a default branch, so this returns 0 for every input value.
 */
public static int getIntervalCodeFromConciseType(int conciseType) {
    switch (conciseType) {
    default:
        return 0;
}
}

/**
 * Lookup is by sqlType, while conciseType only selects a per-connection length override. The
 * method throws ErrorException when sqlType is not one of the 23 codes loaded by
 * initializeTypeData, or when a character or binary type has no length rule in
 * getDefaultTypeLength.
 */
public static SQLTypeInfo getTypeInfo(int conciseType, int sqlType, NClusterSettings.ConnectionSettings connSettings) throws ErrorException {
	// Must run before the lookup, because the table stays empty until the first call fills it.
	initializeTypeData();
	
	// The int key is boxed to Integer, matching the Integer.valueOf keys used when the table was
	// filled.
	SQLTypeInfo typeinfo = dataTypes_.get(sqlType);
	if (typeinfo == null) {
		throw new NClusterException(NClusterMessageKey.AD_UNKNOWN_SQL_DATA_TYPE.name(),
				new String[]{Integer.toString(sqlType)});
	}
	
	// Length depends on the connection, so it is written into a private copy. Assigning
	// columnSize_ on the cached entry would change the length seen by every other connection that
	// shares it. All other types get the shared cached object itself.
	if (TypeUtilities.isCharacterOrBinaryType(sqlType)) {
		typeinfo = copyTypeInfo(typeinfo);
		typeinfo.columnSize_ = getDefaultTypeLength(conciseType, sqlType, connSettings);
	}
	
	return typeinfo;
}

/**
 * Copies field by field, which is shallow. The String and enum references are shared with the
 * source, and the primitive values are duplicated.
 */
private static SQLTypeInfo copyTypeInfo(SQLTypeInfo src) {
	SQLTypeInfo dst = new SQLTypeInfo();
	dst.typeName_ = src.typeName_;
	dst.dataType_ = src.dataType_;
	dst.columnSize_ = src.columnSize_;
	dst.literalPrefix_ = src.literalPrefix_;
	dst.literalSuffix_ = src.literalSuffix_;
	dst.createParams_ = src.createParams_;
	dst.nullable_ = src.nullable_;
	dst.caseSensitive_ = src.caseSensitive_;
	dst.searchable_ = src.searchable_;
	dst.unsignedAttr_ = src.unsignedAttr_;
	dst.fixedPrecScale_ = src.fixedPrecScale_;
	dst.autoUnique_ = src.autoUnique_;
	dst.localTypeName_ = src.localTypeName_;
	dst.minScale_ = src.minScale_;
	dst.maxScale_ = src.maxScale_;
	dst.sqlDataType_ = src.sqlDataType_;
	dst.sqlDatetimeSub_ = src.sqlDatetimeSub_;
	dst.numPrecRadix_ = src.numPrecRadix_;
	dst.intervalPrecision_ = src.intervalPrecision_;
	return dst;
}

/**
 * Returns a new object on each call, so callers may modify it freely. It describes VARCHAR with
 * the same length 510 as the cached VARCHAR entry, but with an empty createParams_.
 */
public static SQLTypeInfo getUnknownTypeInfo() {
	SQLTypeInfo typeinfo = new SQLTypeInfo();
	
	typeinfo.typeName_ = "VARCHAR";
    typeinfo.dataType_ = Types.VARCHAR;
    typeinfo.columnSize_ = 510;
    typeinfo.literalPrefix_ = "'";
    typeinfo.literalSuffix_ = "'";
    typeinfo.createParams_ = "";
    typeinfo.nullable_ = Nullable.NULLABLE;
    typeinfo.caseSensitive_ = 1;
    typeinfo.searchable_ = Searchable.SEARCHABLE;
    typeinfo.unsignedAttr_ = true;
    typeinfo.fixedPrecScale_ = 0;
    typeinfo.autoUnique_ = 0;
    typeinfo.localTypeName_ = "VARCHAR";
    typeinfo.minScale_ = 0;
    typeinfo.maxScale_ = 0;
    typeinfo.sqlDataType_ = Types.VARCHAR;
    typeinfo.sqlDatetimeSub_ = 0;
    typeinfo.numPrecRadix_ = 0;
    typeinfo.intervalPrecision_ = 0;
    
    return typeinfo;
}

/**
 * Resolution order is: a per-connection entry in lenAdjustTypeMap_ keyed by conciseType wins;
 * otherwise the sqlType picks one of the connection's maximum-length settings. For example,
 * conciseType 12 with a map entry of 4000 yields 4000, and without that entry it yields
 * maxLengthVarChar_.
 */
public static int getDefaultTypeLength(int conciseType, int sqlType, NClusterSettings.ConnectionSettings connSettings) throws ErrorException {
	 Integer defaultLength = connSettings.lenAdjustTypeMap_.get(conciseType);
	 if (defaultLength != null) {
		 return defaultLength.intValue();
	 }
	 
	 // The cases are java.sql.Types codes. -1 is LONGVARCHAR, -16 LONGNVARCHAR, 1 CHAR, -15 NCHAR,
	 // 12 VARCHAR, -9 NVARCHAR, -2 BINARY, -3 VARBINARY and -4 LONGVARBINARY. Each national
	 // variant shares its limit with the matching non-national type.
	 switch (sqlType) {
	 case -1:
	 case -16:
		 return connSettings.maxLengthLongVarChar_;
     case 1:
     case -15:
    	 return connSettings.maxLengthChar_;
     case 12:
     case -9:
    	 return connSettings.maxLengthVarChar_;
     case -2:
    	 return connSettings.maxLengthBinary_;
     case -3:
    	 return connSettings.maxLengthVarBinary_;
     case -4:
    	 return connSettings.maxLengthLongVarBinary_;
     }
	 
	 // Reached for any sqlType outside the nine codes above. The method is public, so it can be
	 // called for a numeric type, and that ends here.
	 throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
}

/**
 * Fills the shared table once. Because the method is synchronized and the emptiness check is
 * inside it, a second caller arriving mid-fill blocks until the first one finishes, instead of
 * seeing a half-built table through this path.
 */
private static synchronized void initializeTypeData() {
	// A non-empty table means an earlier call completed, so later calls cost only this check.
	if (!dataTypes_.isEmpty()) {
		return;
	}
	
    // One variable is reused for every entry. Each entry must start with a fresh new SQLTypeInfo
    // before its fields are set, or a later entry would overwrite one already stored in the map.
    SQLTypeInfo typeInfo = null;
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "CHAR";
    typeInfo.dataType_ = Types.CHAR;
    typeInfo.columnSize_ = 255;
    typeInfo.literalPrefix_ = "'";
    typeInfo.literalSuffix_ = "'";
    typeInfo.createParams_ = "LENGTH";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 1;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "CHAR";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.CHAR;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    // Each entry is stored under the same Types code that it places in dataType_, which is the key
    // getTypeInfo looks up.
    dataTypes_.put(Integer.valueOf(Types.CHAR), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "VARCHAR";
    typeInfo.dataType_ = Types.VARCHAR;
    typeInfo.columnSize_ = 510;
    typeInfo.literalPrefix_ = "'";
    typeInfo.literalSuffix_ = "'";
    typeInfo.createParams_ = "max length";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 1;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "VARCHAR";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.VARCHAR;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.VARCHAR), typeInfo);
    
    // Binary entries use a 0x literal prefix with no suffix, and are marked PREDICATE_NONE and not
    // case sensitive.
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "BINARY";
    typeInfo.dataType_ = Types.BINARY;
    typeInfo.columnSize_ = 1024;
    typeInfo.literalPrefix_ = "0x";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "LENGTH";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_NONE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "BINARY";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.BINARY;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.BINARY), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "VARBINARY";
    typeInfo.dataType_ = Types.VARBINARY;
    typeInfo.columnSize_ = 32767;
    typeInfo.literalPrefix_ = "0x";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "max length";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_NONE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "VARBINARY";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.VARBINARY;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.VARBINARY), typeInfo);
    
    // BIT is given a column size of 510, the same as VARCHAR, and a sqlDataType_ of Types.CHAR.
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "BIT";
    typeInfo.dataType_ = Types.BIT;
    typeInfo.columnSize_ = 510;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "BIT";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.CHAR;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.BIT), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "BOOLEAN";
    typeInfo.dataType_ = Types.BOOLEAN;
    typeInfo.columnSize_ = 10;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "BOOLEAN";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.CHAR;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.BOOLEAN), typeInfo);
    
    // NUMERIC and DECIMAL share precision 28, a scale range of 0 to 6, and a local name of
    // DECIMAL, differing only in their type codes.
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "NUMERIC";
    typeInfo.dataType_ = Types.NUMERIC;
    typeInfo.columnSize_ = 28;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "precision,scale";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 1;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = false;
    typeInfo.fixedPrecScale_ = 2;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "DECIMAL";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 6;
    typeInfo.sqlDataType_ = Types.NUMERIC;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.NUMERIC), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "DECIMAL";
    typeInfo.dataType_ = Types.DECIMAL;
    typeInfo.columnSize_ = 28;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "precision,scale";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 1;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = false;
    typeInfo.fixedPrecScale_ = 2;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "DECIMAL";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 6;
    typeInfo.sqlDataType_ = Types.DECIMAL;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.DECIMAL), typeInfo);
    
    // FLOAT is stored under Types.FLOAT, but its local name and sqlDataType_ both say DOUBLE, with
    // the same 15-digit size as the DOUBLE entry.
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "FLOAT";
    typeInfo.dataType_ = Types.FLOAT;
    typeInfo.columnSize_ = 15;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = false;
    typeInfo.fixedPrecScale_ = 2;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "DOUBLE";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.DOUBLE;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.FLOAT), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "DOUBLE";
    typeInfo.dataType_ = Types.DOUBLE;
    typeInfo.columnSize_ = 15;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = false;
    typeInfo.fixedPrecScale_ = 2;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "DOUBLE";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.DOUBLE;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.DOUBLE), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "REAL";
    typeInfo.dataType_ = Types.REAL;
    typeInfo.columnSize_ = 7;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = false;
    typeInfo.fixedPrecScale_ = 2;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "REAL";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.REAL;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.REAL), typeInfo);
    
    // TINYINT is the only integer entry with unsignedAttr_ set to true.
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "TINYINT";
    typeInfo.dataType_ = Types.TINYINT;
    typeInfo.columnSize_ = 3;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 10;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "TINYINT";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.TINYINT;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.TINYINT), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "SMALLINT";
    typeInfo.dataType_ = Types.SMALLINT;
    typeInfo.columnSize_ = 5;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = false;
    typeInfo.fixedPrecScale_ = 10;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "SMALLINT";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.SMALLINT;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.SMALLINT), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "INTEGER";
    typeInfo.dataType_ = Types.INTEGER;
    typeInfo.columnSize_ = 10;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = false;
    typeInfo.fixedPrecScale_ = 10;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "INTEGER";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.INTEGER;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.INTEGER), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "BIGINT";
    typeInfo.dataType_ = Types.BIGINT;
    typeInfo.columnSize_ = 19;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_BASIC;
    typeInfo.unsignedAttr_ = false;
    typeInfo.fixedPrecScale_ = 20;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "BIGINT";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.BIGINT;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.BIGINT), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "LONGVARCHAR";
    typeInfo.dataType_ = Types.LONGVARCHAR;
    typeInfo.columnSize_ = 65500;
    typeInfo.literalPrefix_ = "'";
    typeInfo.literalSuffix_ = "'";
    typeInfo.createParams_ = "LENGTH";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 1;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "LONGVARCHAR";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.LONGVARCHAR;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.LONGVARCHAR), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "LONGVARBINARY";
    typeInfo.dataType_ = Types.LONGVARBINARY;
    // Set just below Integer.MAX_VALUE. When this type is character or binary, getTypeInfo
    // replaces it with maxLengthLongVarBinary_ or an override anyway.
    typeInfo.columnSize_ = 2147483000;
    typeInfo.literalPrefix_ = "0x";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.PREDICATE_NONE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "LONGVARBINARY";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.LONGVARBINARY;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.LONGVARBINARY), typeInfo);
    
    // The DATE, TIME and TIMESTAMP entries never assign sqlDataType_ or sqlDatetimeSub_, so both
    // stay at the int and short default of 0.
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "DATE";
    typeInfo.dataType_ = Types.DATE;
    typeInfo.columnSize_ = 10;
    typeInfo.literalPrefix_ = "'";
    typeInfo.literalSuffix_ = "'";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "DATE";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.DATE), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "TIME";
    typeInfo.dataType_ = Types.TIME;
    typeInfo.columnSize_ = 8;
    typeInfo.literalPrefix_ = "'";
    typeInfo.literalSuffix_ = "'";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "TIME";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.TIME), typeInfo);
    
    // Unlike DATE and TIME, TIMESTAMP has empty literal prefix and suffix strings.
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "TIMESTAMP";
    typeInfo.dataType_ = Types.TIMESTAMP;
    typeInfo.columnSize_ = 30;
    typeInfo.literalPrefix_ = "";
    typeInfo.literalSuffix_ = "";
    typeInfo.createParams_ = "";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 0;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "TIMESTAMP";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.TIMESTAMP), typeInfo);
    
    // National character types are keyed by NCHAR, NVARCHAR and LONGNVARCHAR, but named WCHAR,
    // WVARCHAR and WLONGVARCHAR, mirroring the limits of CHAR, VARCHAR and LONGVARCHAR.
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "WCHAR";
    typeInfo.dataType_ = Types.NCHAR;
    typeInfo.columnSize_ = 255;
    typeInfo.literalPrefix_ = "'";
    typeInfo.literalSuffix_ = "'";
    typeInfo.createParams_ = "LENGTH";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 1;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "WCHAR";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.NCHAR;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.NCHAR), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "WVARCHAR";
    typeInfo.dataType_ = Types.NVARCHAR;
    typeInfo.columnSize_ = 510;
    typeInfo.literalPrefix_ = "'";
    typeInfo.literalSuffix_ = "'";
    typeInfo.createParams_ = "max length";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 1;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "WVARCHAR";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.NVARCHAR;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.NVARCHAR), typeInfo);
    
    typeInfo = new SQLTypeInfo();
    typeInfo.typeName_ = "WLONGVARCHAR";
    typeInfo.dataType_ = Types.LONGNVARCHAR;
    typeInfo.columnSize_ = 65500;
    typeInfo.literalPrefix_ = "'";
    typeInfo.literalSuffix_ = "'";
    typeInfo.createParams_ = "LENGTH";
    typeInfo.nullable_ = Nullable.NULLABLE;
    typeInfo.caseSensitive_ = 1;
    typeInfo.searchable_ = Searchable.SEARCHABLE;
    typeInfo.unsignedAttr_ = true;
    typeInfo.fixedPrecScale_ = 0;
    typeInfo.autoUnique_ = 0;
    typeInfo.localTypeName_ = "WLONGVARCHAR";
    typeInfo.minScale_ = 0;
    typeInfo.maxScale_ = 0;
    typeInfo.sqlDataType_ = Types.LONGNVARCHAR;
    typeInfo.sqlDatetimeSub_ = 0;
    typeInfo.numPrecRadix_ = 0;
    typeInfo.intervalPrecision_ = 0;
    
    dataTypes_.put(Integer.valueOf(Types.LONGNVARCHAR), typeInfo);
}

/**
 * Maps a Postgres OID plus typmod to a maximum display width in characters. A typmod of -1 means
 * no modifier was given, and unknown OIDs fall through to Integer.MAX_VALUE.
 */
public static int getDisplaySize(int typeOid, int typmod)
{
    switch (typeOid)
    {
        case 21: // int2
            // Postgres smallint:           5 chars + sign
            return 1+5;

        case 23: // int4
            // Postgres integer:           10 chars + sign
            return 1+10;

        case 20: // int8
            // Postgres bigint:            19 chars + sign
            return 1+19;

        case 26: // oid
            return 10;

        // typmod minus 4 packs the precision in the high 16 bits and the scale in the low 16. For
        // NUMERIC(10,2) the typmod is 655366. Subtracting 4 gives 655362, whose high half is 10
        // and low half is 2, so the width is 1 + 10 + 1 = 12. With scale 0, no point is counted.
        case 1700: // numeric
            if (typmod == -1)
                return 131089;
            // sign + precision digits + decimal point (if there is a scale)
            return 1 + (((typmod - 4) >> 16) & 0xffff) +
                    (((typmod - 4) & 0xffff) != 0
                     ? 1 : 0);

        case 700: // float4
            return 14;

        case 701: // float8
            return 24;

        case 18: // char
            return 1;

        case 17: // bytea
        case 25: // text
            return Integer.MAX_VALUE;

        // The declared length is typmod minus 4, so a typmod of 24 gives 20. Without a modifier
        // the width is unbounded and reported as Integer.MAX_VALUE.
        case 1043: // varchar
        case 1042: // bpchar
            if (typmod == -1)
                return Integer.MAX_VALUE;
            return typmod - 4;

        case 16: // bool
            return 1;

        // Here typmod is used directly as the width, with no offset, unlike varchar.
        case 1560: // bit
            return typmod;

        case 1562: // varbit
            if (typmod == -1)
                return Integer.MAX_VALUE;
            return typmod;

        case 1082: // date
            return 13;

        case 1083: // time
        case 1266: // timetz
        case 1114: // timestamp
        case 1184: // timestamptz

            // Postgres timestamp: YYYY-MM-DD HH:MM:SS.ssssss+TZ

            int secondSize;
            // secondSize is the width of the seconds fraction including its point. -1 gives 7 (six
            // digits plus the point), 0 gives no fraction, 1 gives 3, and n gives n+1. So
            // timestamp(3) gives 22 + 4 = 26, timestamptz with no modifier gives 22 + 7 + 6 = 35,
            // and time(0) gives 8.
            switch (typmod) {
                case -1:
                    secondSize = 7;
                    break;
                case 0:
                    secondSize = 0;
                    break;
                case 1:
                    secondSize = 3;
                    break;
                default:
                    secondSize = typmod + 1;  // include decimal point
                    break;
            }

            // The outer switch only reaches this block for these four OIDs, since date returns
            // earlier. The base widths are 8 for a time and 22 for a timestamp, and time-zone
            // variants add 6.
            switch (typeOid) {
                case 1083:
                    return 8 + secondSize;  // include sec and msec

                case 1266:
                    return 8 + secondSize + 6;  // include sec, msec, and time zone

                case 1114:
                    return 22 + secondSize;  // include sec and msec

                case 1184:
                    return 22 + secondSize + 6;  // include sec, msec, and time zone

                default: // Shouldn't happen
                    return 49;  // worst case
            }

        case 1186: // interval
            return 49;

        default:
            return Integer.MAX_VALUE;
    }
}

/**
 * Unknown OIDs, and varchar, numeric or varbit without a modifier, report 0 rather than a guess.
 */
public static int getPrecision(int typeOid, int typmod)
{
    switch (typeOid)
    {
    case 16: // bool
    case 18: // char
        return 1;

    case 21: // int2
        return 5;

    case 23: // int4
    case 26: // oid
        return 10;

    case 20: // int8
        return 19;

    // The float precisions 8 and 17 are returned again by getScale for the same OIDs.
    case 700: // float4
        return 8;

    case 701: // float8
        return 17;

    case 1043: // varchar
    case 1042: // bpchar
        if (typmod == -1)
        {
            // unknown precision
            return 0;
        }
        // Same rule as in getDisplaySize, so varchar(20), with typmod 24, has precision 20.
        return (typmod - 4);

    case 1700: // numeric
        if (typmod == -1)
        {
            return 0;
        }
        // precision = high 16 bits
        return ((typmod - 4 & ~0xffff) >> 16);

    case 1083: // time
    case 1266: // timetz
    case 1114: // timestamp
    case 1184: // timestamptz
    case 1082: // date
    case 1186: // interval
        // For date, time and interval types, precision is the full display width, for example 26
        // for timestamp(3), 13 for date and 49 for interval.
        return getDisplaySize(typeOid, typmod);

    case 1560: // bit
        return typmod;

    case 1562: // varbit
        if (typmod == -1)
        {
            // unknown precision
            return 0;
        }
        return typmod;

    default:
        return 0;
    }
}

/**
 * Scale for Postgres OIDs. Numeric types use the low 16 bits of typmod minus 4; date and time
 * types count fractional-second digits, and most other OIDs give 0.
 */
public static int getScale(int typeOid, int typmod)
{
    switch (typeOid)
    {
    case 700: // float4
        return 8;

    case 701: // float8
        return 17;

    case 1700: // numeric
        if (typmod == -1)
        {
            return 0;
        }
        // For NUMERIC(10,2), (655366 - 4) & 0xffff gives 2. A plain NUMERIC(10) has a low half of
        // 0.
        return ((typmod - 4) & 0xffff);

    case 1083: // time
    case 1266: // timetz
    case 1114: // timestamp
    case 1184: // timestamptz
        if (typmod == -1)
        {
            // default precision
            return 6;
        }
        // For these types typmod is already the number of fractional digits, so timestamp(3) has
        // scale 3.
        return typmod;

    case 1186: // interval
        if (typmod == -1)
        {
            // default precision
            return 6;
        }
        // Interval keeps its fractional-second digits in the low 16 bits of typmod, with no
        // minus-4 offset. Without a modifier the scale defaults to 6, as it does for time types.
        return (typmod & 0xffff);

    default:
        return 0;
    }
}


/**
 * Inverted logic: only the numeric, boolean, bit and date/time OIDs listed are case-insensitive.
 * Text, varchar, char, bpchar, bytea and any unrecognised OID fall through to true.
 */
public static boolean isCaseSensitive(int typeOid)
{
    switch (typeOid)
    {
    case 16:   // bool
    case 20:   // int8
    case 21:   // int2
    case 23:   // int4
    case 26:   // oid
    case 700:  // float4
    case 701:  // float8
    case 1082: // date
    case 1083: // time
    case 1114: // timestamp
    case 1184: // timestamptz
    case 1186: // interval
    case 1266: // timetz
    case 1560: // bit
    case 1562: // varbit
    case 1700: // numeric
        return false;
    }

    return true;
}
}
