/*
 * Draws trips on a GoogleMap as overlays and keeps track of them by trip id. showTrip turns each
 * route part into a polyline in that part's colour, adds a start marker at the first point of the
 * first part, and adds an end marker at the last point of the last part unless the trip is still
 * recording. clearTrip removes a trip's overlays from the map and forgets them, and updateTrip
 * redraws a trip by calling clear and then show. Both maps are TreeMaps keyed by trip id. A trip
 * with no parts is stored with an empty polyline array and no markers entry, so it still appears
 * among the ids.
 */
package com.valsara.geotrack.maps.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valsara.geotrack.maps.RoutePart;
import com.valsara.geotrack.maps.TrackPath;
import com.valsara.geotrack.maps.bitmaps.MarkerIconCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

final class TripOverlays
{
  private final GoogleMap map;
  private final TreeMap<Long, Polyline[]> polylines;
  private final TreeMap<Long, Marker[]> markers;
  
  public TripOverlays(GoogleMap map)
  {
    this.map = map;
    this.polylines = new TreeMap<>();
    this.markers = new TreeMap<>();
  }
  
  /**
   * Unknown ids are a no-op; removing the entries also means a second call for the same id does
   * nothing.
   */
  public final void clearTrip(long tripId)
  {
    Polyline[] lines = this.polylines.remove(Long.valueOf(tripId));
    if (lines != null)
    {
      for (Polyline line : lines) {
        line.remove();
      }
    }
    Marker[] tripMarkers = this.markers.remove(Long.valueOf(tripId));
    if (tripMarkers != null)
    {
      for (int i = 0; i < tripMarkers.length; i++) {
        tripMarkers[i].remove();
      }
    }
  }
  
  /**
   * Ids come from the polyline map only, in ascending order because it is a TreeMap, and include
   * trips stored with no parts.
   */
  public final long[] getTripIds()
  {
    Set<Long> keys = this.polylines.keySet();
    return kotlin.collections.CollectionsKt.toLongArray((Collection<Long>) keys);
  }
  
  /**
   * Does not clear overlays already drawn for this id; updateTrip clears them first when a trip is
   * redrawn.
   */
  public final void showTrip(long tripId, TrackPath tracks)
  {
    if (tracks.getPartCount() == 0)
    {
      this.polylines.put(Long.valueOf(tripId), new Polyline[0]);
      return;
    }
    int partCount = tracks.getPartCount();
    PolylineOptions[] polyOptions = new PolylineOptions[partCount];
    for (int i = 0; i < partCount; i++)
    {
      RoutePart part = tracks.getPart(i);
      polyOptions[i] = new PolylineOptions().color(part.getColor()).addAll(kotlin.collections.ArraysKt.asIterable(part.getPointsLatLng()));
    }
    if (polyOptions.length == 0)
    {
      this.polylines.put(Long.valueOf(tripId), new Polyline[0]);
      return;
    }
    int markerColor = tracks.getTrip().getTrailColor();
    // Room for at most two markers, start and end.
    List<MarkerOptions> markerOptions = new ArrayList<>(2);
    // Requires the first part to have at least one point, otherwise get(0) throws.
    List<LatLng> firstPoints = polyOptions[0].getPoints();
    // Anchor (0.5, 1.0) pins the icon's bottom centre to the point.
    markerOptions.add(new MarkerOptions().position(firstPoints.get(0)).draggable(false).anchor(0.5F, 1.0F).icon(MarkerIconCache.instance.getStartIcon(markerColor)));
    // A trip still being recorded has no end marker
    if (!tracks.isRecording())
    {
      List<LatLng> lastPoints = polyOptions[polyOptions.length - 1].getPoints();
      markerOptions.add(new MarkerOptions().position(lastPoints.get(lastPoints.size() - 1)).draggable(false).anchor(0.5F, 1.0F).icon(MarkerIconCache.instance.getEndIcon(markerColor)));
    }
    // Polylines are added and stored before the markers, so both maps hold an entry for this id
    // once the method returns.
    Polyline[] lines = new Polyline[polyOptions.length];
    for (int i = 0; i < polyOptions.length; i++) {
      lines[i] = this.map.addPolyline(polyOptions[i]);
    }
    this.polylines.put(Long.valueOf(tripId), lines);
    int markerCount = markerOptions.size();
    Marker[] tripMarkers = new Marker[markerCount];
    for (int i = 0; i < markerCount; i++) {
      tripMarkers[i] = this.map.addMarker(markerOptions.get(i));
    }
    this.markers.put(Long.valueOf(tripId), tripMarkers);
  }
  
  public final void updateTrip(long tripId, TrackPath tracks)
  {
    clearTrip(tripId);
    showTrip(tripId, tracks);
  }
}
