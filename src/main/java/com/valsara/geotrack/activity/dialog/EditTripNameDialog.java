/*
 * Lets the user rename a trip in a dialog whose edit field is prefilled with the current name. On
 * OK the text is trimmed, and an empty result changes nothing. A name that differs from the stored
 * one is set on the record, saved through the trip database manager and announced with an
 * UpdTripName event carrying the record.
 */
package com.valsara.geotrack.activity.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.valsara.cache.Event;
import com.valsara.cache.EventParams;
import com.valsara.geotrack.R;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EditTripNameDialog {
    private final Context context;

    public EditTripNameDialog(Context context) {
        this.context = context;
    }

    @SuppressLint("InflateParams")
    public final void showEditDialog(final TripRecord rec) {
        // A null root is passed because the view is handed to the dialog as its custom view; the
        // lint suppression covers this.
        View dv = LayoutInflater.from(context).inflate(R.layout.edit_trip_name, null);

        final EditText edit = (EditText) dv.findViewById(R.id.editTripName);
        edit.setText(rec.getName());

        // dialog ==============================
        new SmartAlertDialog(context, AlertStyle.Normal, true, true,false).setTitleRes(R.string.edit_track).setCustomView(dv).setPositiveButtonRes(R.string.ok, new Function1() {
            @Override
            public Boolean invoke(Object it) {
                CharSequence trip;

                EditText edt = edit;
                String name = edt.getText().toString();

                // trim leading and trailing whitespace
                int startIndex = 0;
                int endIndex = name.length() - 1;
                boolean startFound = false;
                // Any char at or below 32 (space and control characters) is stripped. The scan
                // first advances startIndex, then, after the first kept char, moves endIndex back.
                // For "  Ab " this gives startIndex 2, endIndex 3 and the name "Ab".
                while (startIndex <= endIndex) {
                    boolean match;
                    if (((int) (startFound ? name.charAt(endIndex) : name.charAt(startIndex))) <= 32) {
                        match = true;
                    } else {
                        match = false;
                    }

                    if (!startFound) {
                        if (!match) {
                            startFound = true;
                        } else {
                            startIndex += 1;
                        }
                    } else if (!match) {
                        break;
                    } else {
                        endIndex -= 1;
                    }
                }

                // For empty or all-blank input, startIndex ends at endIndex + 1, so the
                // subsequence is empty.
                trip = name.subSequence(startIndex, endIndex + 1).toString();

                // Returning true with an empty name leaves the record unchanged.
                if (Intrinsics.areEqual("", trip)) {
                    return true;
                }

                if (!Intrinsics.areEqual(trip, rec.getName())) {
                    rec.setName(trip.toString());
                    TripBddManagerKt.getTripBddManager(context).updateTrip(rec);
                    Event.fire("UpdTripName", new EventParams().add("TripRecord", rec));
                }

                return true;
            }
        }).setNegativeButtonRes(R.string.cancel, null).show();
    }
}
