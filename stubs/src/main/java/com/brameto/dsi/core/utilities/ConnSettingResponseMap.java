// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the settings a connection asks for;
// each entry says whether it is required (a connection that reports a required one is refused).
package com.brameto.dsi.core.utilities;

import java.util.TreeMap;

public class ConnSettingResponseMap extends TreeMap<String, Boolean>
{
    private static final long serialVersionUID = 1L;

    public ConnSettingResponseMap()
    {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
