/*
 * Builds a lookup table from each IntervalConverter.IntervalFieldType constant's ordinal to a case
 * number from 1 to 5, so a switch on that enum can branch on plain ints.
 */
package com.brameto.utilities.conversion;

class IntervalConverter$1 {
    /**
     * Indexed by ordinal; any slot not set below stays 0, which matches no case.
     */
    static final int[] $SwitchMap$com$simba$utilities$conversion$IntervalConverter$IntervalFieldType;

    static {
        // Sized from values() so every ordinal present at run time is a valid index.
        int[] switchMap = new int[IntervalConverter.IntervalFieldType.values().length];
        $SwitchMap$com$simba$utilities$conversion$IntervalConverter$IntervalFieldType = switchMap;
        // Each assignment is wrapped on its own so that if one constant is missing at run time,
        // NoSuchFieldError leaves only its slot at 0 and the rest still fill.
        try {
            switchMap[IntervalConverter.IntervalFieldType.DAY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$simba$utilities$conversion$IntervalConverter$IntervalFieldType[IntervalConverter.IntervalFieldType.HOUR.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$simba$utilities$conversion$IntervalConverter$IntervalFieldType[IntervalConverter.IntervalFieldType.MINUTE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$simba$utilities$conversion$IntervalConverter$IntervalFieldType[IntervalConverter.IntervalFieldType.SECOND.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$simba$utilities$conversion$IntervalConverter$IntervalFieldType[IntervalConverter.IntervalFieldType.FRACTION.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
