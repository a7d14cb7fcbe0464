// Stand-in for the com.brameto SDK (not in the repository, served by no registry): a metadata source without rows.
package com.brameto.dsi.dataengine.impl;

import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.support.ILogger;

public class DSIEmptyMetadataSource implements IMetadataSource
{
    public DSIEmptyMetadataSource(ILogger log)
    {
    }

    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
    {
        data.setNull(data.getType());
        return false;
    }

    public boolean moveToNextRow() { return false; }

    public boolean hasMoreRows() { return false; }

    public void closeCursor()
    {
    }

    public void close()
    {
    }
}
