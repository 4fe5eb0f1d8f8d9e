/*
 * Draws recorded trip routes on the map as coloured lines with start and end icons. setTrip turns
 * a TrackPath into one ProjectedSegment per part and up to two IconWithPoint markers, and stores
 * both in sorted maps under the trip id. updateTrip and removeTrip replace or drop those entries,
 * and when the overlay is enabled they invalidate the map view so draw runs again. draw walks
 * every stored trip, culls whole segments and single line pieces against the canvas, and sends
 * every projection through one reused scratch point.
 */
package com.valsara.geotrack.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.valsara.geotrack.maps.RoutePart;
import com.valsara.geotrack.maps.TrackPath;
import com.valsara.geotrack.maps.osm.MapView;
import com.valsara.geotrack.maps.osm.Projection;
import com.valsara.geotrack.maps.geometry.PointD;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class TrackOverlay extends Overlay {

   /**
    * All segments share this paint. The constructor fixes its stroke settings, and draw only
    * changes its colour for each segment.
    */
   private final Paint paint = new Paint();

   /**
    * Holds the projected segments for each trip id. A path with no parts is stored as an empty
    * array, which draw skips.
    */
   private final TreeMap<Long, ProjectedSegment[]> trackLines = new TreeMap<>();

   /**
    * Holds the start and end icons for each trip id. A trip whose path had no parts has no entry
    * here.
    */
   private final TreeMap<Long, IconWithPoint[]> trackMarkers = new TreeMap<>();

   /**
    * Every projection in both draw loops writes into this point, so its value only means something
    * right after the calls that filled it.
    */
   private final PointD scratchPoint;

   /**
    * Drops the trip's lines and markers together, and redraws only when the overlay is enabled.
    */
   public final void removeTrip(long tripId) {
      this.trackLines.remove(tripId);
      this.trackMarkers.remove(tripId);
      if (this.isEnabled()) {
         this.getMapView().invalidate();
      }

   }

   /**
    * Overwrites any earlier entries for tripId. A path with no parts stores an empty segment array
    * and returns without touching the marker map or invalidating the view.
    */
   public final void setTrip(long tripId, TrackPath tracks) {
      Intrinsics.checkParameterIsNotNull(tracks, "tracks");
      if (tracks.getPartCount() == 0) {
         this.trackLines.put(tripId, new ProjectedSegment[0]);
         return;
      }

      int partCount = tracks.getPartCount();
      ProjectedSegment[] segments = new ProjectedSegment[partCount];

      int i;
      for (i = 0; i < partCount; ++i) {
         RoutePart part = tracks.getPart(i);
         segments[i] = new ProjectedSegment(part);
      }

      if (segments.length == 0) {
         this.trackLines.put(tripId, new ProjectedSegment[0]);
         return;
      }

      this.trackLines.put(tripId, segments);
      // Only a start marker, or a start and an end marker
      if (tracks.isRecording()) {
         i = 1;
      } else {
         i = 2;
      }

      IconWithPoint[] trackMarker = new IconWithPoint[i];

      int p;
      for (p = 0; p < i; ++p) {
         IconWithPoint iconWithPoint;
         PointD[] tmp;
         // The start icon sits on the first point of the first segment. The end icon is added only
         // when the path is not recording, and it sits on the last point of the last segment.
         if (p == 0) {
            tmp = segments[0].getPoints();
            iconWithPoint = new IconWithPoint(tracks.getPathModel().getStartIcon2(), tmp[0]);
         } else {
            tmp = segments[segments.length - 1].getPoints();
            iconWithPoint = new IconWithPoint(tracks.getPathModel().getEndIcon2(), tmp[tmp.length - 1]);
         }

         trackMarker[p] = iconWithPoint;
      }

      this.trackMarkers.put(tripId, trackMarker);

      if (this.isEnabled()) {
         this.getMapView().invalidate();
      }

   }

   /**
    * The ids come from the segment map, so they are in ascending order and include trips that were
    * stored with an empty path.
    */
   public final long[] getTripIds() {
      Set<Long> tripIds = this.trackLines.keySet();
      Intrinsics.checkExpressionValueIsNotNull(tripIds, "tripsLinesU.keys");
      return CollectionsKt.toLongArray((Collection<Long>) tripIds);
   }

   @Override
   public void draw(Canvas canvas, Projection projection) {
      Intrinsics.checkParameterIsNotNull(canvas, "canvas");
      Intrinsics.checkParameterIsNotNull(projection, "projection");
      if (!this.isVisible()) {
         return;
      }

      for (ProjectedSegment[] trackLine : this.trackLines.values()) {
         Intrinsics.checkExpressionValueIsNotNull(trackLine, "trackLine");
         if (trackLine.length == 0) {
            continue;
         }

         for (ProjectedSegment segment : trackLine) {
            if (segment.getPoints().length < 2) {
               continue;
            }

            // Skip the whole segment when its bounds are off the canvas. All four corners are
            // turned, as a turned box reaches past its diagonal.
            float segLeft = Float.POSITIVE_INFINITY, segTop = Float.POSITIVE_INFINITY;
            float segRight = Float.NEGATIVE_INFINITY, segBottom = Float.NEGATIVE_INFINITY;
            for (int corner = 0; corner < 4; ++corner) {
               this.scratchPoint.setPosition(corner % 2 == 0 ? segment.getMinX() : segment.getMaxX(), corner < 2 ? segment.getMinY() : segment.getMaxY());
               projection.projectToPixels(this.scratchPoint, this.scratchPoint);
               projection.toCanvasPixels(this.scratchPoint.getX(), this.scratchPoint.getY(), this.scratchPoint);
               segLeft = Math.min(segLeft, (float) this.scratchPoint.getX());
               segTop = Math.min(segTop, (float) this.scratchPoint.getY());
               segRight = Math.max(segRight, (float) this.scratchPoint.getX());
               segBottom = Math.max(segBottom, (float) this.scratchPoint.getY());
            }
            // The test uses the axis-aligned box around the four projected corners, so a segment
            // is drawn whenever that box touches the canvas.
            if (canvas.quickReject(segLeft, segTop, segRight, segBottom, Canvas.EdgeType.AA)) {
               continue;
            }

            // The paint colour is taken directly from the segment's id value.
            this.paint.setColor(segment.getSegmentId());
            // This is sized for the worst case: n points give at most n-1 lines of four floats
            // each, so n*4 always fits.
            float[] lines = new float[segment.getPoints().length * 4];
            PointD[] points = segment.getPoints();
            double previousX = 0.0D;
            int pointCount = 0;
            int idx = 0;
            double previousY = 0.0D;

            for (PointD pt : points) {
               projection.projectToPixels(pt, this.scratchPoint);
               projection.toCanvasPixels(this.scratchPoint.getX(), this.scratchPoint.getY(), this.scratchPoint);
               double currentX = this.scratchPoint.getX();
               double currentY = this.scratchPoint.getY();
               // The first point only sets the starting position, and each later point can close a
               // line from it.
               if (pointCount == 0) {
                  ++pointCount;
                  previousY = currentY;
                  previousX = currentX;
               } else {
                  // These form the box of the piece from the previous point to this one, used for
                  // the one-pixel test and for culling. For example, previous (10,10) and current
                  // (10.5,10.8) span 0.5 by 0.8 pixels, so the piece is skipped and (10,10) stays
                  // the start.
                  double minX;
                  double maxX;
                  if (previousX < currentX) {
                     minX = previousX;
                     maxX = currentX;
                  } else {
                     minX = currentX;
                     maxX = previousX;
                  }

                  double minY;
                  double maxY;
                  if (previousY < currentY) {
                     minY = previousY;
                     maxY = currentY;
                  } else {
                     minY = currentY;
                     maxY = previousY;
                  }

                  // Points closer than a pixel to the previous one are dropped
                  if (maxX - minX > 1.0D || maxY - minY > 1.0D) {
                     // A piece whose box is off the canvas is not stored, but the previous point
                     // still moves forward, so the next piece starts here instead of reaching
                     // back.
                     if (!canvas.quickReject((float) minX, (float) minY, (float) maxX, (float) maxY, Canvas.EdgeType.AA)) {
                        lines[idx++] = (float) previousX;
                        lines[idx++] = (float) previousY;
                        lines[idx++] = (float) currentX;
                        lines[idx++] = (float) currentY;
                        ++pointCount;
                     }

                     previousY = currentY;
                     previousX = currentX;
                  }
               }
            }

            // pointCount starts at one for the first point and grows by one for each stored line,
            // so pointCount*4-4 equals idx, the number of floats written. A segment that stored no
            // line gives an empty array.
            float[] usedLines = Arrays.copyOf(lines, pointCount * 4 - 4);
            Intrinsics.checkExpressionValueIsNotNull(usedLines, "java.util.Arrays.copyOf(this, newSize)");
            canvas.drawLines(usedLines, this.paint);
         }
      }

      // Markers are drawn after all lines, so the icons appear on top of the routes.
      for (IconWithPoint[] trackMarker : this.trackMarkers.values()) {
         Intrinsics.checkExpressionValueIsNotNull(trackMarker, "trackMarker");
         if (trackMarker.length == 0) {
            continue;
         }

         for (IconWithPoint iconPt : trackMarker) {
            projection.projectToPixels(iconPt.getPoint(), this.scratchPoint);
            projection.toCanvasPixels(this.scratchPoint.getX(), this.scratchPoint.getY(), this.scratchPoint);
            // Icons are not culled, and each one is drawn at its projected point with no rotation.
            this.drawRotated(canvas, iconPt.getIcon(), this.scratchPoint.getX(), this.scratchPoint.getY(), 0.0F);
         }
      }
   }

   /**
    * Clearing both maps first stops markers from the old path from surviving when the new path has
    * no parts, because setTrip then writes only the segment map.
    */
   public final void updateTrip(long tripId, TrackPath tracks) {
      Intrinsics.checkParameterIsNotNull(tracks, "tracks");
      this.trackLines.remove(tripId);
      this.trackMarkers.remove(tripId);
      this.setTrip(tripId, tracks);
   }

   @Override
   public void onDetach() {
      // Drops every trip from both maps without invalidating the view.
      this.trackLines.clear();
      this.trackMarkers.clear();
   }

   /**
    * Sets a 10-pixel, round-capped outline stroke that is used for every route line.
    */
   public TrackOverlay(MapView map) {
      super(map);
      Intrinsics.checkParameterIsNotNull(map, "map");
      this.scratchPoint = new PointD(0.0D, 0.0D, 3, null);
      this.paint.setStrokeWidth(10.0F);
      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setStrokeCap(Paint.Cap.ROUND);
   }
}
