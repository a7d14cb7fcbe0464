/*
 * Adds a display size to the library's column metadata; the stored value is zero until
 * setDisplaySize is called, and callers read it back unchanged.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import com.brameto.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.support.exceptions.ErrorException;

public class AsterColumnMetadata extends ColumnMetadata {

	
	private long displaySize;//Used for Data displayed on the client
	
	
	public AsterColumnMetadata(TypeMetadata paramITypeMetadata)
			throws NullPointerException {
		super(paramITypeMetadata);
		
	}

	/**
	 * Declares ErrorException but only returns the stored field.
	 */
	public long getDisplaySize() throws ErrorException
	{
		return this.displaySize;
	}

	public void setDisplaySize(long paramDisplaySize)
	{
		this.displaySize = paramDisplaySize;
	}
}
