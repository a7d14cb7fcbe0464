package com.eltetix.ncluster.jdbc.dataengine;

import com.brameto.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.support.exceptions.ErrorException;

/**
 * Subclass where we can override and provide our own column metadata for the field.
 * The display size is kept here and returned by getDisplaySize().
 *
 */
public class AsterColumnMetadata extends ColumnMetadata {
	
	/**
	 * Stays 0 until setDisplaySize is called; it is never derived from the type metadata.
	 */
	private long displaySize;	// Value returned by getDisplaySize()
	
	public AsterColumnMetadata(TypeMetadata typeMetadata)
		throws NullPointerException {
	
		super(typeMetadata);
	}

	@Override
	public long getDisplaySize()
		throws ErrorException {
		return displaySize;
	}
	
	/**
	 * Sets the value returned by getDisplaySize().
	 */
	public void setDisplaySize(long size) {
		displaySize = size;
	}
}
