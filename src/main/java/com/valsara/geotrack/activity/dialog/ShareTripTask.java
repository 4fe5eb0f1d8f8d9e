/*
 * Share dialog for one trip, or for all trips when the record is null, built on ExportDialog like
 * the export task but with no storage setup step. When the produced file exists and is readable,
 * it is exposed through a FileProvider content URI and sent with an ACTION_SEND chooser; otherwise
 * nothing is shown. Errors appear in an error alert that is set to dismiss itself.
 */
package com.valsara.geotrack.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.valsara.geotrack.ActivityContextKt;
import com.valsara.geotrack.R;
import com.valsara.geotrack.tracking.export.ExportFactory;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import java.io.File;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ShareTripTask extends ExportDialog {
    public ShareTripTask(AppCompatActivity context, TripRecord rec) {
        super(context, rec, (rec == null ? R.layout.share_all_trips_as : R.layout.share_trip_as), (rec == null ? R.string.track_share_all : R.string.track_share), R.string.sharing);

        if (rec == null) {
            bindNameInput();
        }
    }

    @Override
    public void exportFile(File exportFile, String type) throws Throwable {
        if (exportFile.exists() && exportFile.canRead()) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // ExportFactory maps the format type to the MIME type that receiving apps are matched
            // on.
            sendIntent.setType(ExportFactory.instance.getMimeType(type));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.shareTitle));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.shareMsg));
            Uri uri;
            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths. The error is then reported and no intent is sent.
                uri = FileProvider.getUriForFile((Context) getContext(), ActivityContextKt.getProviderAuthority((Context) getContext()), exportFile);
            } catch (Exception e) {
                onExportError(e);
                return;
            }

            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // grant read access to the shared file
            sendIntent.addFlags(1);

            // A null title leaves the chooser with its default title.
            getContext().startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    @Override
    public void onExportError(Exception exception) {
        String str = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.format_save_ko), exception.getMessage());

        new SmartAlertDialog((Context) getContext(), AlertStyle.Error, true, true, false).setTitleRes(R.string.fail).setMessageText(str).setPositiveButtonRes(R.string.close, null).setAutoDismiss(2000L).show();
    }

    public ShareTripTask(AppCompatActivity context, TripRecord rec, int i, DefaultConstructorMarker marker) {
        this(context, (i & 2) != 0 ? null : rec);
    }
}
