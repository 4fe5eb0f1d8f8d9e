/*
 * Deletes a trip, asking first only when the confirm-delete setting is on. The warning dialog
 * names the trip. Its don't-ask toggle, cancel button and delete button each either write back the
 * setting or perform the deletion, so the user's choice there decides whether the next call asks
 * again.
 */
package com.valsara.geotrack.activity.dialog;

import android.content.Context;

import com.valsara.geotrack.PreferenceSettingsKt;
import com.valsara.geotrack.R;
import com.valsara.geotrack.application.AppApplication;
import com.valsara.geotrack.model.TrackingViewModel;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DeleteTripDialog {
    private final Context context;

    public DeleteTripDialog(Context context) {
        this.context = context;
    }

    /**
     * Passes the record to the main view model's deleteTrip; does nothing when no main view model
     * is available.
     */
    private final void removeRecord(TripRecord record) {
        TrackingViewModel trackingViewModel = AppApplication.Companion.getMainViewModel();

        if (trackingViewModel != null) {
            trackingViewModel.deleteTrip(record);
        }
    }

    public final void confirmDelete(final TripRecord record) {
        // With confirmation off, the trip is deleted at once with no dialog.
        if (!PreferenceSettingsKt.isConfirmDelTrip(context)) {
            removeRecord(record);
            return;
        }

        SmartAlertDialog dialog = new SmartAlertDialog(context, AlertStyle.Warning, true, true, false).setTitleRes(R.string.delete_track_title);

        // The localized message is formatted with Locale.getDefault, with the trip name inserted.
        String format = String.format(Locale.getDefault(), context.getString(R.string.delete_track_msg), record.getName());

        dialog.setMessageText(format).setDontAsk(true, true, new Function2() {
            @Override
            public Unit invoke(Object p1, Object p2) {
                // p2 is the don't-ask state: ticking it (true) turns confirmation off for later
                // deletions.
                PreferenceSettingsKt.setConfirmDelTrip(context, !((Boolean) p2));
                return Unit.INSTANCE;
            }
        }).setNegativeButtonRes(R.string.cancel, new Function1() {
            @Override
            public Boolean invoke(Object it) {
                // Cancelling writes confirmation back to on.
                PreferenceSettingsKt.setConfirmDelTrip(context, true);
                return true;
            }
        }).setPositiveButtonRes(R.string.delete, new Function1() {
            @Override
            public Boolean invoke(Object it) {
                // Deletion goes through removeRecord, which does nothing when no main view model
                // exists.
                removeRecord(record);
                return true;
            }
        }).show();
    }
}
