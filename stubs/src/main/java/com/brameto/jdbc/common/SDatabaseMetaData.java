// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the java.sql.DatabaseMetaData. The
// scalar getters read the properties the driver sets on its connection (ids of the ODBC information types in
// alphabetical order, e.g. 41 DBMS name, 42 DBMS version, 58 identifier quote, 139 user name, 106-130 conversions) and
// on its driver (3 name, 5 version); a getter that no property backs throws SQLFeatureNotSupportedException. The
// catalog functions run the driver's metadata source for their MetadataSourceID on a statement of their own; their
// JDBC columns are given below as "NAME[/type] [TAG]" (type i INTEGER, s SMALLINT, b BOOLEAN, l BIGINT, else VARCHAR;
// no tag = NULL).
package com.brameto.jdbc.common;

import com.brameto.dsi.core.impl.DSIDriverSingleton;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.dataengine.impl.DSIDataEngine;
import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.exceptions.ExceptionConverter;
import com.brameto.jdbc.jdbc3.S3ForwardResultSet;
import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers java.sql.DatabaseMetaData calls in three ways: fixed values (no change detection or
 * visibility, forward-only results closed at commit, JDBC 4.2), values read from the connection
 * through prop, num and yes or from the driver through driverProp, and catalog functions that all
 * go through metadata(). The property helpers and metadata() call checkIfOpen first, so a closed
 * connection fails before anything is read. metadata() pairs its trailing restrictions as tag and
 * value and creates a statement. It asks the data engine for the source and wraps it in an
 * SMetadataResultSet inside an S3ForwardResultSet. On an ErrorException it closes the statement
 * before converting the error.
 */
public abstract class SDatabaseMetaData implements DatabaseMetaData
{
    private static final String CATALOGS =
        "TABLE_CAT CATALOG_NAME";

    private static final String SCHEMAS =
        "TABLE_SCHEM SCHEMA_NAME, TABLE_CATALOG CATALOG_NAME";

    private static final String TABLE_TYPES =
        "TABLE_TYPE TABLE_TYPE";

    private static final String TABLES =
        "TABLE_CAT CATALOG_NAME, TABLE_SCHEM SCHEMA_NAME, TABLE_NAME TABLE_NAME, TABLE_TYPE TABLE_TYPE, "
        + "REMARKS REMARKS, TYPE_CAT, TYPE_SCHEM, TYPE_NAME, SELF_REFERENCING_COL_NAME, REF_GENERATION";

    private static final String COLUMNS =
        "TABLE_CAT CATALOG_NAME, TABLE_SCHEM SCHEMA_NAME, TABLE_NAME TABLE_NAME, COLUMN_NAME COLUMN_NAME, "
        + "DATA_TYPE/i DATA_TYPE, TYPE_NAME DATA_TYPE_NAME, COLUMN_SIZE/i COLUMN_SIZE, "
        + "BUFFER_LENGTH/i BUFFER_LENGTH, DECIMAL_DIGITS/i DECIMAL_DIGITS, NUM_PREC_RADIX/i NUM_PREC_RADIX, "
        + "NULLABLE/i NULLABLE, REMARKS REMARKS, COLUMN_DEF COLUMN_DEF, SQL_DATA_TYPE/i SQL_DATA_TYPE, "
        + "SQL_DATETIME_SUB/i SQL_DATETIME_SUB, CHAR_OCTET_LENGTH/i CHAR_OCTET_LENGTH, "
        + "ORDINAL_POSITION/i ORDINAL_POSITION, IS_NULLABLE IS_NULLABLE, SCOPE_CATALOG, SCOPE_SCHEMA, "
        + "SCOPE_TABLE, SOURCE_DATA_TYPE/s, IS_AUTOINCREMENT IS_AUTOINCREMENT, "
        + "IS_GENERATEDCOLUMN IS_GENERATEDCOLUMN";

    private static final String PRIMARY_KEYS =
        "TABLE_CAT PRIMARY_KEY_CATALOG_NAME, TABLE_SCHEM PRIMARY_KEY_SCHEMA_NAME, "
        + "TABLE_NAME PRIMARY_KEY_TABLE_NAME, COLUMN_NAME PRIMARY_KEY_COLUMN_NAME, KEY_SEQ/s KEY_SEQ, "
        + "PK_NAME PRIMARY_KEY_NAME";

