/*
 * Holds shared state for the statistics screens: a list of selected ids plus four live-data values
 * that adapters observe. On construction it registers a preference listener, and onCleared
 * unregisters it, so the listener lives as long as the view model. When the distance, speed or
 * altitude unit preference changes, the listener fires totals with true so observers redraw values
 * in the new units.
 */
package com.valsara.geotrack.activity.ads;

import android.content.SharedPreferences;

import androidx.lifecycle.ViewModel;

import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.PreferencesKt;
import com.norrifen.livedata.BooleanLiveData;
import com.norrifen.livedata.IntLiveData;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseStatViewModel extends ViewModel {
    private final ArrayList<Long> selectedIds = new ArrayList<>(0);

    private final BooleanLiveData totals = new BooleanLiveData(true);
    private final IntLiveData distance = new IntLiveData(true);
    private final IntLiveData duration = new IntLiveData(true);
    private final IntLiveData count = new IntLiveData(true);

    /**
     * preferenceListener is declared below, but field initializers run before this body, so the
     * registered listener is never null.
     */
    public BaseStatViewModel() {
        PreferencesKt.registerListener(this.preferenceListener);
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ((Intrinsics.areEqual(key, AppContextHolder.Companion.getDistUnitKey()) || Intrinsics.areEqual(key, AppContextHolder.Companion.getSpeedUnitKey())) || Intrinsics.areEqual(key, AppContextHolder.Companion.getAltUnitKey())) {
                getTotals().trigger(true);
            }
        }
    };

    @Override
    protected void onCleared() {
        PreferencesKt.unregisterListener(this.preferenceListener);
    }

    /**
     * Returned directly, not copied, so subclasses change the list in place.
     */
    protected final ArrayList<Long> getSelectedIds() {
        return this.selectedIds;
    }

    public final BooleanLiveData getTotals() {
        return this.totals;
    }

    public final IntLiveData getDistance() {
        return this.distance;
    }

    public final IntLiveData getDuration() {
        return this.duration;
    }

    public final IntLiveData getCount() {
        return this.count;
    }
}
