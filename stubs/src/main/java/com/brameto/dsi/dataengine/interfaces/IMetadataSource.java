// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the rows of a catalog function,
// read tag by tag.
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.support.exceptions.ErrorException;

public interface IMetadataSource
{
    boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data) throws ErrorException;

    boolean moveToNextRow() throws ErrorException;

    boolean hasMoreRows() throws ErrorException;

    void closeCursor() throws ErrorException;

    void close();
}
