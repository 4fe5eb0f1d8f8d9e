package com.valsara.geotrack.activity.errors;

import com.valsara.gpx.ParseErrorCode;

/**
 * Maps each ParseErrorCode ordinal to a fixed case number 1 to 8. Switches over this table therefore
 * do not depend on the enum's declaration order. Any constant not listed maps to 0.
 */
public final class ImportErrorSwitchMap {
    public static final int[] $SwitchMap$com$valsara$xml$ParseError = new int[ParseErrorCode.values().length];

    static {
        $SwitchMap$com$valsara$xml$ParseError[ParseErrorCode.IOException.ordinal()] = 1;
        $SwitchMap$com$valsara$xml$ParseError[ParseErrorCode.ErrorUnmarshalling.ordinal()] = 2;
        $SwitchMap$com$valsara$xml$ParseError[ParseErrorCode.IllegalVersion.ordinal()] = 3;
        $SwitchMap$com$valsara$xml$ParseError[ParseErrorCode.StartTagExpected.ordinal()] = 4;
        $SwitchMap$com$valsara$xml$ParseError[ParseErrorCode.EndTagExpected.ordinal()] = 5;
        $SwitchMap$com$valsara$xml$ParseError[ParseErrorCode.IllegalValue.ordinal()] = 6;
        $SwitchMap$com$valsara$xml$ParseError[ParseErrorCode.IllegalAttribute.ordinal()] = 7;
        $SwitchMap$com$valsara$xml$ParseError[ParseErrorCode.NoTrip.ordinal()] = 8;
    }
}