    private static final String INDEX_INFO =
        "TABLE_CAT CATALOG_NAME, TABLE_SCHEM SCHEMA_NAME, TABLE_NAME TABLE_NAME, "
        + "NON_UNIQUE/b NON_UNIQUE_INDEX, INDEX_QUALIFIER INDEX_QUALIFIER, INDEX_NAME INDEX_NAME, "
        + "TYPE/s INDEX_TYPE, ORDINAL_POSITION/s ORDINAL_POSITION, COLUMN_NAME COLUMN_NAME, "
        + "ASC_OR_DESC INDEX_SORT_SEQUENCE, CARDINALITY/l INDEX_CARDINALITY, PAGES/l INDEX_PAGES, "
        + "FILTER_CONDITION INDEX_FILTER_CONDITION";

    private static final String TABLE_PRIVILEGES =
        "TABLE_CAT CATALOG_NAME, TABLE_SCHEM SCHEMA_NAME, TABLE_NAME TABLE_NAME, GRANTOR GRANTOR, "
        + "GRANTEE GRANTEE, PRIVILEGE PRIVILEGE, IS_GRANTABLE ISGRANTABLE";

    private static final String COLUMN_PRIVILEGES =
        "TABLE_CAT CATALOG_NAME, TABLE_SCHEM SCHEMA_NAME, TABLE_NAME TABLE_NAME, COLUMN_NAME COLUMN_NAME, "
        + "GRANTOR GRANTOR, GRANTEE GRANTEE, PRIVILEGE PRIVILEGE, IS_GRANTABLE ISGRANTABLE";

    private static final String TYPE_INFO =
        "TYPE_NAME DATA_TYPE_NAME, DATA_TYPE/i DATA_TYPE, PRECISION/i COLUMN_SIZE, "
        + "LITERAL_PREFIX LITERAL_PREFIX, LITERAL_SUFFIX LITERAL_SUFFIX, CREATE_PARAMS CREATE_PARAM, "
        + "NULLABLE/s NULLABLE, CASE_SENSITIVE/b CASE_SENSITIVE, SEARCHABLE/s SEARCHABLE, "
        + "UNSIGNED_ATTRIBUTE/b UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE/b FIXED_PREC_SCALE, "
        + "AUTO_INCREMENT/b AUTO_UNIQUE, LOCAL_TYPE_NAME LOCAL_TYPE_NAME, MINIMUM_SCALE/s MINIMUM_SCALE, "
        + "MAXIMUM_SCALE/s MAXIMUM_SCALE, SQL_DATA_TYPE/i SQL_DATA_TYPE, SQL_DATETIME_SUB/i SQL_DATETIME_SUB, "
        + "NUM_PREC_RADIX/i NUM_PREC_RADIX";

    private static final String PROCEDURES =
        "PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, RESERVED1, RESERVED2, RESERVED3, REMARKS, "
        + "PROCEDURE_TYPE/s, SPECIFIC_NAME";

    private static final String PROCEDURE_COLUMNS =
        "PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COLUMN_NAME, COLUMN_TYPE/s, DATA_TYPE/i, TYPE_NAME, "
        + "PRECISION/i, LENGTH/i, SCALE/s, RADIX/s, NULLABLE/s, REMARKS, COLUMN_DEF, SQL_DATA_TYPE/i, "
        + "SQL_DATETIME_SUB/i, CHAR_OCTET_LENGTH/i, ORDINAL_POSITION/i, IS_NULLABLE, SPECIFIC_NAME";

    private static final String SPECIAL_COLUMNS =
        "SCOPE/s, COLUMN_NAME, DATA_TYPE/i, TYPE_NAME, COLUMN_SIZE/i, BUFFER_LENGTH/i, DECIMAL_DIGITS/s, "
        + "PSEUDO_COLUMN/s";

    private static final String KEYS =
        "PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, "
        + "FKCOLUMN_NAME, KEY_SEQ/s, UPDATE_RULE/s, DELETE_RULE/s, FK_NAME, PK_NAME, DEFERRABILITY/s";

