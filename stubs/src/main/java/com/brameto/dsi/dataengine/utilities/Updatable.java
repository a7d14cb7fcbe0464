// Stand-in for the com.brameto SDK (not in the repository, served by no registry): whether a column can be written.
package com.brameto.dsi.dataengine.utilities;

public enum Updatable
{
    READ_ONLY,
    WRITE,
    UNKNOWN
}
