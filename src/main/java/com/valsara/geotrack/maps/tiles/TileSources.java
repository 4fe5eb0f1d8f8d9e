/*
 * Fixed registry of four tile sources, looked up by numeric id or by name. Ids are not array
 * positions, so both lookups map each key to its index explicitly. An unknown key throws
 * AssertionError when assertions are enabled; otherwise it falls back to the first source.
 */
package com.valsara.geotrack.maps.tiles;

import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.maps.ZoomLevels;

public final class TileSources {

	/**
	 * Singleton instance; the private constructor prevents any other.
	 */
	public static final TileSources INSTANCE = new TileSources();

	/**
	 * Every id and name here must match a case in forId and forName. Adding a source means
	 * updating both switches. Id 1 has a null attribution, so callers of getAttribution must
	 * handle null.
	 */
	private static final TileSource[] sources = {
			new TemplateTileSource(
					0,
					new ZoomLevels("Mapnik", 2, 19, 256),
					".png",
					new String[]{
							"http://a.tile.openstreetmap.org",
							"http://b.tile.openstreetmap.org",
							"http://c.tile.openstreetmap.org"
					},
					"© OpenStreetMap contributors"
			),
			new TemplateTileSource(
					1,
					new ZoomLevels("HikeBikeMap", 2, 18, 256),
					".png",
					new String[]{"http://tiles.wmflabs.org/hikebike"},
					null
			),
			new TemplateTileSource(
					2,
					new ZoomLevels("OpenTopoMap", 2, 17, 256),
					".png",
					new String[]{"https://opentopomap.org"},
					"Kartendaten: © OpenStreetMap - Mitwirkende, SRTM | Kartendarstellung: © OpenTopoMap(CC - BY - SA)"
			),
			new TemplateTileSource(
					7,
					new ZoomLevels("StamenTerrain", 2, 15, 256),
					".jpg",
					new String[]{"http://tile.stamen.com/terrain"},
					"Map tiles by Stamen Design, under CC BY 3.0. Data by OpenStreetMap, under ODbL."
			),
	};

	private TileSources() {

	}

	public TileSource forId(int id) {
		switch(id) {
			case 0:
				return sources[0];

			case 1:
				return sources[1];

			case 2:
				return sources[2];

			case 7:
				// Id 7 is the fourth entry, which sits at index 3.
				return sources[3];

			default:
				if(Assertions.isEnabled()) {
					throw new AssertionError("unknown tile source id: " + id);
				}

				// Reached only when assertions are disabled.
				return sources[0];
		}
	}

	public TileSource forName(String name) {
		// A null name makes the String switch throw NullPointerException before any case is
		// tested.
		switch(name) {
			case "Mapnik":
				return sources[0];

			case "HikeBikeMap":
				return sources[1];

			case "OpenTopoMap":
				return sources[2];

			case "StamenTerrain":
				return sources[3];

			default:
				if(Assertions.isEnabled()) {
					throw new AssertionError("unknown tile source: " + name);
				}

				// Same fallback as forId: the first source, reached only when assertions are
				// disabled.
				return sources[0];
		}
	}
}
