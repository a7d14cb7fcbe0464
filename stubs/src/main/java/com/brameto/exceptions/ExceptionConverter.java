// Stand-in for the com.brameto SDK (not in the repository, served by no registry): turns any exception into the
// SQLException a JDBC user gets: the message prefixed with the vendor and component names, the SQLSTATE of the
// diagnostic state.
package com.brameto.exceptions;

import com.brameto.dsi.core.impl.DSIMessageSource;
import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.support.ILogger;
import com.brameto.support.IWarningListener;
import com.brameto.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class ExceptionConverter
{
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    private static volatile String s_componentName = "";

    public static ExceptionConverter getInstance() { return s_instance; }

    public static void setComponentName(String componentName) { s_componentName = componentName; }

    public SQLException toSQLException(Exception e, IWarningListener warningListener)
    {
        return toSQLException(e, warningListener, null);
    }

    public SQLException toSQLException(Exception e, IWarningListener warningListener, ILogger log)
    {
        if (null != log)
        {
            log.logError("", "ExceptionConverter", "toSQLException", String.valueOf(e));
        }
        if (e instanceof SQLException)
        {
            return (SQLException) e;
        }
        String message = "[" + DSIMessageSource.getVendorName() + "][" + s_componentName + "] " + e.getMessage();
        if (!(e instanceof ErrorException))
        {
            return new SQLException(message, "HY000", e);
        }
        ErrorException error = (ErrorException) e;
        if (DSIMessageKey.NOT_IMPLEMENTED.name().equals(error.getMessageKey()))
        {
            return new SQLFeatureNotSupportedException(message, "HYC00", e);
        }
        return new SQLException(message, error.getSQLState(), e);
    }
}
