/*
 * Immutable pairing of a TileKey with an urgent flag; the constructor rejects a null tile.
 */
package com.valsara.geotrack.maps.tilecache;

import kotlin.jvm.internal.Intrinsics;

final class TileRequest {
    private final TileKey tile;
    private final boolean urgent;

    public TileRequest(TileKey tile, boolean urgent) {
        Intrinsics.checkParameterIsNotNull(tile, "tile");
        this.tile = tile;
        this.urgent = urgent;
    }

    public final TileKey getTile() {
        return tile;
    }

    public final boolean isUrgent() {
        return urgent;
    }
}
