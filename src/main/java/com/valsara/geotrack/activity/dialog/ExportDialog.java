/*
 * Holds the base class for a trip export dialog. The constructor inflates the given layout into a
 * dialog and sets the step and extras checkboxes from shared preferences. It also wires the gpx,
 * kml and kmz radio buttons so that picking one starts the export at once. Callers may also call
 * setupStorage to offer a choice between internal storage and SD card, and bindNameInput to
 * require a non-empty trip name, before calling show(). The useSdCard and tripName fields are
 * shared state that the listeners update and that doExport reads. The export itself runs in an
 * ExportTask that receives this dialog, and subclasses supply exportFile and onExportError.
 */
package com.valsara.geotrack.activity.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.errors.ExportTask;
import com.valsara.geotrack.common.AppContextHolder;
import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.PreferencesKt;
import com.valsara.geotrack.sensor.SensorsKt;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.norrifen.storagemanager.volumes.VolumeManager;
import com.norrifen.task.RetainedTaskFragment;
import com.norrifen.task.TaskProvider;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import java.io.File;
import java.util.Locale;


public abstract class ExportDialog {
    public static final Companion Companion;
    private final SmartAlertDialog dialog;
    private final View dialogView;
    /**
     * The progress message is resolved from its resource id once, in the constructor, and passed
     * to every export task this dialog starts.
     */
    private final String progressMessage;
    /**
     * Defaults to "trip", is replaced by the record's name when a record is given, and is replaced
     * again by typed text once bindNameInput is in use.
     */
    private String tripName;
    private final TripRecord tripRecord;
    /**
     * Set by the storage radio buttons and restored from the SDCardSelected preference. It stays
     * false unless setupStorage enables the SD card choice.
     */
    private boolean useSdCard;
    private final AppCompatActivity context;

    public abstract void onExportError(Exception exception);

    public abstract void exportFile(File file, String format) throws Throwable;

    public final View getDialogView() {
        return this.dialogView;
    }

