/*
 * Turns a database server's text-encoded result data into typed driver values. The static
 * getTypeMappings reads the server's type catalog through Mule and fills the connection's type map
 * and length adjustments. decodeRowCount reads the trailing number of a command tag. An instance
 * decodes a row header into one TypeInfo per column, and optionally into column metadata.
 * getColumn then dispatches on the caller's requested SQL type to readers that find a column's
 * length-prefixed bytes in a row buffer through a per-row offset cache and convert them. The
 * offset cache and the binary read positions describe one row, and clearCurrentRowCache resets
 * them.
 */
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
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

/**
 * An instance is bound to one row header. Its column list is fixed at construction, while the
 * offset and binary caches describe whichever row buffer is currently being read.
 */
public class PSDecoder
{
    
    
    
    
    /**
     * Runs the server's type catalog query and records one TypeInfo per returned type in the
     * connection's typeMap_, keyed by type id. Some types also get a fixed data length in
     * lenAdjustTypeMap_. Because the method is static synchronized, concurrent callers are
     * serialized, which also guards the one-time fill of the shared s_knownTypeMap.
     */
    public static synchronized void getTypeMappings(
        NClusterSettings.StatementSettings stmtSettings) throws ErrorException
    {
        // The caller must supply statement settings, because both the Mule context and the
        // connection maps come from them.
        assert (null != stmtSettings);
        // The known-type map is filled lazily, only by the first caller; later calls reuse it.
        if (s_knownTypeMap.isEmpty()) {
            populateKnownTypeMap();
        }

        stmtSettings.connectionSettings_.logger_.logDebug("ElteTix", "PSDecoder", "GetTypeMappings", "ENTER MULE: dataTypes");
        Mule.MuleErrorInfo errInfo = null;
        try {
            // Any exception thrown by the call becomes AD_DATA_ERROR. A call that returns but
            // reports failure raises a MuleException carrying its error info.
            errInfo = Mule.dataTypes(stmtSettings.muleStatementContext_);
        }
        catch (Exception e) {
            throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
        }
        stmtSettings.connectionSettings_.logger_.logDebug("ElteTix", "PSDecoder", "GetTypeMappings", "EXIT MULE: dataTypes");

        if (!Mule.isSuccess(errInfo)) {
            throw new MuleException(errInfo);
        }

        

        // These scratch variables are reused for every fetched row, and nameLen holds the length
        // of whichever field is being read.
        int typeID = 0;
        String typeIDstr = null;
        int typeDataLen = 0;
        String typeDataLenStr = null;
        int nameLen = 0;
        String name = null;

        NClusterSettings.TypeInfo typeInfo = null;
        Mule.MuleFetchRet fetchRet = null;
        do {
            stmtSettings.connectionSettings_.logger_.logDebug("ElteTix", "PSDecoder", "GetTypeMappings", "ENTER MULE: fetch");
            try {
                // Each fetch asks for up to Integer.MAX_VALUE rows, and the do-while keeps
                // fetching batches until endOfData_ is set.
                fetchRet = Mule.fetch(stmtSettings.muleStatementContext_, Integer.MAX_VALUE);
            }
            catch (Exception e) {
                throw new MuleException(e);
            }
            stmtSettings.connectionSettings_.logger_.logDebug("ElteTix", "PSDecoder", "GetTypeMappings", "EXIT MULE: fetch");
            if (!Mule.isSuccess(fetchRet.errInfo_)) {
                throw new MuleException(fetchRet.errInfo_);
            }

            // Each row holds three length-prefixed strings: type id, type name and data length.
            for (ByteBuffer row : fetchRet.results_) {
                // Offsets index the buffer's backing array from zero. The row starts with an int16
                // field count, which is expected to be 3.
                int offset = 0;
                assert (3 == row.getShort(offset));
                offset += SIZE_INT16;

                
                // Each field is an int32 byte length followed by that many UTF-8 bytes. The first
                // field is the type id as text.
                nameLen = row.getInt(offset);
                offset += SIZE_INT32;
                try {
                    typeIDstr = new String(row.array(), offset, nameLen, "UTF-8");
                }
                catch (Exception e) {
                    throw new MuleException(e);
                }
                offset += nameLen;

                
                nameLen = row.getInt(offset);
                offset += SIZE_INT32;
                try {
                    name = new String(row.array(), offset, nameLen, "UTF-8");
                }
                catch (Exception e) {
                    throw new MuleException(e);
                }
                offset += nameLen;

                
                nameLen = row.getInt(offset);
                offset += SIZE_INT32;
                try {
                    typeDataLenStr = new String(row.array(), offset, nameLen, "UTF-8");
                }
                catch (Exception e) {
                    throw new MuleException(e);
                }

                // The type id and the data length both arrive as text and are parsed here. For
                // example, the strings "23" and "4" become 23 and 4.
                typeID = NumberConverter.toInt(typeIDstr);
                typeDataLen = NumberConverter.toInt(typeDataLenStr);

                // Ids found in s_knownTypeMap get that SQL type. Any other id falls to the else
                // branch and is treated as an unknown type.
                Integer sqlType = s_knownTypeMap.get(typeID);                
                if (null != sqlType) {
                    
                    // The decimal flag is applied first and the double flag second. With both
                    // flags set, NUMERIC becomes DECIMAL and then DOUBLE, so DOUBLE wins.
                    if (sqlType == Types.NUMERIC && stmtSettings.connectionSettings_.numericAsDecimal_) {
                        
                        sqlType = Types.DECIMAL;
                    }
                    if ((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) && stmtSettings.connectionSettings_.numericAsDouble_) {
                        
                        sqlType = Types.DOUBLE;
                    }
                    // Type id 17, which the known map makes BINARY, is reported as VARCHAR when
                    // byteaAsVarchar_ is set.
                    if (typeID == 17  && stmtSettings.connectionSettings_.byteaAsVarchar_) {
                        
                        sqlType = Types.VARCHAR;
                    }
                    boolean hasTZdata = false;
                    
                    
                    // Ids 1266 and 1184 are flagged hasTZdata_ and get fixed lengths of 25 and 35.
                    // Id 2950 gets 36. Each fixed length replaces the catalog's value and is also
                    // recorded in lenAdjustTypeMap_, while other known types keep the catalog
                    // length.
                    if (1266 == typeID || 1184 == typeID) {
                        
                        
                        
                        hasTZdata = true;
                        if (1266 == typeID) {
                            stmtSettings.connectionSettings_.lenAdjustTypeMap_.put(typeID, 25);
                            typeDataLen = 25;
                        } else {
                            stmtSettings.connectionSettings_.lenAdjustTypeMap_.put(typeID, 35);
                            typeDataLen = 35;
                        }
                    } else if (2950 == typeID) {
                        stmtSettings.connectionSettings_.lenAdjustTypeMap_.put(typeID, 36);
                        typeDataLen = 36;
                    }

                    // A fresh TypeInfo is built per row and put under its id, so a repeated id
                    // keeps the last row's entry.
                    typeInfo = new NClusterSettings.TypeInfo();
                    typeInfo.name_ = name;
                    typeInfo.dataLength_ = typeDataLen;
                    typeInfo.sqlType_ = sqlType;
                    typeInfo.isUnknown_ = false;
                    typeInfo.hasTZdata_ = hasTZdata;
                    stmtSettings.connectionSettings_.typeMap_.put(typeID, typeInfo);
                }
                else {
                    

                    
                    
                    // Unknown types named ip4 and ip4range get fixed lengths of 15 and 32,
                    // recorded in lenAdjustTypeMap_. Any other unknown type keeps the catalog
                    // length. Every unknown type is exposed as VARCHAR with isUnknown_ set.
                    if (name.equals("ip4")) {
                        typeDataLen = 15;
                        stmtSettings.connectionSettings_.lenAdjustTypeMap_.put(typeID, typeDataLen);
                    }
                    else if (name.equals("ip4range")) {
                        typeDataLen = 32;
                        stmtSettings.connectionSettings_.lenAdjustTypeMap_.put(typeID, typeDataLen);
                    }
                    typeInfo = new NClusterSettings.TypeInfo();
                    typeInfo.name_ = name;
                    typeInfo.dataLength_ = typeDataLen;
                    typeInfo.sqlType_ = Types.VARCHAR;
                    typeInfo.isUnknown_ = true;
                    typeInfo.hasTZdata_ = false;
                    stmtSettings.connectionSettings_.typeMap_.put(typeID, typeInfo);
                }
            }
        } while (!fetchRet.endOfData_);

        
        // This entry is written after all fetched rows, so it replaces whatever the catalog
        // produced for id 705. addPSColumnInfo falls back to it for any id missing from typeMap_.
        typeInfo = new NClusterSettings.TypeInfo();
        typeInfo.name_ = "unknown";
        typeInfo.dataLength_ = -1;
        typeInfo.sqlType_ = Types.VARCHAR;
        typeInfo.isUnknown_ = true;
        typeInfo.hasTZdata_ = false;
        stmtSettings.connectionSettings_.typeMap_.put(705, typeInfo);
    }

