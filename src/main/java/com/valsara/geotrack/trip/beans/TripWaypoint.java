/*
 * Represents a point recorded along a trip: a TimedGeoPoint extended with the owning trip's id, a
 * name, a note, favorite, completed and hidden flags, and a PlaybackStatus. The waypoint's own id
 * lives in the timestamp field, starts at -1 and is changed only by setId; getId and getTimestamp
 * both return it. The companion turns an id into an audio file under the external directory and a
 * note file under the note directory. The instance media methods pass the current id to it, so the
 * files they name follow any later setId.
 */
package com.valsara.geotrack.trip.beans;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.geoid.TimedGeoPoint;
import com.valsara.geotrack.trip.cache.TimestampFormatter;
import com.valsara.geotrack.trip.cache.Timestamped;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.DoubleCompanionObject;
import kotlin.jvm.internal.Intrinsics;

public final class TripWaypoint extends TimedGeoPoint implements Timestamped {

    public static final TripWaypoint.Companion Companion = new TripWaypoint.Companion((DefaultConstructorMarker) null);
    /**
     * A second static name for the same companion object.
     */
    public static final TripWaypoint.Companion companion = Companion;
    /**
     * -1 marks a waypoint that has no id yet.
     */
    private long timestamp;
    private final long tripId;
    private String name;
    private String note;
    private boolean favorite;
    private boolean completed;
    private boolean hidden;
    private PlaybackStatus status;

    /**
     * A new waypoint gets a name from the current time, an empty note and the NotPlayed status.
     */
    public TripWaypoint(long tripId, double latitude, double longitude, long time, double altitude) {
        super(latitude, longitude, time, altitude);
        this.tripId = tripId;
        this.timestamp = -1L;
        this.name = TimestampFormatter.INSTANCE.formatNow();
        this.note = "";
        this.status = PlaybackStatus.NotPlayed;
    }

    public TripWaypoint(long tripId, GeoLocation loc) {
        // When the location has no altitude, NaN is passed instead.
        this(tripId, loc.getLatitude(), loc.getLongitude(), loc.getTime(), loc.hasAltitude() ? loc.getAltitude() : DoubleCompanionObject.INSTANCE.getNaN());
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    public final long getId() {
        return this.timestamp;
    }

    public void setId(long id) {
        this.timestamp = id;
    }

    public final PlaybackStatus getStatus() {
        return this.status;
    }

    /**
     * Rejects null, so status always holds one of the five values, starting at NotPlayed.
     */
    public final void setStatus(PlaybackStatus status) {
        Intrinsics.checkParameterIsNotNull(status, "<set-?>");
        this.status = status;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Trims as TripRecord.setName does, so an all-blank name is stored as the empty string.
     */
    public final void setName(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        CharSequence sequence = (CharSequence) value;
        // Trims characters <= ' ' from both ends
        int end = sequence.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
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
        this.name = sequence.subSequence(start, end + 1).toString();
    }

    public final String getNote() {
        return this.note;
    }

    /**
     * A note made only of spaces or line breaks is stored as the empty string.
     */
    public final void setNote(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        CharSequence sequence = (CharSequence) value;
        // Trims characters <= ' ' from both ends
        int end = sequence.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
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
        this.note = sequence.subSequence(start, end + 1).toString();
    }

    public final boolean isFavorite() {
        return this.favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final boolean isCompleted() {
        return this.completed;
    }

    public final void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Before setId the id is -1, so this names audio-1.mp3.
     */
    public final File getAudioFile() {
        return Companion.getAudioFile(this.getTimestamp());
    }

    public final boolean hasAudio() {
        return Companion.hasAudio(this.getTimestamp());
    }

    public final File getNoteFile() {
        return Companion.getNoteFile(this.getTimestamp());
    }

    public final boolean hasNote() {
        return Companion.hasNote(this.getTimestamp());
    }

    public final long getTripId() {
        return this.tripId;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * For example, id 42 gives audio42.mp3 in the external directory.
         */
        public final File getAudioFile(long id) {
            return new File(AppContextHolder.companion.getExternalDir(), "audio" + id + ".mp3");
        }

        /**
         * Checks the disk on every call; the result is not cached.
         */
        public final boolean hasAudio(long id) {
            return this.getAudioFile(id).exists();
        }

        /**
         * For example, id 42 gives note42.txt in the note directory, apart from the audio files.
         */
        public final File getNoteFile(long id) {
            return new File(AppContextHolder.companion.getNoteDir(), "note" + id + ".txt");
        }

        public final boolean hasNote(long id) {
            return this.getNoteFile(id).exists();
        }

        /**
         * True when either the audio or the note file exists; false only when both are absent.
         */
        public final boolean hasAnyMedia(long id) {
            return !this.hasAudio(id) && !this.hasNote(id) ? false : true;
        }
    }
}