    /** The conversion property of each source SQL type (ODBC SQL_CONVERT_*). */
    private static final Map<Integer, Integer> CONVERT_PROPERTY = map(Types.BIGINT, 106, Types.BINARY, 107, Types.BIT, 108,
        Types.CHAR, 109, Types.DATE, 111, Types.DECIMAL, 112, Types.DOUBLE, 113, Types.FLOAT, 114, Types.INTEGER, 115,
        Types.LONGVARBINARY, 118, Types.LONGVARCHAR, 119, Types.NUMERIC, 120, Types.REAL, 121, Types.SMALLINT, 122,
        Types.TIME, 123, Types.TIMESTAMP, 124, Types.TINYINT, 125, Types.VARBINARY, 126, Types.VARCHAR, 127);

    /** The bit of each target SQL type in a conversion property (ODBC SQL_CVT_*). */
    private static final Map<Integer, Integer> CONVERT_BIT = map(Types.CHAR, 0x1, Types.NUMERIC, 0x2, Types.DECIMAL, 0x4,
        Types.INTEGER, 0x8, Types.SMALLINT, 0x10, Types.FLOAT, 0x20, Types.REAL, 0x40, Types.DOUBLE, 0x80, Types.VARCHAR, 0x100,
        Types.LONGVARCHAR, 0x200, Types.BINARY, 0x400, Types.VARBINARY, 0x800, Types.BIT, 0x1000, Types.TINYINT, 0x2000,
        Types.BIGINT, 0x4000, Types.DATE, 0x8000, Types.TIME, 0x10000, Types.TIMESTAMP, 0x20000, Types.LONGVARBINARY, 0x40000);

    protected final SConnection m_connection;

    protected final ILogger m_logger;

