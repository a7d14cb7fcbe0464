// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the description of a result column.
package com.brameto.dsi.dataengine.utilities;

import com.brameto.dsi.exceptions.NumericOverflowException;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Types;

public class ColumnMetadata implements com.brameto.dsi.dataengine.interfaces.IColumn
{
    private final TypeMetadata m_typeMetadata;

    private String m_label;

    private String m_name;

    private String m_catalogName;

    private String m_schemaName;

    private String m_tableName;

    private long m_columnLength;

    private Nullable m_nullable = Nullable.UNKNOWN;

    private Searchable m_searchable = Searchable.SEARCHABLE;

    private Updatable m_updatable = Updatable.UNKNOWN;

    private boolean m_autoUnique;

    private boolean m_caseSensitive;

    public ColumnMetadata(TypeMetadata typeMetadata)
    {
        m_typeMetadata = typeMetadata;
    }

    public TypeMetadata getTypeMetadata() { return m_typeMetadata; }

    public String getLabel() { return null == m_label ? m_name : m_label; }

    public void setLabel(String label) { m_label = label; }

    public String getName() { return m_name; }

    public void setName(String name) { m_name = name; }

    public String getCatalogName() { return m_catalogName; }

    public void setCatalogName(String catalogName) { m_catalogName = catalogName; }

    public String getSchemaName() { return m_schemaName; }

    public void setSchemaName(String schemaName) { m_schemaName = schemaName; }

    public String getTableName() { return m_tableName; }

    public void setTableName(String tableName) { m_tableName = tableName; }

    public long getColumnLength() { return m_columnLength; }

    public void setColumnLength(long columnLength) throws NumericOverflowException { m_columnLength = columnLength; }

    /** The display size: the length of character and binary columns, else the type's precision (+ sign, point). */
    public long getDisplaySize() throws ErrorException
    {
        int type = m_typeMetadata.getType();
        if (TypeUtilities.isCharacterOrBinaryType(type))
        {
            return m_columnLength;
        }
        long size = m_typeMetadata.getPrecision();
        if (TypeUtilities.isExactNumericType(type) || Types.FLOAT == type || Types.DOUBLE == type || Types.REAL == type)
        {
            size += 2;
        }
        else if (m_typeMetadata.isSigned())
        {
            size++;
        }
        return size;
    }

    public Nullable getNullable() { return m_nullable; }

    public void setNullable(Nullable nullable) { m_nullable = nullable; }

    public Searchable getSearchable() { return m_searchable; }

    public void setSearchable(Searchable searchable) { m_searchable = searchable; }

    public Updatable getUpdatable() { return m_updatable; }

    public void setUpdatable(Updatable updatable) { m_updatable = updatable; }

    public boolean isAutoUnique() { return m_autoUnique; }

    public void setAutoUnique(boolean autoUnique) { m_autoUnique = autoUnique; }

    public boolean isCaseSensitive() { return m_caseSensitive; }

    public void setCaseSensitive(boolean caseSensitive) { m_caseSensitive = caseSensitive; }
}
