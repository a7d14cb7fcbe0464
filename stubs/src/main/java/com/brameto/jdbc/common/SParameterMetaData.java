// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the java.sql.ParameterMetaData over
// the parameters of a prepared statement.
package com.brameto.jdbc.common;

import com.brameto.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public class SParameterMetaData implements ParameterMetaData
{
    private final List<ParameterMetadata> m_parameters;

    public SParameterMetaData(List<ParameterMetadata> parameters)
    {
        m_parameters = parameters;
    }

    private TypeMetadata type(int param) throws SQLException { return parameter(param).getTypeMetadata(); }

    private ParameterMetadata parameter(int param) throws SQLException
    {
        if (param < 1 || param > m_parameters.size())
        {
            throw new SQLException("Invalid parameter index " + param + ".", "07009");
        }
        return m_parameters.get(param - 1);
    }

    public int getParameterCount() { return m_parameters.size(); }

    public int isNullable(int param) throws SQLException
    {
        parameter(param);
        return ParameterMetaData.parameterNullableUnknown;
    }

    public boolean isSigned(int param) throws SQLException { return type(param).isSigned(); }

    public int getPrecision(int param) throws SQLException { return type(param).getPrecision(); }

    public int getScale(int param) throws SQLException { return type(param).getScale(); }

    public int getParameterType(int param) throws SQLException { return type(param).getType(); }

    public String getParameterTypeName(int param) throws SQLException { return type(param).getTypeName(); }

    public String getParameterClassName(int param) throws SQLException { return SResultSetMetaData.className(type(param).getType()); }

    public int getParameterMode(int param) throws SQLException { return parameter(param).getParameterType().getJdbcMode(); }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (!iface.isInstance(this))
        {
            throw new SQLException("Not a wrapper for " + iface.getName() + ".");
        }
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
