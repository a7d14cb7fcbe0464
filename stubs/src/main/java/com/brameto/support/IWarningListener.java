// Stand-in for the com.brameto SDK (not in the repository, served by no registry): receives the warnings posted while
// a JDBC object works.
package com.brameto.support;

public interface IWarningListener
{
}
