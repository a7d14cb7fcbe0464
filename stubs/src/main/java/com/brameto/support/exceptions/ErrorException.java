// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the checked exception of the DSI
// layer. It carries a diagnostic state and a message key of a registered component; its message is formatted from that
// component's bundle.
package com.brameto.support.exceptions;

import com.brameto.dsi.core.impl.DSIMessageSource;

public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final DiagState m_diagState;

    private final int m_componentId;

    private final String m_msgKey;

    private final String[] m_msgParams;

    public ErrorException(DiagState state, int componentId, String msgKey, long rowNum, long colNum)
    {
        this(state, componentId, msgKey, null, rowNum, colNum);
    }

    public ErrorException(DiagState state, int componentId, String msgKey, String[] msgParams, long rowNum, long colNum)
    {
        super(msgKey);
        m_diagState = state;
        m_componentId = componentId;
        m_msgKey = msgKey;
        m_msgParams = msgParams;
    }

    protected ErrorException(DiagState state, String message, Throwable cause)
    {
        super(message, cause);
        m_diagState = state;
        m_componentId = -1;
        m_msgKey = null;
        m_msgParams = null;
    }

    public String getMessageKey() { return m_msgKey; }

    public String getSQLState() { return null == m_diagState ? "HY000" : m_diagState.getSqlState(); }

    @Override
    public String getMessage()
    {
        return null == m_msgKey ? super.getMessage() : DSIMessageSource.format(m_componentId, m_msgKey, m_msgParams);
    }
}
