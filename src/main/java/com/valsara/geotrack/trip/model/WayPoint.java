/*
 * Immutable way point holding its location, texts, an id and a flag, plus the note and audio files
 * that belong to it. The file paths are derived from the id inside the shared note directory.
 * Whether each file exists is checked once in the constructor, so hasNote and hasAudio report that
 * moment and are not refreshed if files appear or vanish later. Negative ids skip the file system
 * check and report no files.
 */
package com.valsara.geotrack.trip.model;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.geoid.GeoLocation;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WayPoint {
  public static final WayPoint.WayPointFiles companion = new WayPoint.WayPointFiles((DefaultConstructorMarker)null);
  private final File noteFile;
  private final boolean noteExists;
  private final File audioFile;
  private final boolean audioExists;
  private final GeoLocation location;
  private final String name;
  private final String description;
  /**
   * Holds the id passed to the constructor; the file names are built from it.
   */
  private final long time;
  private final boolean flagged;

  public final File getNoteFile() {
    return this.noteFile;
  }

  public final boolean hasNote() {
    return this.noteExists;
  }

  public final File getAudioFile() {
    return this.audioFile;
  }

  public final boolean hasAudio() {
    return this.audioExists;
  }

  public final boolean isLocationValid() {
    return this.location.isValid();
  }

  public final GeoLocation getLocation() {
    return this.location;
  }

  public final String getName() {
    return this.name;
  }

  public final String getDescription() {
    return this.description;
  }

  public final boolean isFlagged() {
    return this.flagged;
  }

  public WayPoint(GeoLocation location, String name, String description, long id, boolean flagged) {
    Intrinsics.checkParameterIsNotNull(location, "location");
    Intrinsics.checkParameterIsNotNull(name, "name");
    Intrinsics.checkParameterIsNotNull(description, "description");
    this.location = location;
    this.name = name;
    this.description = description;
    this.time = id;
    this.flagged = flagged;
    // For id 42 the files are tempNote42.txt and tempAudio42.mp3 inside the note directory.
    this.noteFile = companion.noteFileFor(this.time);
    boolean exists;
    if(this.time < 0L) {
      exists = false;
    } else {
      exists = this.noteFile.exists();
    }

    this.noteExists = exists;
    this.audioFile = companion.audioFileFor(this.time);
    if(this.time < 0L) {
      exists = false;
    } else {
      exists = this.audioFile.exists();
    }

    this.audioExists = exists;
  }

  public static final class WayPointFiles {
    private WayPointFiles() {
    }

    public WayPointFiles(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Paths are only built, not created; the id is written in decimal, with a minus sign when
     * negative.
     */
    public final File noteFileFor(long aid) {
      return new File(AppContextHolder.companion.getNoteDir(), "tempNote" + aid + ".txt");
    }

    public final File audioFileFor(long aid) {
      return new File(AppContextHolder.companion.getNoteDir(), "tempAudio" + aid + ".mp3");
    }
  }
}
