package com.valsara.geotrack.host;

import com.valsara.geotrack.common.Assertions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The debug build of the app (its build flag set): with
 * {@code @Config(shadows = DebugBuild.class, instrumentedPackages = "com.valsara.geotrack.common.Assertions")}.
 */
@Implements(Assertions.class)
public class DebugBuild {
    @Implementation
    protected static boolean isDebugBuild() {
        return true;
    }
}
