// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the result set of every catalog
// function: the rows of a metadata source under JDBC columns given as "NAME[/type] [TAG]". A column with a
// tag is read from the source and converted to the column's type; a column without one is NULL and never asked of the
// source.
package com.brameto.jdbc.common;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.dsi.dataengine.utilities.Nullable;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.dataengine.utilities.Updatable;
import com.brameto.support.exceptions.ErrorException;
import com.brameto.utilities.conversion.TypeConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Set;

class SMetadataResultSet extends DSISimpleResultSet
{
    private final ArrayList<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();

    private final ArrayList<MetadataSourceColumnTag> m_tags = new ArrayList<MetadataSourceColumnTag>();

    private final IMetadataSource m_source;

    private final IStatement m_statement;

    private final Set<String> m_tableTypes;

    SMetadataResultSet(String columns, IMetadataSource source, IStatement statement, Set<String> tableTypes)
        throws ErrorException
    {
        m_source = source;
        m_statement = statement;
        m_tableTypes = tableTypes;
        for (String column : columns.split(",\\s*"))
        {
            String[] nameAndTag = column.split(" ");
            String[] nameAndType = nameAndTag[0].split("/");
            int type = 1 == nameAndType.length ? Types.VARCHAR : "i".equals(nameAndType[1]) ? Types.INTEGER
                : "s".equals(nameAndType[1]) ? Types.SMALLINT : "b".equals(nameAndType[1]) ? Types.BOOLEAN : Types.BIGINT;
            ColumnMetadata metadata = new ColumnMetadata(TypeMetadata.createTypeMetadata(type));
            metadata.setName(nameAndType[0]);
            metadata.setNullable(Nullable.NULLABLE);
            metadata.setUpdatable(Updatable.READ_ONLY);
            if (Types.VARCHAR == type)
            {
                metadata.setColumnLength(128);
            }
            m_columns.add(metadata);
            m_tags.add(1 == nameAndTag.length ? null : MetadataSourceColumnTag.valueOf(nameAndTag[1]));
        }
    }

    public ArrayList<ColumnMetadata> getSelectColumns() { return m_columns; }

    protected boolean doMoveToNextRow() throws ErrorException
    {
        while (m_source.moveToNextRow())
        {
            DataWrapper type = new DataWrapper();
            if (null == m_tableTypes || (!m_source.getMetadata(MetadataSourceColumnTag.TABLE_TYPE, 0, -1, type)
                && m_tableTypes.contains(String.valueOf(type.getObject()))))
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasMoreRows() throws ErrorException { return m_source.hasMoreRows(); }

    public boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException
    {
        int type = m_columns.get(column).getTypeMetadata().getType();
        MetadataSourceColumnTag tag = m_tags.get(column);
        if (null == tag)
        {
            data.setNull(type);
            return false;
        }
        DataWrapper value = new DataWrapper();
        boolean more = m_source.getMetadata(tag, offset, maxSize, value);
        TypeConverter.set(value.getObject(), type, data);
        return more;
    }

    public long getRowCount() { return -1; }

    public boolean hasRowCount() { return false; }

    protected void doCloseCursor() throws ErrorException
    {
        m_source.closeCursor();
    }

    public void close()
    {
        m_source.close();
        m_statement.close();
    }
}
