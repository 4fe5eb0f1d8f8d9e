/*
 * Provides one shared ZoomLevels configuration labelled "Google" through the static instance, and
 * the private constructor prevents any other instance.
 */
package com.valsara.geotrack.maps.google;

import com.valsara.geotrack.maps.ZoomLevels;

public final class GoogleMapProvider
  extends ZoomLevels
{
  public static final GoogleMapProvider instance = new GoogleMapProvider();
  
  private GoogleMapProvider()
  {
    super("Google", 2, 21, 256);
  }
}
