/*
 * Groups fixed public constants: a catalog, schema and table name, a component name string and an
 * integer error code.
 */
package com.eltetix.ncluster.jdbc;

/**
	 * This is the Driver's class for meta-constants
	 * 
	 */

public class NClusterJDBC {
	public final static String AD_CATALOG = "FakeCatalog";
	public final static String AD_SCHEMA = "FakeSchema";
	public final static String AD_TABLE = "Person";
	public final static String AD_COMPONENT_NAME = "ASTERJDBCDSII";
	public final static int AD_ERROR = 101;	

}
