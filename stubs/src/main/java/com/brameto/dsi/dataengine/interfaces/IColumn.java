// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the description of a result column.
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.dataengine.utilities.Nullable;
import com.brameto.dsi.dataengine.utilities.Searchable;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.dsi.dataengine.utilities.Updatable;
import com.brameto.support.exceptions.ErrorException;

public interface IColumn
{
    TypeMetadata getTypeMetadata();

    String getLabel();

    String getName();

    String getCatalogName();

    String getSchemaName();

    String getTableName();

    long getColumnLength();

    long getDisplaySize() throws ErrorException;

    Nullable getNullable();

    Searchable getSearchable();

    Updatable getUpdatable();

    boolean isAutoUnique();

    boolean isCaseSensitive();
}
