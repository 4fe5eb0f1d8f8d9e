/*
 * Offers a switchable assertion: check throws AssertionError with the given message only when
 * enabled is true and the condition is false. With enabled left false it does nothing beyond
 * rejecting a null message.
 */
package com.valsara.geotrack.common;

import kotlin.jvm.internal.Intrinsics;

public final class Assertions {
    private static boolean enabled;
    /**
     * Parsed from a fixed string, so this is false in this code.
     */
    private final static boolean debugBuild = Boolean.parseBoolean("false");

    public final static void check(boolean condition, String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        if (enabled && !condition) {
            throw new AssertionError((Object)message);
        }
    }

    public final static boolean isEnabled() {
        return enabled;
    }

    public final static boolean isDebugBuild() {
        return debugBuild;
    }
}
