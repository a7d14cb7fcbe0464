// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the JDBC 4 base of the data source.
package com.brameto.jdbc.jdbc4;

import com.brameto.jdbc.common.AbstractDataSource;

public abstract class JDBC4AbstractDataSource extends AbstractDataSource
{
}
