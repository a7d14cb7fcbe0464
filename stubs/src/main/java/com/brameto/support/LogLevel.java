// Stand-in for the com.brameto SDK (not in the repository, served by no registry): the SDK's log level. The order
// matters: the mule Logger compares ordinals, so TRACE > DEBUG > INFO > WARNING > ERROR > FATAL > OFF.
package com.brameto.support;

public enum LogLevel
{
    OFF,
    FATAL,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE
}
