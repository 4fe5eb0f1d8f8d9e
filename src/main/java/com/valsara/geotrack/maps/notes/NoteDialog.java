/*
 * Shows a waypoint's note in a custom alert dialog, either read-only or editable, backed by a file
 * that TripWaypoint locates from the note id. openView and openEdit set the shared noteId and
 * viewMode fields, then showDialog inflates the layout, loads the file if it exists and builds the
 * dialog for that mode. In edit mode, OK writes the editor contents, or deletes the file when the
 * editor is empty, and delete removes the file. On dismiss, both modes pass the dialog's result
 * code to the caller's callback.
 */
package com.valsara.geotrack.maps.notes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.valsara.geotrack.maps.R;
import com.valsara.geotrack.trip.beans.TripWaypoint;
import com.norrifen.editor.EditorView;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NoteDialog {
    private final Context context;

    private long noteId;
    /**
     * True shows the note read-only with a single close button; false opens the editor with OK,
     * cancel and delete.
     */
    private boolean viewMode;
    /**
     * Set by each showDialog from the freshly inflated layout, so it always refers to the most
     * recently shown dialog's editor.
     */
    private EditorView notepad;

    public NoteDialog(Context ctx) {
        Intrinsics.checkParameterIsNotNull(ctx, "context");
        this.context = ctx;
        // Stays -1 until openView or openEdit stores the id that getNoteFile resolves.
        this.noteId = -1;
    }

    /**
     * Gives the listener inner classes access to the editor; it throws an uninitialized-property
     * error if no dialog has been shown yet.
     */
    public static final EditorView getNotepad(NoteDialog noteDialog) {
        EditorView editor = noteDialog.notepad;
        if (editor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notepad");
        }
        return editor;
    }

    public static final File noteFileOf(NoteDialog noteDialog) {
        return noteDialog.getNoteFile();
    }


    /**
     * Resolved again on every call from noteId, so it follows whichever id the last open call
     * stored.
     */
    private final File getNoteFile() {
        return TripWaypoint.Companion.getNoteFile(noteId);
    }

    @SuppressLint({"InflateParams"})
    private final void showDialog(Function1<? super Integer, Unit> onDismiss) {
        // Inflated with no parent because the alert dialog, not a layout here, becomes the view's
        // host through setCustomView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.waypoint_note, null, false);

        View view1 = dialogView.findViewById(R.id.notepad);
        Intrinsics.checkExpressionValueIsNotNull(view1, "dialogView.findViewById(R.id.notepad)");
        this.notepad = (EditorView) view1;

        // Only an existing file is loaded; with no file, the editor keeps the content the fresh
        // layout gives it.
        if (getNoteFile().exists()) {
            EditorView editor = this.notepad;
            if (editor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notepad");
            }
            editor.loadFile(getNoteFile());
        }

        SmartAlertDialog dialog;
        Function1<SmartAlertDialog, kotlin.Unit> dismissListener;
        if (viewMode) {
            EditorView editor = this.notepad;
            if (editor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notepad");
            }
            editor.setEditMode(false);
            // View mode: close is the only button and has no click handler, so nothing is written
            // to the note file.
            dialog = (new SmartAlertDialog(context, AlertStyle.Normal, true, true, false))
                    .setTitleRes(R.string.WtpNoteTitle)
                    .setCustomView(dialogView)
                    .setPositiveButtonRes(R.string.close, (Function1) null);

            dismissListener = new ViewDismissListener(onDismiss);

        } else {
            EditorView editor = this.notepad;
            if (editor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notepad");
            }
            editor.setEditMode(true);
            // Edit mode: OK saves, delete removes the file, and cancel has no handler, so its
            // edits are never written.
            dialog = (new SmartAlertDialog(context, AlertStyle.Normal, false, false, true))
                    .setTitleRes(R.string.WtpEditNoteTitle)
                    .setCustomView(dialogView)
                    .setPositiveButtonRes(R.string.ok, (Function1) (new SaveClickListener()))
                    .setNegativeButtonRes(R.string.cancel, (Function1) null)
                    .setNeutralButtonRes(R.string.delete, (Function1) (new DeleteClickListener()));


            dismissListener = new EditDismissListener(onDismiss);
        }

        // The listener is attached in both modes, so the caller receives the dialog's result code
        // when it is dismissed.
        dialog
                .setOnDismissListener(dismissListener)
                .show();
    }

    /**
     * Stores the id and the read-only flag before showDialog, which reads both; onDismiss runs
     * once the dialog closes.
     */
    public final void openView(long noteId, Function1<? super Integer, Unit> onDismiss) {
        Intrinsics.checkParameterIsNotNull(onDismiss, "onDismiss");
        this.noteId = noteId;
        this.viewMode = true;
        this.showDialog(onDismiss);
    }

    /**
     * Same as openView but with viewMode false, so the editor is made editable and the save and
     * delete handlers are installed.
     */
    public final void openEdit(long noteId, Function1<? super Integer, Unit> onDismiss) {
        Intrinsics.checkParameterIsNotNull(onDismiss, "onDismiss");
        this.noteId = noteId;
        this.viewMode = false;
        this.showDialog(onDismiss);
    }


    /**
     * Handler for the neutral delete button; File.delete returns false instead of throwing when
     * there is no file, and that result is ignored.
     */
    class DeleteClickListener extends Lambda<Boolean> implements Function1<SmartAlertDialog, Boolean> {
        DeleteClickListener() {
            super(1);
        }

        public final Boolean invoke(SmartAlertDialog it) {
            Intrinsics.checkParameterIsNotNull(it, "it");
            noteFileOf(NoteDialog.this).delete();
            return true;
        }
    }

    /**
     * Handler for the OK button; it resolves the file at click time from the current noteId.
     */
    class SaveClickListener extends Lambda<Boolean> implements Function1<SmartAlertDialog, Boolean> {
        SaveClickListener() {
            super(1);
        }

        public final Boolean invoke(SmartAlertDialog it) {
            Intrinsics.checkParameterIsNotNull(it, "it");

            // An empty editor deletes the file instead of saving, so clearing a note removes its
            // file rather than leaving an empty one.
            if (getNotepad(NoteDialog.this).isEmpty()) {
                noteFileOf(NoteDialog.this).delete();
            } else {
                getNotepad(NoteDialog.this).saveToFile(noteFileOf(NoteDialog.this));
            }

            return true;
        }
    }

}
