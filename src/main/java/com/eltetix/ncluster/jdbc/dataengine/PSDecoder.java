package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.aster.mule.Mule;
import com.eltetix.aster.net.Pair;
import com.eltetix.aster.net.Ref;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.Nullable;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.dsi.dataengine.utilities.Updatable;
import com.brameto.dsi.exceptions.IncorrectTypeException;
import com.brameto.dsi.exceptions.NumericOverflowException;
import com.brameto.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

/**
 * Decodes text-format rows. The row header gives each column's type. Each row holds a short field
 * count, then for each column an int32 length (-1 for null) followed by that many bytes of text.
 */
public class PSDecoder {
	protected static final int PS_NULL_DATA = -1;
	protected static final int SIZE_INT32	= 4;
	protected static final int SIZE_INT16	= 2;
	private NClusterSettings.StatementSettings settings_ = null;
	// DSI columns
	private Vector<ColumnMetadata> columns_ = new Vector<ColumnMetadata>();
	// type mapping
	private Vector<NClusterSettings.TypeInfo> columnsPS_ = new Vector<NClusterSettings.TypeInfo>();
	// offset for getting binary values from
	private HashMap<Short, Pair<Long, Long>> binaryOffsets_ = new HashMap<Short, Pair<Long, Long>>();
	// store row offsets per column for getters to use
	// - saves scanning through the whole row until a specific column is requested
	private Vector<Integer> columnOffsetCache_ = new Vector<Integer>();
	/**
	 * -1 means no offset of the current row is cached yet. clearCurrentRowCache sets it.
	 */
	private short highestColumnCached_;
	// mapping from pg_type.oid to SQL type
	private static final HashMap<Integer, Integer> s_knownTypeMap = new HashMap<Integer, Integer>();

	//    --------------------------------
	//    TYPE MAPPING FUNCTIONS
	//    --------------------------------

	/*
    -----------------------------------------------------------------------------
    Name: static synchronized void getTypeMappings
    Desc: retrieve all data type mappings for this server.
    -----------------------------------------------------------------------------
	 */

