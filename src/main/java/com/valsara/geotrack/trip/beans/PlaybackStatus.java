/*
 * Lists five playback states; each TripWaypoint starts as NotPlayed.
 */
package com.valsara.geotrack.trip.beans;

public enum PlaybackStatus {
    NotPlayed,
    Visited,
    Passed,
    ReadyToBePlayed,
    Played
}
