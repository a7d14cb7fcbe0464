package com.eltetix.ncluster.jdbc.core;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Internal shared utilities.
 */
public class NClusterCoreUtils
{
    private static final String HOST_DELIMITER = "//";
    private static final String KEY_VALUE_DELIMITER = "[?,&]";
    private static final String VALUE_DELIMITER = "=";
    private static final String PORT_DELIMITER = ":";
    private static final String CATELOG_DELIMITER = "/";

    /**
     * Parse URL parameters into properties.
     *
     * @param subname The sub-protocol connection string that
     *                needs to be parsed.
     * @param properties The properties object to add connection parameters to.
     * 
     * @return True if parsing was successful.
     */
    public static boolean parseSubName(String subname, Properties properties)
    {
        // Check to see if there the URL was specified correctly
        if (null == subname || 0 == subname.length()
            || (!subname.startsWith(HOST_DELIMITER)))
        {
            return false;
        }
        
        // Strip off the "//"
        String keyValueStr = subname.trim().substring(HOST_DELIMITER.length());
        
        if (0 == keyValueStr.length())
        {
            return false;
        }
        
        TreeMap<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        String[] keyValuePairs = keyValueStr.split(KEY_VALUE_DELIMITER);

        int sizeOfMap = keyValuePairs.length;

        for (int i = 0; i < sizeOfMap; i++) 
        {
            String[] keyValue  = keyValuePairs[i].split(VALUE_DELIMITER, 2);
            if (2 > keyValue.length) {
            	if (0 == i) {
            		parseSubNameMain(keyValue[0], map);
            	}
                map.put(keyValue[0], "");
            }
            else 
            {
                map.put(keyValue[0], keyValue[1]);
            }
        }
        
        // URL values take precedence over the supplied properties
        Enumeration<Object> keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (!map.containsKey(key)) {
            	map.put(key, properties.get(key).toString());
            }
        }
        // Neither gave a port: the queen's default
        if (!map.containsKey("PORT")) {
            map.put("PORT", "2406");
        }
        
        properties.clear();
        properties.putAll(map);

        return true;
    }
    
    /**
     * Parse the "host[:port][/database]" part of the URL.
     */
    private static void parseSubNameMain(String subname, TreeMap<String, String> map) {
    	String tmp = subname;
    	if (tmp.indexOf(CATELOG_DELIMITER) >= 0) {
    		String[] tmps = tmp.split(CATELOG_DELIMITER);
    		if (tmps.length > 1) {
    			map.put("DATABASE", tmps[1]);
    		}
    		tmp = tmps[0];
    	}
    	if (tmp.indexOf(PORT_DELIMITER) >= 0) {
    		String[] tmps = tmp.split(PORT_DELIMITER);
    		map.put("Server", tmps[0]);
    		map.put("PORT", tmps[1]);
    	} else 
    	{
    		map.put("Server", tmp);
    	}
    }
}
