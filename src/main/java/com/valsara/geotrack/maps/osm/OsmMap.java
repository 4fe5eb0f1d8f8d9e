package com.valsara.geotrack.maps.osm;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;

import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.geoid.BoundingBox;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.geoid.GeoPoint;
import com.valsara.geotrack.maps.BaseTrackMap;
import com.valsara.geotrack.maps.MapPreferences;
import com.valsara.geotrack.maps.MapPreferencesKt;
import com.valsara.geotrack.maps.MapSourceManager;
import com.valsara.geotrack.maps.MapViewSwitcher;
import com.valsara.geotrack.maps.MarkerIcons;
import com.valsara.geotrack.maps.TrackPath;
import com.valsara.geotrack.maps.tilecache.DrawableProviderKt;
import com.valsara.geotrack.maps.overlay.CopyrightOverlay;
import com.valsara.geotrack.maps.overlay.MyLocationOverlay;
import com.valsara.geotrack.maps.overlay.TrackOverlay;
import com.valsara.geotrack.maps.overlay.WaypointOverlay;
import com.valsara.geotrack.maps.widgets.AnimatedMapView;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;

import kotlin.Unit;

public final class OsmMap extends BaseTrackMap {

	private final MapViewSwitcher mapManager;
	private final FrameLayout mapContainer;
	/**
	 * Null until onInit runs, which is why nearly every method checks isReady before touching it.
	 */
	private MapView mapDelegate;
	private final AnimatedMapView animatedMapView;
	/**
	 * These overlays are created only in onInit, so the waypoint and trip methods that use them
	 * without an isReady check must not run before onInit.
	 */
	private TrackOverlay tracksOverlay;
	private WaypointOverlay waypointsOverlay;
	private MyLocationOverlay currentPositionOverlay;

	public OsmMap(FrameLayout mapContainer, MapViewSwitcher mapManager, LifecycleOwner lifecycleOwner, AnimatedMapView animatedMapView) {
		super(mapContainer.getContext(), lifecycleOwner, mapManager.getMapModel());
		this.mapContainer = mapContainer;
		this.mapManager = mapManager;
		this.animatedMapView = animatedMapView;
	}

	@Override
	public void onInit() {
		Context context = getContext();
		mapDelegate = new MapView(context);
		mapDelegate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapContainer.addView(mapDelegate);

		DrawableProviderKt.drawableProvider(getContext()).setMapView(mapDelegate);

		// The container must hold only the view added just above; any child already present makes
		// this check fail.
		Assertions.check(mapContainer.getChildCount() == 1, "Too much children in OSM map container");

		mapDelegate.addOverlay((new CopyrightOverlay(mapDelegate)));

		tracksOverlay = new TrackOverlay(mapDelegate);
		mapDelegate.addOverlay(tracksOverlay);

		waypointsOverlay = new WaypointOverlay(mapDelegate);
		mapDelegate.addOverlay(waypointsOverlay);

		currentPositionOverlay = new MyLocationOverlay(mapDelegate);
		mapDelegate.addOverlay(currentPositionOverlay);

		// A map tap hides the animated view unless a waypoint info window is open, so a tap while
		// that window is shown leaves the view as it is.
		mapDelegate.setOnMapClickListener(() -> {
			if(!isWaypointOverlayActive()) {
				getAnimatedMapView(this).hide();
			}

			// The listener is a Kotlin function type, so it must return Unit.
			return Unit.INSTANCE;
		});

		// Must come before onPrepare, which returns early while the map is not ready and would
		// otherwise skip restoring the camera.
		setReady(true);

		onPrepare();

		registerObservers();

		mapManager.refreshAfterLayout();
	}

	@Override
	public void onPrepare() {
		MapPreferences prefs;
		double zoom;
		GeoPoint mPoint;

		if(!isReady()) {
			return;
		}

		prefs = MapPreferencesKt.mapPreferences(getContext());
		// The stored zoom goes through scaleToZoom before use, and the centre comes from the
		// stored latitude and longitude.
		zoom = (MapSourceManager.INSTANCE.scaleToZoom(prefs.getMapZoom()));
		mPoint = new GeoPoint(prefs.getMapLatitude(), prefs.getMapLongitude());
		mapDelegate.setZoomAndCenter(zoom, mPoint);
	}

	@Override
	public void onUnbind() {
		if(!isReady()) {
			return;
		}

		// The values are saved as floats, so coordinates keep only about seven significant digits
		// between sessions.
		GeoPoint mCenter = mapDelegate.getMapCenter();
		MapPreferences prefs = MapPreferencesKt.mapPreferences(getContext());
		prefs.setMapLatitude((float)mCenter.getLatitude());
		prefs.setMapLongitude((float)mCenter.getLongitude());
		prefs.setMapZoom((float)mapDelegate.getZoomLevelU());
	}