    /**
     * Returns the number after the last space of a command tag. Returns 0 when that token is empty
     * or does not start with a digit, and -1 when there is no token to read.
     */
    public static long decodeRowCount(String command) throws ErrorException
    {
        // A null command yields -1.
        if (null == command) {

            return -1;
        }

        
        
        String cmd = command;
        long rowCount = 0;
        int delimeterChar = ' ';

        
        // The row count is the last space-separated token of the command tag.
        int rowCountIndex = cmd.lastIndexOf(delimeterChar);
        if (-1 != rowCountIndex) {
            try {
                
                String lastChunk = cmd.substring(rowCountIndex + 1);
                // A command ending in a space, such as "X ", leaves an empty last token and yields
                // 0.
                if (lastChunk.equals("")) {
                    

                    rowCount = 0;
                }
                else {
                    // Only the first character is checked. For "SHOW ALL" the token "ALL" starts
                    // with a letter, so the count is 0.
                    Character firstChar = new Character(lastChunk.charAt(0));
                    if (!Character.isDigit(firstChar.charValue())) {
                        
                        
                        rowCount = 0;
                    }
                    else {
                        // The whole token is parsed. For example, "INSERT 0 7" gives 7 and "UPDATE
                        // 12" gives 12.
                        rowCount = NumberConverter.toLong(cmd.substring(rowCountIndex + 1));
                    }
                }
            }
            catch (NumberFormatException e) {
                
                
                // A token that starts with a digit but fails to parse yields -1.
                return -1;
            }
        }
        else {
            

            // A command with no space at all, such as "BEGIN", yields -1.
            return -1;
        }
        return rowCount;
    }

    
    /**
     * Uses login=false, so no column metadata is built and getColumns stays empty.
     */
    public PSDecoder( ByteBuffer rowHeader, NClusterSettings.StatementSettings stmtSettings) throws ErrorException
    {
        this( rowHeader, stmtSettings, false);
    }
        
    /**
     * settings_ must be assigned before decodeRowHeader runs, because addPSColumnInfo reads the
     * connection's typeMap_ through it.
     */
    public PSDecoder( ByteBuffer rowHeader, NClusterSettings.StatementSettings stmtSettings, boolean login) throws ErrorException
    {
        settings_ = stmtSettings;
        decodeRowHeader(rowHeader, login);
    }

    /**
     * Drops every cached column offset and binary resume position. This is needed before reading
     * another row buffer with the same decoder, since the cached values point into the previous
     * row.
     */
    public void clearCurrentRowCache()
    {
        

        binaryOffsets_.clear();
        columnOffsetCache_.clear();
        // Index 0 gets a placeholder. With highestColumnCached_ at -1, the next getColumnOffset
        // call overwrites index 0 before reading it.
        columnOffsetCache_.add(columnsPS_.size());
        highestColumnCached_ = -1;
    }

