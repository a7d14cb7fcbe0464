// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the catalog functions a data engine
// answers.
package com.brameto.dsi.dataengine.utilities;

public enum MetadataSourceID
{
    CATALOG_ONLY,
    CATALOG_SCHEMA_ONLY,
    SCHEMA_ONLY,
    TABLETYPE_ONLY,
    TABLES,
    COLUMNS,
    PRIMARY_KEYS,
    FOREIGN_KEYS,
    STATISTICS,
    TABLE_PRIVILEGES,
    COLUMN_PRIVILEGES,
    TYPE_INFO,
    PROCEDURES,
    PROCEDURE_COLUMNS,
    SPECIAL_COLUMNS
}
