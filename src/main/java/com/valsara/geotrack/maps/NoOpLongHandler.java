/*
 * Function1 that unboxes a long and ignores it; its single instance serves as the matching-id
 * callback when BaseTrackMap diffs waypoint ids.
 */
package com.valsara.geotrack.maps;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpLongHandler extends Lambda implements Function1 {
    public static final NoOpLongHandler INSTANCE = new NoOpLongHandler();

    NoOpLongHandler() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        handle(((Number) o).longValue());
        return Unit.INSTANCE;
    }

    public final void handle(long value) {
    }
}
