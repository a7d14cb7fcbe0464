// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the JDBC 4 base of the driver.
package com.brameto.jdbc.jdbc4;

import com.brameto.jdbc.common.AbstractDriver;

public abstract class JDBC4AbstractDriver extends AbstractDriver
{
}
