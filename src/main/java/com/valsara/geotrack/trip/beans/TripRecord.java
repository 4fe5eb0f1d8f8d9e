/*
 * Holds one trip's summary values (id, name, speed, duration, calories, point count, visits,
 * position and flags) as a mutable bean that orders, compares and hashes by id alone. The id
 * doubles as the Timestamped value: getTimestamp returns the id, while the separate timestamp
 * field is read through getTimestamp2. The constructor fills the position fields with NaN and
 * hands execInMainThread a task that copies the two distance flags from the default shared
 * preferences. The toggle methods flip those flags and write them back under the same keys. The
 * trail color is picked by id from a fixed six-entry table and is picked again on every setId
 * call.
 */
package com.valsara.geotrack.trip.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;
import com.valsara.geotrack.common.geoid.BoundingBox;
import com.valsara.geotrack.trip.TripResources;
import com.valsara.geotrack.trip.cache.TimestampFormatter;
import com.valsara.geotrack.trip.cache.Timestamped;
import com.norrifen.threads.ThreadExtensionKt;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FloatCompanionObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class TripRecord implements Timestamped, Comparable<TripRecord> {

    public static final TripRecord.Companion Companion = new TripRecord.Companion((DefaultConstructorMarker) null);
    /**
     * Six packed color ints; the id modulo six selects one, so records with ids 3 and 9 share a
     * color.
     */
    private static final int[] trailColors = new int[]{-4176896, -16755008, -16727443, -4156160, -16729664, -4194119};
    /**
     * Loaded from the AltitudeDistance preference key by the constructor task and written back by
     * toggleAltitudeDistance.
     */
    private boolean altitudeDistance;
    private float speed;
    private int duration;
    private int calories;
    private int pointCount;
    private int visits;
    /**
     * Volatile so that a write on one thread is seen by reads on another; the constructor sets it
     * to true, so every new record starts pending.
     */
    private volatile boolean pending;
    /**
     * Separate from the id; only records built without an id get the current time here, and others
     * keep 0 until setTimestamp is called.
     */
    private long timestamp;
    /**
     * Loaded from the SpeedDistance preference key by the constructor task and written back by
     * toggleSpeedDistance.
     */
    private boolean spedostDistances;
    private boolean enabled = true;
    private boolean synced;
    private float latitude;
    private float longitude;
    private float accuracy;
    private float altitude;
    private int trailColor;
    private String name = "";
    /**
     * Stays -1 for a record that has no id yet; a negative id skips the color pick in the
     * constructor.
     */
    private long id = -1L;

    /**
     * Position and accuracy start as NaN, so toGeoPoint returns null until all four have been set.
     */
    public TripRecord(final long id) {
        this.pending = true;
        this.latitude = FloatCompanionObject.INSTANCE.getNaN();
        this.longitude = FloatCompanionObject.INSTANCE.getNaN();
        this.altitude = FloatCompanionObject.INSTANCE.getNaN();
        this.accuracy = FloatCompanionObject.INSTANCE.getNaN();
        // The preference reads run through execInMainThread; until that task runs, both distance
        // flags keep their default false.
        ThreadExtensionKt.execInMainThread((Function0) (new Function0() {

            public final void loadDistanceSettings() {

                TripRecord record = TripRecord.this;
                record.spedostDistances = PreferenceManager.getDefaultSharedPreferences((Context) AppContextHolder.companion.getAppContextRef().get()).getBoolean("SpeedDistance", false);
                record = TripRecord.this;
                record.altitudeDistance = PreferenceManager.getDefaultSharedPreferences((Context) AppContextHolder.companion.getAppContextRef().get()).getBoolean("AltitudeDistance", false);
            }

            @Override
            public Object invoke() {
                this.loadDistanceSettings();
                return Unit.INSTANCE;
            }
        }));
        // An id of 0 or more takes the stored-record path: setId stores it and picks the color,
        // and the next line makes the same pick again.
        if (id >= 0L) {
            this.setId(id);
            this.trailColor = trailColors[(int) this.getTimestamp() % trailColors.length];
        } else {
            // A new record keeps the id -1 and is named after the current time
            this.setName(TimestampFormatter.INSTANCE.formatNow());
            // This is the only constructor path that fills the timestamp field.
            this.timestamp = System.currentTimeMillis();
        }

    }

    /**
     * Default-argument bridge: if bit 1 of mask is set the id argument is ignored and -1 is used,
     * so mask 1 with id 0 yields a new, id-less record.
     */
    public TripRecord(long id, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? -1L : id);
    }

    /**
     * Builds an id-less record through the bridge, so it gets a name and a timestamp from the
     * current time.
     */
    public TripRecord() {
        this(0L, 1, (DefaultConstructorMarker) null);
    }

    /**
     * The cast to int happens before the modulo, so the id must give a non-negative int to be a
     * valid index; id 8 gives 8 % 6 = 2, the third color.
     */
    public void setId(long id) {
        this.id = id;
        this.trailColor = trailColors[(int) this.getTimestamp() % trailColors.length];
    }

    /**
     * Orders by id through getTimestamp; compareTo, equals and hashCode all rest on this same
     * value, so they agree with each other.
     */
    public int compareById(TripRecord other) {
        Intrinsics.checkParameterIsNotNull(other, "other");
        long ownId = this.getTimestamp();
        long otherId = other.getTimestamp();
        return ownId < otherId ? -1 : (ownId == otherId ? 0 : 1);
    }

    @Override
    public long getTimestamp() {
        return (long) this.id;
    }

    public final long getId() {
        return this.id;
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final void setName(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        CharSequence sequence = (CharSequence) value;
        // Trims characters <= ' ' from both ends
        int end = sequence.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            // Tests the start index until a non-blank char is found, then walks the end index
            // backward.
            boolean blank = sequence.charAt(!startFound ? start : end) <= ' ';
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!blank) {
                    break;
                }
                end--;
            }
        }
        // An empty or all-blank value leaves start past end and stores the empty string; "  Run 1
        // " is stored as "Run 1".
        this.name = sequence.subSequence(start, end + 1).toString();
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public final void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public final void setSynced(boolean synced) {
        this.synced = synced;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Returns the timestamp field, unlike getTimestamp, which returns the id.
     */
    public final long getTimestamp2() {
        return this.timestamp;
    }

    public final float getSpeed() {
        return this.speed;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final float getLatitude() {
        return this.latitude;
    }

    public final float getLongitude() {
        return this.longitude;
    }

    public final int getPointCount() {
        return this.pointCount;
    }

    public final float getAltitude() {
        return this.altitude;
    }

    public final float getAccuracy() {
        return this.accuracy;
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public final void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public final int getVisits() {
        return this.visits;
    }

    public final void setVisits(int visits) {
        this.visits = visits;
    }

    public final boolean isSpeedDistance() {
        return this.spedostDistances;
    }

    /**
     * Flips the flag, persists the new value under SpeedDistance and returns it, so the caller
     * needs no second read.
     */
    public final boolean toggleSpeedDistance() {
        this.spedostDistances = !this.spedostDistances;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) AppContextHolder.companion.getAppContextRef().get());
        Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
        PreferencesKt.setBoolean(preferences, "SpeedDistance", this.spedostDistances);
        return this.spedostDistances;
    }

    public final boolean isAltitudeDistance() {
        return this.altitudeDistance;
    }

    /**
     * Same as toggleSpeedDistance, but for the AltitudeDistance key.
     */
    public final boolean toggleAltitudeDistance() {
        this.altitudeDistance = !this.altitudeDistance;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) AppContextHolder.companion.getAppContextRef().get());
        Intrinsics.checkExpressionValueIsNotNull(preferences, "PreferenceManager.getDef…edPreferences(appContext)");
        PreferencesKt.setBoolean(preferences, "AltitudeDistance", this.altitudeDistance);
        return this.altitudeDistance;
    }

    public final int getCalories() {
        return this.calories;
    }

    public final void setCalories(int calories) {
        this.calories = calories;
    }

    public final boolean isSynced() {
        return this.synced;
    }

    public final int getTrailColor() {
        return this.trailColor;
    }

    /**
     * Returns null if any of latitude, longitude, altitude or accuracy is still NaN; otherwise
     * passes them to BoundingBox in the order longitude, accuracy, latitude, altitude.
     */
    public final BoundingBox toGeoPoint() {
        return !Float.isNaN(this.latitude) && !Float.isNaN(this.longitude) && !Float.isNaN(this.altitude) && !Float.isNaN(this.accuracy) ? new BoundingBox(this.longitude, this.accuracy, this.latitude, this.altitude) : null;
    }

    /**
     * Treats duration as a count of seconds: 3725 gives 1 hour, 2 minutes and 5 seconds, and hours
     * are not wrapped, so 90000 gives 25. The pattern comes from a string resource and is applied
     * with the default locale.
     */
    public final String formatDuration() {
        int seconds = this.duration % 60;
        int minutes = this.duration / 60 % 60;
        int hours = this.duration / 60 / 60;
        String format = ((Context) AppContextHolder.companion.getAppContextRef().get()).getString(TripResources.StringIds.format_hhmmss);
        Locale locale = Locale.getDefault();
        Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.getDefault()");
        Intrinsics.checkExpressionValueIsNotNull(format, "format");
        Object[] args = new Object[]{hours, minutes, seconds};
        String formatted = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull(formatted, "java.lang.String.format(locale, format, *args)");
        return formatted;
    }

    @Override
    public int compareTo(TripRecord other) {
        return this.compareById(other);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TripRecord)) {
            return false;
        } else if (this.getTimestamp() != ((TripRecord) other).getTimestamp()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the boxed id, matching equals.
        Long boxedId = this.getTimestamp();
        return boxedId.hashCode();
    }

    /**
     * Holds no members beyond its constructors.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
