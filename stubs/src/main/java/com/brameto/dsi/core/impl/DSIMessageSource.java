// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the message source. Components
// register a resource bundle under their id; exceptions carry the id and a key and are formatted here. The SDK's own
// component (id 1) uses DSIMessageKey.
package com.brameto.dsi.core.impl;

import com.brameto.dsi.utilities.DSIMessageKey;
import com.brameto.support.exceptions.DiagState;
import com.brameto.support.exceptions.GeneralException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class DSIMessageSource
{
    public static final int DSI_COMPONENT_ID = 1;

    private static final Map<Integer, String> s_bundles = new ConcurrentHashMap<Integer, String>();

    private static volatile String s_vendorName = "";

    public void registerMessages(String bundleBaseName, int componentId, String componentName)
    {
        s_bundles.put(componentId, bundleBaseName);
    }

    public void setVendorName(String vendorName) { s_vendorName = vendorName; }

    public static String getVendorName() { return s_vendorName; }

    public GeneralException createGeneralException(String msgKey)
    {
        return new GeneralException(DiagState.DIAG_GENERAL_ERROR, DSI_COMPONENT_ID, msgKey);
    }

    public static String format(int componentId, String msgKey, String[] msgParams)
    {
        String pattern = null;
        try
        {
            if (DSI_COMPONENT_ID == componentId)
            {
                pattern = DSIMessageKey.valueOf(msgKey).getText();
            }
            else if (s_bundles.containsKey(componentId))
            {
                pattern = ResourceBundle.getBundle(s_bundles.get(componentId)).getString(msgKey);
            }
        }
        catch (MissingResourceException | IllegalArgumentException e)
        {
            pattern = null;
        }
        if (null == pattern)
        {
            return null == msgParams ? msgKey : msgKey + ": " + Arrays.toString(msgParams);
        }
        Object[] params = null == msgParams ? new Object[0] : Arrays.stream(msgParams).map(p -> null == p ? "" : p).toArray();
        return MessageFormat.format(pattern, params);
    }
}
