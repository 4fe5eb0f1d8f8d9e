/*
 * Runs trip recording as a foreground service: intent actions from the app or from the
 * notification's buttons start, pause, stop or add a waypoint, and a stored session is resumed
 * after boot or a restart. While recording, location fixes and step counts flow from the sensors
 * into a TripRecorder, and each status change rebuilds the ongoing notification. Results reach a
 * bound client through RecordingController. TripPrefs holds the running flag, paused flag and
 * current record id that the start, resume, toggle and stop paths check and update, and a non-null
 * tripRecorder marks an active session.
 */
package com.valsara.geotrack.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.ContextExtensionsKt;
import com.valsara.geotrack.common.PreferencesKt;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.sensor.LocationSensor;
import com.valsara.geotrack.sensor.RecordPreferencesKt;
import com.valsara.geotrack.sensor.SensorsKt;
import com.valsara.geotrack.sensor.StepSensor;
import com.valsara.geotrack.trip.RecordingState;
import com.valsara.geotrack.trip.TripListener;
import com.valsara.geotrack.trip.TripNotifier;
import com.valsara.geotrack.trip.TripPrefs;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.valsara.geotrack.trip.recorder.TripRecorder;

import java.io.IOException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

public final class RecordingService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Builds the intents this service sends to itself, used for the notification action
     * PendingIntents.
     */
    public static final RecordingService.ServiceIntents intents = new RecordingService.ServiceIntents();
    /**
     * The single binder handed to every client; events are dropped while no client callback is
     * attached.
     */
    private final RecordingController controller = new RecordingController(this);
    /**
     * Resolved in onCreate; notification taps and waypoint requests open this activity, and
     * reading it while unset throws.
     */
    private Class<?> mainActivityClass;
    /**
     * Non-null only between a successful startRecording and stopRecording; most listener callbacks
     * dereference it without a null check.
     */
    private TripRecorder tripRecorder;
    private LocationSensor locationSensor;
    private StepSensor motionSensor;
    /**
     * True once the foreground notification is posted; updateNotification reposts only while it is
     * set, so nothing is reposted after stopRecording clears it.
     */
    private boolean foregroundActive;
    /**
     * Large notification icon, decoded once on first use, because the service's resources are not
     * usable while the constructor runs.
     */
    private final Lazy notifyIcon;
    private final RecordingService.SampleCountListener countListener;
    private final LocationSensor.Listener sensorListener;
    private final TripListener tripListener;

    /**
     * Creates the recorder, then attaches listeners and goes foreground. A trip below 0 starts a
     * new trip (the start command passes -1); any other value resumes that stored trip id, paused
     * if restartPaused. Does nothing without a location sensor.
     */
    private final void startRecording(long trip, boolean restartPaused) {
        LocationSensor locationSensor = this.locationSensor;
        if(locationSensor != null) {
            boolean notRunning = !TripPrefs.INSTANCE.isServiceRunning();
            // With assertions on, a violated precondition throws AssertionError; with them off the
            // call just returns, so a start while already recording is ignored.
            if(Assertions.isEnabled()) {
                if(!notRunning) {
                    throw new AssertionError("Service is flagged running");
                }
            } else if(!notRunning) {
                return;
            }

            boolean noTrip = this.tripRecorder == null;
            if(Assertions.isEnabled()) {
                if(!noTrip) {
                    throw new AssertionError("Trip recorder already running");
                }
            } else if(!noTrip) {
                return;
            }

            // The app-wide context is required here; a cleared reference ends in a
            // NullPointerException.
            Object appContext = AppContextHolder.Companion.getAppContextRef().get();
            if(appContext == null) {
                Intrinsics.throwNpe();
            }

            Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
            // Precise mode is read once here and refreshed later by onSharedPreferenceChanged.
            boolean record_precise = RecordPreferencesKt.isRecordFine((Context)appContext);
            if(trip < 0L) {
                try {
                    this.tripRecorder = new TripRecorder(true, record_precise);
                    TripRecorder recorder = this.tripRecorder;
                    if(recorder == null) {
                        Intrinsics.throwNpe();
                    }

                    recorder.startTripLocal();
                } catch (Exception e) {
                    RecordingController controller = this.controller;
                    String message = this.getResources().getString(R.string.error_data_start);
                    Intrinsics.checkExpressionValueIsNotNull(message, "resources.getString(R.string.error_data_start)");
                    controller.reportError(message);
                    this.tripRecorder = null;
                    return;
                }
            } else {
                try {
                    this.tripRecorder = new TripRecorder(true, record_precise);
                    TripRecorder recorder = this.tripRecorder;
                    if(recorder == null) {
                        Intrinsics.throwNpe();
                    }

                    recorder.resumeTrip(restartPaused, trip);
                } catch (Exception e) {
                    RecordingController controller = this.controller;
                    String message = this.getResources().getString(R.string.error_data_start);
                    Intrinsics.checkExpressionValueIsNotNull(message, "resources.getString(R.string.error_data_start)");
                    controller.reportError(message);
                    this.tripRecorder = null;
                    return;
                }
            }

            // Listeners are attached only after the recorder exists, because their callbacks use
            // tripRecorder directly.
            PreferencesKt.registerListener((SharedPreferences.OnSharedPreferenceChangeListener)this);
            locationSensor.addListener(this.sensorListener);
            StepSensor stepSensor = this.motionSensor;
            if(stepSensor != null) {
                stepSensor.addListener(this.countListener);
            }

            TripNotifier.INSTANCE.addListener(this.tripListener);
            // Must come after recorder creation, since buildNotification reads tripRecorder;
            // updateNotification reposts under the same id.
            this.startForeground(314, this.buildNotification());
            TripRecorder started = this.tripRecorder;
            if(started == null) {
                Intrinsics.throwNpe();
            }

            // Stores the running flag, trip id and paused state that resumeRecording reads back
            // after a restart.
            TripPrefs.INSTANCE.startRecording(started.getTripId(), restartPaused);
            // Set after startForeground, so notification updates that listeners trigger during
            // setup are skipped until the notification exists.
            this.foregroundActive = true;
            RecordingController controller = this.controller;
            TripRecorder current = this.tripRecorder;
            if(current == null) {
                Intrinsics.throwNpe();
            }

            TripRecord record = current.getCurrentTrip();
            if(record == null) {
                Intrinsics.throwNpe();
            }

            controller.reportRecord(record);
        }

    }

    /**
     * Reports the error to the client and ends the session; used when writing a location fails.
     */
    private final void reportError(String err) {
        this.controller.reportError(err);
        this.stopRecording();
    }

    /**
     * Replaces the posted notification with a fresh one that reflects the current pause and GPS
     * state.
     */
    private final void updateNotification() {
        if(this.foregroundActive) {
            NotificationManager notmgr = ContextExtensionsKt.getNotificationManager((Context)this);
            notmgr.notify(314, this.buildNotification());
        }

    }

    /**
     * Status text: paused takes precedence; otherwise NoSignal, WeakSignal and GoodSignal map to
     * the waiting, low and recording messages, and a missing sensor or any other state shows the
     * missing-GPS text. Requires a non-null tripRecorder.
     */
    private final Notification buildNotification() {
        TripRecorder recorder = this.tripRecorder;
        if(recorder == null) {
            Intrinsics.throwNpe();
        }

        boolean isPaused = recorder.isPaused();
        Resources res = this.getResources();
        int notifString;
        if(isPaused) {
            notifString = R.string.paused;
        } else {
            LocationSensor sensor = this.locationSensor;
            LocationSensor.GPSState state;
            if(sensor != null) {
                state = sensor.getGpsState();
            } else {
                state = null;
            }

            if(state != null) {
                switch (state) {
                    case NoSignal:
                        notifString = R.string.waiting_gps;
                        break;
                    case WeakSignal:
                        notifString = R.string.low_gps;
                        break;
                    case GoodSignal:
                        notifString = R.string.recording;
                        break;
                    default:
                        notifString = R.string.missingGPS;
                        break;
                }
            } else {
                notifString = R.string.missingGPS;
            }
        }

        String statusText = res.getString(notifString);
        Context context = (Context)this;
        Class<?> activityClass = this.mainActivityClass;
        if(activityClass == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainActivityClass");
        }

        Intent contentIntent = new Intent(context, activityClass);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        contentIntent.setFlags(268468224);
        PendingIntent pendingContent = PendingIntent.getActivity(context, 0, contentIntent, 0);
        String title = res.getString(R.string.notif_record_title);
        String ticker = res.getString(R.string.notif_record_ticker);
        // Ongoing, with no sound, vibration or defaults, so frequent status refreshes do not alert
        // the user.
        NotificationCompat.Builder builder = (new NotificationCompat.Builder(context, "GeoTrackRecordChannel")).setContentTitle((CharSequence)title).setTicker((CharSequence)ticker).setContentText((CharSequence)statusText).setSmallIcon(R.drawable.ic_action_location_searching).setContentIntent(pendingContent).setOngoing(true).setLargeIcon(this.getNotifyIcon()).setVibrate((long[])null).setPriority(-1).setSound((Uri)null, 0).setDefaults(0);
        int toggleIcon;
        int toggleLabel;
        if(isPaused) {
            toggleIcon = R.drawable.ic_action_play;
            toggleLabel = R.string.action_run;
        } else {
            toggleIcon = R.drawable.ic_action_pause;
            toggleLabel = R.string.action_pause;
        }

        // The toggle button shows play while paused and pause while running; each button targets
        // this service with an action that handleCommand dispatches.
        builder.addAction(toggleIcon, (CharSequence)res.getString(toggleLabel), this.actionIntent("com.valsara.geotrack.service.toggle"));
        builder.addAction(R.drawable.ic_action_stop, (CharSequence)res.getString(R.string.action_stop), this.actionIntent("com.valsara.geotrack.service.stop"));
        builder.addAction(R.drawable.ic_action_addpoint, (CharSequence)res.getString(R.string.action_wpt), this.actionIntent("com.valsara.geotrack.service.wayPoint"));
        Notification notification = builder.build();
        Intrinsics.checkExpressionValueIsNotNull(notification, "builder.build()");
        return notification;
    }

    /**
     * All three buttons share request code 0; their intents differ by action, so the system keeps
     * them as separate PendingIntents.
     */
    private final PendingIntent actionIntent(String action) {
        Context context = (Context)this;
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intents.createIntent(context, action), 0);
        Intrinsics.checkExpressionValueIsNotNull(pendingIntent, "PendingIntent.getService\u2026his, action), 0\n        )");
        return pendingIntent;
    }

    private final Bitmap getNotifyIcon() {
        Lazy lazyIcon = this.notifyIcon;
        return (Bitmap)lazyIcon.getValue();
    }

    /**
     * Collapses the notification shade after a notification button is pressed.
     */
    public final void closeSystemDialogs() {
        Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        this.sendBroadcast(closeDialog);
    }

    /**
     * Restores a stored session after boot or a restart with no command. Returns at once if a
     * recorder already exists, and stops if no location sensor is available.
     */
    private final void resumeRecording() {
        if(this.tripRecorder != null) {
            return;
        }

        if(this.locationSensor == null) {
            this.stopRecording();
        } else {
            // The paused flag and record id are read before clearSession, and startRecording
            // stores them again through TripPrefs.startRecording; a negative id means nothing was
            // being recorded, so nothing restarts.
            boolean paused = TripPrefs.INSTANCE.isServicePaused();
            long trip = TripPrefs.INSTANCE.getCurrentRecordId();
            TripPrefs.INSTANCE.clearSession();
            this.foregroundActive = false;
            if(trip >= 0L) {
                this.startRecording(trip, paused);
            }

        }
    }

    /**
     * Brings a newly bound client up to date with the current record and whether it is paused or
     * running.
     */
    public final void rebindController() {
        // Assertions.check flags a call without a session; with assertions off, the null check
        // below turns it into a no-op.
        Assertions.check(this.tripRecorder != null, "rebind call while the service is not running");
        TripRecorder recorder = this.tripRecorder;
        if(recorder != null) {
            RecordingController controller = this.controller;
            TripRecord record = recorder.getCurrentTrip();
            if(record == null) {
                Intrinsics.throwNpe();
            }

            controller.reportRecordState(record, TripPrefs.INSTANCE.isServicePaused()?RecordingState.Paused:RecordingState.Running);
        }
    }

    /**
     * Dispatches intent actions. Start always begins a new trip; boot and a null action fall
     * through to resumeRecording; the crash action does nothing; unknown actions throw only with
     * assertions on. Checked exceptions from callees are rethrown unchanged.
     */
    private final void handleCommand(String command) {
        try {
            if(command != null) {
                switch (command) {
                    case "com.valsara.geotrack.service.start":
                        this.startRecording(-1L, false);
                        return;
                    case "com.valsara.geotrack.service.wayPoint":
                        this.addWayPoint();
                        return;
                    case "RecordingService.crash":
                        return;
                    case "com.valsara.geotrack.service.boot":
                        break;
                    case "com.valsara.geotrack.service.stop":
                        this.closeSystemDialogs();
                        this.stopRecording();
                        return;
                    case "com.valsara.geotrack.service.toggle":
                        this.toggleRecording();
                        return;
                    default:
                        if(Assertions.isEnabled()) {
                            throw new AssertionError("Illegal service command: " + command);
                        }
                        return;
                }
            }

            // boot command or a restart without a command: resume the stored session
            this.resumeRecording();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Inverts the stored paused flag: a stored false gives paused=true, so the recorder pauses,
     * the notification switches to the play button and the client receives Paused.
     */
    public final void toggleRecording() {
        this.closeSystemDialogs();
        Assertions.check(this.tripRecorder != null, "Trip recorder not running");
        TripRecorder recorder = this.tripRecorder;
        if(recorder != null) {
            boolean paused = !TripPrefs.INSTANCE.isServicePaused();
            recorder.setPaused(paused);
            this.updateNotification();
            this.controller.reportPaused(paused);
        }

    }

    /**
     * With a client bound, the client is asked to handle the waypoint; otherwise the main activity
     * is launched with the NewWayPoint extra set.
     */
    private final void addWayPoint() throws PendingIntent.CanceledException {
        this.closeSystemDialogs();
        if(this.controller.hasTarget()) {
            this.controller.reportUpdate();
        } else {
            Context context = (Context)this;
            Class<?> activityClass = this.mainActivityClass;
            if(activityClass == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mainActivityClass");
            }

            Intent i = new Intent(context, activityClass);
            i.putExtra("NewWayPoint", true);
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
            i.setFlags(268468224);
            // FLAG_UPDATE_CURRENT
            PendingIntent p = PendingIntent.getActivity(context, 0, i, 134217728);
            p.send();
        }
    }

    /**
     * Tears down in order. foregroundActive is cleared first so later notification updates are
     * skipped, and sensorListener.onDisconnected runs while tripRecorder is still set because it
     * dereferences it. The trip is ended before the client is told and the session cleared.
     */
    public final void stopRecording() {
        try {
            boolean running = TripPrefs.INSTANCE.isServiceRunning();
            if(Assertions.isEnabled()) {
                if(!running) {
                    throw new AssertionError("Service is not flagged running");
                }
            } else if(!running) {
                return;
            }

            Assertions.check(this.tripRecorder != null, "Trip recorder not running");
            TripRecorder recorder = this.tripRecorder;
            if(recorder != null) {
                this.foregroundActive = false;
                PreferencesKt.unregisterListener((SharedPreferences.OnSharedPreferenceChangeListener)this);
                this.sensorListener.onDisconnected();
                LocationSensor sensor = this.locationSensor;
                if(sensor != null) {
                    sensor.removeListener(this.sensorListener);
                }

                StepSensor stepSensor = this.motionSensor;
                if(stepSensor != null) {
                    stepSensor.removeListener(this.countListener);
                }

                // Resets the step baseline so the next session's first count is not diffed against
                // this session's last one.
                this.countListener.setLastSteps(-1);
                TripNotifier.INSTANCE.removeListener(this.tripListener);
                recorder.endTripLocal();
                this.controller.notifyStopped();
                TripPrefs.INSTANCE.clearSession();
                this.tripRecorder = null;
                // Passing true also removes the ongoing notification.
                this.stopForeground(true);
                this.stopSelf();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Either sensor may be null; startRecording then does nothing without a location sensor,
        // and step counting is skipped without a step sensor.
        this.locationSensor = SensorsKt.getLocationSensor((Context)this);
        this.motionSensor = SensorsKt.getStepSensor((Context)this);
        // Notification channels exist only on API 26 and later; buildNotification uses the same
        // channel id.
        if(Build.VERSION.SDK_INT >= 26) {
            // importance 2: low
            NotificationChannel mChannel = new NotificationChannel("GeoTrackRecordChannel", (CharSequence)"GeoTrack Record Notification", 2);
            NotificationManager manager = ContextExtensionsKt.getNotificationManager((Context)this);
            manager.createNotificationChannel(mChannel);
        }

        this.mainActivityClass = ContextExtensionsKt.getMainActivityClass((Context)this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes a null action, which handleCommand treats like the boot command.
        this.handleCommand(intent != null?intent.getAction():null);
        return 1;
    }

    /**
     * Ignores the intent, so every client gets the same controller.
     */
    public RecordingController getController(Intent intent) {
        return this.controller;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (IBinder)this.getController(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        Intrinsics.checkParameterIsNotNull(key, "key");
        if(Intrinsics.areEqual((Object)key, (Object)this.getResources().getString(R.string.prefRecordFineKey))) {
            TripRecorder recorder = this.tripRecorder;
            if(recorder != null) {
                Object appContext = AppContextHolder.Companion.getAppContextRef().get();
                if(appContext == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
                recorder.setPreciseMode(RecordPreferencesKt.isRecordFine((Context)appContext));
            }
        }

    }

    /**
     * Turns cumulative step counts into increments. The first reading after a reset only sets the
     * baseline: readings of 1000 then 1012 add 12 steps at the second timestamp. A baseline of 0
     * or below is not diffed.
     */
    final class SampleCountListener implements StepSensor.StepListener {
        private int lastSteps;

        public final void setLastSteps(int lastSteps) {
            this.lastSteps = lastSteps;
        }

        @Override
        public void onStepsCounted(int newSteps, long timestamp) {
            if(this.lastSteps > 0) {
                int steps = newSteps - this.lastSteps;
                TripRecorder recorder = RecordingService.this.tripRecorder;
                if(recorder == null) {
                    Intrinsics.throwNpe();
                }

                recorder.addSteps(steps, timestamp);
            }

            this.lastSteps = newSteps;
        }

        SampleCountListener() {
            this.lastSteps = -1;
        }
    }

    public static final class ServiceIntents {
        private final Intent createIntent(Context context, String action) {
            Intent intent = new Intent(context, RecordingService.class);
            intent.setAction(action);
            return intent;
        }

        private ServiceIntents() {
        }
    }

    /**
     * Creates the lazy icon loader and the listener objects; none of them touch the sensors until
     * startRecording registers them.
     */
    public RecordingService() {
        final class IconLoader extends Lambda implements Function0 {
            IconLoader() {
                super(0);
            }

            public final Bitmap loadIcon() {
                Bitmap icon = BitmapFactory.decodeResource(RecordingService.this.getResources(), R.drawable.service_notif_icon);
                if(icon == null) {
                    Intrinsics.throwNpe();
                }

                return icon;
            }

            @Override
            public Object invoke() {
                return this.loadIcon();
            }
        }

        this.notifyIcon = LazyKt.lazy((Function0)(new IconLoader()));
        this.countListener = new RecordingService.SampleCountListener();
        this.sensorListener = new LocationSensor.Listener() {
            // Prevents location updates from being started or stopped twice across repeated
            // connect and disconnect callbacks.
            private boolean updatesStarted;

            @Override
            public void onConnected() {
                LocationSensor sensor = RecordingService.this.locationSensor;
                if(sensor != null) {
                    if(!this.updatesStarted) {
                        sensor.startLocationUpdates();
                        this.updatesStarted = true;
                        TripRecorder recorder = RecordingService.this.tripRecorder;
                        if(recorder == null) {
                            Intrinsics.throwNpe();
                        }

                        recorder.markStationary();
                    }

                    RecordingService.this.updateNotification();
                }

            }

            @Override
            public void onDisconnected() {
                LocationSensor sensor = RecordingService.this.locationSensor;
                if(sensor != null) {
                    if(this.updatesStarted) {
                        sensor.stopLocationUpdates();
                        this.updatesStarted = false;
                        TripRecorder recorder = RecordingService.this.tripRecorder;
                        if(recorder == null) {
                            Intrinsics.throwNpe();
                        }

                        recorder.markMoving();
                        RecordingService.this.controller.reportLocation((GeoLocation)null);
                    }

                    RecordingService.this.updateNotification();
                }

            }

            @Override
            public void onConnectionSuspended(int cause) {
                RecordingService.this.updateNotification();
            }

            @Override
            public void onGpsStateChanged(LocationSensor.GPSState gpsState) {
                Intrinsics.checkParameterIsNotNull(gpsState, "gpsState");
                if(TripPrefs.INSTANCE.isServiceRunning()) {
                    boolean recordable;
                    switch(gpsState) {
                        case NoSignal:
                            recordable = false;
                            break;
                        case WeakSignal:
                            recordable = RecordPrefsKt.isRecordWeak((Context)RecordingService.this);
                            break;
                        case GoodSignal:
                            recordable = true;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }

                    if(recordable) {
                        TripRecorder recorder = RecordingService.this.tripRecorder;
                        if(recorder == null) {
                            Intrinsics.throwNpe();
                        }

                        recorder.markStationary();
                    } else {
                        TripRecorder recorder = RecordingService.this.tripRecorder;
                        if(recorder == null) {
                            Intrinsics.throwNpe();
                        }

                        recorder.markMoving();
                        RecordingService.this.controller.reportLocation((GeoLocation)null);
                    }

                    RecordingService.this.updateNotification();
                }
            }

            @Override
            public void onLocationChanged(GeoLocation location) {
                Intrinsics.checkParameterIsNotNull(location, "location");

                try {
                    TripRecorder recorder = RecordingService.this.tripRecorder;
                    if(recorder == null) {
                        Intrinsics.throwNpe();
                    }

                    recorder.addLocation(location);
                    RecordingService.this.controller.reportLocation(location);
                } catch (IOException e) {
                    RecordingService service = RecordingService.this;
                    String message = service.getResources().getString(R.string.error_data_write);
                    Intrinsics.checkExpressionValueIsNotNull(message, "resources.getString(R.string.error_data_write)");
                    service.reportError(message);
                }

            }
        };
        // Only trip removal matters here; every other event uses the interface's default handling.
        this.tripListener = new TripListener() {
            @Override
            public void onTripStarted(TripRecord tripRecord) {
                Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
                TripListener.DefaultImpls.onTripStarted(this, tripRecord);
            }

            @Override
            public void onTripUpdated(TripRecord tripRecord) {
                Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
                TripListener.DefaultImpls.onTripUpdated(this, tripRecord);
            }

            @Override
            public void onTripStopped(TripRecord tripRecord) {
                Intrinsics.checkParameterIsNotNull(tripRecord, "tripRecord");
                TripListener.DefaultImpls.onTripStopped(this, tripRecord);
            }

            @Override
            public void onWaypointAdded(TripWaypoint waypointRecord) {
                Intrinsics.checkParameterIsNotNull(waypointRecord, "waypointRecord");
                TripListener.DefaultImpls.onWaypointAdded(this, waypointRecord);
            }

            @Override
            public void onTrackRestored(long tripId, boolean pauses) {
                TripListener.DefaultImpls.onTrackRestored(this, tripId, pauses);
            }

            @Override
            public void onTripRangeChanged(long startId, long endId) {
                TripListener.DefaultImpls.onTripRangeChanged(this, startId, endId);
            }

            @Override
            public void onTripSegmentChanged(long startId, long endId, boolean isVisible) {
                TripListener.DefaultImpls.onTripSegmentChanged(this, startId, endId, isVisible);
            }

            @Override
            public void onTripRemoved(long tripId) {
                TripRecorder recorder = RecordingService.this.tripRecorder;
                if(recorder != null && tripId == recorder.getTripId()) {
                    RecordingService.this.stopRecording();
                }

            }
        };
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
