/*
 * Builds each tile URL from a randomly picked base URL, followed by zoom, x and y as path segments
 * and then the file extension.
 */
package com.valsara.geotrack.maps.tiles;

import com.valsara.geotrack.maps.ZoomLevels;

public final class TemplateTileSource extends TileSource {

	public TemplateTileSource(int sourceId, ZoomLevels metaData, String fileExtension, String[] baseUrls, String attribution) {
		super(sourceId, metaData, fileExtension, baseUrls, attribution);
	}

	@Override
	public String tileUrl(int zoom, int x, int y) {
		// With zoom 5, x 10, y 12 and extension ".png", this gives base + "/5/10/12.png", so the
		// extension must carry its own dot.
		return randomBaseUrl() + "/" + zoom + "/" + x + "/" + y + getFileExtension();
	}
}