    /**
     * Dispatches on the type requested in dataWrapper, not on the column's own type. Only the
     * character and binary readers use offset and maxRead; they return true when part of the value
     * is still unread. Fixed-size readers always return false.
     */
    public boolean getColumn( short columnNumber, DataWrapper dataWrapper, long offset, long maxRead, ByteBuffer currentRow) throws ErrorException
    {

        
        
        // Column numbers at or past the header's column count raise AD_INVALID_COLUMN_INDEX before
        // any row bytes are touched.
        checkColumnNumber(columnNumber);

        switch (dataWrapper.getType()) {
            case Types.BIGINT:
                return getInt64Column( columnNumber, dataWrapper, currentRow);

            case Types.INTEGER:
                return getInt32Column( columnNumber, dataWrapper, currentRow);

            case Types.SMALLINT:
                return getInt16Column( columnNumber, dataWrapper, currentRow);

            case Types.TIMESTAMP:
                return getTimestampColumn( columnNumber, dataWrapper, currentRow);

            case Types.TIME:
                return getTimeColumn( columnNumber, dataWrapper, currentRow);

            case Types.DATE:
                return getDateColumn( columnNumber, dataWrapper, currentRow);
            

            case Types.BOOLEAN:
                return getBooleanColumn( columnNumber, dataWrapper, currentRow);
            

            case Types.REAL:
                return getSingleColumn( columnNumber, dataWrapper, currentRow);

            case Types.FLOAT:
            case Types.DOUBLE:
                return getDoubleColumn( columnNumber, dataWrapper, currentRow);
            

            case Types.BINARY:
            case Types.LONGVARBINARY:
                return getBinaryColumn( columnNumber, dataWrapper, offset, maxRead, currentRow);

            case Types.DECIMAL:
            case Types.NUMERIC:
                return getNumericColumn( columnNumber, dataWrapper, currentRow);

            case Types.CHAR:
                return getCharColumn( columnNumber, dataWrapper, offset, maxRead, currentRow);

            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                
                
                
                
                return getCharColumn( columnNumber, dataWrapper, offset, maxRead, currentRow);

            // BIT and VARBINARY requests go through the text reader, so these values are delivered
            // as the column's decoded string.
            case Types.BIT:
            case Types.VARBINARY:
                return getWCharColumn( columnNumber, dataWrapper, offset, maxRead, currentRow);

            case Types.NCHAR:
                return getWCharColumn( columnNumber, dataWrapper, offset, maxRead, currentRow);

            case Types.NVARCHAR:
                return getWCharColumn( columnNumber, dataWrapper, offset, maxRead, currentRow);

            case Types.LONGNVARCHAR:
                return getWCharColumn( columnNumber, dataWrapper, offset, maxRead, currentRow);
        }

        

        // Any requested type not listed above raises AD_UNKNOWN_DATA_TYPE, naming the numeric type
        // code.
        Integer sqlType = new Integer(dataWrapper.getType());
        throw new NClusterException(NClusterMessageKey.AD_UNKNOWN_DATA_TYPE.name(), new String[] { sqlType.toString() });

    }

