// Stand-in for the com.brameto SDK (not in the repository, served by no registry): how a column can be used in WHERE;
// the ordinal (and the text) is the JDBC code.
package com.brameto.dsi.dataengine.utilities;

public enum Searchable
{
    PREDICATE_NONE,
    PREDICATE_CHAR,
    PREDICATE_BASIC,
    SEARCHABLE;

    @Override
    public String toString() { return String.valueOf(ordinal()); }
}
