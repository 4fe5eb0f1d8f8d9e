/*
 * Abstract map screen that turns sensor events, a preference change and view-model signals into
 * calls on subclass hooks. Location and orientation events registered in start pass through
 * updateLocation to onLocationUpdate. While the mode flag read from isGpsFollowEnabled is set,
 * compass angles also feed an AngleCriticalFilter, whose callback keeps bearing and calls
 * onMapRotated. The ready flag, set by the subclass through setReady, gates most of this: start
 * calls onInit while it is false, and calls onPrepare and registers observers once it is true.
 * refreshTrips reconciles the model's trips and waypoints with what the subclass reports as
 * displayed.
 */
package com.valsara.geotrack.maps;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleOwner;

import com.valsara.cache.Event;
import com.valsara.cache.EventParams;
import com.valsara.annotations.LabeledParam;
import com.valsara.annotations.MethodInfo;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.PreferencesKt;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.maps.widgets.AngleCriticalFilter;
import com.valsara.geotrack.sensor.LocationSensor;
import com.valsara.geotrack.sensor.OrientationSensor;
import com.valsara.geotrack.sensor.SensorsKt;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.norrifen.livedata.NonNegativeLongObserver;
import com.norrifen.livedata.NonNullObserver;
import com.norrifen.livedata.TrueObserver;

