package com.valsara.geotrack.common;

/**
 * Build flags read by the settings screen: the audio guide is offered in debug builds only, as on
 * the map tab, and asserts follow Assertions.
 */
public final class AppFlags {
    public static boolean isAudioGuideEnabled() {
        return Assertions.isDebugBuild();
    }

    public static boolean isAssertEnabled() {
        return Assertions.isEnabled();
    }
}