    protected SDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        m_connection = connection;
        m_logger = logger;
    }

    private static Map<Integer, Integer> map(int... pairs)
    {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        for (int i = 0; i < pairs.length; i += 2)
        {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private String prop(int key) throws SQLException
    {
        m_connection.checkIfOpen();
        return m_connection.getString(key);
    }

    private int num(int key) throws SQLException
    {
        m_connection.checkIfOpen();
        return (int) m_connection.getLong(key);
    }

    private boolean yes(int key) throws SQLException { return "Y".equals(prop(key)); }

    private static String driverProp(int key) throws SQLException
    {
        try
        {
            return DSIDriverSingleton.getInstance().getProperty(key).getString();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, null);
        }
    }

    /** The number at index of a dotted version such as "07.00.00.00" (0 if there is none). */
    private static int versionPart(String version, int index)
    {
        String[] parts = null == version ? new String[0] : version.split("\\D+");
        return index < parts.length && !parts[index].isEmpty() ? Integer.parseInt(parts[index]) : 0;
    }

    private static int driverVersionPart(int index)
    {
        try
        {
            return versionPart(driverProp(5), index);
        }
        catch (SQLException e)
        {
            return 0;
        }
    }

    /**
     * A catalog function: the rows of the driver's metadata source (none if id is null) under the JDBC columns, only
     * those of the given table types if tableTypes is not null.
     */
    private ResultSet metadata(MetadataSourceID id, String columns, Set<String> tableTypes, Object... restrictions)
        throws SQLException
    {
        m_connection.checkIfOpen();
        IStatement statement = null;
        try
        {
            Map<MetadataSourceColumnTag, String> map = new HashMap<MetadataSourceColumnTag, String>();
            for (int i = 0; i < restrictions.length; i += 2)
            {
                map.put((MetadataSourceColumnTag) restrictions[i], (String) restrictions[i + 1]);
            }
            statement = m_connection.getDSIConnection().createStatement();
            IMetadataSource source = ((DSIDataEngine) statement.createDataEngine()).getMetadataSource(id, map, "\\", getIdentifierQuoteString());
            return new S3ForwardResultSet(null, new SMetadataResultSet(columns, source, statement, tableTypes), m_logger);
        }
        catch (ErrorException e)
        {
            if (null != statement)
            {
                statement.close();
            }
            throw ExceptionConverter.getInstance().toSQLException(e, null, m_logger);
        }
    }

    public boolean allProceduresAreCallable() throws SQLException
    {
        return yes(1);
    }

    public boolean allTablesAreSelectable() throws SQLException { throw SConnection.notSupported(); }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw SConnection.notSupported(); }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        return 3 == num(136);
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return 4 == num(136);
    }

    public boolean deletesAreDetected(int a) throws SQLException
    {
        return false;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw SConnection.notSupported(); }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        return false;
    }

    public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException { throw SConnection.notSupported(); }

    /**
     * In this stub the scope (d) and nullable (e) arguments are ignored and only the catalog,
     * schema and table filter the rows, whereas JDBC uses scope and nullable to select which
     * identifier columns are returned.
     */
    public ResultSet getBestRowIdentifier(String a, String b, String c, int d, boolean e) throws SQLException
    {
        return metadata(MetadataSourceID.SPECIAL_COLUMNS, SPECIAL_COLUMNS, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c);
    }

    public String getCatalogSeparator() throws SQLException { throw SConnection.notSupported(); }

    public String getCatalogTerm() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getCatalogs() throws SQLException
    {
        return metadata(MetadataSourceID.CATALOG_ONLY, CATALOGS, null);
    }

    public ResultSet getClientInfoProperties() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getColumnPrivileges(String a, String b, String c, String d) throws SQLException
    {
        return metadata(MetadataSourceID.COLUMN_PRIVILEGES, COLUMN_PRIVILEGES, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c, MetadataSourceColumnTag.COLUMN_NAME, d);
    }

    public ResultSet getColumns(String a, String b, String c, String d) throws SQLException
    {
        return metadata(MetadataSourceID.COLUMNS, COLUMNS, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c, MetadataSourceColumnTag.COLUMN_NAME, d);
    }

    public Connection getConnection() throws SQLException
    {
        return m_connection;
    }

    /**
     * In this stub only the parent table's catalog, schema and name (a, b, c) are passed on and
     * the foreign table's arguments (d, e, f) are ignored, whereas JDBC restricts the result to
     * keys of that foreign table which reference the parent.
     */
    public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) throws SQLException
    {
        return metadata(MetadataSourceID.FOREIGN_KEYS, KEYS, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c);
    }

    public int getDatabaseMajorVersion() throws SQLException
    {
        return versionPart(prop(42), 0);
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        return versionPart(prop(42), 1);
    }

    public String getDatabaseProductName() throws SQLException
    {
        return prop(41);
    }

    public String getDatabaseProductVersion() throws SQLException
    {
        return prop(42);
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        return num(45);
    }

    public int getDriverMajorVersion()
    {
        return driverVersionPart(0);
    }

    public int getDriverMinorVersion()
    {
        return driverVersionPart(1);
    }

    public String getDriverName() throws SQLException
    {
        return driverProp(3);
    }

    public String getDriverVersion() throws SQLException
    {
        return driverProp(5);
    }

    /**
     * In this stub this runs the same query as getImportedKeys, with the table as its only filter,
     * whereas JDBC returns the foreign keys that reference the given table here and the keys the
     * table itself references there.
     */
    public ResultSet getExportedKeys(String a, String b, String c) throws SQLException
    {
        return metadata(MetadataSourceID.FOREIGN_KEYS, KEYS, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c);
    }

    public String getExtraNameCharacters() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getFunctionColumns(String a, String b, String c, String d) throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getFunctions(String a, String b, String c) throws SQLException { throw SConnection.notSupported(); }

    public String getIdentifierQuoteString() throws SQLException
    {
        String quote = prop(58);
        return null == quote || quote.isEmpty() ? " " : quote;
    }

    public ResultSet getImportedKeys(String a, String b, String c) throws SQLException
    {
        return metadata(MetadataSourceID.FOREIGN_KEYS, KEYS, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c);
    }

    /**
     * In this stub the unique (d) and approximate (e) flags are ignored, so non-unique indexes are
     * returned too, whereas JDBC returns only unique indexes when unique is true.
     */
    public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) throws SQLException
    {
        return metadata(MetadataSourceID.STATISTICS, INDEX_INFO, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c);
    }

    public int getJDBCMajorVersion() throws SQLException
    {
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        return 2;
    }

    public int getMaxBinaryLiteralLength() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxCatalogNameLength() throws SQLException
    {
        return num(66);
    }

    public int getMaxCharLiteralLength() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxColumnNameLength() throws SQLException
    {
        return num(68);
    }

    public int getMaxColumnsInGroupBy() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxColumnsInIndex() throws SQLException
    {
        return num(70);
    }

    public int getMaxColumnsInOrderBy() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxColumnsInSelect() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxColumnsInTable() throws SQLException
    {
        return num(73);
    }

    public int getMaxConnections() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxCursorNameLength() throws SQLException
    {
        return num(75);
    }

    public int getMaxIndexLength() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxProcedureNameLength() throws SQLException
    {
        return num(78);
    }

    public int getMaxRowSize() throws SQLException
    {
        return num(79);
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        return num(81);
    }

    public int getMaxStatementLength() throws SQLException
    {
        return num(82);
    }

    public int getMaxStatements() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxTableNameLength() throws SQLException
    {
        return num(83);
    }

    public int getMaxTablesInSelect() throws SQLException { throw SConnection.notSupported(); }

    public int getMaxUserNameLength() throws SQLException
    {
        return num(85);
    }

    public String getNumericFunctions() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getPrimaryKeys(String a, String b, String c) throws SQLException
    {
        return metadata(MetadataSourceID.PRIMARY_KEYS, PRIMARY_KEYS, null,
            MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME, a, MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME, b, MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME, c);
    }

    /**
     * In this stub the procedure name pattern (c) and column name pattern (d) are ignored and only
     * catalog and schema restrict the rows, unlike JDBC, which filters on both patterns.
     */
    public ResultSet getProcedureColumns(String a, String b, String c, String d) throws SQLException
    {
        return metadata(MetadataSourceID.PROCEDURE_COLUMNS, PROCEDURE_COLUMNS, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b);
    }

    public String getProcedureTerm() throws SQLException { throw SConnection.notSupported(); }

    /**
     * In this stub the procedure name pattern (c) is ignored and only catalog and schema restrict
     * the rows, unlike JDBC, which returns only procedures that match it.
     */
    public ResultSet getProcedures(String a, String b, String c) throws SQLException
    {
        return metadata(MetadataSourceID.PROCEDURES, PROCEDURES, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b);
    }

    public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException { throw SConnection.notSupported(); }

    public int getResultSetHoldability() throws SQLException
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    public String getSQLKeywords() throws SQLException { throw SConnection.notSupported(); }

    public int getSQLStateType() throws SQLException
    {
        return DatabaseMetaData.sqlStateSQL;
    }

    public String getSchemaTerm() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getSchemas() throws SQLException
    {
        return metadata(MetadataSourceID.CATALOG_SCHEMA_ONLY, SCHEMAS, null);
    }

    public ResultSet getSchemas(String a, String b) throws SQLException
    {
        return metadata(MetadataSourceID.CATALOG_SCHEMA_ONLY, SCHEMAS, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b);
    }

    public String getSearchStringEscape() throws SQLException { throw SConnection.notSupported(); }

    public String getStringFunctions() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getSuperTables(String a, String b, String c) throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getSuperTypes(String a, String b, String c) throws SQLException { throw SConnection.notSupported(); }

    public String getSystemFunctions() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getTablePrivileges(String a, String b, String c) throws SQLException
    {
        return metadata(MetadataSourceID.TABLE_PRIVILEGES, TABLE_PRIVILEGES, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c);
    }

    public ResultSet getTableTypes() throws SQLException
    {
        return metadata(MetadataSourceID.TABLETYPE_ONLY, TABLE_TYPES, null);
    }

    public ResultSet getTables(String a, String b, String c, String[] d) throws SQLException
    {
        return metadata(MetadataSourceID.TABLES, TABLES, null == d ? null : new HashSet<String>(Arrays.asList(d)),
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c);
    }

    public String getTimeDateFunctions() throws SQLException { throw SConnection.notSupported(); }

    public ResultSet getTypeInfo() throws SQLException
    {
        return metadata(MetadataSourceID.TYPE_INFO, TYPE_INFO, null);
    }

    public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException { throw SConnection.notSupported(); }

    public String getURL() throws SQLException
    {
        return m_connection.getURL();
    }

    public String getUserName() throws SQLException
    {
        return prop(139);
    }

    /**
     * In this stub this returns the same rows as getBestRowIdentifier. JDBC instead describes the
     * columns that are updated automatically when a row changes.
     */
    public ResultSet getVersionColumns(String a, String b, String c) throws SQLException
    {
        return metadata(MetadataSourceID.SPECIAL_COLUMNS, SPECIAL_COLUMNS, null,
            MetadataSourceColumnTag.CATALOG_NAME, a, MetadataSourceColumnTag.SCHEMA_NAME, b, MetadataSourceColumnTag.TABLE_NAME, c);
    }

    public boolean insertsAreDetected(int a) throws SQLException
    {
        return false;
    }

    public boolean isCatalogAtStart() throws SQLException { throw SConnection.notSupported(); }

    public boolean isReadOnly() throws SQLException
    {
        return yes(40);
    }

    public boolean locatorsUpdateCopy() throws SQLException { throw SConnection.notSupported(); }

    public boolean nullPlusNonNullIsNull() throws SQLException { throw SConnection.notSupported(); }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return 4 == num(89);
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return 2 == num(89);
    }

    public boolean nullsAreSortedHigh() throws SQLException
    {
        return 0 == num(89);
    }

    public boolean nullsAreSortedLow() throws SQLException
    {
        return 1 == num(89);
    }

    public boolean othersDeletesAreVisible(int a) throws SQLException
    {
        return false;
    }

    public boolean othersInsertsAreVisible(int a) throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int a) throws SQLException
    {
        return false;
    }

    public boolean ownDeletesAreVisible(int a) throws SQLException
    {
        return false;
    }

    public boolean ownInsertsAreVisible(int a) throws SQLException
    {
        return false;
    }

    public boolean ownUpdatesAreVisible(int a) throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return 2 == num(57);
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw SConnection.notSupported(); }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return 4 == num(57);
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw SConnection.notSupported(); }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        return 1 == num(57);
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsANSI92FullSQL() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        return 0 != (num(6) & 0x61);
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return 0 != (num(6) & 0x602);
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsColumnAliasing() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsConvert() throws SQLException
    {
        return 0 != num(109);
    }

    public boolean supportsConvert(int a, int b) throws SQLException
    {
        Integer from = CONVERT_PROPERTY.get(a);
        Integer to = CONVERT_BIT.get(b);
        return null != from && null != to && 0 != (num(from) & to);
    }

    public boolean supportsCoreSQLGrammar() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsCorrelatedSubqueries() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        return 2 == num(136);
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        return 1 == num(136);
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsExpressionsInOrderBy() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsExtendedSQLGrammar() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        return 0 != (num(92) & 0x4);
    }

    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        return false;
    }

    public boolean supportsGroupBy() throws SQLException
    {
        return 0 != num(56);
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return num(56) >= 2;
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return 3 == num(56);
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return yes(63);
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return 0 != (num(92) & 0x3);
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        return 3 == num(57);
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        return false;
    }

    public boolean supportsMultipleResultSets() throws SQLException
    {
        return true;
    }

    public boolean supportsMultipleTransactions() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsNamedParameters() throws SQLException
    {
        return false;
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        return 1 == num(88);
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        return !yes(93);
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        return yes(94);
    }

    public boolean supportsPositionedDelete() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsPositionedUpdate() throws SQLException { throw SConnection.notSupported(); }

    /**
     * In this stub only the result set type is checked and the concurrency (b) is ignored, so
     * TYPE_FORWARD_ONLY gives true for any concurrency, whereas JDBC answers for the given pair.
     */
    public boolean supportsResultSetConcurrency(int a, int b) throws SQLException
    {
        return ResultSet.TYPE_FORWARD_ONLY == a;
    }

    public boolean supportsResultSetHoldability(int a) throws SQLException
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT == a;
    }

    public boolean supportsResultSetType(int a) throws SQLException
    {
        return ResultSet.TYPE_FORWARD_ONLY == a;
    }

    public boolean supportsSavepoints() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsSelectForUpdate() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsStatementPooling() throws SQLException
    {
        return false;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsStoredProcedures() throws SQLException
    {
        return yes(97);
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsSubqueriesInExists() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsSubqueriesInIns() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsTableCorrelationNames() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsTransactionIsolationLevel(int a) throws SQLException
    {
        return Connection.TRANSACTION_NONE != a && 0 != (num(137) & a);
    }

    public boolean supportsTransactions() throws SQLException
    {
        return 0 != num(136);
    }

    public boolean supportsUnion() throws SQLException { throw SConnection.notSupported(); }

    public boolean supportsUnionAll() throws SQLException { throw SConnection.notSupported(); }

    public boolean updatesAreDetected(int a) throws SQLException
    {
        return false;
    }

    public boolean usesLocalFilePerTable() throws SQLException { throw SConnection.notSupported(); }

    public boolean usesLocalFiles() throws SQLException { throw SConnection.notSupported(); }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (!iface.isInstance(this))
        {
            throw new SQLException("Not a wrapper for " + iface.getName() + ".");
        }
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
