package com.eltetix.ncluster;

/**
 * A class representing version information about Aster.
 * 
 */
public final class AsterVersion
{
    /**
     * A complete string describing the version of Aster. 
     * This includes full version information, branding (e.g., "Aster") and build number.
     */
    public static final String ASTER_BUILD_VERSION =
    	"clients6.10-r45571";
    
    /**
     * The branch on which this version of Aster was built. 
     */
	public static final String ASTER_BUILD_VERSION_BRANCH = "clients6.10";
    
    /**
     * The TC revision for this version
     */
	public static final String ASTER_BUILD_VERSION_REV = "45571";

    /**
     * The major, minor, point, and patch versions of this build of Aster. 
     */
    public static final String ASTER_VERSION_STRING = "06.10.00.01";
    
    /**
     * An array of string, where each array entry represents a section of Aster's full build version.
     * For example, the full version can map to array entries as follows: 
     * {major version, minor version, point version, patch version}.
     */
	public static final String[] ASTER_VERSION_PART = new String[]{"06", "10", "00", "01"};
	
	/**
	 * Version number of this build of Aster in a customer-friendly form.  
	 */
	public static final String ASTER_PACKAGE_STRING = "Aster 6.10";
	
	/**
	 * Branch information in the source control. 
	 */
	public static final String ASTER_TC_BRANCH = "6.10";
	
	/**
	 * This is a compile-time constant, like the other strings in this class. Classes that read it
	 * get the text copied in when they are compiled, so they must be rebuilt to see a change.
	 * Nothing here derives one field from another, so ASTER_BUILD_VERSION, branch and revision
	 * must be kept in agreement by hand.
	 */
	public static final String ASTER_COPYRIGHT_STRING =
     "Copyright (c) 2005-2015 by Sample Vendor Ltd. All rights reserved.";
}