	public static synchronized void getTypeMappings(NClusterSettings.StatementSettings inSettings) throws ErrorException {
		// Static and synchronized, so concurrent callers cannot fill s_knownTypeMap at the same
		// time; it is filled only once.
		assert(null != inSettings);

		if (s_knownTypeMap.isEmpty())
		{
			populateKnownTypeMap();
		}

		inSettings.connectionSettings_.logger_.logDebug("ElteTix", "PSDecoder", "GetTypeMappings",
				"ENTER MULE: dataTypes");
		Mule.MuleErrorInfo errInfo = null;
		try {
			errInfo = Mule.dataTypes(inSettings.muleStatementContext_);
		} catch (Exception e) {
			throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
		}
		inSettings.connectionSettings_.logger_.logDebug("ElteTix", "PSDecoder", "GetTypeMappings",
				"EXIT MULE: dataTypes");
		if(Mule.isSuccess(errInfo) == false) {
			throw new MuleException(errInfo);
		}
		errInfo = null;

		Mule.MuleFetchRet fetchRet = null;
		// Fetches repeat until the server reports end of data. Each buffer in results_ is one row
		// of the type query.
		do {
			// in this while-loop, decode each textual representation for each of the following:
			// tuple(oid) tuple(name) tuple(len)

			// retrieve the data
			inSettings.connectionSettings_.logger_.logDebug("ElteTix", "PSDecoder", "GetTypeMappings",
					"ENTER MULE: fetch");
			try {
				fetchRet = Mule.fetch(inSettings.muleStatementContext_, Integer.MAX_VALUE);
			} catch (Exception e){
				throw new MuleException(e);
			}
			inSettings.connectionSettings_.logger_.logDebug("ElteTix", "PSDecoder", "GetTypeMappings",
					"EXIT MULE: fetch");
			if(! Mule.isSuccess(fetchRet.errInfo_)) {
				throw new MuleException(fetchRet.errInfo_);
			}

			for (java.nio.ByteBuffer result : fetchRet.results_)
			{
				int offset = 0;

				// Each row is a short field count of 3, then three fields of int32 byte length
				// plus UTF-8 text, in the order oid, name, length.
				assert(3 == result.getShort(offset));
				offset += 2;
				// we know that there should be 3 fields in each row
				// first get size to allocate
				int fieldLength = result.getInt(offset);
				// now decode this string
				offset += 4;
				String oidStr = null;
				try {
					oidStr = new String(result.array(), offset, fieldLength, "UTF-8");
				} catch (Exception e) {
					throw new MuleException(e);
				}
				offset += fieldLength;
				fieldLength = result.getInt(offset);
				offset += 4;
				String name = null;
				try {
					name = new String(result.array(), offset, fieldLength, "UTF-8");
				} catch (Exception e) {
					throw new MuleException(e);
				}
				offset += fieldLength;
				fieldLength = result.getInt(offset);
				offset += 4;
				String lengthStr = null;
				try {
					lengthStr = new String(result.array(), offset, fieldLength, "UTF-8");
				} catch (Exception e) {
					throw new MuleException(e);
				}

				// all vars decoded, convert strings to required values
				int oid = NumberConverter.toInt(oidStr);
				int length = NumberConverter.toInt(lengthStr);

				Integer sqlType = s_knownTypeMap.get(oid);
				if(sqlType != null)
				{						
					// numericAsDouble_ is checked after numericAsDecimal_, so with both set the
					// column becomes DOUBLE.
					if (sqlType == Types.NUMERIC && inSettings.connectionSettings_.numericAsDecimal_)
					{
						sqlType = Types.DECIMAL;
					}
					if ((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL)
							&& inSettings.connectionSettings_.numericAsDouble_)
					{
						sqlType = Types.DOUBLE;
					}

					// Only BYTEA (oid 17) is affected by byteaAsVarchar_.
					if (oid == 17 && inSettings.connectionSettings_.byteaAsVarchar_)
					{
						sqlType = Types.VARCHAR;
					}

					boolean hasTZ = false;
					// The server's length is replaced by a fixed text width: 9+8+8 = 25 for TIMETZ
					// and 9+9+8+8+1 = 35 for TIMESTAMPTZ. The width is stored in lenAdjustTypeMap_
					// as well as in the type info.
					if (oid == 1266 || oid == 1184)
					{
						// special case for TIMETZ and TIMESTAMPTZ
						hasTZ = true;
						if (oid == 1266)
						{
							inSettings.connectionSettings_.lenAdjustTypeMap_.put(oid, 9+8+8);
							length = 9+8+8;
						}
						else
						{
							inSettings.connectionSettings_.lenAdjustTypeMap_.put(oid, 9+9+8+8+1);
							length = 9+9+8+8+1;
						}
					}
					else if (oid == 2950)
					{
						// special case for UUIDs
						// data will be in the standard 8-4-4-4-12 format
						inSettings.connectionSettings_.lenAdjustTypeMap_.put(oid, 8 + 1 + 4 + 1 + 4 + 1 + 4 + 1 + 12);
						// 8+1+4+1+4+1+4+1+12 = 36 characters.
						length = 8 + 1 + 4 + 1 + 4 + 1 + 4 + 1 + 12;
					}		     

					// create type info object
					NClusterSettings.TypeInfo info = new NClusterSettings.TypeInfo();
					info.name_ = name;
					info.dataLength_ = length;
					info.sqlType_ = sqlType;
					info.isUnknown_ = false;
					info.hasTZdata_ = hasTZ;

					// add to type map
					inSettings.connectionSettings_.typeMap_.put(oid, info);
				}
				else
				{
					// Oids missing from s_knownTypeMap are read as VARCHAR and flagged unknown.
					// ip4 gets a length of 3*4+3 = 15, and ip4range gets 2*15+2 = 32.
					if (name.equals("ip4"))
					{
						length = 3*4 + 3;
						// substitute length
						inSettings.connectionSettings_.lenAdjustTypeMap_.put(oid, length);
					}
					else if (name.equals("ip4range"))
					{
						length = 2*15 + 2;
						// substitute length
						inSettings.connectionSettings_.lenAdjustTypeMap_.put(oid, length);
					}

					// create type info object
					NClusterSettings.TypeInfo info = new NClusterSettings.TypeInfo();
					info.name_ = name;
					info.dataLength_ = length;
					info.sqlType_ = Types.VARCHAR;
					info.isUnknown_ = true;
					info.hasTZdata_ = false;

					// add to type map
					inSettings.connectionSettings_.typeMap_.put(oid, info);
				}
			}
		} while (fetchRet.endOfData_ == false);

		// finally, add in the 'unknown' type as VARCHAR
		NClusterSettings.TypeInfo info = new NClusterSettings.TypeInfo();
		info.name_ = "unknown";
		info.dataLength_ = -1;
		info.sqlType_ = Types.VARCHAR;
		info.isUnknown_ = true;
		info.hasTZdata_ = false;

		// This entry is added after the loop, so it replaces whatever the server returned for oid
		// 705. addPSColumnInfo falls back to it for oids not in typeMap_.
		inSettings.connectionSettings_.typeMap_.put(705, info);
	}

