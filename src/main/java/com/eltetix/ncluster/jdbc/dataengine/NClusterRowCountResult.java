/*
 * Holds the row count of one statement run in a batch. The value is set after construction by
 * setRowCount. hasRowCount reports false while it is unset or -1. getRowCount unboxes the field,
 * so setRowCount must run first or a NullPointerException follows.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import com.eltetix.ncluster.jdbc.core.NClusterSettings;
import com.brameto.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.brameto.support.exceptions.ErrorException;

public class NClusterRowCountResult extends DSISimpleRowCountResult
{
  private Long m_rowCount;
  private NClusterSettings.StatementSettings m_settings = null;

  public NClusterRowCountResult(NClusterSettings.StatementSettings settings)
  {
    super(-1L);
    this.m_settings = settings;
  }

  @Override
  public void close()
  {
  }

  @Override
  public long getRowCount()
    throws ErrorException
  {
    return this.m_rowCount.longValue();
  }

  public void setRowCount(long rowCount)
  {
    this.m_rowCount = rowCount;
  }

  @Override
  public boolean hasRowCount()
  {
    if ((this.m_rowCount == null) || (this.m_rowCount.longValue() == -1L))
    	return false;
    else 
    	return true;
  }
}
