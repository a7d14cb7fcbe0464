// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the connection settings handed to a
// connection, keys without case.
package com.brameto.dsi.core.utilities;

import java.util.TreeMap;

public class ConnSettingRequestMap extends TreeMap<String, Variant>
{
    private static final long serialVersionUID = 1L;

    public ConnSettingRequestMap()
    {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