    /**
     * The dialogView argument must contain the storage, internal, sdCard and grantRights views.
     */
    public final void setupStorage(View dialogView) {
        View storageLayout = dialogView.findViewById(R.id.storage);
        // The storage choice is only offered with several volumes and not on API 19
        if ((VolumeManager.INSTANCE.getVolumeCount((Context) this.context) > 1) && Build.VERSION.SDK_INT != 19) {
            storageLayout.setVisibility(View.VISIBLE);
            ((RadioButton) dialogView.findViewById(R.id.internal)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Saving the choice under SDCardSelected lets the next dialog restore it when
                    // the SD card is writable.
                    useSdCard = false;
                    Context appContext = (Context) AppContextHolder.Companion.getAppContextRef().get();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    PreferencesKt.setBoolean(prefs, "SDCardSelected", useSdCard);
                }
            });
            RadioButton sdCard = (RadioButton) dialogView.findViewById(R.id.sdCard);
            sdCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    useSdCard = true;
                    Context appContext = (Context) AppContextHolder.Companion.getAppContextRef().get();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    PreferencesKt.setBoolean(prefs, "SDCardSelected", useSdCard);
                }
            });
            // Only with SD card write permission is the radio button enabled, the grant hint
            // hidden and the saved choice restored. Without it, useSdCard stays false and the
            // radio keeps its layout state.
            if (VolumeManager.INSTANCE.hasSdCardWritePermission((Context) this.context, (Uri) null)) {
                sdCard.setEnabled(true);
                View grantRights = dialogView.findViewById(R.id.grantRights);
                grantRights.setVisibility(View.GONE);
                Context appContext = (Context) AppContextHolder.Companion.getAppContextRef().get();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                useSdCard = prefs.getBoolean("SDCardSelected", false);
                sdCard.setChecked(useSdCard);
            }
        } else {
            storageLayout.setVisibility(View.GONE);
        }
    }

    public ExportDialog(AppCompatActivity context, TripRecord tripRecord, int layoutId, int titleId, int progressMsgId) {
        this.context = context;
        this.tripRecord = tripRecord;
        // A null record keeps the default name "trip".
        this.tripName = "trip";
        if (this.tripRecord != null) {
            this.tripName = this.tripRecord.getName();
        }
        this.useSdCard = false;
        this.dialogView = LayoutInflater.from((Context) this.context).inflate(layoutId, null);
        this.dialog = new SmartAlertDialog((Context) this.context, AlertStyle.Normal, true, true, false)
                .setTitleRes(titleId)
                .setCustomView(this.dialogView)
                .setNegativeButtonRes(R.string.cancel, null);
        this.progressMessage = this.context.getString(progressMsgId);
        final CheckBox saveSteps = (CheckBox) dialogView.findViewById(R.id.saveSteps);
        Context checkBoxContext = saveSteps.getContext();
        // With no step sensor, the checkbox is hidden and unchecked so doExport reads false.
        // Release builds also hide the whole selSaving section, while debug builds keep it so the
        // extras checkbox stays reachable.
        if (SensorsKt.getStepSensor(checkBoxContext) == null) {
            saveSteps.setVisibility(View.GONE);
            saveSteps.setChecked(false);
            if (!Assertions.isDebugBuild()) {
                View selSaving = dialogView.findViewById(R.id.selSaving);
                selSaving.setVisibility(View.GONE);
            }
        } else {
            Context appContext = (Context) AppContextHolder.Companion.getAppContextRef().get();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Step saving defaults to on when the SaveSteps preference has never been written.
            saveSteps.setChecked(prefs.getBoolean("SaveSteps", true));
            saveSteps.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Context appContext = (Context) AppContextHolder.Companion.getAppContextRef().get();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    PreferencesKt.setBoolean(prefs, "SaveSteps", saveSteps.isChecked());
                }
            });
        }

        final CheckBox saveExtras = (CheckBox) dialogView.findViewById(R.id.saveExtras);
        // Extra data can only be chosen in debug builds. Elsewhere the box is unchecked and
        // hidden, so every export gets saveExtra false.
        if (Assertions.isDebugBuild()) {
            Context appContext = (Context) AppContextHolder.Companion.getAppContextRef().get();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            saveExtras.setChecked(prefs.getBoolean("SaveExtra", true));
            saveExtras.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Context appContext = (Context) AppContextHolder.Companion.getAppContextRef().get();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    PreferencesKt.setBoolean(prefs, "SaveExtra", saveExtras.isChecked());
                }
            });
        } else {
            saveExtras.setChecked(false);
            saveExtras.setVisibility(View.GONE);
        }

        ((RadioButton) dialogView.findViewById(R.id.gpx)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                doExport(useSdCard, "gpx");
            }
        });
        ((RadioButton) dialogView.findViewById(R.id.kml)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                doExport(useSdCard, "kml");
            }
        });
        ((RadioButton) dialogView.findViewById(R.id.kmz)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                doExport(useSdCard, "kmz");
            }
        });
    }

    /**
     * The dialog is always cancelled first. The export runs only when the activity implements
     * TaskProvider, and otherwise the dialog simply closes. The title puts the format into the
     * ExportTo pattern, so picking kmz passes "kmz" as its argument.
     */
    private final void doExport(boolean useSdCard, String format) {
        dialog.cancel();
        if (this.context instanceof TaskProvider) {
            RetainedTaskFragment taskFragment = ((TaskProvider) this.context).getTask("com.valsara.geotrack.loadFragment");
            String title = String.format(Locale.getDefault(), this.context.getString(R.string.ExportTo), format);
            String progressMessage = this.progressMessage;
            TripRecord tripRecord = this.tripRecord;
            String tripName = this.tripName;
            // Checkbox states are read at export time, so hidden boxes give false. For example, in
            // a debug build without a step sensor, the steps box is false while the extras box
            // keeps its stored value.
            boolean saveSteps = ((CheckBox) this.dialogView.findViewById(R.id.saveSteps)).isChecked();
            boolean saveExtra = ((CheckBox) this.dialogView.findViewById(R.id.saveExtras)).isChecked();
            taskFragment.executeTask(title, progressMessage, 1, new ExportTask(tripRecord, tripName, useSdCard, format, saveSteps, saveExtra, this, (Context) this.context));
        }

    }

    /**
     * Ties the format buttons to the tripName field. Every edit copies the text into tripName, and
     * the three buttons are enabled only while the text is non-empty. Typing "a" enables all
     * three, and clearing the field disables them and sets tripName to "".
     */
    public final void bindNameInput() {
        final View gpx = this.dialogView.findViewById(R.id.gpx);
        final View kml = this.dialogView.findViewById(R.id.kml);
        final View kmz = this.dialogView.findViewById(R.id.kmz);
        ((EditText) this.dialogView.findViewById(R.id.tripName)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ExportDialog.this.tripName = s.toString();
                boolean nameSet = s.length() > 0;
                gpx.setEnabled(nameSet);
                kml.setEnabled(nameSet);
                kmz.setEnabled(nameSet);
            }
        });
        // The buttons start disabled and change only on a later text edit, so any text already in
        // the field does not enable them.
        gpx.setEnabled(false);
        kml.setEnabled(false);
        kmz.setEnabled(false);
    }

    public final void show() {
        dialog.show();
    }

    public final AppCompatActivity getContext() {
        return this.context;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    static {
        // Companion has no members, and this instance is created once when the class loads.
        Companion = new Companion();
    }
}
