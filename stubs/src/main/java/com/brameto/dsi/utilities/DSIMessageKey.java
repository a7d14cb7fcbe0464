// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the SDK's own message keys, each
// with its text.
package com.brameto.dsi.utilities;

public enum DSIMessageKey
{
    NOT_IMPLEMENTED("Not implemented."),
    DATA_TYPE_MISMATCH("Data type mismatch."),
    INVALID_PROPERTY_KEY("Unknown property: {0}."),
    INVALID_TYPE("Cannot convert {0} to {1}."),
    NUMERIC_OVERFLOW("Numeric value out of range: {0}."),
    REQUIRED_SETTING_MISSING("Missing connection setting: {0}."),
    OPERATION_CANCELED("Operation canceled.");

    private final String m_text;

    DSIMessageKey(String text)
    {
        m_text = text;
    }

    public String getText() { return m_text; }
}