import org.jetbrains.annotations.Nullable;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public abstract class BaseTrackMap implements MapView {

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final MapViewModel mapModel;

    private final LocationSensor locationSensor;
    private final OrientationSensor orientationSensor;

    /**
     * Smooths bearing changes; apart from setBearing, its callback built in the constructor is the
     * only writer of bearing.
     */
    private AngleCriticalFilter filter;
    /**
     * Last accepted map bearing, read by the preference listener as the filter's start angle and
     * returned by getBearing.
     */
    private float bearing;
    /**
     * Mirrors isGpsFollowEnabled from the map preferences and is kept in step by the preference
     * listener. While it is true, orientation events are fed to the filter and a near-zero filter
     * output does not stop it.
     */
    private boolean nightMode;
    /**
     * Changed only through setReady; until the subclass sets it, start takes the onInit path and
     * updateLocation does nothing.
     */
    private boolean ready;
    /**
     * Becomes true the first time start runs while not ready and is never reset.
     */
    private boolean stoppedOnce;

    public static final Companion Companion = new Companion(null);
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public BaseTrackMap(final Context context, final LifecycleOwner lifecycleOwner, final MapViewModel mapModel) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.mapModel = mapModel;

        // Either sensor may be null. Every later read checks for that and falls back to a null
        // location or a NaN azimuth.
        locationSensor = SensorsKt.getLocationSensor(context);
        orientationSensor = SensorsKt.getCompassSensor();
        nightMode = MapPreferencesKt.mapPreferences(context).isGpsFollowEnabled();

        // The 4.0 and 50L arguments go to AngleCriticalFilter as they stand; the Function2
        // callback unboxes the filter's output angle and hands it to update.
        filter = new AngleCriticalFilter(4.0, 50L, new Function2() {
            @Override
            public Object invoke(Object o, Object o2) {
                update((AngleCriticalFilter) o, ((Number) o2).doubleValue());
                return Unit.INSTANCE;
            }

            @SuppressWarnings("ConstantConditions")
            public final void update(AngleCriticalFilter filter, double angle) {
                // A NaN output is rejected here before it can reach bearing.
                Assertions.check(!Double.isNaN(angle), "NaN bearing");

                // This pairs with the preference listener, which sets the filter's current angle
                // to 0 when the mode is switched off.
                if (!nightMode && Math.abs(angle) < 0.1f) //Disable inactive filter
                    filter.stop();

                // Example with bearing 10.0: an output of 10.3 differs by 0.3 and is dropped,
                // while 10.6 becomes the new bearing, calls onMapRotated if ready and fires a
                // Bearing event carrying YawAngle.
                if (Math.abs(angle - bearing) > 0.5f) { //Check change to exclude noise
                    bearing = (float) angle;
                    if (isReady()) onMapRotated();
                    Event.fire("Bearing", new EventParams().add("YawAngle", bearing));
                }
            }

        });

        // Reacts only to the follow-my-position and GPS-mode keys and re-reads the mode through
        // the application context held by AppContextHolder. An unchanged result returns early, so
        // the filter is not restarted by unrelated writes to those keys.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(MapPreferences.Companion.getFollowMyPositionKey()) || key.equals(MapPreferences.Companion.getGpsModeKey())) {

                    boolean newMode = MapPreferencesKt.mapPreferences(AppContextHolder.Companion.getAppContextRef().get()).isGpsFollowEnabled();

                    if (newMode == nightMode) return;
                    nightMode = newMode;

                    // Only the start angle is passed, the second argument keeps its default
                    if (newMode) filter.start(bearing, 0.0);
                    else
                        filter.setCurrentAngle(0);
                }
            }
        };

        PreferencesKt.registerListener(preferenceListener);

        //Start in night mode if requested
        if (nightMode) filter.start(Float.NaN, 0.0);

        // Attached to the recording-state signal in registerObservers; each call rediffs the
        // displayed trips through refreshTrips.
        refreshObserver = new TrueObserver(new Function0(){
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                refreshTrips();
            }

        });

        // The id observers share one guard: the value must be positive and the recording state's
        // current value must be true, otherwise an IllegalStateException is thrown before any hook
        // runs. This one forwards loaded-trip ids to onTripSelected.
        selectedTripObserver =  new NonNegativeLongObserver(new Function1(){

            @Override
            public Object invoke(Object o) {
                long arg = ((Number) o).longValue();
                if (arg <= 0) throw new IllegalStateException("Illegal trip id");
                if (!mapModel.getRecordingState().getCurrent()) throw new IllegalStateException("Model not ready");

                onTripSelected(arg);

                return Unit.INSTANCE;
            }
        });

        // Forwards ids from the location signal to onTripCentered, after the same guard.
        tripCenterObserver =  new NonNegativeLongObserver(new Function1(){

            @Override
            public Object invoke(Object o) {
                long arg = ((Number) o).longValue();
                if (arg <= 0) throw new IllegalStateException("Illegal trip id");
                if (!mapModel.getRecordingState().getCurrent()) throw new IllegalStateException("Model not ready");

                onTripCentered(arg);

                return Unit.INSTANCE;
            }
        });

        // Forwards ids from the recording signal to onTripRemoved, after the same guard.
        tripDeletedObserver =  new NonNegativeLongObserver(new Function1(){

            @Override
            public Object invoke(Object o) {
                long arg = ((Number) o).longValue();
                if (arg <= 0) throw new IllegalStateException("Illegal trip id");
                if (!mapModel.getRecordingState().getCurrent()) throw new IllegalStateException("Model not ready");

                onTripRemoved(arg);

                return Unit.INSTANCE;
            }
        });

        // Markers are cleared before anything else. The waypoint is placed only if the model has
        // MarkerIcons for its trip, so a missing entry leaves the map with cleared markers and
        // nothing placed.
        waypointObserver =  new NonNullObserver<TripWaypoint>(new Function1(){

            @Override
            public Object invoke(Object o) {

                TripWaypoint trip = (TripWaypoint) o;
                if (!mapModel.getRecordingState().getCurrent()) throw new IllegalStateException("Model not ready");

                clearMarkers();

                long tripId = trip.getTripId();
                MarkerIcons itemBmp = mapModel.getTripInfo(tripId);

                if (itemBmp != null)
                    onWaypointPlaced(trip, itemBmp);


                return Unit.INSTANCE;
            }
        });

        // Forwards ids from the removed-trip signal to onWaypointRemoved, clearing markers first.
        waypointDeletedObserver =  new NonNegativeLongObserver(new Function1(){

            @Override
            public Object invoke(Object o) {

                long waypointId = ((Number) o).longValue(); //waypoint id
                if (waypointId <= 0) throw new IllegalStateException("Illegal waypoint id");
                if (!mapModel.getRecordingState().getCurrent()) throw new IllegalStateException("Model not ready");

                clearMarkers();

                onWaypointRemoved(waypointId);

                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Kept as fields so that stop removes the same instances that registerObservers attached.
     */
    private final TrueObserver refreshObserver;
    private final NonNegativeLongObserver selectedTripObserver;
    private final NonNegativeLongObserver tripCenterObserver;
    private final NonNegativeLongObserver tripDeletedObserver;
    private final NonNullObserver<TripWaypoint> waypointObserver;
    private final NonNegativeLongObserver waypointDeletedObserver;

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void start() {

        // These event names match the MethodInfo names on newLocationU and orientationU.
        Event.register("NewLoc", this);
        Event.register("Orientation", this);

        // Once ready, the order is fixed: onPrepare runs, then the last known fix and azimuth are
        // pushed (null or NaN when a sensor is missing), then the observers are registered.
        // registerObservers itself throws if the map is not ready.
        if (isReady()) {
            onPrepare();

            updateLocation(locationSensor != null ? locationSensor.getLastLocation() : null,
                    orientationSensor != null ? orientationSensor.getAzimuth() : Float.NaN);

            registerObservers();

        } else {
            // A repeated start before the map is ready returns here, so onInit is not run again
            // and setActive(true) is skipped.
            if (stoppedOnce) return;
            stoppedOnce = true;
            onInit();
        }

        mapModel.setActive(true);
    }


    /**
     * Does nothing until ready. The follow-my-position preference is re-read on every update, and
     * the position, which may be null, is passed as is to moveCameraToLocation.
     */
    private final void updateLocation(@Nullable GeoLocation position, final float angle) {
        //Location may be null

        if (isReady()) {
            onLocationUpdate(position, angle);

            if (MapPreferencesKt.mapPreferences(context).isFollowMyPosition())
                moveCameraToLocation(position, false);
        }
    }

    @Override
    public void stop() {

        // Teardown mirrors start. The model is marked inactive, the subclass unbinds and markers
        // are cleared, and then the event handlers and all six observers are detached. The ready
        // flag is left unchanged.
        mapModel.setActive(false);
        onUnbind();
        clearMarkers();

        Event.unregister("NewLoc", null ,this);
        Event.unregister("Orientation", null ,this);

        mapModel.getRecordingState().removeObserver(refreshObserver);
        mapModel.getLoadedTripSignal().removeObserver(selectedTripObserver);
        mapModel.getLocationSignal().removeObserver(tripCenterObserver);
        mapModel.getRecordingSignal().removeObserver(tripDeletedObserver);
        mapModel.getWaypointSignal().removeObserver(waypointObserver);
        mapModel.getRemovedTripSignal().removeObserver(waypointDeletedObserver);
    }

    @Override
    public void destroy() {
        stop();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Each observer is tied to the constructor's lifecycle owner. The removals in stop must name
     * the same signal for each observer, or the observer stays attached.
     */
    public final void registerObservers() {

        if (!isReady()) throw new IllegalStateException("Map not setup");

        mapModel.getRecordingState().observe(lifecycleOwner, refreshObserver);
        mapModel.getLoadedTripSignal().observe(lifecycleOwner, selectedTripObserver);
        mapModel.getLocationSignal().observe(lifecycleOwner, tripCenterObserver);
        mapModel.getRecordingSignal().observe(lifecycleOwner, tripDeletedObserver);
        mapModel.getWaypointSignal().observe(lifecycleOwner, waypointObserver);
        mapModel.getRemovedTripSignal().observe(lifecycleOwner, waypointDeletedObserver);
    }

    @MethodInfo(names = "NewLoc")
    @SuppressWarnings("unused")
    public final void newLocationU(@LabeledParam(value = "location") final GeoLocation gpsLocation) {

        // Pairs the fresh fix with the current compass azimuth, or with NaN when there is no
        // compass sensor.
        updateLocation(gpsLocation,
                orientationSensor != null ? orientationSensor.getAzimuth() : Float.NaN);
    }

    /**
     * Writes bearing directly, skipping the 0.5 noise check and the onMapRotated call made by the
     * filter callback.
     */
    public final void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public final float getBearing() {
        return bearing;
    }

    @MethodInfo(names = "Orientation")
    @SuppressWarnings("unused")
    public final void orientationU(@LabeledParam(value = "YawAngle") float angle) {
        // Pairs the last known fix with the new angle. In the follow mode a non-NaN angle also
        // goes to the filter, whose callback may then update bearing.
        updateLocation(locationSensor != null ? locationSensor.getLastLocation() : null, angle);

        if (nightMode && !Float.isNaN(angle))
            filter.setCurrentAngle(angle);
    }

    public final OrientationSensor getOrientationSensor() {
        return orientationSensor;
    }

    public final LocationSensor getLocationSensor() {
        return locationSensor;
    }

    public final MapViewModel getMapModel() {
        return mapModel;
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Called on every start while ready, before the location push and the observer registration.
     */
    public abstract void onPrepare();

    /**
     * Called at most once per instance, from the first start made while not ready.
     */
    public abstract void onInit();

    /**
     * Called by stop right after the model is marked inactive and before markers are cleared.
     */
    public abstract void onUnbind();

    //----------------------------------------- Promises ---------------------------------------------//

    public abstract void onLocationUpdate(@Nullable final GeoLocation location, final float angle);

    /**
     * Called from the filter callback when a bearing change above 0.5 is accepted and the map is
     * ready.
     */
    public abstract void onMapRotated();

    public abstract void onTripSelected(final long tripId);

    public abstract void onTripRemoved(final long tripId);

    public abstract void onTripCentered(final long tripId);

    public abstract void onWaypointPlaced(final TripWaypoint waypoint, final MarkerIcons itemBmp);

    public abstract void onWaypointRemoved(final long waypointId);

    /**
     * Both id arrays returned here reach diffSortedIds, which sorts them in place.
     */
    public abstract long[] getDisplayedTripIds();
    public abstract long[] getWaypointIds(final long tripId);

    // Sorts both id arrays and walks them together, reporting ids only in newIds,
    // ids only in oldIds and ids found in both
    private final void diffSortedIds(final long[] newIds,
                                     final long[] oldIds,
                                     final Function1<? super Long, Unit> onNewValue,
                                     final Function1<? super Long, Unit> onMissingValue,
                                     final Function1<? super Long, Unit> onMatchingValue) {

        // Sorting is in place, so the callers' arrays are reordered. Example: newIds {3,1,5} and
        // oldIds {5,2} become [1,3,5] and [2,5], and the walk reports new 1, missing 2, new 3 and
        // matching 5.
        ArraysKt.sort(newIds);
        ArraysKt.sort(oldIds);
        final int aLength = newIds.length;
        final int bLength = oldIds.length;

        int aIndex = 0;
        int bIndex = 0;

        // Duplicates are not merged: new [4,4] against old [4] reports 4 once as matching and then
        // once as new.
        while (aIndex < aLength || bIndex < bLength) {

            if (aIndex < aLength) {
                if (bIndex < bLength) {

                    // Only the side holding the smaller id advances. A larger new id marks the old
                    // id missing and falls through to bIndex++. A smaller new id is reported as
                    // new, and continue keeps bIndex. Equal ids advance both indexes.
                    if (newIds[aIndex] > oldIds[bIndex])
                        onMissingValue.invoke(oldIds[bIndex]);
                    else if (newIds[aIndex] < oldIds[bIndex]) {
                        onNewValue.invoke(newIds[aIndex++]);
                        continue;
                    } else
                        onMatchingValue.invoke(newIds[aIndex++]);
                } else {
                    // The old ids are used up, so every remaining new id is reported as new.
                    onNewValue.invoke(newIds[aIndex++]);
                    continue;
                }
            } else //onRemoved
                onMissingValue.invoke(oldIds[bIndex]);

            bIndex++;
        }
    };

    /**
     * New trips are selected and all their waypoints are placed. Missing trips are removed along
     * with each waypoint id the subclass reports for them. Trips on both sides get their waypoint
     * ids diffed the same way.
     */
    private final void refreshTrips() {

        diffSortedIds(mapModel.getTripIds(),
                getDisplayedTripIds(),
                new Function1(){

                    @Override
                    public Object invoke(Object o) {
                        long tripId = ((Number) o).longValue();

                        onTripSelected(tripId);
                        // The trip is selected even when it has no MarkerIcons or waypoint list;
                        // those cases skip only the waypoint placement.
                        MarkerIcons bmpSet = mapModel.getTripInfo(tripId);

                        if (bmpSet == null) return Unit.INSTANCE;

                        List<TripWaypoint> waypoints = mapModel.getWaypoints(tripId);

                        if (waypoints == null) return Unit.INSTANCE;

                        for (TripWaypoint trip : waypoints)
                            onWaypointPlaced(trip, bmpSet);

                        return Unit.INSTANCE;
                    }
                },
                new Function1(){

                    @Override
                    public Object invoke(Object o) {
                        long tripId = ((Number) o).longValue();

                        onTripRemoved(tripId);

                        // Waypoint ids come from the subclass, so only the waypoints it reports as
                        // displayed are removed.
                        long[] waypoints = getWaypointIds(tripId);

                        for (long wayId : waypoints)
                            onWaypointRemoved(wayId);

                        return Unit.INSTANCE;
                    }
                },
                new Function1(){

                            //Waypoints changed in existing trips
                    @Override
                    public Object invoke(Object o) {

                        long tripId = ((Number) o).longValue();

                        BaseTrackMap map = BaseTrackMap.this;
                        // Handles ids found in the model but not on the map by finding the
                        // waypoint whose timestamp equals that id value. Nothing is placed if
                        // there is no such waypoint, or no icons or list for the trip.
                        class WaypointMatcher extends Lambda implements Function1 {

                            WaypointMatcher() {
                                super(1);
                            }

                            @Override
                            public Object invoke(Object o) {
                                long advisedTimestamp = ((Number) o).longValue();

                                MarkerIcons bmpSet = mapModel.getTripInfo(tripId);

                                if (bmpSet == null) return Unit.INSTANCE;

                                List<TripWaypoint> mt = mapModel.getWaypoints(tripId);

                                if (mt == null) return Unit.INSTANCE;

                                TripWaypoint trip = null;

                                for (TripWaypoint t : mt) {
                                    if (t.getTimestamp() == advisedTimestamp) {
                                        trip = t;
                                        break;
                                    }
                                }

                                if (trip != null)
                                    onWaypointPlaced(trip, bmpSet);

                                return Unit.INSTANCE;
                            }

                        }

                        // Removes each waypoint id the map still reports but the model no longer
                        // lists.
                        class WaypointRemover extends Lambda implements Function1 {

                            WaypointRemover() {
                                super(1);
                            }

                            @Override
                            public Object invoke(Object o) {
                                long waypointId = ((Number) o).longValue();

                                onWaypointRemoved(waypointId);

                                return Unit.INSTANCE;
                            }

                        }

                        // Waypoints present on both sides are left as they are through
                        // NoOpLongHandler.
                        map.diffSortedIds(mapModel.getWaypointIds(tripId), getWaypointIds(tripId),
                                new WaypointMatcher(), new WaypointRemover(), NoOpLongHandler.INSTANCE);

                        return Unit.INSTANCE;
                    }
                });

    }

}
