/*
 * Projects a route part's geographic points to world pixel coordinates once and keeps them, along
 * with their bounding box. Callers can read the projected points, the extent and the segment id
 * without projecting again. The segment id is copied from the route part's color value.
 */
package com.valsara.geotrack.maps.overlay;

import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.RoutePart;
import com.valsara.geotrack.maps.osm.Projection;
import com.valsara.geotrack.maps.geometry.PointD;

final class ProjectedSegment {
    private final int segmentId;
    private final PointD[] points;
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;

    public final PointD[] getPoints() {
        return this.points;
    }

    public final double getMinX() {
        return this.minX;
    }

    public final double getMinY() {
        return this.minY;
    }

    public final double getMaxX() {
        return this.maxX;
    }

    public final double getMaxY() {
        return this.maxY;
    }

    public final int getSegmentId() {
        return this.segmentId;
    }

    public ProjectedSegment(RoutePart segment) {
        super();
        // Starting min at +infinity and max at -infinity lets the first point set all four bounds.
        // A part with no points keeps these values, so min is greater than max.
        this.minX = kotlin.jvm.internal.DoubleCompanionObject.INSTANCE.getPOSITIVE_INFINITY();
        this.minY = kotlin.jvm.internal.DoubleCompanionObject.INSTANCE.getPOSITIVE_INFINITY();
        this.maxX = -kotlin.jvm.internal.DoubleCompanionObject.INSTANCE.getPOSITIVE_INFINITY();
        this.maxY = -kotlin.jvm.internal.DoubleCompanionObject.INSTANCE.getPOSITIVE_INFINITY();
        // The id is the route part's color, stored as given.
        this.segmentId = segment.getColor();
        GeoPoint[] geoPoints = segment.getPoints();
        int pointCout = geoPoints.length;
        PointD[] points = new PointD[pointCout];

        for(int i = 0; i < pointCout; ++i) {
            GeoPoint point = geoPoints[i];
            // Passes null for the output point and stores the returned point as given.
            PointD pixel = Projection.Companion.geoToPixels(point.getLatitude(), point.getLongitude(), (PointD)null);
            double x = pixel.getX();
            // Min and max are tested independently, so a single point sets both. With points at x
            // 3 and x 1, minX is 1 and maxX is 3.
            if(x < this.minX) {
                this.minX = x;
            }

            if(x > this.maxX) {
                this.maxX = x;
            }

            double y = pixel.getY();
            if(y < this.minY) {
                this.minY = y;
            }

            if(y > this.maxY) {
                this.maxY = y;
            }

            points[i] = pixel;
        }

        this.points = points;
    }
}
