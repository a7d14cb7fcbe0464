// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the base of a data engine; catalog
// functions reach the driver's metadata sources through getMetadataSource.
package com.brameto.dsi.dataengine.impl;

import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.dsi.exceptions.ParsingException;
import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.dsi.core.impl.DSIDriver;
import com.brameto.support.ILogger;
import com.brameto.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

public abstract class DSIDataEngine implements IDataEngine
{
    private final IStatement m_statement;

    protected DSIDataEngine(IStatement statement)
    {
        m_statement = statement;
    }

    public ILogger getLog() { return m_statement.getLog(); }

    public IStatement getParentStatement() { return m_statement; }

    public IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    public IMetadataSource getMetadataSource(MetadataSourceID id, Map<MetadataSourceColumnTag, String> restrictions,
        String escapeChar, String identifierQuoteChar) throws ErrorException
    {
        return makeNewMetadataSource(id, restrictions, escapeChar, identifierQuoteChar, false);
    }

    protected abstract IMetadataSource makeNewMetadataSource(MetadataSourceID id,
        Map<MetadataSourceColumnTag, String> restrictions, String escapeChar, String identifierQuoteChar,
        boolean filterAsIdentifier) throws ErrorException;

    public void close()
    {
    }
}
