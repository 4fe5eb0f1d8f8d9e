/*
 * Android view model that owns the recording, guide and trip services plus a location tracker, and
 * gives the UI thin delegating methods and live data. The constructor builds each helper, shares
 * the two update counters with TripModel and gives the connected flag to LocationTracker.
 * onCleared tears all of them down. The recording service receives the view model as a
 * Refreshable, and each refresh adds a waypoint at the last known location to the current trip.
 */
package com.valsara.geotrack.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.valsara.audioguide.service.GuideState;
import com.valsara.geotrack.application.AppApplication;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.sensor.LocationSensor;
import com.valsara.geotrack.sensor.SensorsKt;
import com.valsara.geotrack.trip.RecordingState;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.norrifen.livedata.DistinctBooleanLiveData;
import com.norrifen.livedata.IntLiveData;

public final class TrackingViewModel extends AndroidViewModel implements Refreshable {

    private final AppApplication application;
    private final AppModelGuideService guideController;
    private final AppModelRecordingService recordingService;
    private final TripModel sensorController;
    private final IntLiveData locationUpdates;
    private final IntLiveData compassUpdates;
    private final LocationTracker locationTracker;
    private final DistinctBooleanLiveData locationConnected;

    public TrackingViewModel(
        AppApplication appContext) {
        super(appContext);
        this.application = appContext;
        // This is passed before sensorController is assigned, so the recording service must not
        // call refresh while it is being constructed.
        recordingService = new AppModelRecordingService((Application)application, (Refreshable)this);
        // These two IntLiveData instances are handed to TripModel and also returned by the
        // getters, so the UI and TripModel share one value each.
        locationUpdates = new IntLiveData(false);
        compassUpdates = new IntLiveData(false);
        sensorController = new TripModel(locationUpdates, compassUpdates);
        guideController = new AppModelGuideService((Application)application);
        // LocationTracker sets this flag from its connect and disconnect callbacks, and
        // getLocationConnected exposes the same object.
        locationConnected = new DistinctBooleanLiveData();
        locationTracker = new LocationTracker(application, locationConnected);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Teardown order is the sensor controller, then the tracker release that drains
        // outstanding start calls, then the two service unbinds.
        sensorController.unregister();
        locationTracker.release();
        recordingService.unbind();
        guideController.unbind();
        AppApplication.Companion.onViewModelCleared();
    }

    //
    // Audio service
    //

    public final void requestGuideState(GuideState neededState) {
        guideController.ensureState(neededState);
    }

    //
    // Recording service
    //

    public final void setRecordingState(RecordingState neededState) {
        recordingService.ensureState(neededState);
    }

    public final void deleteTrip(TripRecord tripRecord) {
        sensorController.deleteTrip(tripRecord);
    }

    public final TripRecord getCurrentTrip() {
        return recordingService.getTripRecord();
    }

    public final long getTripId() {
        return recordingService.getTripId();
    }

    public final RecordingState getRecordingState() {
        return recordingService.getRecordingState();
    }

    public final boolean isTracking() {
        return recordingService.isTripActive();
    }

    public final IntLiveData getLocationUpdates() {
        return locationUpdates;
    }

    public final IntLiveData getCompassUpdates() {
        return compassUpdates;
    }

    @Override
    public void refresh() {
        // getLastLocation returns null when no location sensor exists, and that null is passed on
        // to addWaypoint together with the current trip id.
        sensorController.addWaypoint(getLastLocation(), recordingService.getTripId());
    }

    public final GuideState getGuideState() {
        return guideController.getState();
    }

    public final DistinctBooleanLiveData getLocationConnected() {
        return locationConnected;
    }

    public final void startLocation() {
        locationTracker.startLocation();
    }

    public final void stopLocation() {
        locationTracker.stopLocation();
    }

    public final void startCompass() {
        locationTracker.startCompass();
    }

    public final void stopCompass() {
        locationTracker.stopCompass();
    }

    public final GeoLocation getLastLocation() {
        // The sensor is looked up again from the application here rather than going through
        // locationTracker.
        Application app = this.getApplication();
        LocationSensor locationSensor = SensorsKt.getLocationSensor(app);
        return locationSensor != null ? locationSensor.getLastLocation() : null;
    }
}
