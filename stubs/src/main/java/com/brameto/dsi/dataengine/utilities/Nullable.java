// Stand-in for the com.brameto SDK (not in the repository, served by no registry): whether a column takes NULL; the
// ordinal (and the text) is the JDBC code.
package com.brameto.dsi.dataengine.utilities;

public enum Nullable
{
    NO_NULLS,
    NULLABLE,
    UNKNOWN;

    @Override
    public String toString() { return String.valueOf(ordinal()); }
}