	/*
    -----------------------------------------------------------------------------
    Name: static long decodeRowCount
    Desc: given a Command Status string, decode the number of rows affected
	 */
	public static long decodeRowCount(String inCommandStatus) throws ErrorException {		
		// Only the last word of the status counts: "INSERT 0 5" gives 5 and "UPDATE 3" gives 3. A
		// status with no space gives -1. A last word that is empty or does not start with a digit
		// gives 0. Digits that do not fit a long give -1.
		if (null == inCommandStatus) return -1;
		String status = inCommandStatus;

		// When decoding a command status, we do NOT get the second
		// to last (which could be the OID) but rather the LAST.
		int lastIndex = status.lastIndexOf(' ');
		if (-1 != lastIndex) {
			try {
				String subStr = status.substring(lastIndex+1);
				if (subStr.equals("")) {
					return 0;
				}
				if (false == Character.isDigit(subStr.charAt(0))) {
					return 0;
				}
				return NumberConverter.toLong(status.substring(lastIndex+1));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	//    --------------------------------
	//    PUBLIC METHODS
	//    --------------------------------

	/*
    -----------------------------------------------------------------------------
    Name: PSDecoder
    Desc: constructor given a Row Header and pointer to the Database Settings obj.
    -----------------------------------------------------------------------------
	 */	
	public PSDecoder(java.nio.ByteBuffer inRowHeader, NClusterSettings.StatementSettings inSettings) throws ErrorException {
		this (inRowHeader, inSettings, false);
	}
	public PSDecoder(java.nio.ByteBuffer inRowHeader, NClusterSettings.StatementSettings inSettings, boolean inCreateDSIColumns) throws ErrorException {
		settings_ = inSettings;
		decodeRowHeader(inRowHeader, inCreateDSIColumns);
	}

	/*
    -----------------------------------------------------------------------------
    Name: void clearCurrentRowCache()
    Desc: clears the current row cache and must be called when a new row is fetched.
    -----------------------------------------------------------------------------
	 */

	public void clearCurrentRowCache() {
		// clear binary offsets stored
		binaryOffsets_.clear();
		// clear offsets stored
		columnOffsetCache_.clear();
		// Index 0 holds a placeholder. With highestColumnCached_ at -1, the next lookup scans from
		// the row start and overwrites it.
		columnOffsetCache_.add(columnsPS_.size());
		highestColumnCached_ = -1;
	}

	/*
    -----------------------------------------------------------------------------
    Name: boolean getColumn
    Desc: returns the data for the column identified by column in the the data 
          structure passed in as an argument
    -----------------------------------------------------------------------------
	 */	
	public boolean getColumn(short			inColumn	, DataWrapper inData, 
			long			inOffset	, long	inMaxSize	, 
			java.nio.ByteBuffer	inRowData) throws ErrorException {

		// inColumn is 0-based, and an index not below the column count throws
		// AD_INVALID_COLUMN_INDEX. Fixed-size types always return false. Binary columns return
		// true while escaped data remains past the bytes copied.
		checkColumnNumber(inColumn);

		//        NOTE: For all of these internal routines, the input parameter inColumn is the 0 -> N index to the column
		//		so, column 1 will be got by calling getColumn(0, ... )

		switch (inData.getType())
		{
		case Types.BOOLEAN:
		{
			return getBooleanColumn(inColumn, inData, inRowData);
		}
		case Types.SMALLINT:
		{
			return getInt16Column(inColumn, inData, inRowData);
		}
		case Types.INTEGER:
		{
			return getInt32Column(inColumn, inData, inRowData);
		}
		case Types.BIGINT:
		{
			return getInt64Column(inColumn, inData, inRowData);
		}
		case Types.REAL:
		{
			return getSingleColumn(inColumn, inData, inRowData);
		}
		case Types.FLOAT:
		case Types.DOUBLE:
		{
			return getDoubleColumn(inColumn, inData, inRowData);
		}
		case Types.DATE:
		{
			return getDateColumn(inColumn, inData, inRowData);                
		}
		case Types.TIME:
		{   
			return getTimeColumn(inColumn, inData, inRowData);                
		}
		case Types.TIMESTAMP:
		{
			return getTimestampColumn(inColumn, inData, inRowData);
		}
		case Types.NUMERIC:
		case Types.DECIMAL:
		{
			return getNumericColumn(inColumn, inData, inRowData);
		}
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.BIT:
		case Types.VARBINARY:
		{
			// BIT and VARBINARY are returned as character data
			return getWCharColumn(inColumn, inData, inOffset, inMaxSize, inRowData);
		}
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		{
			return getCharColumn(inColumn, inData, inOffset, inMaxSize, inRowData);
		}
		case Types.BINARY:
		case Types.LONGVARBINARY:	
		{
			return getBinaryColumn(inColumn, inData, inOffset, inMaxSize, inRowData);
		}
		default:
		{
			// unsupported data type
			throw new NClusterException(NClusterMessageKey.AD_UNKNOWN_DATA_TYPE.name(), new String[] {Integer.toString(inData.getType())});
		}
		}
	}

	/*
    -----------------------------------------------------------------------------
    Name: Vector<ColumnMetadata> getColumns
    Desc: returns the data stored about the columns
    -----------------------------------------------------------------------------
	 */	
	public Vector<ColumnMetadata> getColumns() {
		return this.columns_;
	}

	/*
    -----------------------------------------------------------------------------
    Name: throws ErrorException, short getInt16
    Desc: takes a column index and a row data block and returns an int16
          parsed from the text of that column in the rowData
    -----------------------------------------------------------------------------
	 */	
	public short getInt16(short inColumn, java.nio.ByteBuffer inRowData, Ref<Boolean> outIsNull) throws ErrorException {

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) { 
			outIsNull.valIs(true);
			return 0;
		}
		outIsNull.valIs(false);
		// decode the string into characters
		StringBuilder sb = new StringBuilder();
		// Each byte becomes one char, which holds for the ASCII text of numbers.
		for (int i = 0; i < colLen; ++i)
		{
			char c = (char)inRowData.array()[offset + SIZE_INT32 + i];
			sb.append(c);
		}				
		String data = sb.toString();
		// Text that does not parse, or is out of range for short, throws NumberFormatException.
		return NumberConverter.toShort(data);
	}	

	public int getInt32(short inColumn, java.nio.ByteBuffer inRowData, Ref<Boolean> outIsNull) throws ErrorException {

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) { 
			outIsNull.valIs(true);
			return 0;
		}
		outIsNull.valIs(false);
		// decode the string into characters
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colLen; ++i)
		{
			char c = (char)inRowData.array()[offset + SIZE_INT32 + i];
			sb.append(c);
		}				
		String data = sb.toString();
		return NumberConverter.toInt(data);
	}	

