/*
 * Export dialog for one trip, or for all trips when the record is null; a null record also picks
 * the layout and title and binds a name input. Once ExportDialog produces a file, a success alert
 * shows its path. On failure, an error alert shows the exception message.
 */
package com.valsara.geotrack.activity.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.valsara.geotrack.R;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import java.io.File;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ExportTripTask extends ExportDialog {
    public ExportTripTask(AppCompatActivity context, TripRecord rec) {
        super(context, rec, (rec == null ? R.layout.save_all_trips_as : R.layout.save_trip_as), (rec == null ? R.string.track_export_all : R.string.track_export), R.string.exporting);

        if (rec == null) {
            bindNameInput();
        }

        // Storage setup runs in both modes, on the view built by the superclass constructor.
        setupStorage(getDialogView());
    }

    @Override
    public void exportFile(File exportFile, String type) {
        String str = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.format_save_ok), exportFile.toString());

        new SmartAlertDialog((Context) getContext(), AlertStyle.Success, true, true, false).setTitleRes(R.string.success).setMessageText(str).setPositiveButtonRes(R.string.close, null).show();
    }

    @Override
    public void onExportError(Exception exception) {
        String str = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.format_save_ko), exception.getMessage());

        new SmartAlertDialog((Context) getContext(), AlertStyle.Error, true, true, false).setTitleRes(R.string.fail).setMessageText(str).setPositiveButtonRes(R.string.close, null).show();
    }

    /**
     * When bit value 2 of i is set, the record is replaced by null, giving the export-all form;
     * otherwise rec is passed through.
     */
    public ExportTripTask(AppCompatActivity context, TripRecord rec, int i, DefaultConstructorMarker marker) {
        this(context, (i & 2) != 0 ? null : rec);
    }
}
