package com.eltetix.ncluster.jdbc.dataengine.metadata;

import com.eltetix.aster.mule.Mule;
import com.eltetix.aster.net.Ref;
import com.eltetix.ncluster.jdbc.core.MuleException;
import com.eltetix.ncluster.jdbc.core.NClusterException;
import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.eltetix.ncluster.jdbc.dataengine.NClusterTypeUtilities;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.sql.Types;
import java.util.Map;

/**
 * Serves column metadata rows from Mule.columns. The row fields used are: 0 catalog, 1 schema, 2
 * table, 3 column, 4 native type code, 5 type name, 6 ordinal, 7 a one-character not-null flag, 8
 * typmod, 9 default.
 */
public class NClusterColumnsMetadataSource extends NClusterBaseMetadataSource {

  public NClusterColumnsMetadataSource(
      Map<MetadataSourceColumnTag, String> inRestrictions,
      NClusterSettings.StatementSettings inSettings) throws ErrorException {

    super(inRestrictions, inSettings);

    LogUtilities.logFunctionEntrance(logger_, logger_);

    // Each restriction is lower-cased, and a missing one is sent as "".
    String schema = inRestrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
    if (schema != null) {
      schema = schema.toLowerCase ();
    } else {
      schema = "";
    }

    String table = inRestrictions.get(MetadataSourceColumnTag.TABLE_NAME);
    if (table != null) {
      table = table.toLowerCase (); 
    } else {
      table = "";
    }

    String column = inRestrictions.get(MetadataSourceColumnTag.COLUMN_NAME);
    if (column != null) {
      column = column.toLowerCase (); 
    } else {
      column = "";
    }

    logger_.logDebug("ElteTix", "NClusterColumnsMetadataSource", "NClusterColumnsMetadataSource", "ENTER MULE: columns");
    Mule.MuleErrorInfo errInfo = null;
    try {
      // The catalog restriction is always passed as "".
      errInfo = Mule.columns (settings_.muleStatementContext_,
        "", schema, table, column);
    }
    catch (Exception e) {
      // Any exception from the call is wrapped; an error reported through errInfo is thrown below.
      throw new MuleException (e);
    }
    logger_.logDebug("ElteTix", "NClusterColumnsMetadataSource", "NClusterColumnsMetadataSource", "EXIT MULE: columns");

        
    if (!Mule.isSuccess (errInfo)) {
      throw new MuleException (errInfo);
    }
  }

  @Override
  public boolean getMetadata(
        MetadataSourceColumnTag columnTag,
        long offset,
        long maxSize,
        DataWrapper data) throws ErrorException {

    LogUtilities.logFunctionEntrance(logger_, columnTag, offset, maxSize);

    // Every case reads the row at currentResultNum_, so the cursor must point at a fetched row
    // first.
    switch (columnTag) {
      case CATALOG_NAME:
        // All empty strings.
        data.setVarChar("");
        return decoder_.getColumn((short) 0,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));

      case SCHEMA_NAME:
        data.setVarChar("");
        return decoder_.getColumn((short) 1,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));