	public long getInt64(short inColumn, java.nio.ByteBuffer inRowData, Ref<Boolean> outIsNull) throws ErrorException {

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) { 
			outIsNull.valIs(true);
			return 0;
		}
		outIsNull.valIs(false);
		// decode the string into characters
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colLen; ++i)
		{
			char c = (char)inRowData.array()[offset + SIZE_INT32 + i];
			sb.append(c);
		}				
		String data = sb.toString();
		return NumberConverter.toLong(data);
	}


	public float getSingle(short inColumn, java.nio.ByteBuffer inRowData, Ref<Boolean> outIsNull) throws ErrorException {

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) { 
			outIsNull.valIs(true);
			return 0;
		}
		outIsNull.valIs(false);
		// decode the string into characters
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colLen; ++i)
		{
			char c = (char)inRowData.array()[offset + SIZE_INT32 + i];
			sb.append(c);
		}				
		String data = sb.toString();
		return NumberConverter.toFloat(data);
	}


	public double getDouble(short inColumn, java.nio.ByteBuffer inRowData, Ref<Boolean> outIsNull) throws ErrorException {

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) {
			outIsNull.valIs(true);
			return 0;
		}
		outIsNull.valIs(false);
		// decode the string into characters
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colLen; ++i)
		{
			char c = (char)inRowData.array()[offset + SIZE_INT32 + i];
			sb.append(c);
		}				
		String data = sb.toString();
		return NumberConverter.toDouble(data);
	}

	public boolean getBoolean(short inColumn, java.nio.ByteBuffer inRowData, Ref<Boolean> outIsNull) throws ErrorException {

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) { 
			outIsNull.valIs(true);
			return false;
		} 


		// A boolean must be exactly one byte.
		if (1 != colLen) throw new NClusterException(NClusterMessageKey.AD_CONV_ERROR.name());

		outIsNull.valIs(false);

		// the value is a single byte
		char c = (char)inRowData.get(offset + SIZE_INT32);
		// The accepted bytes are 1, t, y for true and 0, f, n for false; any other byte throws
		// AD_CONV_ERROR.
		switch (c) {
		case '1':
		case 't':
		case 'y':
			return true;
		case '0':
		case 'f':
		case 'n':
			return false;
		default:
			throw new NClusterException(NClusterMessageKey.AD_CONV_ERROR.name());
		}
	}

	public byte[] getChar(short inColumn, java.nio.ByteBuffer inRowData, Ref<Boolean> outIsNull) {

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) { 
			outIsNull.valIs(true);
			return null;
		}
		outIsNull.valIs(false);
		// decode the bytes and put them into a buffer
		// buffer is the size of the returned data
		byte[] buf = new byte[colLen];
		// The caller gets its own copy of the bytes, not a view of the row buffer.
		System.arraycopy(inRowData.array(), offset + SIZE_INT32, buf, 0, colLen);
		return buf;
	}	

	public byte[] getEncodedBinary(short inColumn, java.nio.ByteBuffer inRowData, Ref<Boolean> outIsNull) {

		// if this column is infact null, then it returns null

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) { 
			outIsNull.valIs(true);
			return null;
		}
		outIsNull.valIs(false);

		// decode the bytes and put them into a buffer
		// buffer is the size of the returned datum
		byte[] buf = new byte[colLen];
		System.arraycopy(inRowData.array(), offset + SIZE_INT32, buf, 0, colLen);
		return buf;
	}	

	//        this routine returns the SQL type of the column specified
	public int getSqlType(short inColumn) throws ErrorException {
		checkColumnNumber(inColumn);
		return columnsPS_.get(inColumn).sqlType_;
	}	

	//    --------------------------------
	//    PRIVATE METHODS
	//    --------------------------------

	private void checkColumnNumber(short inColumn) throws ErrorException {

		//        check to make sure that the column number specified is valid
		if (columnsPS_.size() <= inColumn) { 
			throw new NClusterException(NClusterMessageKey.AD_INVALID_COLUMN_INDEX.name(), new String[] {Short.toString(inColumn)});					
		}
	}

	private void decodeRowHeader(java.nio.ByteBuffer inRowHeader, boolean inCreateDSIColumns) throws ErrorException {

		java.nio.ByteBuffer rowHeader = inRowHeader;
		if (null == rowHeader) throw new NClusterException(NClusterMessageKey.AD_INVALID_ROW_HEADER.name());

		/*
			NOTE: we are assuming that the data structures returned from the server will look like this:
				offset = 0 
					short				Number of Attributes on this Row
				for each Attribute...
					byte[n]    String containing the name of this column
						byte[1] == null terminator
					int32				not used
					int16				not used
					int32				int32 value for the type of this attribute (translate with the type map)
					int16 				int16 value for the length of this attribute
					int32 				int32 value for the mod/length of this attribute
					int16 				int16 value for 0 = text, 1 = binary ALWAYS 0
		 */
		int offset = 0;

		// first, get number of fields, then determine all the types of the data fields
		short numFields = rowHeader.getShort(offset);
		offset += 2;

		for (short i = 0; i < numFields; ++i)
		{
			// decode the string into characters
			StringBuilder sb = new StringBuilder();
			int subOffset = 0;
			while (true)
			{
				// Name bytes run up to a zero byte. sb only counts them; the bytes are then
				// decoded as UTF-8, so multi-byte names are kept whole.
				char c = (char)rowHeader.array()[offset + subOffset];
				if (c == 0) break;
				sb.append(c);
				++subOffset;
			}	

			byte[] nameBytes = new byte[sb.length()];
			for (int j = 0; j < sb.length(); ++j)
			{
				nameBytes[j] = rowHeader.array()[offset+j];
			}
			String name = null;
			try {
				name = new String(nameBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// skip the name and its null terminator
			offset += nameBytes.length + 1;
			// The 4 and 2 bytes skipped here are the two unused header fields.
			offset += 4;
			offset += 2;
			// do not use in Ncluster.

			int dataTypeOid = rowHeader.getInt(offset);
			offset += 4;
			short dataTypeSize16 = rowHeader.getShort(offset);
			offset += 2;
			int dataTypeSize32 = dataTypeSize16;
			int typeMod = rowHeader.getInt(offset);
			offset += 4;
			// This runs for every column, even when no DSI columns are made, so a column's index
			// in columnsPS_ matches its index in the row.
			NClusterSettings.TypeInfo psTypeInfo = addPSColumnInfo(dataTypeOid);

			short format = rowHeader.getShort(offset);
			assert(0 == format);
			offset += 2;

			if (inCreateDSIColumns)
			{
				addDSIColumnInfo(name, psTypeInfo, dataTypeOid, dataTypeSize32, typeMod);
			}
		}	
		// Sets up the offset cache for the first row.
		clearCurrentRowCache();
	}

	private NClusterSettings.TypeInfo addPSColumnInfo(int inPsTypeId) throws ErrorException {

		NClusterSettings.TypeInfo info = settings_.connectionSettings_.typeMap_.get(inPsTypeId);

		if (info == null)
		{
			// Oids absent from typeMap_ use the 705 entry that getTypeMappings adds.
			info = settings_.connectionSettings_.typeMap_.get(705);
		}
		columnsPS_.add(info);
		return info;
	}

	private void addDSIColumnInfo(String inColumnName, NClusterSettings.TypeInfo inTypeInfo, int inPsType, int inTypeSize, int typeMod) throws ErrorException {
		// Create the type metadata.
		TypeMetadata typeMeta = TypeMetadata.createTypeMetadata(inTypeInfo.sqlType_);
		typeMeta.setTypeName(inTypeInfo.name_);

		// wrap type metadata in column metadata.
		AsterColumnMetadata colMeta = new AsterColumnMetadata(typeMeta);
		colMeta.setLabel(inColumnName);
		colMeta.setName(colMeta.getLabel());
		colMeta.setCaseSensitive(NClusterTypeUtilities.isCaseSensitive(inPsType));
		colMeta.setUpdatable(Updatable.READ_ONLY);
		colMeta.setDisplaySize(NClusterTypeUtilities.getDisplaySize(inPsType, typeMod));

		// Character and binary types set a column length, interval types set an interval
		// precision, and all others set precision and scale narrowed to short.
		if (TypeUtilities.isCharacterOrBinaryType(inTypeInfo.sqlType_)) {
			try {
				colMeta.setColumnLength(NClusterTypeUtilities.getPrecision(inPsType, typeMod));
			} catch (NumericOverflowException e) {
				throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
			}
		} else if (TypeUtilities.isIntervalType(inTypeInfo.sqlType_)) {
			typeMeta.setIntervalPrecision(NClusterTypeUtilities.getPrecision(inPsType, typeMod));	
		} else {
			typeMeta.setPrecision((short)NClusterTypeUtilities.getPrecision(inPsType, typeMod));
			typeMeta.setScale((short)NClusterTypeUtilities.getScale(inPsType, typeMod));
		}
		colMeta.setNullable(Nullable.NULLABLE);

		// add the column metadata to the list
		columns_.add(colMeta);
	}

	private boolean getCharColumn(short inColumn, DataWrapper inData, long inOffset, long inMaxSize, java.nio.ByteBuffer inRowData) throws ErrorException {

		Ref<Boolean> isNull = new Ref<Boolean>(false);
		byte[] column = getChar(inColumn, inRowData, isNull);

		if (true == isNull.val()) { 
			inData.setNull(inData.getType());
			return false;
		}
		String str = null;
		try {
			str = new String (column, "UTF-8");
		} catch (Exception e) {
			throw new MuleException(e);
		}
		DataWrapper carrier = new DataWrapper();  // containing VARCHAR value
		boolean ret = DSITypeUtilities.outputVarCharStringData(str, carrier, inOffset, inMaxSize);
		assert(Types.VARCHAR == carrier.getType());

		try {
			str = carrier.getVarChar();
		} catch (IncorrectTypeException e) {
			assert(false);
		}

		switch (inData.getType()) {
		case Types.BIT:
			inData.setChar(str); break;
		case Types.CHAR:
			inData.setChar(str); break;
		case Types.VARCHAR:
			inData.setVarChar(str); break;
		case Types.LONGVARCHAR:
			inData.setLongVarChar(str); break;
		default:
			assert(false); break;
		}
		return ret;		
	}
	private boolean getWCharColumn(short inColumn, DataWrapper inData, long inOffset, long inMaxSize, java.nio.ByteBuffer inRowData) throws ErrorException {
		Ref<Boolean> isNull = new Ref<Boolean>(false);
		byte[] column = getChar(inColumn, inRowData, isNull);

		if (true == isNull.val()) { 
			inData.setNull(inData.getType());
			return false;
		}
		String str = null;
		try {
			str = new String (column, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new MuleException(e);
		}
		DataWrapper carrier = new DataWrapper();  // containing VARCHAR value
		boolean ret = DSITypeUtilities.outputVarCharStringData(str, carrier, inOffset, inMaxSize);
		assert(Types.VARCHAR == carrier.getType());

		try {
			str = carrier.getVarChar();
		} catch (IncorrectTypeException e) {
			assert(false);
		}
		switch (inData.getType()) {
		case Types.NCHAR:
			inData.setChar(str); break;
		case Types.NVARCHAR:
			inData.setVarChar(str); break;
		case Types.LONGNVARCHAR:
			inData.setLongVarChar(str); break;
		case Types.BIT:
			inData.setChar(str); break;
		case Types.VARBINARY:
			inData.setVarChar(str); break;
		default:
			assert(false); break;
		}		
		return ret;		
	}

	private boolean getInt16Column(short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {
		Ref<Boolean> isNull = new Ref<Boolean>(false);
		short val = getInt16(inColumn, inRowData, isNull);

		if (false == isNull.val())
		{
			inData.setSmallInt(val);
		} else inData.setNull(Types.SMALLINT);
		return false;		
	}

	private boolean getInt32Column(short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {
		Ref<Boolean> isNull = new Ref<Boolean>(false);
		int val = getInt32(inColumn, inRowData, isNull);

		if (true == isNull.val())
		{
			inData.setNull(Types.INTEGER);
		} else inData.setInteger(val);
		return false;		
	}

	private boolean getInt64Column(short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {
		Ref<Boolean> isNull = new Ref<Boolean>(false);
		long val = getInt64(inColumn, inRowData, isNull);

		if (true == isNull.val())
		{
			inData.setNull(Types.BIGINT);
		} else inData.setBigInt(val);
		return false;		
	}

	private boolean getSingleColumn(short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {
		Ref<Boolean> isNull = new Ref<Boolean>(false);
		float val = getSingle(inColumn, inRowData, isNull);

		if (true == isNull.val())
		{
			inData.setNull(Types.FLOAT);
		} else inData.setFloat(val);
		return false;		
	}

	private boolean getDoubleColumn (short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {
		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen)
		{ 
			inData.setNull(inData.getType());
			return false;
		}

		// decode the string into characters
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colLen; ++i)
		{
			char c = (char)inRowData.array()[offset + SIZE_INT32 + i];
			sb.append(c);
		}				
		String strData = sb.toString();

		assert((Types.DOUBLE == inData.getType()) || (Types.FLOAT == inData.getType()));

		double val = NumberConverter.toDouble(strData);

		switch(inData.getType()) {
		case Types.FLOAT:
			inData.setFloat(val);
			break;
		case Types.DOUBLE:
			inData.setDouble(val);
			break;
		default:
			assert(false);
			break;
		}
		return false;		
	}

	private boolean getBooleanColumn (short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {
		Ref<Boolean> isNull = new Ref<Boolean>(false);
		boolean val = getBoolean(inColumn, inRowData, isNull);

		if (true == isNull.val()) {
			inData.setNull(Types.BOOLEAN);
		} else inData.setBit(val);
		return false;		
	}

	private boolean getBinaryColumn(short inColumn, DataWrapper inData, long inOffset, long inMaxSize, java.nio.ByteBuffer inRowData) {
		Ref<Boolean> isNull = new Ref<Boolean>(false);
		byte[] column = getEncodedBinary(inColumn, inRowData, isNull);

		if (true == isNull.val()) {
			inData.setNull(inData.getType());
			return false;
		}

		// first counts decoded bytes and second indexes the escaped text. An inMaxSize of -1 below
		// means no limit.
		Pair<Long,Long  /*i, j*/> binaryOffset = new Pair<Long,Long>((long)0,(long) 0);		


		// see if I have already decoded to this offset
		Pair<Long,Long> item= binaryOffsets_.get(inColumn);
		// A pair cached by an earlier call on this column is reused only if it has not passed
		// inOffset. Otherwise decoding restarts at 0.
		if (null != item && item.first() <= inOffset) {
			binaryOffset = item;
		}

		// decode to this offset
		while (binaryOffset.first() < inOffset && binaryOffset.second() < column.length)
		{
			// To skip to inOffset, a plain byte takes 1 char. A backslash followed by a backslash
			// takes 2. A backslash followed by anything else takes 4, counting the three octal
			// digits.
			if (column[(int) binaryOffset.second().longValue()] != '\\')
			{
				binaryOffset.secondIs(binaryOffset.second() + 1);
			}
			else
			{
				if (column[(int) binaryOffset.second().longValue()+1] != '\\')
				{
					binaryOffset.secondIs(binaryOffset.second() + 4);
				}
				else
				{
					binaryOffset.secondIs(binaryOffset.second() + 2);
				}
			}
			binaryOffset.firstIs(binaryOffset.first() +1);
		}


		// decode the escaped string into an array of bytes,
		// copying up to 'maxSize' bytes starting at 'offset'

		ByteArrayOutputStream decodeBuffer= new ByteArrayOutputStream();

		// offset maps to 'i', maxSize maps to 'j'
		while ((binaryOffset.first() - inOffset < inMaxSize || -1 == inMaxSize) && binaryOffset.second() < column.length)
		{
			if (column[(int) binaryOffset.second().longValue()] != '\\')
			{
				decodeBuffer.write(column[(int) binaryOffset.second().longValue()]);
				binaryOffset.secondIs(binaryOffset.second() + 1);
			}
			else
			{
				// we ignore the case where we have an ill-formed octal string
				if (column[(int) binaryOffset.second().longValue() + 1] != '\\') 
				{
					// Three octal digits give one byte: \101 is 1*64 + 0*8 + 1 = 65.
					byte pow2 = (byte) (column[(int) binaryOffset.second().longValue()+1] - '0');
					byte pow1 = (byte) (column[(int) binaryOffset.second().longValue()+2] - '0');
					byte pow0 = (byte) (column[(int) binaryOffset.second().longValue()+3] - '0');
					decodeBuffer.write((pow2 * 64) + (pow1 * 8) + pow0);
					binaryOffset.secondIs(binaryOffset.second() + 4);
				}
				else
				{
					binaryOffset.secondIs(binaryOffset.second() + 2);
					decodeBuffer.write('\\');
				}
			}
			binaryOffset.firstIs(binaryOffset.first()+1);
		}

		// set the decoded bytes, then store this offset for decoding the next value from the cached offset
		switch(inData.getType()) {
		case Types.BINARY:
			inData.setBinary(decodeBuffer.toByteArray()); break;
		case Types.VARBINARY:
			inData.setVarBinary(decodeBuffer.toByteArray()); break;
		case Types.LONGVARBINARY:
			inData.setLongVarBinary(decodeBuffer.toByteArray()); break;
		default:
			break;
		}
		// The pair is stored so a later call with a higher inOffset resumes here instead of
		// rescanning from the start.
		binaryOffsets_.put(inColumn, binaryOffset);
		// True while escaped text remains, so more bytes can still be read.
		return (binaryOffset.second() < column.length); 
	}

	private boolean getNumericColumn(short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {

		int offset = getColumnOffset(inColumn, inRowData);
		int colLen = inRowData.getInt(offset);

		if (PS_NULL_DATA == colLen) {
			inData.setNull(inData.getType());
			return false;
		}

		// decode the string into characters
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colLen; ++i)
		{
			char c = (char)inRowData.array()[offset + SIZE_INT32 + i];
			sb.append(c);
		}				
		String strData = sb.toString();
		
		assert((Types.NUMERIC == inData.getType()) || (Types.DECIMAL == inData.getType()));

		switch(inData.getType()) {
		   case Types.NUMERIC:
	            // A scale of -1 keeps the text's own scale, so "1.50" gives scale 2.
	            inData.setNumeric(NumberConverter.toBigDecimal(strData, -1));
	            break;
		   case Types.DECIMAL:
	            inData.setDecimal(NumberConverter.toBigDecimal(strData, -1));
	            break;
		   default:
			   break;
		}

		return false;		
	}

	private boolean getDateColumn(short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {
		Ref<Boolean> isNull = new Ref<Boolean>(false);

		byte[] column = getChar(inColumn, inRowData, isNull);

		if (true == isNull.val()) { 
			inData.setNull(inData.getType());
			return false;
		}

		String str  = null;
		try {
			str = new String(column, "UTF-8");
			// Any failure to decode or parse the date is thrown as a MuleException.
			java.sql.Date date = TimestampUtils.toDate(null, str);
			inData.setDate(date);
		} catch (Exception e) {
			throw new MuleException(e);
		}
		return false;		
	}

	private boolean getTimeColumn(short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {

		Ref<Boolean> isNull = new Ref<Boolean>(false);
		byte[] column = getChar(inColumn, inRowData, isNull);

		if (true == isNull.val()) {
			inData.setNull(inData.getType());
			return false;
		}

		String str = null;
		try {
			str = new String(column, "UTF-8");
		} catch (Exception e) {
			throw new MuleException(e);
		}

		Time t;
		try {
			t = TimestampUtils.toTime(null, str);
			inData.setTime(t);
		} catch (SQLException e) {
			throw new MuleException(e);
		}
		return false;		
	}
	private boolean getTimestampColumn(short inColumn, DataWrapper inData, java.nio.ByteBuffer inRowData) throws ErrorException {
		Ref<Boolean> isNull = new Ref<Boolean>(false);
		byte[] column = getChar(inColumn, inRowData, isNull);

		if (true == isNull.val()) {
			inData.setNull(inData.getType());
			return false;
		}

		String str = null;
		try {
			str = new String(column, "UTF-8");
		} catch (Exception e) {
			throw new MuleException(e);
		}

		Timestamp t = null;
		try {
			t = TimestampUtils.toTimestamp(null, str);
			inData.setTimestamp(t);
		} catch (SQLException e) {
			throw new MuleException(e);
		}
		return false;		
	}

	/*
    -----------------------------------------------------------------------------
    Name: int getColumnOffset
    Desc: returns the byte offset of the requested column in the row data,
           caching the offsets of the columns scanned on the way
    -----------------------------------------------------------------------------
	 */		
	private int getColumnOffset(short inColumn, java.nio.ByteBuffer inRowData) {

		// Cached offsets point at a column's 4-byte length. Only columns up to
		// highestColumnCached_ are answered from the cache.
		if (highestColumnCached_ >= inColumn) {
			return columnOffsetCache_.get(inColumn);
		}

		int byteIndex = 0;
		short numFields = inRowData.getShort(byteIndex);
		// advance over number of fields
		byteIndex += 2;
		short i = 0;
		// Scanning resumes from the highest cached column instead of the row start.
		if (highestColumnCached_ >= 0) {
			byteIndex = columnOffsetCache_.get(highestColumnCached_);
			i =  highestColumnCached_;
		}
		for ( ; i < inColumn && i < numFields; ++i)
		{

			if (i < columnOffsetCache_.size()) {
				columnOffsetCache_.set(i, byteIndex);
			} else {
				columnOffsetCache_.add(byteIndex);
			}
			// A null column has no data bytes after its length. For example, column 0 at offset 2
			// with length 3 puts column 1 at 2 + 4 + 3 = 9.
			int colLen = inRowData.getInt(byteIndex);
			if (PS_NULL_DATA == colLen) colLen = 0;

			// skip the 4-byte length and the column data
			byteIndex += SIZE_INT32 + colLen;
		}
		// Every column up to inColumn now has its offset cached.
		highestColumnCached_ = inColumn;
		// set this number as the last offset
		if (inColumn < columnOffsetCache_.size()) {
			columnOffsetCache_.set(inColumn, byteIndex);
		} else {
			columnOffsetCache_.add(byteIndex);
		}
		return byteIndex;
	}

	private static void populateKnownTypeMap() {
		s_knownTypeMap.put(16		, Types.BOOLEAN); // FOR 'BOOL'
		s_knownTypeMap.put(17		, Types.BINARY); // FOR 'BYTEA'
		s_knownTypeMap.put(20		, Types.BIGINT); // FOR 'INT8'
		s_knownTypeMap.put(21		, Types.SMALLINT); // FOR 'INT2'
		s_knownTypeMap.put(23		, Types.INTEGER); // FOR 'INT4'
		s_knownTypeMap.put(25		, Types.LONGVARCHAR); // FOR 'TEXT'
		s_knownTypeMap.put(700		, Types.REAL); // FOR 'FLOAT4'
		s_knownTypeMap.put(701		, Types.DOUBLE); // FOR 'FLOAT8'
		s_knownTypeMap.put(1042		, Types.CHAR); // FOR 'BPCHAR'
		s_knownTypeMap.put(1043		, Types.VARCHAR); // FOR 'VARCHAR'
		s_knownTypeMap.put(1082		, Types.DATE); // FOR 'DATE'
		s_knownTypeMap.put(1083		, Types.TIME); // FOR 'TIME'
		s_knownTypeMap.put(1114		, Types.TIMESTAMP); // FOR 'TIMESTAMP'
		s_knownTypeMap.put(1184		, Types.TIMESTAMP); // FOR 'TIMESTAMPTZ'
		s_knownTypeMap.put(1266		, Types.TIME); // FOR 'TIMETZ'
		s_knownTypeMap.put(1186		, Types.VARCHAR); // FOR 'INTERVAL'
		s_knownTypeMap.put(1560		, Types.CHAR); // For 'BIT'
		s_knownTypeMap.put(1562		, Types.VARBINARY); // FOR 'VARBIT'
		s_knownTypeMap.put(1700		, Types.NUMERIC); // FOR 'NUMERIC'
		s_knownTypeMap.put(2950		, Types.VARCHAR); // For 'UUID'
		s_knownTypeMap.put(705		, Types.VARCHAR); // FOR 'UNKNOWN'
	}
}
