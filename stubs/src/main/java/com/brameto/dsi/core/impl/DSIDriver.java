// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the base of a DSI driver: driver
// properties and the message source.
package com.brameto.dsi.core.impl;

import com.brameto.dsi.core.interfaces.IDriver;
import com.brameto.dsi.core.utilities.Variant;
import com.brameto.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

public abstract class DSIDriver implements IDriver
{
    public static final DSIMessageSource s_DSIMessages = new DSIMessageSource();

    protected DSIMessageSource m_msgSrc = s_DSIMessages;

    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    protected DSIDriver() throws ErrorException
    {
    }

    public Variant getProperty(int key) throws ErrorException { return DSIConnection.lookUp(m_properties, key); }

    protected void setProperty(int key, Variant value) throws ErrorException { m_properties.put(key, value); }

    /** Releases what the driver holds (its log); the driver makes it anew on next use. */
    public void unload()
    {
    }
}