      case TABLE_NAME:
        data.setVarChar("");
        return decoder_.getColumn((short) 2,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));
      case COLUMN_NAME:
        data.setVarChar("");
        return decoder_.getColumn((short) 3,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));


      case DATA_TYPE: {
        // First, get the SQL_TYPE, which needs to be converted from the concise to verbose representation.
        int verbose = NClusterTypeUtilities.getVerboseTypeFromConciseType(this.getSqlType(fetchRet_.results_.get(currentResultNum_)));

        // Set the verbose type and return false since we never call it more than once.
        data.setSmallInt(verbose);
        // The type is a single small value and is never split over calls, hence false.
        return false;
      }


      case DATA_TYPE_NAME: {
        data.setVarChar("");
        return decoder_.getColumn((short) 5,
                                  data,
                                  offset,
                                  maxSize,
                                  fetchRet_.results_.get(currentResultNum_));
      }


      case COLUMN_SIZE: {
        Ref<Boolean> isNull = new Ref<Boolean>(false);
        int psType = decoder_.getInt32((short) 4, fetchRet_.results_.get(currentResultNum_), isNull);
        // Reset so the null check below reflects only the typmod read. A null type code is
        // rejected by getSqlType instead.
        isNull.valIs(false);
        int sqlType = this.getSqlType(fetchRet_.results_.get(currentResultNum_));

        if (TypeUtilities.isCharacterOrBinaryType (sqlType)) {
          int typeMod =
              decoder_.getInt32((short) 8, fetchRet_.results_.get(currentResultNum_), isNull);

          if (isNull.val()) {
            data.setNull(Types.INTEGER);
          }
          else {
            // Start with it as 0;
            int length = 0;

            // Check if it's maxLength is so large, that we should use the native type.
            if ( 0 <= typeMod &&
                 psType != 1266 &&
                 psType != 1184) {

              // Check if we're a varying type.
              if (psType == 1560 || psType == 1562) {
                // For type codes 1560 and 1562 the typmod is the length itself.
                length = typeMod;
              }
              else {
                // We're not a varying type. Subtract VARHEADERSIZE.
                length = (typeMod - VARHEADERSIZE);
              }
            }
            // We're using the native type, so query for its size and set it.
            else {
              length = NClusterTypeUtilities.getDefaultTypeLength (psType, sqlType, settings_.connectionSettings_);
            }

            data.setInteger(length);
          }
        }
        else if (TypeUtilities.isExactNumericType (sqlType)) {
          int typeMod =
              decoder_.getInt32((short) 8, fetchRet_.results_.get(currentResultNum_), isNull);
          if (isNull.val()) {
            data.setNull(Types.INTEGER);
          }
          else if (4 > typeMod) {
            // Typemod DNE. Use the default.
            NClusterTypeUtilities.SQLTypeInfo sqlTypeInfo = NClusterTypeUtilities.getTypeInfo (psType, sqlType, settings_.connectionSettings_);
            data.setInteger (sqlTypeInfo.columnSize_);
          }
          else {
            // The typmod minus 4 holds the precision in its high 16 bits: 655366 - 4 = 655362 = 10
            // * 65536 + 2 gives precision 10.
            data.setInteger(((typeMod - 4) >> 16) & 0xFFFF);
          }
        }
        else {
          // We're some other type. Just use the default number of digits.
          NClusterTypeUtilities.SQLTypeInfo typeInfo = NClusterTypeUtilities.getTypeInfo (psType, sqlType, settings_.connectionSettings_);
          data.setInteger (typeInfo.columnSize_);
        }
        // Only get this once, since SIMBA will call this function multiple times
        // for every 'maxSize' bytes. Since this is a DataWrapper, it is already minimum size (no truncation concerns).
        return false;
      }


      case BUFFER_LENGTH: {
        Ref<Boolean> isNull = new Ref<Boolean>(false);
        int psType = decoder_.getInt32((short) 4, fetchRet_.results_.get(currentResultNum_), isNull);
        isNull.valIs(false);
        int sqlType = this.getSqlType(fetchRet_.results_.get(currentResultNum_));
        if (TypeUtilities.isCharacterOrBinaryType (sqlType)) {
          // Unlike COLUMN_SIZE, any typmod below 4 takes the default length here, negative ones
          // included.
          int typeMod = decoder_.getInt32((short) 8, fetchRet_.results_.get(currentResultNum_), isNull);
          if (isNull.val()) {
            data.setNull(Types.INTEGER);
          }
          else {
            // Start with it as 0;
            int length = 0;

            // Check if it's maxLength is so large, that we should use the native type.
            if ( 4 > typeMod ) {
              // We need to query for the last known length.
              length = NClusterTypeUtilities.getDefaultTypeLength (psType, sqlType, settings_.connectionSettings_);
            }
            else if (psType == 1560 || psType == 1562) {
              length = typeMod;
            }
            else {
              // We're not a varying type. Subtract VARHEADERSIZE.
              length = (typeMod - VARHEADERSIZE);
            }

            data.setInteger(length);
          }

        }
        else if (TypeUtilities.isExactNumericType (sqlType)) {
          int typeMod =
              decoder_.getInt32((short) 8, fetchRet_.results_.get(currentResultNum_), isNull);
          if (isNull.val()) {
            data.setNull(Types.INTEGER);
          }
          else if (4 > typeMod) {
            // Typemod DNE. Use the default.
            NClusterTypeUtilities.SQLTypeInfo sqlTypeInfo = NClusterTypeUtilities.getTypeInfo (psType, sqlType, settings_.connectionSettings_);
            // The +2 is for the sign bit and the decimal point.
            data.setInteger (sqlTypeInfo.columnSize_ + 2);
          }
          else {
            // The +2 is for the sign bit and the decimal point.
            data.setInteger((((typeMod - 4) >> 16) & 0xFFFF) + 2);
          }
        }
        else {
          if (isNull.val()) {
            data.setNull(Types.INTEGER);
          }
          else {
            // Fixed sizes by JDBC type; a type not listed gets NULL.
            switch (sqlType) {
              case java.sql.Types.BIT:
                data.setInteger(1);
                break;

              case java.sql.Types.BIGINT:
                data.setInteger(20);
                break;

              case java.sql.Types.INTEGER:
              case java.sql.Types.REAL:
                data.setInteger(4);
                break;

              case java.sql.Types.SMALLINT:
                data.setInteger(2);
                break;

              case java.sql.Types.FLOAT:
              case java.sql.Types.DOUBLE:
                data.setInteger(8);
                break;

              case java.sql.Types.DATE:
              case java.sql.Types.TIME:
                data.setInteger(6);
                break;

              case java.sql.Types.TIMESTAMP:
                data.setInteger(16);
                break;

              default:
                // Set the NULL value for the DataWrapper.
                data.setNull(Types.INTEGER);
                break;
            }
          }
        }
        // Only get this once, since SIMBA will call this function multiple times
        // for every 'maxSize' bytes. Since this is a DataWrapper, it is already minimum size (no truncation concerns).
        return false;
      }


      case DECIMAL_DIGITS: {
        Ref<Boolean> isNull = new Ref<Boolean>(false);
        ByteBuffer rowData = fetchRet_.results_.get(currentResultNum_);
        int psType = decoder_.getInt32((short) 4, rowData, isNull);
        isNull.valIs(false);
        // getSqlType throws for a null or unmapped type code, before any value is set.
        int sqlType = this.getSqlType(rowData);

        if (TypeUtilities.isExactNumericType (sqlType)) {
          int typeMod = decoder_.getInt32((short) 8, rowData, isNull);
          if (isNull.val()) {
            data.setNull(Types.SMALLINT);
          }
          else if (4 > typeMod) {
            // Typemod DNE. Use the default.
            NClusterTypeUtilities.SQLTypeInfo sqlTypeInfo = NClusterTypeUtilities.getTypeInfo (psType, sqlType, settings_.connectionSettings_);
            data.setSmallInt (sqlTypeInfo.maxScale_);
          }
          else {
            // The scale is in the low 16 bits: 655366 - 4 = 655362 gives 2.
            data.setSmallInt((typeMod - 4) & 0xFFFF);
          }
        }
        else if (TypeUtilities.isDateTimeType(sqlType)) {
          // For date/time types the typmod is the fractional-seconds precision itself, not offset
          // by 4.
          int typeInfo = decoder_.getInt32((short) 8, rowData, isNull);
          if (isNull.val()) {
            data.setNull(Types.SMALLINT);
          }
          else if (0 > typeInfo) {
            NClusterTypeUtilities.SQLTypeInfo sqlTypeInfo = NClusterTypeUtilities.getTypeInfo (psType, sqlType, settings_.connectionSettings_);
            // Don't use -1.
            data.setSmallInt (sqlTypeInfo.maxScale_);
          }
          else {
            // Use the typemod value.
            data.setSmallInt(typeInfo);
          }
        }
        else {
          data.setNull(Types.SMALLINT);
        }
        // Only get this once, since SIMBA will call this function multiple times
        // for every 'maxSize' bytes. Since this is a DataWrapper, it is already minimum size (no truncation concerns).
        return false;
      }

      case NUM_PREC_RADIX: {
        int sqlType = this.getSqlType(fetchRet_.results_.get(currentResultNum_));

        // The radix is 10 for every numeric type, floating-point types included; all others get
        // NULL.
        if (TypeUtilities.isExactNumericType (sqlType) ||
            TypeUtilities.isApproximateNumericType (sqlType) ||
            TypeUtilities.isIntegerType (sqlType)) {
          data.setSmallInt(10);
        }
        else {
          // Set the NULL value for the DataWrapper.
          data.setNull(Types.SMALLINT);
        }
        return false;
      }


      case NULLABLE:
      case COLUMN_DEF:
      case SQL_DATA_TYPE:
      case SQL_DATETIME_SUB:
      case CHAR_OCTET_LENGTH:
      case ORDINAL_POSITION:
      case IS_NULLABLE:
      case IS_AUTOINCREMENT:
      case IS_GENERATEDCOLUMN:
      case REMARKS: {
        
        switch ( columnTag ) {

          case NULLABLE:  {
            Ref<Boolean> isNull = new Ref<Boolean>(false);
            final byte[] result = decoder_.getChar((short) 7, fetchRet_.results_.get(currentResultNum_), isNull);
            final int COL_NULLABLE = 1;
            final int COL_NOTNULLABLE = 0;
            if (isNull.val()) {
              data.setNull(Types.CHAR);
              // This break leaves the inner switch, so a null flag ends in the SMALLINT null set
              // below.
              break;
            } else {
              assert (1 == result.length);
              switch ((char)result [0]) {
                // The flag is 't' when the column is NOT NULL, so 't' maps to not nullable (0) and
                // 'f' to nullable (1).
                case 't':
                  data.setInteger(COL_NOTNULLABLE);
                  return false;
                case 'f':
                  data.setInteger(COL_NULLABLE);
                  return false;        
                default:
                  data.setNull(Types.CHAR);
                  return false;
              }
            }
          }

          case COLUMN_DEF:
            // Are we allowed to get the string representation of ColumnDef?
            data.setVarChar("");
            return decoder_.getColumn((short) 9,
                data,
                offset,
                maxSize,
                fetchRet_.results_.get(currentResultNum_));

          case SQL_DATA_TYPE: {
            // Typically this is specified as 'N/A', but SQLColumns returns the
            // concise data type, like SQLColAttribute of SQL_DESC_CONCISE_TYPE.
            int dataType = this.getSqlType(fetchRet_.results_.get(currentResultNum_));
            data.setSmallInt(dataType);
            return false;
          }

          case SQL_DATETIME_SUB: {
            int intervalCode =
                NClusterTypeUtilities.getIntervalCodeFromConciseType(this.getSqlType(fetchRet_.results_.get(currentResultNum_)));

            // Code 0 is how non-interval types come back, and it is reported as NULL.
            if (intervalCode == 0) {
              // Set the NULL value for the DataWrapper.
              data.setNull(Types.SMALLINT);
            }
            else {
              data.setSmallInt (intervalCode);
            }
            return false;
          }

          case CHAR_OCTET_LENGTH: {
            Ref<Boolean> isNull = new Ref<Boolean>(false);
            int psType = decoder_.getInt32((short) 4, fetchRet_.results_.get(currentResultNum_), isNull);
            isNull.valIs(false);
            int sqlType = this.getSqlType(fetchRet_.results_.get(currentResultNum_));

            if (TypeUtilities.isCharacterOrBinaryType (sqlType)) {
              int typeMod =
                  decoder_.getInt32((short) 8, fetchRet_.results_.get(currentResultNum_), isNull);
              if (isNull.val()) {
                data.setNull(Types.INTEGER);
              }
              else {
                // Start with it as 0;
                int length = 0;

                // Check if it's maxLength is so large, that we should use the native type.
                if (4 > typeMod) {
                  // We need to query for the last known length.
                  length = NClusterTypeUtilities.getDefaultTypeLength (psType, sqlType, settings_.connectionSettings_);
                }
                // We aren't using the native type, so check if we're a varying type.
                else if (psType == 1560 || psType == 1562) {
                  length = typeMod;
                }
                // We're not a varying type. Subtract VARHEADERSIZE.
                else {
                  length = (typeMod - VARHEADERSIZE);
                }
                data.setInteger(length);
              }
            }
            else {
              data.setNull(Types.INTEGER);
            }
            // Only get this once, since SIMBA will call this function multiple times
            // for every 'maxSize' bytes. Since this is a DataWrapper, it is already minimum size (no truncation concerns).
            return false;
          }

          case ORDINAL_POSITION:
            // Placeholder value; replaced by the decoded column.
            data.setInteger(52685L);
            return decoder_.getColumn((short) 6,
                data,
                offset,
                maxSize,
                fetchRet_.results_.get(currentResultNum_));

          case IS_NULLABLE: {
            Ref<Boolean> isNull = new Ref<Boolean>(false);
            final byte[] result = decoder_.getChar((short) 7, fetchRet_.results_.get(currentResultNum_), isNull);
            if (isNull.val()) {
              data.setNull(Types.CHAR);
              final String AUTOINCR_STR = "NO";
              // setChar follows setNull, so "NO" is the value last set for a null flag.
              data.setChar(AUTOINCR_STR);
              return false;
            } else {
              assert (1 == result.length);
              switch ((char)result [0]) {
                // 't' marks a NOT NULL column, hence "NO".
                case 't':
                  data.setChar("NO");
                  return false;
                case 'f':
                  data.setChar("YES");
                  return false;
                default:
                  data.setNull(Types.CHAR);
                  return false;
              }
            }
          }

          case IS_AUTOINCREMENT: {
            final String AUTOINCR_STR = "NO";
            data.setChar(AUTOINCR_STR);
            return false;
          }

          case IS_GENERATEDCOLUMN: {
            final String AUTOGENERATED_STR = "NO";
            data.setChar(AUTOGENERATED_STR);
            return false;
          }
          
          // REMARKS and any tag not handled above end in the SMALLINT null below.
          case REMARKS: // You can move this up if it is ever implemented.
          default:
            break;
        }
        // Set the NULL value for the DataWrapper.
        data.setNull(Types.SMALLINT);
        return false;
      }

      // Only tags that the outer switch does not list reach this throw.
      default:
        // Should never get here.
        throw new NClusterException (NClusterMessageKey.AD_METADATA_COLUMN_NOT_FOUND.name());
    }
  }


  /**
   * Maps the row's native type code through the connection's type map to a java.sql.Types value.
   */
  private int getSqlType (ByteBuffer inRowData) throws ErrorException {
    Ref<Boolean> isNull = new Ref<Boolean>(false);
    int psType = decoder_.getInt32((short) 4, inRowData, isNull);

    NClusterSettings.TypeInfo info = settings_.connectionSettings_.typeMap_.get (psType);

    // The native type is missing or not in the known type map.
    if (isNull.val() || null == info) {
      Integer msgParams = new Integer (psType);
      throw new NClusterException (NClusterMessageKey.AD_UNKNOWN_DATA_TYPE.name(), new String [] { msgParams.toString() });
    }

    return info.sqlType_;
  }

  /**
   * The header size subtracted from the typmod of non-varying character and binary types.
   */
  private static final int VARHEADERSIZE = 4;
}
