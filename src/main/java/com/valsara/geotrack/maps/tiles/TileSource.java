/*
 * Abstract description of a tile source: an id, zoom metadata, a file extension, one or more base
 * URLs and an attribution. Subclasses turn tile coordinates into a URL, with randomBaseUrl picking
 * among the base URLs.
 */
package com.valsara.geotrack.maps.tiles;

import com.valsara.geotrack.maps.ZoomLevels;

import java.util.Random;

public abstract class TileSource {

	/**
	 * A single Random shared by every source.
	 */
	private final static Random random = new Random();
	private final int sourceId;
	private final ZoomLevels metaData;
	private final String fileExtension;
	private final String[] baseUrls;
	private final String attribution;

	public TileSource(int sourceId, ZoomLevels metaData, String fileExtension, String[] baseUrls, String attribution) {
		this.sourceId = sourceId;
		this.metaData = metaData;
		this.fileExtension = fileExtension;
		this.baseUrls = baseUrls;
		this.attribution = attribution;
	}

	public final String randomBaseUrl() {
		// baseUrls must be non-empty, because nextInt(0) throws IllegalArgumentException.
		String baseUrl = baseUrls[random.nextInt(baseUrls.length)];
		// Setting of the tile server stand-in (stubs/): when geotrack.tileHost is set, it replaces
		// the scheme and host of every base URL.
		String host = System.getProperty("geotrack.tileHost");
		// The pattern matches an http or https scheme plus the host up to the first slash, so any
		// path in the base URL is kept. The property value should therefore include its own
		// scheme.
		return host == null ? baseUrl : baseUrl.replaceFirst("^https?://[^/]+", host);
	}

	public abstract String tileUrl(int zoom, int x, int y);

	public final int getSourceId() {
		return sourceId;
	}

	public final ZoomLevels getMetaData() {
		return metaData;
	}

	public final String getFileExtension() {
		return fileExtension;
	}

	public final String getAttribution() {
		return attribution;
	}
}
