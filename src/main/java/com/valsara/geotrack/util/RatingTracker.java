/*
 * Keeps usage statistics and rating-prompt state in the private "stats" SharedPreferences and
 * decides when to ask the user for a rating. Callers record a first-run time, count recordings and
 * add totals of duration, distance and steps. shouldShowPrompt weighs these against the last ask
 * time and the rated and don't-show flags. Every accessor reopens the preferences through the
 * application context, and writes go through apply.
 */
package com.valsara.geotrack.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsara.geotrack.common.AppContextHolder;

import kotlin.jvm.internal.Intrinsics;

public final class RatingTracker {
    public static final RatingTracker INSTANCE;

    private final SharedPreferences getPreferences() {
        final AppContextHolder.Companion companion = AppContextHolder.Companion;
        final Context appContext = AppContextHolder.Companion.getAppContextRef().get();
        // Throws a NullPointerException when the held context reference is empty, so every method
        // here depends on that reference being set.
        if (appContext == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(appContext, "appContextRef.get()!!");
        SharedPreferences statsSharedPreferences = appContext.getSharedPreferences("stats", 0);
        Intrinsics.checkExpressionValueIsNotNull(statsSharedPreferences, "GlobalData.appContext\n  \u2026s\", Context.MODE_PRIVATE)");
        return statsSharedPreferences;
    }

    public final long getFirstRunTime() {
        // With no stored first run the default is now, which counts as zero days and keeps
        // shouldShowPrompt false.
        return getPreferences().getLong("firstRun", System.currentTimeMillis());
    }

    public final int getRecordingCount() {
        return getPreferences().getInt("recCount", 0);
    }

    public final long getLastRecordingTime() {
        return getPreferences().getLong("lastRecording", 0L);
    }

    private final long getLastAskTime() {
        // A missing value also reads as now, giving zero days since the last ask; shouldShowPrompt
        // applies the 30-day wait only once the prompt has been asked.
        return getPreferences().getLong("lastAsk", System.currentTimeMillis());
    }

    private final boolean isDontShowAgain() {
        return getPreferences().getBoolean("dontShow", false);
    }

    public final void markAsked() {
        getPreferences().edit().putLong("lastAsk", System.currentTimeMillis()).apply();
    }

    public final void recordFirstRun() {
        SharedPreferences preferences = getPreferences();
        // Writes only when no time is stored, so repeated calls keep the earliest first-run time;
        // reset overwrites it with the current time.
        if (preferences.getLong("firstRun", 0L) == 0L) {
            preferences.edit().putLong("firstRun", System.currentTimeMillis()).apply();
        }
    }

    public final void addRecordedDuration(int value) {
        // Reads the stored total and writes back the sum; the other two add methods work the same
        // way on their own keys.
        getPreferences().edit().putInt("recDur", value + getRecordedDuration()).apply();
    }

    public final void addRecordedDistance(float value) {
        getPreferences().edit().putFloat("recDist", value + getRecordedDistance()).apply();
    }

    public final void addRecordedStep(int value) {
        getPreferences().edit().putInt("recStep", value + getRecordedStep()).apply();
    }

    public final void incrementRecordingCount() {
        SharedPreferences extras = getPreferences();
        int recCount = extras.getInt("recCount", 0);
        extras.edit().putInt("recCount", recCount + 1).putLong("lastRecording", System.currentTimeMillis()).apply();
    }

    public final void setRated(boolean dirty) {
        getPreferences().edit().putBoolean("isRated", dirty).apply();
    }

    public final int getRecordedDuration() {
        return getPreferences().getInt("recDur", 0);
    }

    public final float getRecordedDistance() {
        return getPreferences().getFloat("recDist", 0.0F);
    }

    public final int getRecordedStep() {
        return getPreferences().getInt("recStep", 0);
    }

    public final boolean isRated() {
        return getPreferences().getBoolean("isRated", false);
    }

    public final boolean isNotRated() {
        return !isRated();
    }

    public final void reset() {
        // Restarts the first-run clock and clears the usage counters, but leaves isRated, dontShow
        // and lastAsk as they are.
        getPreferences()
                .edit()
                .putLong("firstRun", System.currentTimeMillis())
                .remove("recCount")
                .remove("lastRecording")
                .remove("recDur")
                .remove("recDist")
                .remove("recStep")
                .apply();
    }

    public final void suppressPrompt() {
        getPreferences().edit().putBoolean("dontShow", true).apply();
    }

    public final boolean shouldShowPrompt() {
        // Integer division by milliseconds per day rounds down, so 29.9 days counts as 29.
        int nDaysAgoAsk = (int) ((System.currentTimeMillis() - getLastAskTime()) / 86400000L);
        // clean up tested conditions after six months
        if (nDaysAgoAsk > 180) {
            // After more than 180 days since the last ask, the flags and ask time are wiped and
            // this call goes straight to the usage check. Otherwise, an opt-out, a rating, or an
            // ask under 30 days ago returns false.
            getPreferences().edit().remove("isRated").remove("dontShow").remove("lastAsk").apply();
        } else if (isDontShowAgain() || isRated() || (nDaysAgoAsk < 30 && getPreferences().contains("lastAsk")))
            return false;
        int nDaysAfterFirstRun = (int) ((System.currentTimeMillis() - getFirstRunTime()) / 86400000L);
        // For example, 12 recordings, a first run 10 days ago and a last ask 40 days ago, with
        // neither flag set, give true.
        return (getRecordingCount() >= 10 && nDaysAfterFirstRun >= 7);
    }

    private RatingTracker() {
    }

    static {
        RatingTracker ratingTracker = new RatingTracker();
        INSTANCE = ratingTracker;
    }
}