	@Override
	public void start() {
		super.start();
		if(isReady()) {
			mapDelegate.dispatchMapMove();
		}
	}

	@Override
	public void stop() {
		super.stop();
		if(isReady()) {
			mapDelegate.dispatchMapIdle();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if(isReady()) {
			mapDelegate.dispatchDestroy();
		}
	}

	@Override
	public void zoomIn() {
		if(isReady()) {
			mapDelegate.zoomIn();
		}
	}

	@Override
	public void zoomOut() {
		if(isReady()) {
			mapDelegate.zoomOut();
		}
	}

	@Override
	public void onMapRotated() {
		if(!isReady()) {
			// Unlike zoomIn or moveCameraToLocation, this throws rather than ignoring the call
			// when the map is not set up.
			throw new IllegalStateException("Map not setup");
		}
		// The map orientation is set to the negated bearing.
		mapDelegate.setMapOrientationU(-getBearing());
	}

	@Override
	public void moveCameraToLocation(GeoLocation location, boolean zoom) {
		GeoPoint geoPoint;

		if(!isReady()) {
			return;
		}

		if(location == null) {
			return;
		}

		// When zoom is false, the scroll is skipped while the user touches the map or a waypoint
		// info is shown; zoom true forces the move. The zoom level itself is never changed here.
		if(!zoom && (mapDelegate.isTouching() || waypointsOverlay.isInfoShown())) {
			//do not allow map scroll if user is playing with map
			return;
		}

		geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
		mapDelegate.scrollToGeoPoint(geoPoint);
	}

	@Override
	public void onLocationUpdate(GeoLocation location, float locationAccuracy) {
		if(!isReady()) {
			throw new IllegalStateException("Map not setup");
		}

		currentPositionOverlay.updateLocation(location, locationAccuracy);
	}

	@Override
	public void onWaypointPlaced(TripWaypoint waypointRecord, MarkerIcons icons) {
		// Always uses the second waypoint icon from the set.
		waypointsOverlay.addWaypoint(waypointRecord, icons.getWaypointIcon2());
	}

	@Override
	public void onWaypointRemoved(long waypointId) {
		waypointsOverlay.removeWaypoint(waypointId);
	}

	@Override
	public long[] getWaypointIds(long tripId) {
		return waypointsOverlay.getWaypointIds(tripId);
	}

	@Override
	public void onTripSelected(long tripId) {
		TrackPath trackPath;

		// Trips with no path in the model are ignored; setTrip here versus updateTrip in
		// onTripCentered is the only difference between the two methods.
		trackPath = getMapModel().getTripMap(tripId);
		if(trackPath != null) {
			tracksOverlay.setTrip(tripId, trackPath);
		}
	}

	@Override
	public void onTripCentered(long tripId) {
		TrackPath trackPath;

		trackPath = getMapModel().getTripMap(tripId);
		if(trackPath != null) {
			tracksOverlay.updateTrip(tripId, trackPath);
		}
	}

	@Override
	public void onTripRemoved(long tripId) {
		tracksOverlay.removeTrip(tripId);
	}

	@Override
	public long[] getDisplayedTripIds() {
		return tracksOverlay.getTripIds();
	}

	@Override
	public void zoomToTracks(TripRecord[] trips) {
		BoundingBox boundingBox;

		if(!isReady()) {
			return;
		}

		// Trace for boxes [null, A, B]: the first null leaves the result null, A then becomes the
		// result, and B is unioned in to give A∪B. A null box after the first non-null one is
		// skipped.
		boundingBox = null;
		for(TripRecord trip : trips) {
			BoundingBox tripBox = trip.toGeoPoint();

			if(boundingBox == null) {
				boundingBox = tripBox;
			} else if(tripBox != null) {
				boundingBox = boundingBox.union(tripBox);
			}
		}

		// Reached for an empty array or when every trip has a null box; the camera then stays
		// where it is.
		if(boundingBox == null) {//no trip with a bounding box
			return;
		}

		mapDelegate.zoomToBoundingBox(boundingBox);
	}

	@Override
	public boolean isWaypointOverlayActive() {
		if(isReady()) {
			return waypointsOverlay.isInfoShown();
		} else {
			return false;
		}
	}

	@Override
	public boolean dismissInfoWindow() {
		// When the map is not ready this returns false without touching the overlay; otherwise it
		// returns whatever hideInfo reports.
		return isReady() && waypointsOverlay.hideInfo();
	}

	/**
	 * Static accessor that the click listener in onInit uses to reach the animated view.
	 */
	public static AnimatedMapView getAnimatedMapView(OsmMap map) {
		return map.animatedMapView;
	}
}
