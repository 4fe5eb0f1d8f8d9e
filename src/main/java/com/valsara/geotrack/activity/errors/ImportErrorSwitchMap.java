package com.valsara.geotrack.activity.errors;

import com.valsara.xml.ParseError;

/**
 * Maps each ParseError ordinal to a fixed case number 1 to 8. Switches over this table therefore
 * do not depend on the enum's declaration order. Any constant not listed maps to 0.
 */
public final class ImportErrorSwitchMap {
    public static final int[] $SwitchMap$com$valsara$xml$ParseError = new int[ParseError.values().length];

    static {
        $SwitchMap$com$valsara$xml$ParseError[ParseError.IOException.ordinal()] = 1;
        $SwitchMap$com$valsara$xml$ParseError[ParseError.ErrorUnmarshalling.ordinal()] = 2;
        $SwitchMap$com$valsara$xml$ParseError[ParseError.IllegalVersion.ordinal()] = 3;
        $SwitchMap$com$valsara$xml$ParseError[ParseError.StartTagExpected.ordinal()] = 4;
        $SwitchMap$com$valsara$xml$ParseError[ParseError.EndTagExpected.ordinal()] = 5;
        $SwitchMap$com$valsara$xml$ParseError[ParseError.IllegalValue.ordinal()] = 6;
        $SwitchMap$com$valsara$xml$ParseError[ParseError.IllegalAttribute.ordinal()] = 7;
        $SwitchMap$com$valsara$xml$ParseError[ParseError.NoTrip.ordinal()] = 8;
    }
}
