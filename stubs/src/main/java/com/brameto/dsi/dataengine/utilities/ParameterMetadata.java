// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the description of a statement
// parameter.
package com.brameto.dsi.dataengine.utilities;

import com.brameto.support.exceptions.ErrorException;

public class ParameterMetadata
{
    private final int m_parameterNumber;

    private final ParameterType m_parameterType;

    private final TypeMetadata m_typeMetadata;

    public ParameterMetadata(int parameterNumber, ParameterType parameterType, int sqlType) throws ErrorException
    {
        m_parameterNumber = parameterNumber;
        m_parameterType = parameterType;
        m_typeMetadata = TypeMetadata.createTypeMetadata(sqlType);
    }

    public int getParameterNumber() { return m_parameterNumber; }

    public ParameterType getParameterType() { return m_parameterType; }

    public TypeMetadata getTypeMetadata() { return m_typeMetadata; }

    /** No parameter's name is read. */
    public void setName(String name)
    {
    }
}
