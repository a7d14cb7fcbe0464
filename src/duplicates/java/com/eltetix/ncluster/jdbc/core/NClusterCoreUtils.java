package com.eltetix.ncluster.jdbc.core;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

public class NClusterCoreUtils
{
	private static final String HOST_DELIMITER = "//";
	private static final String KEY_VALUE_DELIMITER = "[?,&]";
	private static final String VALUE_DELIMITER = "=";
	private static final String PORT_DELIMITER = ":";
	private static final String CATELOG_DELIMITER = "/";

	
	/**
	 * Parse the connection-string specific part of the connection-string into the connection properties.
	 *
	 * @param subName	The sub-name, the specific part of the connection-string.
	 * @param properties	The connection properties, containing the alternative ways of specifying the connection-string specific information.
	 * @return	True if the given sub-name was valid.  Otherwise, false.
	 */
	public static boolean parseSubName(String subName, Properties properties) {
		// If there is an empty or null sub-name.
		if ((null == subName) || (0 == subName.length())) 
		{
			return false;
		}
		// Cluster or machine name is not specified.
		else if (!subName.startsWith(HOST_DELIMITER))
		{
			return false;
		}
		
		// pre-process subname token
		String pureSubName = subName.trim().substring(HOST_DELIMITER.length());
		
		// Cluster or machine name is not specified.
		if (0 == pureSubName.length())
			return false;

		// Create a new instance of the TreeMap class.
		TreeMap<String, String> subMap = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		
		// Parse the sub-name into connection properties.
		String[] token = pureSubName.split(KEY_VALUE_DELIMITER);
		for(int m = 0; m < token.length; m++)
		{
			String[] valuePair = token[m].split(VALUE_DELIMITER, 2);
			if (2 > valuePair.length)
			{
				String[] valuePair2 = { valuePair[0], "" };
				parseSubNameMain(valuePair2[0], subMap);
				subMap.put(valuePair2[0], valuePair2[1]);
			}
			else
			{
				subMap.put(valuePair[0], valuePair[1]);
			}
		}
		
		// Add all the connection property name and value pairs from the given connection properties.
		Enumeration<?> e = properties.keys();
		while (e.hasMoreElements())
		{
			String propertyName = (String) e.nextElement();
			// If the connection property specified in the given connection string has a connection property name that matches a connection property name that was also given in the given properties, the connection property specified in the connection string will take precedence.
			if (!subMap.containsKey(propertyName))
			{
				// Add the property name and value pair.
				subMap.put(propertyName, properties.get(propertyName).toString());
			}
		}
		// Neither gave a port: the queen's default
		if (!subMap.containsKey("PORT"))
		{
			subMap.put("PORT", "2406");
		}

		// Clear existing properties.
		properties.clear();
		
		// Copy the contents of the map into the properties.
		properties.putAll(subMap);
		
		return true;
	}
	
	private static void parseSubNameMain(String main, TreeMap<String,String> subMap)
	{
		String subName = main;
		
		// split off the database name, if given
		if (subName.indexOf(CATELOG_DELIMITER) >= 0)
		{
			String[] info = subName.split(CATELOG_DELIMITER, -1);
			subMap.put("DATABASE", info[1]);
			subName = info[0];
		}
		
		// default port is 2406
		if (subName.indexOf(PORT_DELIMITER) >= 0)
		{
			String[] info = subName.split(PORT_DELIMITER);
			subMap.put("Server", info[0]);
			subMap.put("PORT", info[1]);
		} 
		else 
		{
			// Add the cluster name value to the properties.
			subMap.put("Server", subName);
		}		
	}

}