    /**
     * Returns the field's own vector. It is filled only when the decoder was built with
     * login=true.
     */
    public Vector<ColumnMetadata> getColumns()
    {
        return columns_;
    }

    
    /**
     * Reads the column's int32 length. PS_NULL_DATA sets isNull and returns 0. Otherwise each byte
     * is cast to one char and the text is parsed, so a length of 3 with bytes "-12" gives -12.
     */
    public short getInt16( short col, ByteBuffer currentRow, Ref<Boolean> isNull) throws ErrorException
    {
        int currentOffset = getColumnOffset( col, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset);
        if (PS_NULL_DATA == columnValueLen) {
            isNull.valIs(true);
            return 0;
        }
        else {
            isNull.valIs(false);
        }

        currentOffset += SIZE_INT32; 
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < columnValueLen; i++) {
            value.append((char)(currentRow.array()[currentOffset + i]));
        }
        return NumberConverter.toShort(value.toString());
    }

    /**
     * Uses the same length-prefixed text decoding as getInt16, parsed to an int.
     */
    public int getInt32( short col, ByteBuffer currentRow, Ref<Boolean> isNull) throws ErrorException
    {
        int currentOffset = getColumnOffset( col, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset);
        if (PS_NULL_DATA == columnValueLen) {
            isNull.valIs(true);
            return 0;
        }
        else {
            isNull.valIs(false);
        }

        currentOffset += SIZE_INT32; 
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < columnValueLen; i++) {
            value.append((char)(currentRow.array()[currentOffset + i]));
        }
        return NumberConverter.toInt(value.toString());
    }

    /**
     * Uses the same length-prefixed text decoding as getInt16, parsed to a long.
     */
    public long getInt64( short col, ByteBuffer currentRow, Ref<Boolean> isNull) throws ErrorException
    {
        int currentOffset = getColumnOffset( col, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset);
        if (PS_NULL_DATA == columnValueLen) {
            isNull.valIs(true);
            return 0;
        }
        else {
            isNull.valIs(false);
        }

        currentOffset += SIZE_INT32; 
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < columnValueLen; i++) {
            value.append((char)(currentRow.array()[currentOffset + i]));
        }
        return NumberConverter.toLong(value.toString());
    }

    /**
     * Uses the same length-prefixed text decoding as getInt16, parsed to a float. A null value
     * returns 0f.
     */
    public float getSingle( short col, ByteBuffer currentRow, Ref<Boolean> isNull) throws ErrorException
    {
        int currentOffset = getColumnOffset( col, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset);
        if (PS_NULL_DATA == columnValueLen) {
            isNull.valIs(true);
            return 0f;
        }
        else {
            isNull.valIs(false);
        }

        currentOffset += SIZE_INT32; 
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < columnValueLen; i++) {
            value.append((char)(currentRow.array()[currentOffset + i]));
        }
        return NumberConverter.toFloat(value.toString());
    }

    /**
     * Uses the same length-prefixed text decoding as getInt16, parsed to a double. A null value
     * returns 0d.
     */
    public double getDouble( short col, ByteBuffer currentRow, Ref<Boolean> isNull) throws ErrorException
    {
        int currentOffset = getColumnOffset( col, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset);
        if (PS_NULL_DATA == columnValueLen) {
            isNull.valIs(true);
            return 0d;
        }
        else {
            isNull.valIs(false);
        }

        currentOffset += SIZE_INT32; 
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < columnValueLen; i++) {
            value.append((char)(currentRow.array()[currentOffset + i]));
        }
        return NumberConverter.toDouble(value.toString());
    }

    /**
     * Expects a single-character value and maps it to true or false. A null column sets isNull and
     * returns false.
     */
    public boolean getBoolean( short col, ByteBuffer currentRow, Ref<Boolean> isNull) throws ErrorException
    {
        int currentOffset = getColumnOffset( col, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset);
        if (PS_NULL_DATA == columnValueLen) {
            isNull.valIs(true);
            return false;
        }

        // A non-null value must be exactly one byte long; any other length raises AD_CONV_ERROR.
        if (1 != columnValueLen) {
            
            
            throw new NClusterException(NClusterMessageKey.AD_CONV_ERROR.name());
        }
        else {
            isNull.valIs(false);
        }

        currentOffset += SIZE_INT32; 
        // Matching is case-sensitive: '1', 't' and 'y' are true, and '0', 'f' and 'n' are false.
        // Any other byte, such as 'T', raises AD_CONV_ERROR.
        switch ((char)currentRow.get(currentOffset)) {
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

    /**
     * Copies the column's raw bytes, skipping the length prefix, without decoding them. Callers
     * turn the bytes into strings or dates. A null column returns null.
     */
    public byte[] getChar( short col, ByteBuffer currentRow, Ref<Boolean> isNull)
    {
        int currentOffset = getColumnOffset( col, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset); 
        if (PS_NULL_DATA == columnValueLen) {
            isNull.valIs(true);
            return null;
        }
        else {
            isNull.valIs(false);
        }

        byte[] value = new byte[columnValueLen];
        System.arraycopy( currentRow.array(), currentOffset + SIZE_INT32, value, 0, columnValueLen);
        return value;
    }

    /**
     * Copies the column bytes in their escaped text form. getBinaryColumn undoes the escaping.
     */
    public byte[] getEncodedBinary( short col, ByteBuffer currentRow, Ref<Boolean> isNull)
    {

        int currentOffset = getColumnOffset( col, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset); 
        if (PS_NULL_DATA == columnValueLen) {
            isNull.valIs(true);
            return null;
        }
        else {
            isNull.valIs(false);
        }

        byte[] value = new byte[columnValueLen];
        System.arraycopy( currentRow.array(), currentOffset + SIZE_INT32, value, 0, columnValueLen);
        return value;
    }

    /**
     * Returns the SQL type recorded from the header. It reflects the mapping flags applied in
     * getTypeMappings, for example DOUBLE for a numeric column when numericAsDouble_ is set.
     */
    public int getSqlType( short col) throws ErrorException
    {
        checkColumnNumber(col);
        NClusterSettings.TypeInfo typeInfo = columnsPS_.get(col);
        int ret = typeInfo.sqlType_;
        return ret;
    }

    /**
     * Only the upper bound is compared with columnsPS_.size(), which holds the column count from
     * the header.
     */
    private void checkColumnNumber( short colNum) throws ErrorException
    {
        if (columnsPS_.size() <= colNum) {
            
            Short colNumObj = new Short(colNum);
            throw new NClusterException(NClusterMessageKey.AD_INVALID_COLUMN_INDEX.name(), new String[] { colNumObj.toString() });
        }
    }

    /**
     * The header is an int16 column count followed, per column, by a NUL-terminated name and
     * fixed-width fields. Each column's type id is resolved into columnsPS_ in header order, so a
     * column's index equals its column number.
     */
    private void decodeRowHeader( ByteBuffer currentRow, boolean login) throws ErrorException
    {
        if (null == currentRow) {
            
            
            throw new NClusterException(NClusterMessageKey.AD_INVALID_ROW_HEADER.name());
        }

        int offset = 0;
        int colcnt;

        
        
        // The column count is the first int16 of the header.
        colcnt = (int)currentRow.getShort(offset);
        offset += SIZE_INT16;

        for (short i = 0; i < colcnt; i++) {
            
            StringBuilder colName = new StringBuilder();
            // Bytes are scanned until the NUL terminator. Each byte is appended as one char, so
            // colName.length() equals the name's byte count.
            for (int nameOffset = 0; true; nameOffset++) {
                char ack = (char)(currentRow.array()[offset + nameOffset]);

                if (ack == '\0') {
                    
                    
                    
                    // The raw bytes are copied again and decoded as UTF-8, so multi-byte names
                    // come out intact instead of one char per byte.
                    byte[] colNameBytes = new byte[colName.length()];
                    for (int colNameLen = 0; colNameLen < colName.length(); colNameLen++) {
                        colNameBytes[colNameLen] = currentRow.array()[offset + colNameLen];
                    }

                    
                    
                    String colNameStr = null;
                    try {
                        colNameStr = new String(colNameBytes, "UTF-8");
                    }
                    catch (java.io.UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // This steps past the name and its terminator.
                    offset += colNameBytes.length + 1; 

                    
                    // A 4-byte field and then a 2-byte field are skipped without being read.
                    offset += 4;

                    
                    offset += 2;

                    
                    // This is the column's type id, used to look up its TypeInfo.
                    int typeOID = currentRow.getInt(offset);
                    offset += 4;

                    

                    // A 2-byte value and then a 4-byte modifier follow. colMod feeds precision,
                    // scale and display size in addDSIColumnInfo.
                    short formatCode = currentRow.getShort(offset);
                    offset += 2;

                    
                    int colMod = currentRow.getInt(offset);
                    offset += 4;

                    
                    
                    
                    
                    // Every column gets a TypeInfo here, whether or not login is set.
                    NClusterSettings.TypeInfo psTypeInfo = addPSColumnInfo(typeOID);
                    // The last 2-byte field of each column is expected to be 0 and is skipped.
                    assert(0 == currentRow.getShort(offset));
                    offset += 2;

                    // Column metadata is built only for login decoders, so other instances leave
                    // columns_ empty.
                    if (login) {
                        addDSIColumnInfo(colNameStr, psTypeInfo, typeOID, formatCode, colMod);
                    }

                    // This leaves the name scan and moves on to the next column.
                    break;
                }

                
                colName.append(ack);
            }
        }

        // Sets highestColumnCached_ to -1 and seeds the cache. Without this, the field's default
        // of 0 would send column 0 to an empty cache.
        clearCurrentRowCache();
    }

    /**
     * Looks the type id up in the connection's typeMap_, falling back to entry 705, and appends
     * the result to columnsPS_. It relies on getTypeMappings having already filled typeMap_ for
     * this connection.
     */
    private NClusterSettings.TypeInfo addPSColumnInfo( int typeOID) throws ErrorException
    {
        
        
        
        NClusterSettings.TypeInfo psTypeInfo = settings_.connectionSettings_.typeMap_.get(typeOID);

        if (null == psTypeInfo) {
            
            // Fall back to the "unknown" type entry.
            psTypeInfo = settings_.connectionSettings_.typeMap_.get(705);
        }

        columnsPS_.add(psTypeInfo);
        return psTypeInfo;
    }

    /**
     * Builds read-only column metadata from the TypeInfo's SQL type and name, plus the type id and
     * modifier taken from the header. The result is appended to columns_.
     */
    private void addDSIColumnInfo( String colName, NClusterSettings.TypeInfo typeInfo, int typeOID, int formatCode, int colMod) throws ErrorException
    {
        TypeMetadata typeMeth = TypeMetadata.createTypeMetadata(typeInfo.sqlType_);
        typeMeth.setTypeName(typeInfo.name_);
        AsterColumnMetadata columnMeta = new AsterColumnMetadata(typeMeth);
        

        columnMeta.setLabel(colName);
        // The column name is set equal to its label.
        columnMeta.setName(columnMeta.getLabel());

        

        

        // Case sensitivity and display size are derived from the type id, and display size also
        // from the modifier.
        columnMeta.setCaseSensitive(NClusterTypeUtilities.isCaseSensitive(typeOID));
        columnMeta.setUpdatable(Updatable.READ_ONLY);
        columnMeta.setDisplaySize(NClusterTypeUtilities.getDisplaySize(typeOID, colMod));

        
        
        
        
        
        // Which value is set depends on the SQL type: character and binary types get a column
        // length, interval types get an interval precision, and all other types get a precision
        // and a scale cast to short.
        if (TypeUtilities.isCharacterOrBinaryType(typeInfo.sqlType_)) {
            try {
                columnMeta.setColumnLength(NClusterTypeUtilities.getPrecision(typeOID, colMod));
            } catch (NumericOverflowException e) {
                
                
                // A length that overflows is reported as AD_DATA_ERROR.
                throw new NClusterException(NClusterMessageKey.AD_DATA_ERROR.name());
            }
        }
        else if (TypeUtilities.isIntervalType(typeInfo.sqlType_)) {
            typeMeth.setIntervalPrecision(NClusterTypeUtilities.getPrecision(typeOID, colMod));
        }
        else {
            typeMeth.setPrecision((short)NClusterTypeUtilities.getPrecision(typeOID, colMod));
            typeMeth.setScale((short)NClusterTypeUtilities.getScale(typeOID, colMod));
        }

        
        

        // Every column is reported as nullable, whatever its type.
        columnMeta.setNullable(Nullable.NULLABLE);

        columns_.add(columnMeta);
    }

    /**
     * Decodes the whole column as UTF-8 and then takes the part selected by offset and maxRead.
     * The part is stored under the requested character type. The return value tells the caller
     * whether more data remains.
     */
    private boolean getCharColumn( short columnNumber, DataWrapper dataWrapper, long offset, long maxRead, ByteBuffer currentRow) throws ErrorException
    {

        

        

        Ref<Boolean> isNull = new Ref<Boolean>(false);
        byte[] str = getChar(columnNumber, currentRow, isNull);
        

        if (isNull.val()) {
            dataWrapper.setNull(dataWrapper.getType());
            return false;
        }

        
        
        
        
        
        String temp = null;
        try {
            // Slicing happens on the decoded string, not on the raw bytes.
            temp = new String(str, "UTF-8");
        }
        catch (Exception e1) {
            throw new MuleException(e1);
        }

        
        
        boolean needMore = false;
        DataWrapper dw = new DataWrapper();
        // The temporary wrapper receives the selected part, which is asserted to be VARCHAR. Its
        // boolean result is passed back as needMore.
        needMore = DSITypeUtilities.outputVarCharStringData( temp, dw, offset, maxRead);
        assert(Types.VARCHAR == dw.getType());
        try {
            temp = dw.getVarChar();
        }
        catch (IncorrectTypeException e) {
            assert(false);
        }

        // The part is copied into the caller's wrapper with the setter that matches the requested
        // type.
        switch(dataWrapper.getType()) {
            case Types.BIT:
                dataWrapper.setChar(temp);
                break;

            case Types.CHAR:
                dataWrapper.setChar(temp);
                break;

            case Types.VARCHAR:
                dataWrapper.setVarChar(temp);
                break;

            case Types.LONGVARCHAR:
                dataWrapper.setLongVarChar(temp);
                break;

            default:
                
                assert(false);
                break;
        }

        return needMore;
    }

    /**
     * Follows the same steps as getCharColumn but serves the national character types. BIT is
     * stored as a char value and VARBINARY as a varchar value.
     */
    private boolean getWCharColumn( short columnNumber, DataWrapper dataWrapper, long offset, long maxRead, ByteBuffer currentRow) throws ErrorException
    {

        
        
        Ref<Boolean> isNull = new Ref<Boolean>(false);
        byte[] str = getChar(columnNumber, currentRow, isNull);
        

        if (isNull.val()) {
            dataWrapper.setNull(dataWrapper.getType());
            return false;
        }

        
        

        String temp = null;
        try {
            temp = new String(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e1) {
            throw new MuleException(e1);
        }

        
        
        boolean needMore = false;
        DataWrapper dw = new DataWrapper();
        needMore = DSITypeUtilities.outputVarCharStringData( temp, dw, offset, maxRead);
        assert(Types.VARCHAR == dw.getType());
        try {
            temp = dw.getVarChar();
        }
        catch (IncorrectTypeException e) {
            assert(false);
        }

        switch(dataWrapper.getType()) {
            case Types.NCHAR:
                dataWrapper.setChar(temp);
                break;

            case Types.NVARCHAR:
                dataWrapper.setVarChar(temp);
                break;

            case Types.LONGNVARCHAR:
                dataWrapper.setLongVarChar(temp);
                break;

            case Types.BIT:
                dataWrapper.setChar(temp);
                break;

            case Types.VARBINARY:
                dataWrapper.setVarChar(temp);
                break;

            default:
                
                assert(false);
                break;
        }

        return needMore;
    }

    /**
     * The whole value is read in one call, so the return value is always false.
     */
    private boolean getInt16Column( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {

        Ref<Boolean> isNull = new Ref<Boolean>(false);
        short result = getInt16( columnNumber, currentRow, isNull);

        if (!isNull.val()) {
            dataWrapper.setSmallInt(result);
        }
        else {
            dataWrapper.setNull(Types.SMALLINT);
        }
        
        
        return false;
    }

    private boolean getInt32Column( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {

        Ref<Boolean> isNull = new Ref<Boolean>(false);
        int result = getInt32( columnNumber, currentRow, isNull);

        if (isNull.val()) {
            dataWrapper.setNull(Types.INTEGER);
        }
        else {
            dataWrapper.setInteger(result);
        }
        
        
        return false;
    }

    private boolean getInt64Column( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {

        Ref<Boolean> isNull = new Ref<Boolean>(false);
        long result = getInt64( columnNumber, currentRow, isNull);

        if (isNull.val()) {
            dataWrapper.setNull(Types.BIGINT);
        }
        else {
            dataWrapper.setBigInt(result);
        }
        
        
        return false;
    }

    /**
     * Serves REAL requests. A null value is recorded with type FLOAT, and any other value is
     * stored through setFloat.
     */
    private boolean getSingleColumn( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {

        Ref<Boolean> isNull = new Ref<Boolean>(false);
        float result = getSingle( columnNumber, currentRow, isNull);

        if (isNull.val()) {
            dataWrapper.setNull(Types.FLOAT);
        }
        else {
            dataWrapper.setFloat(result);
        }
        
        
        return false;
    }

    /**
     * Reads the value inline rather than through getDouble. A null column sets null under the
     * requested type.
     */
    private boolean getDoubleColumn( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {

        int currentOffset =  getColumnOffset(columnNumber, currentRow);
        double retData;

        int columnValueLen = currentRow.getInt(currentOffset);
        if (PS_NULL_DATA == columnValueLen) {
            dataWrapper.setNull(dataWrapper.getType());
            return false;
        }

        
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < columnValueLen; i++) {
            // The constant 4 skips the int32 length prefix, the same width as SIZE_INT32.
            value.append((char)(currentRow.array()[currentOffset + 4 + i]));
        }

        
        
        
        String data = value.toString();
        // The text is parsed once as a double. A FLOAT request stores it through setFloat and a
        // DOUBLE request through setDouble.
        assert(Types.DOUBLE == dataWrapper.getType() || Types.FLOAT == dataWrapper.getType());
        retData = NumberConverter.toDouble(data);
        switch (dataWrapper.getType()) {
            case Types.DOUBLE:
                dataWrapper.setDouble(retData);
                break;
            case Types.FLOAT:
                dataWrapper.setFloat(retData);
                break;
            default:
                assert(false);
                break;
        }
        return false;
    }

    /**
     * The parsed boolean is stored through setBit, and a null column is recorded as BOOLEAN null.
     */
    private boolean getBooleanColumn( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {
        boolean retData = false;
        Ref<Boolean> isNull = new Ref<Boolean>(false);

        retData = getBoolean( columnNumber, currentRow, isNull);
        if (isNull.val()) {
            dataWrapper.setNull(Types.BOOLEAN);
        }
        else {
            dataWrapper.setBit(retData);
        }
        
        return false;
    }


    /**
     * Decodes escaped binary text in chunks. A byte other than a backslash is literal, a backslash
     * followed by three octal digits is one byte, and a doubled backslash is one backslash. The
     * loops advance a pair of decoded and escaped positions, which is cached per column so that
     * reads continuing at later offsets resume where the last one stopped.
     */
    private boolean getBinaryColumn( short columnNumber, DataWrapper dataWrapper, long offset, long maxRead, ByteBuffer currentRow)
    {
        
        
        
        
        
        Ref<Boolean> isNull = new Ref<Boolean>(false);
        byte[] encBin = getEncodedBinary( columnNumber, currentRow, isNull);

        if (isNull.val()) {
            dataWrapper.setNull(dataWrapper.getType());
            return false;
        }

        
        // first: decoded byte position, second: position in the escaped data.
        
        Pair<Long, Long> offsets = new Pair<Long, Long>(0L, 0L);
        
        // A cached position is reused only if it is not past the requested offset. Otherwise
        // decoding restarts from the beginning of the value.
        Pair<Long, Long> checkPair = binaryOffsets_.get(columnNumber);
        if ((null != checkPair) && (checkPair.first() <= offset)) {
            
            offsets = checkPair;
        }

        // Skip decoded bytes before the requested offset.
        while( (offsets.first() < offset) && (offsets.second() < encBin.length)) {
            // The escaped position advances by 1 for a literal byte, by 4 for an octal escape and
            // by 2 for a doubled backslash, while the decoded position always advances by 1.
            if (encBin[(int)(offsets.second().longValue())] != '\\') {
                
                
                offsets.secondIs(offsets.second() + 1);
            }
            else if (encBin[(int)(offsets.second().longValue()) + 1] != '\\') {
                
                
                offsets.secondIs(offsets.second() + 4);
            }
            else {
                
                
                offsets.secondIs(offsets.second() + 2);
            }
            offsets.firstIs(offsets.first() + 1);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // Up to maxRead decoded bytes are written, and a maxRead of -1 means no limit. For
        // example, with offset 1 and maxRead 1, escaped "ab\101" skips 'a', writes 'b' and stops.
        while( ((offsets.first() - offset < maxRead) || (-1 == maxRead))&& (offsets.second() < encBin.length)) {

            if (encBin[(int)(offsets.second().longValue())] != '\\') {
                baos.write(encBin[(int)(offsets.second().longValue())]);
                offsets.secondIs(offsets.second() + 1);
            }
            else if (encBin[(int)(offsets.second().longValue()) + 1] != '\\') {
                // Three-digit octal escape.
                char newChar = (char)(((byte)(encBin[(int)(offsets.second().longValue()) + 1] - '0')) * 64 +
                             ((byte)(encBin[(int)(offsets.second().longValue()) + 2] - '0')) * 8 +
                             ((byte)(encBin[(int)(offsets.second().longValue()) + 3] - '0')));
                baos.write(newChar);
                offsets.secondIs(offsets.second() + 4);
            }
            else {
                offsets.secondIs(offsets.second() + 2);
                baos.write('\\');
            }
            offsets.firstIs(offsets.first() + 1);
        }

        // Other requested types leave the wrapper untouched.
        switch( dataWrapper.getType() ) {
            case Types.BINARY:
                dataWrapper.setBinary(baos.toByteArray());
                break;
            case Types.VARBINARY:
                dataWrapper.setVarBinary(baos.toByteArray());
                break;
            case Types.LONGVARBINARY:
                dataWrapper.setLongVarBinary(baos.toByteArray());
                break;
            default:
                
                 break;
        }

        // The pair is stored for this column so the next call can resume from it. The same pair
        // object is updated in place by the loops.
        binaryOffsets_.put(columnNumber, offsets);

        // Returns true while escaped bytes remain. In the "ab\101" example the escaped position
        // stops at 2 of 6, so the result is true. A following call with offset 2 resumes there,
        // decodes 1*64+0*8+1=65 and returns false.
        return offsets.second() < encBin.length;
    }

    /**
     * Reads the column's text inline and parses it into a BigDecimal. It is stored as NUMERIC or
     * DECIMAL, following the requested type.
     */
    private boolean getNumericColumn( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {

        int currentOffset = getColumnOffset( columnNumber, currentRow);

        int columnValueLen = currentRow.getInt(currentOffset); 
        if (PS_NULL_DATA == columnValueLen) {
            dataWrapper.setNull(dataWrapper.getType());
            return false;
        }

        
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < columnValueLen; i++) {
            value.append((char)(currentRow.array()[currentOffset + 4 + i]));
        }

        
        
        
        String data = value.toString();
        assert(Types.NUMERIC == dataWrapper.getType() || Types.DECIMAL == dataWrapper.getType());

        switch (dataWrapper.getType()) {
            case Types.NUMERIC:
                
                
                
                
                
                // Both branches parse with the same call; only the setter differs.
                dataWrapper.setNumeric(NumberConverter.toBigDecimal(data, -1));
                break;
            case Types.DECIMAL:
                dataWrapper.setDecimal(NumberConverter.toBigDecimal(data, -1));
                break;
            default:
                
                break;
        }

        return false;
    }

    /**
     * Decodes the bytes as UTF-8 and converts the text with TimestampUtils.toDate. Any exception
     * from the conversion is wrapped in a MuleException.
     */
    private boolean getDateColumn( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {
        Ref<Boolean> isNull = new Ref<Boolean>(false);
        byte[] value = getChar( columnNumber, currentRow, isNull);

        if (isNull.val()) {
            dataWrapper.setNull(dataWrapper.getType());
            return false;
        }

        String temp = null;
        try {
            temp = new String(value, "UTF-8");
        }
        catch (Exception e) {
            throw new MuleException(e);
        }

        try {
            dataWrapper.setDate(TimestampUtils.toDate( null, temp));
        }
        catch (Exception e) {
            
            
            
            
            throw new MuleException(e);
        }

        
        
        return false;
    }

    /**
     * Uses the same flow as getDateColumn, but only SQLException from TimestampUtils.toTime is
     * caught and wrapped.
     */
    private boolean getTimeColumn( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {

        Ref<Boolean> isNull = new Ref<Boolean>(false);
        byte[] value = getChar( columnNumber, currentRow, isNull);

        if (isNull.val()) {
            dataWrapper.setNull(dataWrapper.getType());
            return false;
        }

        String temp = null;
        try {
            temp = new String(value, "UTF-8");
        }
        catch (Exception e){
            throw new MuleException(e);
        }

        try {
            dataWrapper.setTime(TimestampUtils.toTime( null, temp));
        }
        catch( SQLException e) {
            throw new MuleException(e);
        }
        return false;
    }

    /**
     * Uses the same flow as getTimeColumn, converting with TimestampUtils.toTimestamp.
     */
    private boolean getTimestampColumn( short columnNumber, DataWrapper dataWrapper, ByteBuffer currentRow) throws ErrorException
    {
        Ref<Boolean> isNull = new Ref<Boolean>(false);
        byte[] value = getChar( columnNumber, currentRow, isNull);

        if (isNull.val()) {
            dataWrapper.setNull(dataWrapper.getType());
            return false;
        }

        String temp = null;
        try {
            temp = new String(value, "UTF-8");
        }
        catch (Exception e) {
            throw new MuleException(e);
        }

        try {
            dataWrapper.setTimestamp(TimestampUtils.toTimestamp( null, temp));
        }
        catch (SQLException e) {
            throw new MuleException(e);
        }

        
        
        return false;
    }

    /**
     * Returns the byte offset where a column's int32 length prefix starts in the row. Offsets are
     * cached as it walks forward. For example, with column 0 of length 3 and column 1 null, asking
     * for column 2 caches 2 and 9 and returns 13.
     */
    private int getColumnOffset( short column, ByteBuffer rawData)
    {
        // A column at or below the highest cached index is answered straight from the cache.
        if (highestColumnCached_ >= column) {
            return columnOffsetCache_.get(column);
        }

        int columnOffset = 0;
        // Data starts after the row's int16 column count, so column 0 is at offset 2. The count
        // also limits the walk.
        int colCount = (int)rawData.getShort(columnOffset);
        columnOffset += SIZE_INT16;

        short cachedColumnCounter = 0;
        // When part of the row is already cached, the walk resumes from the highest cached column
        // instead of from column 0.
        if (highestColumnCached_ >= 0) {
            columnOffset = columnOffsetCache_.get(highestColumnCached_);
            cachedColumnCounter = highestColumnCached_;
        }

        // Walk forward from the last cached column, caching each column's start offset.
        for (int idx = (int)cachedColumnCounter; (idx < column) && (idx < colCount); idx++) {
            if (idx < columnOffsetCache_.size()) {
                columnOffsetCache_.set(idx, columnOffset);
            }
            else {
                columnOffsetCache_.add(columnOffset);
            }
            int columnValueLen = rawData.getInt(columnOffset);
            // A null column has only its 4-byte prefix to skip, so its payload length counts as 0.
            if (PS_NULL_DATA == columnValueLen) {
                columnValueLen = 0;
            }

            columnOffset += SIZE_INT32 + columnValueLen;
        }
        // The requested column becomes the highest cached one, and its offset is stored below.
        highestColumnCached_ = column;

        if (column < columnOffsetCache_.size()) {
            columnOffsetCache_.set(column, columnOffset);
        }
        else {
            columnOffsetCache_.add(columnOffset);       
        }

        return columnOffset;
    }
    
    
    
    /**
     * A length prefix equal to PS_NULL_DATA marks a null column value. The size constants are the
     * byte widths of the int32 and int16 fields.
     */
    protected static final int PS_NULL_DATA =   -1;
    protected static final int SIZE_INT32    =  4;
    protected static final int SIZE_INT16    =  2;

    
    /**
     * The statement settings give access to the connection's typeMap_.
     */
    private NClusterSettings.StatementSettings settings_ = null;

    
    /**
     * Column metadata, filled only for login decoders.
     */
    private Vector<ColumnMetadata> columns_ = new Vector<ColumnMetadata>();
    /**
     * One TypeInfo per header column, in column order. Its size serves as the column count for
     * bounds checks.
     */
    private Vector<NClusterSettings.TypeInfo> columnsPS_ = new Vector<NClusterSettings.TypeInfo>();


    
    
    /**
     * Per-column binary read positions, holding the decoded and escaped offsets reached so far in
     * the current row.
     */
    private HashMap<Short, Pair<Long,Long>> binaryOffsets_ = new HashMap<Short, Pair<Long,Long>>();
    /**
     * Entry i holds the start offset of column i in the current row, valid up to
     * highestColumnCached_.
     */
    private Vector<Integer> columnOffsetCache_ = new Vector<Integer>();
    /**
     * This is -1 when nothing is cached for the current row.
     */
    private short highestColumnCached_;


    
    // Maps server type OIDs to SQL types.
    
    
    private static final HashMap<Integer, Integer> s_knownTypeMap = new HashMap<Integer, Integer>();

    /**
     * Several type ids share one SQL type, for example 1114 and 1184 both map to TIMESTAMP.
     */
    private static void populateKnownTypeMap()
    {
        s_knownTypeMap.put(16, Types.BOOLEAN);               
        s_knownTypeMap.put(17, Types.BINARY);                 
        s_knownTypeMap.put(20, Types.BIGINT);
        s_knownTypeMap.put(21, Types.SMALLINT);                
        s_knownTypeMap.put(23, Types.INTEGER);                 
        s_knownTypeMap.put(25, Types.LONGVARCHAR);              
        s_knownTypeMap.put(700, Types.REAL);                 
        s_knownTypeMap.put(701, Types.DOUBLE);                 
        s_knownTypeMap.put(1042, Types.CHAR);                
        s_knownTypeMap.put(1043, Types.VARCHAR);               
        s_knownTypeMap.put(1082, Types.DATE);
        s_knownTypeMap.put(1083, Types.TIME);
        s_knownTypeMap.put(1114, Types.TIMESTAMP);
        s_knownTypeMap.put(1184, Types.TIMESTAMP);
        s_knownTypeMap.put(1266, Types.TIME);                   
        s_knownTypeMap.put(1186, Types.VARCHAR);                
        s_knownTypeMap.put(1560, Types.CHAR);                      
        s_knownTypeMap.put(1562, Types.VARBINARY);               
        s_knownTypeMap.put(1700, Types.NUMERIC);               
        s_knownTypeMap.put(2950, Types.VARCHAR);
        // Entry 705 maps to VARCHAR here, but getTypeMappings replaces its TypeInfo with the
        // "unknown" entry.
        s_knownTypeMap.put(705, Types.VARCHAR);                  
    }
}
