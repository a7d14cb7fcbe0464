// Stand-in for the com.brameto SDK (not in the repository, served by no registry): only the interval field type that
// the compiler-made switch map IntervalConverter$1 (kept as source in src/main/java) reads. No enum switch and no
// anonymous class here: javac would make its own IntervalConverter$1 and the two would clash.
package com.brameto.utilities.conversion;

public class IntervalConverter
{
    enum IntervalFieldType
    {
        DAY,
        HOUR,
        MINUTE,
        SECOND,
        FRACTION
    }
}
